package com.mopub.nativeads;

/**
 * Stand-in renderer for a third ad source; it renders as the static one does.
 */
public class InMobiNativeAdRenderer extends MoPubStaticNativeAdRenderer {
    public InMobiNativeAdRenderer(ViewBinder viewBinder) {
        super(viewBinder);
    }
}
