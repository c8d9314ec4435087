/*
 * Deletes the entries directly inside the app's private files directory. It then reports to the
 * handler with what = 1 and an empty string on success, or -1 with a text on failure.
 */
package com.lannovia.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public class DeleteCacheTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private Handler handler;

	public DeleteCacheTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Message message = handler.obtainMessage();
		try {
			File f = context.getFilesDir();
			// listFiles returns null if the directory cannot be listed; the loop then throws and
			// the catch reports -1.
			File[] fs = f.listFiles();
			for (File cache_file : fs) {
				// The result of delete is not checked, so a non-empty subdirectory simply stays in
				// place.
				cache_file.delete();
			}

			message.what = 1;
			message.obj = "";
		} catch (Exception e) {
			e.printStackTrace();
			message.what = -1;
			message.obj = "删除失败!";
		}
		handler.sendMessage(message);
		return null;
	}

}
