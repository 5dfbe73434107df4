package com.obviZo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteListener
	{
		void onResult(boolean result);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		File file = new File(paths[0]);
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		listener.onResult(result);
	}
}
