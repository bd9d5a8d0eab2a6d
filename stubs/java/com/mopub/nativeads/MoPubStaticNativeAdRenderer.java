package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in renderer: inflates the view binder's layout and fills its title and text with the ad
 * unit id; its images keep the layout's placeholders.
 */
public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {
    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(View view, String adUnitId) {
        ((TextView) view.findViewById(viewBinder.titleId)).setText("Ad " + adUnitId);
        ((TextView) view.findViewById(viewBinder.textId)).setText("Sponsored content of ad unit " + adUnitId);
    }
}
