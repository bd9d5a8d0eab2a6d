package com.mopub.nativeads;

/**
 * Stand-in for the ad network's native ad error codes.
 */
public enum NativeErrorCode {
    /**
     * Unlike MoPub's enum, this holds only one code.
     */
    MISSING_AD_UNIT_ID
}
