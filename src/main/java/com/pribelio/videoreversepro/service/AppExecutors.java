package com.pribelio.videoreversepro.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads: one for the clip database, so its tasks run in order, a pool for network
 * work and one for reading the device's media.
 */
public class AppExecutors {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final ExecutorService networkExecutor = Executors.newFixedThreadPool(3);
    private static final ExecutorService localExecutor = Executors.newSingleThreadExecutor();

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static ExecutorService getNetworkExecutor() {
        return networkExecutor;
    }

    public static ExecutorService getLocalExecutor() {
        return localExecutor;
    }
}
