package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			if (file.exists() && !file.delete())
			{
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
		{
			callback.onComplete(success);
		}
	}
}
