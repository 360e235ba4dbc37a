// Stand-in for the IMA SDK's AdError (ads are a service that is not rebuilt here): an error code
// and a message, all that ImaAdPlayer reads.
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {
    private final AdErrorCode errorCode;

    /**
     * The IMA SDK's constructor also takes an error type.
     */
    public AdError(AdErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public AdErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * The IMA SDK's enum has many more codes.
     */
    public enum AdErrorCode { FAILED_TO_REQUEST_ADS }
}
