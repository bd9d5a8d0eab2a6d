package com.inmobi.rendering.a;

import java.util.Map;

/**
 * Stand-in for the ad SDK's click: it keeps what it is made from; b is its url.
 */
public class a {
    public final String b;
    public final Map params;
    public final boolean flag;
    public final boolean inWebView;
    public final int retries;

    public a(String url, boolean flag, boolean inWebView, int retries) {
        this(url, null, flag, inWebView, retries);
    }

    public a(String url, Map params, boolean flag, int retries) {
        this(url, params, flag, false, retries);
    }

    private a(String url, Map params, boolean flag, boolean inWebView, int retries) {
        this.b = url;
        this.params = params;
        this.flag = flag;
        this.inWebView = inWebView;
        this.retries = retries;
    }
}
