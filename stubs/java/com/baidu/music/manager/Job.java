// Stands in for the online music service's client SDK: a task run on a worker thread.
package com.baidu.music.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Job implements Runnable {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private volatile boolean mFinish;
    private volatile boolean mCancel;

    public void start() {
        POOL.execute(this);
    }

    /** A job marks itself finished once its answer is delivered. */
    protected final void setFinish() {
        mFinish = true;
    }

    public boolean isFinish() {
        return mFinish;
    }

    /** After cancel() the job delivers no result. */
    public void cancel() {
        mCancel = true;
    }

    public boolean isCancelled() {
        return mCancel;
    }
}
