package com.inmobi.commons.core.d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ad SDK's error reporter: it keeps the events it is given.
 */
public class c {
    private static final c INSTANCE = new c();

    public final List<b> events = Collections.synchronizedList(new ArrayList<b>());

    public static c a() {
        return INSTANCE;
    }

    public void a(b event) {
        events.add(event);
    }
}
