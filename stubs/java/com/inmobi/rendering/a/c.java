package com.inmobi.rendering.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ad SDK's click owner: it keeps, in order, the clicks the ping threads hand it.
 */
public class c {
    /** The ping settings; its a is the retry limit. */
    public static Retries j = new Retries(3);

    public final List<a> clicks = Collections.synchronizedList(new ArrayList<a>());

    public static final class Retries {
        public int a;

        Retries(int a) {
            this.a = a;
        }
    }

    /** Takes a click for pinging. */
    static void access$4200(c owner, a click) {
        owner.clicks.add(click);
    }
}
