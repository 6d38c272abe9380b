// Stand-in for the sign-in SDK's DialogError: a dialog that failed to load.
package com.facebook.android;

public class DialogError extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public DialogError(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
