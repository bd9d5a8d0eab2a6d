/*
 * Runs three click-ping thread classes to completion and reads what their owner, an object of
 * class c, collected in its clicks list. The assertions fix which fields each recorded entry
 * carries. They also check that nothing is recorded while b.a().stored.f is true, and that a
 * thread given a null owner adds one NullPointerException to the events list of the object that
 * com.inmobi.commons.core.d.c.a() returns.
 */
package com.inmobi.rendering.a;

import static org.junit.Assert.*;

import com.inmobi.commons.core.configs.b;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** Click pings on their own threads; the test does the SDK's part. */
public class ClickPingThreadsTest {
    /**
     * Joining before the next start keeps the order of owner.clicks equal to the order in which
     * the threads were run.
     */
    private static void run(Thread thread) throws InterruptedException {
        thread.start();
        thread.join();
    }

    @Test
    public void eachThreadHandsItsClickToTheOwner() throws Exception {
        c owner = new c();
        Map<String, String> params = Collections.singletonMap("x", "1");

        run(new ClickPingHttpThread(owner, "https://ads.example/http", false));
        run(new ClickPingWebViewThread(owner, "https://ads.example/web", true));
        run(new ClickPingMapThread(owner, "https://ads.example/map", params));

        assertEquals(3, owner.clicks.size());
        a http = owner.clicks.get(0);
        assertEquals("https://ads.example/http", http.b);
        assertFalse(http.flag);
        assertFalse(http.inWebView);
        // The HTTP thread and the map thread both record one more than c.j.a in retries.
        assertEquals(c.j.a + 1, http.retries);
        assertTrue(owner.clicks.get(1).flag);
        assertTrue(owner.clicks.get(1).inWebView);
        assertEquals(params, owner.clicks.get(2).params);
        assertTrue(owner.clicks.get(2).flag);
        assertEquals(c.j.a + 1, owner.clicks.get(2).retries);
    }

    @Test
    public void noClickIsHandedOnWhenTheConfigTurnsPingingOff() throws Exception {
        c owner = new c();
        // The finally block sets the field back so that later tests see it false again.
        b.a().stored.f = true;
        try {
            run(new ClickPingHttpThread(owner, "https://ads.example/http", false));
            run(new ClickPingWebViewThread(owner, "https://ads.example/web", true));
            run(new ClickPingMapThread(owner, "https://ads.example/map", null));
        } finally {
            b.a().stored.f = false;
        }
        assertTrue(owner.clicks.isEmpty());
    }

    @Test
    public void everyThreadReportsAnError() throws Exception {
        com.inmobi.commons.core.d.c reporter = com.inmobi.commons.core.d.c.a();
        // Events from earlier tests stay in the list, so the counts are taken relative to this
        // size.
        int before = reporter.events.size();

        // Without an owner, handing the click on fails.
        run(new ClickPingHttpThread(null, "https://ads.example/http", false));
        assertEquals(before + 1, reporter.events.size());
        run(new ClickPingWebViewThread(null, "https://ads.example/web", true));
        assertEquals(before + 2, reporter.events.size());
        run(new ClickPingMapThread(null, "https://ads.example/map", null));
        assertEquals(before + 3, reporter.events.size());
        for (int i = before; i < before + 3; i++) {
            assertTrue(reporter.events.get(i).a instanceof NullPointerException);
        }
    }
}
