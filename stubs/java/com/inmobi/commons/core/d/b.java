package com.inmobi.commons.core.d;

/**
 * Stand-in for the ad SDK's error event, made from an exception.
 */
public class b {
    public final Exception a;

    public b(Exception exception) {
        this.a = exception;
    }
}
