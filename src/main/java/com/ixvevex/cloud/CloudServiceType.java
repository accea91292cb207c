package com.ixvevex.cloud;

/** The cloud services a recording can be sent to. The id travels as an intent extra. */
public enum CloudServiceType {
    NO_SERVICE(0), AUTO_EMAIL(1), FTP(2), WEBDAV(3), DROPBOX(4), GOOGLEDRIVE(5), ONEDRIVE(6), WEBHOOOK(7), GMAILOAUTH(8);

    private final int id;

    CloudServiceType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static CloudServiceType fromId(int id) {
        for (CloudServiceType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return NO_SERVICE;
    }
}
