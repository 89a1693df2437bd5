/*
 * Thread and AsyncTask bases that install the app's uncaught exception handler on the thread
 * running the work before the work starts. SafeAsyncTask also releases a CompletionSignal after
 * post-execution, so another thread can block in awaitCompletion until then.
 */
package com.fentavik.lib;

import android.os.AsyncTask;

public class SafeThread extends Thread {

	public SafeThread() {super();}
	
    public SafeThread(Runnable runnable) {
    	super(runnable);
    	
	}
    
	@Override
    public void run() {
    	MightyUncaughtExceptionHandler.registerUncaughtExceptionHandler();
		super.run();
    }
	
	public static abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

		CompletionSignal _completed = new CompletionSignal();

		/**
		 * A null argument keeps the default signal; swap it in before the task can finish, or
		 * waiters on the new signal are never released.
		 */
		public void setCompletionSignal(CompletionSignal completed) {
			if(completed != null)
				_completed = completed;
		}

		protected abstract void onPostExecuteSafe(Result result);

		@Override
		protected final Result doInBackground(Params... params) {
			MightyUncaughtExceptionHandler.registerUncaughtExceptionHandler();
			return doInBackgroundSafe(params);
		}

		@Override
		protected final void onPostExecute(Result result) {
			try {
				super.onPostExecute(result);
				onPostExecuteSafe(result);
			}
			finally {
				// In finally so waiters are released even when onPostExecuteSafe throws.
				_completed.complete();
			}
		}

		protected abstract Result doInBackgroundSafe(Params... params);

		public void awaitCompletion(int timeout) {
			_completed.await(timeout);
		}
		
	}

}
