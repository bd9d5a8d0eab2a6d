package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for a loaded native ad: its view comes from the renderer it was loaded for.
 */
public class NativeAd {
    private final MoPubAdRenderer renderer;
    private final String adUnitId;

    NativeAd(MoPubAdRenderer renderer, String adUnitId) {
        this.renderer = renderer;
        this.adUnitId = adUnitId;
    }

    public View createAdView(Context context, ViewGroup parent) {
        return renderer.createAdView(context, parent);
    }

    public void renderAdView(View view) {
        renderer.renderAdView(view, adUnitId);
    }

    /** Impression and click tracking are not stood in for. */
    public void prepare(View view) {
    }
}
