package com.gallavo.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs queued work off the main thread, in submission order, on up to three threads. Idle threads
 * end after 30 seconds.
 */
public class BackgroundExecutor extends ThreadPoolExecutor {

    private static final int POOL_SIZE = 3;

    public BackgroundExecutor() {
        super(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        allowCoreThreadTimeOut(true);
    }
}
