/*
 * Takes the paths as execute arguments, deletes them on the worker thread and reduces the outcomes
 * to one boolean for the callback on the main thread; any path still on disk makes the result
 * false.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback on the main thread whether
 * they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onFinished(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * A file that is already missing counts as deleted.
	 */
	@Override
	protected final Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			if (!file.delete() && file.exists()) deleted = false;
		}
		return deleted;
	}

	@Override
	protected final void onPostExecute(Boolean deleted) {
		// Without a callback the result is dropped.
		if (callback != null) callback.onFinished(deleted);
	}
}
