/*
 * Stand-in for the Amazon mobile ads SDK, which no package registry serves. Ads are not rebuilt:
 * this holds only the members that ProfileActivity calls.
 */
package com.amazon.device.ads;

/** An ad as the listener callbacks name it. */
public interface Ad {
}
