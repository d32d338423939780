package com.ixbevo.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fixed-size pool of poolSize threads over an unbounded queue; the handler is told of tasks that
 * are refused once the pool is shut down.
 */
public class PausableExecutor extends ThreadPoolExecutor {

    public PausableExecutor(int poolSize, RejectedExecutionHandler handler) {
        // Core and maximum size are equal and the queue has no bound, so no extra threads start.
        // New tasks wait in the queue instead of being refused while the pool runs.
        super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), handler);
    }
}
