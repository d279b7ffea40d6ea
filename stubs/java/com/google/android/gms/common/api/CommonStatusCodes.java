// Stand-in for Play services (com.google.android.gms.common.api.CommonStatusCodes): the status
// codes of failed calls and their names.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    /** The call was made wrongly, e.g. without a site key. */
    public static final int DEVELOPER_ERROR = 10;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
