/*
 * Same flow as the other click threads: load an h config and, unless f is set, pass an a record to
 * the owner through c.access$4200. This variant carries a map of parameters instead of a
 * caller-chosen flag.
 */
package com.inmobi.rendering.a;

import com.inmobi.commons.core.configs.h;

import java.util.Map;

final class ClickPingMapThread extends Thread {
    private final boolean flag;
    final c owner;
    final String clickUrl;
    final Map params;

    ClickPingMapThread(c instance, String url, Map map) {
        super();
        this.owner = instance;
        this.clickUrl = url;
        this.params = map;
        // The flag is fixed to true, so callers of this thread cannot turn it off.
        this.flag = true;
    }

    public final void run() {
        try {
            h config = new h();
            com.inmobi.commons.core.configs.b.a().a(config, null);
            if (!config.f) {
                // This uses a different a constructor: the map sits second and the flag third,
                // while the other threads pass two booleans there.
                a result = new a(this.clickUrl, this.params, this.flag, c.j.a + 1);
                c.access$4200(this.owner, result);
            }
        } catch (Exception e) {
            // Like the other click threads, it reports the exception through the commons d.c
            // reporter.
            com.inmobi.commons.core.d.c.a().a(new com.inmobi.commons.core.d.b(e));
        }
    }
}
