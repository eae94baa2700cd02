/*
 * Stand-in for the Amazon mobile ads SDK, which no package registry serves. Ads are not rebuilt:
 * this holds only the members that ProfileActivity calls.
 */
package com.amazon.device.ads;

public final class AdRegistration {
    /** Takes the application key; the stand-in has nowhere to send it. */
    public static void setAppKey(String key) {
    }
}
