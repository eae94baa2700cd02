/*
 * Stand-in for the Amazon mobile ads SDK, which no package registry serves. Ads are not rebuilt:
 * this holds only the members that ProfileActivity calls.
 */
package com.amazon.device.ads;

/** Targeting options handed to AdLayout.loadAd; the stand-in reads none. */
public class AdTargetingOptions {
}
