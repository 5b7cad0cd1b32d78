package com.velnevik.baseclass.net.ext.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncTask-like task whose execute() runs on AsyncTask.THREAD_POOL_EXECUTOR, so several tasks
 * run in parallel (AsyncTask.execute is serial and final). onPreExecute runs in execute(), on
 * the caller's thread; onProgressUpdate, onPostExecute and onCancelled(Result) run on the main
 * thread. A cancelled task gets onCancelled(Result) instead of onPostExecute. Runs only once.
 */
public abstract class ParallelAsyncTask<Params, Progress, Result> {
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	private final AtomicBoolean mStarted = new AtomicBoolean();
	private final AtomicBoolean mCancelled = new AtomicBoolean();
	/** Whether doInBackground was entered; if not, done() posts a null result. */
	private final AtomicBoolean mInvoked = new AtomicBoolean();
	private volatile Params[] mParams;
	private final FutureTask<Result> mFuture = new FutureTask<Result>(new Callable<Result>() {
		@Override
		public Result call() {
			mInvoked.set(true);
			Result result = null;
			try {
				result = doInBackground(mParams);
			} catch (RuntimeException | Error e) {
				// As in AsyncTask: report onCancelled, then let the error surface from done().
				mCancelled.set(true);
				throw e;
			} finally {
				postResult(result);
			}
			return result;
		}
	}) {
		@Override
		protected void done() {
			if (!mInvoked.get()) {
				postResult(null);
				return;
			}
			try {
				get();
			} catch (ExecutionException e) {
				throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
			} catch (InterruptedException | CancellationException e) {
				// cancelled: onCancelled already posted
			}
		}
	};

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled(Result result) {
	}

	@SafeVarargs
	public final ParallelAsyncTask<Params, Progress, Result> execute(Params... params) {
		if (!mStarted.compareAndSet(false, true)) {
			throw new IllegalStateException("Cannot execute task: a task can be executed only once");
		}
		onPreExecute();
		mParams = params;
		AsyncTask.THREAD_POOL_EXECUTOR.execute(mFuture);
		return this;
	}

	/**
	 * @param mayInterruptIfRunning whether to interrupt the thread running doInBackground
	 * @return false if the task already finished or was cancelled
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled.set(true);
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	/**
	 * Called from doInBackground; ignored once the task is cancelled.
	 */
	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		if (!isCancelled()) {
			MAIN_HANDLER.post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	private void postResult(final Result result) {
		MAIN_HANDLER.post(new Runnable() {
			@Override
			public void run() {
				if (isCancelled()) {
					onCancelled(result);
				} else {
					onPostExecute(result);
				}
			}
		});
	}
}
