// Stand-in for the Audience Network SDK's error (see Ad.java).
package com.facebook.ads;

/**
 * Only two error codes here; the SDK's AdError also defines network and server ones.
 */
public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final int MISSING_DEPENDENCIES_ERROR = 7001;
    public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE, "No fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
