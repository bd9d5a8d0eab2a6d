package com.inmobi.commons.core.configs;

/**
 * Stand-in for the ad SDK's config store: it fills a config from the stored one.
 */
public class b {
    private static final b INSTANCE = new b();

    /** The stored config. */
    public final h stored = new h();

    public static b a() {
        return INSTANCE;
    }

    /** Fills config from the stored one; the listener is not called by this stand-in. */
    public void a(h config, Object listener) {
        config.f = stored.f;
    }
}
