package com.pribelio.videoreversepro.service.task;

import java.util.concurrent.Executor;

/**
 * A background task that reports its progress as it goes.
 */
public abstract class ProgressTask<Params, Progress> extends AsyncTaskBase<Params, Progress> {
    protected ProgressTask(Executor executor) {
        super(executor);
    }
}
