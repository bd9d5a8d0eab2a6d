package com.mopub.mobileads;

/**
 * Stand-in for the ad network's banner and interstitial error codes.
 */
public enum MoPubErrorCode {
    /**
     * The SDK's enum has many more codes; this stub has one.
     */
    MISSING_AD_UNIT_ID
}
