package com.sydedex.hh.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class AsyncTaskUtil extends AsyncTask<Void, Void, Void> {
	public static final String TAG = "AsyncTaskUtil";

	public interface GenericRunnable<T> {
		void run(T param);
	}

	public interface BooleanFunction {
		boolean execute();
	}

	/**
	 * Holds identity hashes of running tasks; entries are removed when doInBackground finishes.
	 * Not synchronized, though written from several threads.
	 */
	static List<Integer> taskLog = new ArrayList<>();
	static int taskCount = 0;

	public interface IAsyncTaskSimpleJob {
		public void doWork();
	}

	public interface IAsyncTaskJob {
		public void doWork();

		public void postWork();

		public void preWork();
	}

	public static void runAsyncTask(Executor executor, final IAsyncTaskSimpleJob job) {
		runAsyncTask(executor, new IAsyncTaskJob() {
			@Override
			public void doWork() { job.doWork(); }

			@Override
			public void postWork() { }

			@Override
			public void preWork() { }
		});
	}

	public static void runAsyncTask(Executor executor, IAsyncTaskJob job) {
		taskCount++;
		taskLog.size();

		AsyncTaskUtil task = new AsyncTaskUtil();
		task.job = job;
		// Callers must be on the main thread, since executeOnExecutor requires it.
		task.executeOnExecutor(executor);
		// Added after the task starts, so a very short job may try to remove its entry before it
		// exists, leaving a stale entry.
		taskLog.add(task.hashCode());
	}

	/*
	 * create background task, execute job, wait and return until job completes; on the main thread
	 * it returns at once, so the dialog can show, and the dialog closes when the job completes
	 *
	 * current implementation does not report error or return result to caller
	 */
	public static void runAsyncTaskBlocking(Context context, String title, String msg, IAsyncTaskJob job) {
		ProgressDialog dialog = ProgressDialog.show(context, title, msg, true, false);

		AsyncTaskUtil task = new AsyncTaskUtil(dialog);
		task.job = job;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		taskLog.add(task.hashCode());
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return;
		}

		try {
			// Blocks the calling thread until doWork ends.
			task.get();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		dialog.dismiss();
	}

	IAsyncTaskJob job;
	ProgressDialog dialog;

	public AsyncTaskUtil() {
	}

	public AsyncTaskUtil(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	// identity hash, used as the key of the task log entries
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			job.doWork();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Remove by value via Integer.valueOf; remove(int) would treat the hash as a list index.
		taskLog.remove(Integer.valueOf(this.hashCode()));
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		job.preWork();
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		try {
			job.postWork();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public static void safeThreadSleep(long time) {
		try {
			Thread.sleep(time, 0);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// checks test every checkInterval ms until it returns true or timeout ms have passed
	public static boolean waitUntil(int checkInterval, int timeout, BooleanFunction test){
		try {
			long start = System.currentTimeMillis();
			// The first check happens only after one interval; a timeout shorter than
			// checkInterval still sleeps once and tests once.
			while(System.currentTimeMillis() - start < timeout) {
				AsyncTaskUtil.safeThreadSleep(checkInterval);
				if (test.execute()) {
					return true;
				}
			}
		} catch(Throwable e){
			e.printStackTrace();
		}
		return false;
	}
}
