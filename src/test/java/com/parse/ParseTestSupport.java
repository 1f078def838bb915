package com.parse;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test-only: Parse keeps its set-up in static fields, and Robolectric creates the application
 * (which initialises Parse) for every test in the same JVM, so the set-up is cleared first.
 */
public class ParseTestSupport {
    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        ParseRequest.setDefaultInitialRetryDelay(50);
    }

    /** True when no Parse request is running or waiting to run. */
    public static boolean idle() {
        ThreadPoolExecutor network = (ThreadPoolExecutor) ParseRequest.NETWORK_EXECUTOR;
        return network.getActiveCount() == 0 && network.getQueue().isEmpty();
    }
}
