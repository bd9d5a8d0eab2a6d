/*
 * Runs one click ping off the caller's thread. It loads a fresh h config through b.a(). Unless
 * that config's f flag is set, it builds an a record from the URL and flag and hands it to the
 * owner through c.access$4200.
 */
package com.inmobi.rendering.a;

import com.inmobi.commons.core.configs.h;

public final class ClickPingHttpThread extends Thread {
    final c owner;
    private final boolean flag;
    private final String clickUrl;

    public ClickPingHttpThread(final c owner, final String url, final boolean flag) {
        super();
        this.owner = owner;
        this.clickUrl = url;
        this.flag = flag;
    }

    @Override
    public final void run() {
        try {
            final h config = new h();
            com.inmobi.commons.core.configs.b.a().a(config, null);
            if (!config.f) {
                // The third argument is false here, where the WebView thread passes true; the last
                // is one more than c.j.a.
                final a result = new a(this.clickUrl, this.flag, false, c.j.a + 1);
                c.access$4200(this.owner, result);
            }
        } catch (Exception ex) {
            // Any exception from loading the config or handing off the record ends the thread
            // after one report; nothing is retried.
            com.inmobi.commons.core.d.c.a().a(new com.inmobi.commons.core.d.b(ex));
        }
    }
}
