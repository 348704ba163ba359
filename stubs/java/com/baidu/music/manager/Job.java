// Stands in for the online music service's client SDK: a task run on a worker thread.
package com.baidu.music.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Job implements Runnable {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private volatile boolean mFinish;
    private volatile boolean mCancel;

    public void start() {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Job.this.run();
                } finally {
                    onRunEnd();
                }
            }
        });
    }

    /** Called when run() returns; a job that answers later marks itself finished then. */
    protected void onRunEnd() {
        setFinish();
    }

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
