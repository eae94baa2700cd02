/*
 * Stand-in for the Amazon mobile ads SDK, which no package registry serves. Ads are not rebuilt:
 * this holds only the members that ProfileActivity calls.
 */
package com.amazon.device.ads;

public class AdError {
    public enum ErrorCode { NO_FILL }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
