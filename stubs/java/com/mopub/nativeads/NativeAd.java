package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a loaded native ad: its view comes from the renderer it was loaded for.
 */
public class NativeAd {
    /** The ads that prepare took on and destroy has not yet released. */
    public static final Set<NativeAd> PREPARED = Collections.synchronizedSet(new HashSet<NativeAd>());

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

    /** Impression and click tracking are not stood in for; the ad is only kept until destroy. */
    public void prepare(View view) {
        PREPARED.add(this);
    }

    public void destroy() {
        PREPARED.remove(this);
    }
}
