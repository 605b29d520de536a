/*
 * One task handles one batch of files: execute takes the paths, the result is the AND of every
 * delete, and the callback runs once.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether all were
 * deleted.
 */
public class DeleteFileTask extends AsyncTask<String,Void,Boolean> {
	public interface Callback {
		void onComplete(boolean success);
	}

	private final Callback callback;

	public DeleteFileTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		// The non-short-circuit &= still tries every path after a failure; with no paths at all
		// the result is true.
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onComplete(success);
	}
}
