/*
 * Runs doWork on a background thread, guarded by a timeout, and reports the outcome to a callback
 * adapter on the main thread. onPreExecute signals onPrepare. A delayed main-looper post arms the
 * timeout, and doInBackground disarms it when work ends. A PPException, timeout or cancel is
 * recorded in mException. onPostExecute or onCancelled then calls executeCallback, which picks
 * onSuccess or onFail from that record. Subclasses can run on a private pool or on the platform's
 * shared pool.
 */
package com.brareno.core.internal.task;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.exception.PPTimeoutException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class PPTask<Params, Result> extends AsyncTask<Params, Void, Result> implements Runnable {
	
	private static final PPLogger logger = PPLoggerManager.getLogger(PPTask.class);

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Worked example: with 4 processors the pool keeps 5 core threads and grows to at most 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // Threads are named "AsyncTask #1", "AsyncTask #2" and so on, numbered across the
            // whole process.
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Tasks beyond the core threads wait in this queue of up to 128 before extra threads are
     * started.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);
    
    /**
     * Shared by every PPTask in the process; idle threads above the core size exit after 1 second.
     */
    private static final Executor PP_THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    
    /**
     * Bound to the main looper, so the timeout check in run() happens on the main thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    
    private static final long DEFAULT_TASK_TIMEOUT = 10 * 1000L;
    
    protected final long mTimeout;
    /**
     * Must be non-null: onPreExecute and the event methods call it without a check.
     */
    protected final PPCallbackAdapter<Result> mCallback;
    
    private final AtomicReference<PPException> mException = new AtomicReference<PPException>();
    /**
     * Guarded by executeCallback's lock, so onSuccess or onFail fires at most once per task.
     */
    private boolean mCallbackCalled = false;
	
	public PPTask(long timeout, PPCallbackAdapter<Result> callback) {
		mTimeout = timeout;
		mCallback = callback;
	}
	
	public PPTask(PPCallbackAdapter<Result> callback) {
		this(DEFAULT_TASK_TIMEOUT, callback);		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mCallback.onPrepare();		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected final Result doInBackground(Params... params) {
		Result result = null;
		
		try {
			// Arms the timeout; if doWork is still running after mTimeout ms, run() cancels the
			// task.
			mHandler.postDelayed(this, mTimeout);
			// Only the first parameter is passed to doWork; with none, doWork gets null.
			result = doWork(params != null && params.length > 0 ? params[0] : null);
		} catch (PPException e) {
			// A failure is recorded, not rethrown; the task then finishes normally with a null
			// result and executeCallback reports onFail.
			mException.set(e);
		} finally {
			// Disarms the timeout whether doWork returned or threw, so a finished task is not
			// cancelled late.
			mHandler.removeCallbacks(this);
		}
		return result;
	}

	protected abstract Result doWork(Params param) throws PPException;	
	
	private synchronized void executeCallback(Result result) {
		// onComplete runs on every call, before the once-only guard, so it precedes onSuccess or
		// onFail.
		onComplete();
		if (!mCallbackCalled) {
			mCallbackCalled = true;
			PPException e = mException.get();
			if (e != null) {
				logger.w("Task failed execution : ", e);
				onFail(e);
			} else {
				logger.d("Task success");
				onSuccess(result);
			}
		}
	}
	
	protected void onComplete() {
		mCallback.onComplete();	
	}
	
	protected void onSuccess(Result result) {
		mCallback.onSuccess(result);
	}
	
	protected void onFail(PPException e) {
		mCallback.onFail(e);
	}
	
	@Override
	public void run() {
		// Fires only while the task is still running; a task that has already finished is left
		// alone.
		if (getStatus() == Status.RUNNING) {
			// Set before cancel so that onCancelled sees the timeout and keeps it instead of a
			// plain cancel.
			mException.set(new PPTimeoutException());
			cancel(true);
		}
	}
	@Override
	protected void onPostExecute(Result result) {
		executeCallback(result);
	}
	
	@Override
	protected void onCancelled() {
		// Keeps a timeout or doWork failure recorded earlier; only a bare cancel becomes
		// PPCancelException.
		if (mException.get() == null) {
			mException.set(new PPCancelException());
		}		
		executeCallback(null);
	}
	
	/**
	 * From Honeycomb on, runs on this class's private pool; earlier versions use the platform's
	 * execute.
	 */
	public AsyncTask executePPTaskPool(Params... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return executeOnExecutor(PP_THREAD_POOL_EXECUTOR, params);
		} else {
			return execute(params);
		}
	}
	
	/**
	 * Same as executePPTaskPool, but uses AsyncTask's shared THREAD_POOL_EXECUTOR instead of the
	 * private pool.
	 */
	public AsyncTask executeDefaultTaskPool(Params... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			return execute(params);
		}
	}
	
}
