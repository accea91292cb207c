/*
 * Thrown by the Vorbis encoder (see VorbisEncoder, a stand-in).
 */
package com.ixvevex.nativelibs;

public class VorbisEncodeException extends Exception {

    private final int errorCode;

    public VorbisEncodeException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
