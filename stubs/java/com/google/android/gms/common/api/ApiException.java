// Stand-in for Play services (com.google.android.gms.common.api.ApiException): the failure of a
// call, with its status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": " + CommonStatusCodes.getStatusCodeString(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
