package com.mopub.nativeads;

/**
 * Stand-in renderer for a second ad source; it renders as the static one does.
 */
public class GooglePlayServicesAdRenderer extends MoPubStaticNativeAdRenderer {
    public GooglePlayServicesAdRenderer(ViewBinder viewBinder) {
        super(viewBinder);
    }
}
