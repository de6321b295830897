package com.huawei.hiai.common;

/**
 * Unchecked error of the vision library, built from a result code or a message.
 */
public class AIRuntimeException extends RuntimeException {
    private int mErrorCode = -1;

    public AIRuntimeException(int errorCode) {
        super("error code " + errorCode);
        mErrorCode = errorCode;
    }

    public AIRuntimeException(String message) {
        super(message);
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
