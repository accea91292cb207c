package com.ixvevex.cloud;

/** The result of one upload, whatever the service. A new result has not succeeded yet. */
public class EmailResult {

    /** Stored per service on each recording; 0, the column's default, means not sent yet. */
    public enum ResultCode {
        NONE(0, ""), SUCCESS(1, "Success"), FAIL(2, "Failed"), MISCONFIGURED(3, "Misconfigured");

        private final int value;
        private final String message;

        ResultCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public int getCode() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        public static ResultCode fromCode(int code) {
            for (ResultCode resultCode : values()) {
                if (resultCode.value == code) {
                    return resultCode;
                }
            }
            return NONE;
        }
    }

    private ResultCode resultCode = ResultCode.FAIL;
    private String resultData = "";

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultData() {
        return resultData;
    }

    public String getMessage() {
        return resultData;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }
}
