// Stand-in for Google sign-in, which is not rebuilt here: Google's sign-in screen is played by
// whoever answers the activity result, and the signed-in account is held in memory.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int mStatusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": sign-in failed");
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
