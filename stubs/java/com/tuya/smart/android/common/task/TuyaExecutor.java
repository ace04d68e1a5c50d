// Stand-in for the Tuya SDK's TuyaExecutor (its shared worker pool; not served by any registry):
// a bounded pool that runs a task on the caller's thread when the pool is full.
package com.tuya.smart.android.common.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TuyaExecutor {
    private static final TuyaExecutor INSTANCE = new TuyaExecutor();

    private final ThreadPoolExecutor callerRunsPool = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(64), new ThreadPoolExecutor.CallerRunsPolicy());

    private TuyaExecutor() {
    }

    public static TuyaExecutor getInstance() {
        return INSTANCE;
    }

    public void excutorCallerRunsPolicy(Runnable task) {
        callerRunsPool.execute(task);
    }
}
