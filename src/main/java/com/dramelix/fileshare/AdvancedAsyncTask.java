package com.dramelix.fileshare;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask-like base: onPreExecute runs on the calling thread, doInBackground on a worker thread,
 * onProgressUpdate and onPostExecute on the main looper. A throw in doInBackground goes to
 * onBackgroundError on the main looper instead of onPostExecute; a cancelled task gets neither.
 * cancel(true) interrupts the worker; doInBackground still runs, and should check isCancelled().
 */
public abstract class AdvancedAsyncTask<Params, Progress, Result> {
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "AdvancedAsyncTask");
		t.setDaemon(true);
		return t;
	});
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mCancelled = false;
	private volatile Thread mThread = null;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected abstract void onBackgroundError(Exception e);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final AdvancedAsyncTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		sExecutor.execute(() -> {
			mThread = Thread.currentThread();
			if (mCancelled)
				mThread.interrupt();
			try {
				final Result result = doInBackground(params);
				mHandler.post(() -> {
					if (!mCancelled)
						onPostExecute(result);
				});
			} catch (final Exception e) {
				mHandler.post(() -> onBackgroundError(e));
			} finally {
				mThread = null;
				Thread.interrupted();
			}
		});
		return this;
	}

	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		mHandler.post(() -> {
			if (!mCancelled)
				onProgressUpdate(values);
		});
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		Thread worker = mThread;
		if (mayInterruptIfRunning && worker != null)
			worker.interrupt();
		return true;
	}

	public final boolean isCancelled() {
		return mCancelled;
	}
}
