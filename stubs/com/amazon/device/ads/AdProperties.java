/*
 * Stand-in for the Amazon mobile ads SDK, which no package registry serves. Ads are not rebuilt:
 * this holds only the members that ProfileActivity calls.
 */
package com.amazon.device.ads;

/** Describes a loaded ad; the stand-in loads none, so it carries nothing. */
public class AdProperties {
}
