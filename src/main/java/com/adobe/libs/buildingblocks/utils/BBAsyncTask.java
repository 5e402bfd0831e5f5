package com.adobe.libs.buildingblocks.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * AsyncTask whose taskExecute runs it on the executor chosen at construction: the serial executor
 * by default, the thread pool for PARALLEL.
 */
public abstract class BBAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    public enum EXECUTOR_TYPE
    {
        SERIAL,
        PARALLEL
    }

    private final EXECUTOR_TYPE mExecutorType;

    public BBAsyncTask()
    {
        this(EXECUTOR_TYPE.SERIAL);
    }

    public BBAsyncTask(EXECUTOR_TYPE executorType)
    {
        mExecutorType = executorType;
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> taskExecute(Params... params)
    {
        Executor executor = mExecutorType == EXECUTOR_TYPE.PARALLEL ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR;
        return executeOnExecutor(executor, params);
    }
}
