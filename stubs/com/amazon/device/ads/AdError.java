/*
 * Holds a failed load's code and message.
 */
package com.amazon.device.ads;

/** Stand-in for the Amazon Mobile Ads SDK's com.amazon.device.ads.AdError: why an ad failed to load. */
public class AdError {
    private final String mCode;
    private final String mMessage;

    public AdError(String code, String message) {
        mCode = code;
        mMessage = message;
    }

    public String getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
