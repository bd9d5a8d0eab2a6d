package com.inmobi.commons.core.configs;

/**
 * Stand-in for the ad SDK's click config: f set means pinging is off.
 */
public class h {
    public boolean f;
}
