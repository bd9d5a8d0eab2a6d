/*
 * start() loads stubs/backend-data.json into a BackendStandIn, starts it and publishes its port in
 * a system property, which LoopbackHandler reads to send each matching https connection to plain
 * http on 127.0.0.1. waitFor lets a test poll for asynchronous results while driving Robolectric's
 * main looper, and fails the test after about ten seconds.
 */
package com.synelix.commonlib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendStandIn;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Test helper: starts the backend stand-in and points https://api.backend.example at it. The URL
 * handler factory can be set once per JVM, so it reads the current port when a connection opens.
 */
public final class TestBackend {
    /**
     * Holds the current port; the same key with ".handler" appended marks that the factory is
     * installed.
     */
    private static final String PORT = "test.backend.port";

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static BackendStandIn start() throws Exception {
        BackendStandIn backend = new BackendStandIn(new File("stubs/backend-data.json"));
        System.setProperty(PORT, String.valueOf(backend.start()));
        // URL.setURLStreamHandlerFactory throws an Error on a second call in one JVM, so the
        // property records the first install, and the lock keeps two threads from both finding it
        // unset.
        synchronized (URL.class) {
            if (System.getProperty(PORT + ".handler") == null) {
                URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                    @Override
                    public URLStreamHandler createURLStreamHandler(String protocol) {
                        // Null for other protocols leaves URL its built-in handlers, so the
                        // rewritten http URL does not come back here.
                        return "https".equals(protocol) ? new LoopbackHandler() : null;
                    }
                });
                System.setProperty(PORT + ".handler", "set");
            }
        }
        return backend;
    }

    /** Runs the main looper, and Robolectric's clock by step ms, until the condition holds. */
    public static void waitFor(long step, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // The sleep gives real threads such as the server time to run; idleFor then runs
            // main-looper tasks due within step ms, so step 0 runs only those already due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(step, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    public static void waitFor(Condition condition) throws Exception {
        waitFor(0, condition);
    }

    private static class LoopbackHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!"api.backend.example".equals(url.getHost())) {
                throw new IOException("no network in tests: " + url);
            }
            int port = Integer.parseInt(System.getProperty(PORT));
            // getFile keeps both path and query, and the scheme becomes http, so no TLS is used.
            return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
        }
    }
}
