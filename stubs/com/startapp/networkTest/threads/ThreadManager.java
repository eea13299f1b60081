/*
 * Replacement for the SDK's thread manager, which no registry serves: one shared pool for
 * background work.
 */
package com.startapp.networkTest.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
    private static final ThreadManager instance = new ThreadManager();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadManager getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
