/*
 * Stand-in for the Amazon mobile ads SDK, which no package registry serves. Ads are not rebuilt:
 * this holds only the members that ProfileActivity calls.
 */
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties properties);

    void onAdFailedToLoad(Ad ad, AdError error);

    void onAdExpanded(Ad ad);

    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);
}
