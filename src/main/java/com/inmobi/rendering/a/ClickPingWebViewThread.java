/*
 * Click thread for the WebView case: after loading the h config it skips the ping when f is set.
 * Otherwise it passes the owner an a record built with true as its third argument.
 */
package com.inmobi.rendering.a;

import com.inmobi.commons.core.configs.h;

public final class ClickPingWebViewThread extends Thread {
    final c owner;
    final String clickUrl;
    final boolean flag;

    public ClickPingWebViewThread(c instance, String url, boolean flag) {
        super();
        this.owner = instance;
        this.clickUrl = url;
        this.flag = flag;
    }

    public final void run() {
        try {
            h config = new h();
            com.inmobi.commons.core.configs.b.a().a(config, null);
            if (!config.f) {
                // The true in the third slot is the only difference from the HTTP thread's record.
                a result = new a(this.clickUrl, this.flag, true, c.j.a + 1);
                c.access$4200(this.owner, result);
            }
        } catch (Exception exception) {
            com.inmobi.commons.core.d.c.a().a(new com.inmobi.commons.core.d.b(exception));
        }
    }
}
