/*
 * Streams one section file from uri into app-private storage named cache_key while driving a
 * progress dialog. doInBackground downloads the file and publishes percentages, and
 * onProgressUpdate moves the dialog on the UI thread. onPostExecute dismisses the dialog after the
 * handler has been sent what 1 on success or what -1 with an error text. On any exception, the
 * file under cache_key is deleted.
 */
package com.lannovia.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lannovia.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * 获取教程的最小单元
 */
public class GetSingleSectionTask extends AsyncTask<String, Integer, String> {

	private Context context;
	private Handler handler;
	private SharedPreferences sharedPreferences;

	private String csrf_token;
	private String cookie;
	private String cache_key;
	private String uri;
	private ProgressDialog progressDialog;

	public GetSingleSectionTask(Context context, Handler handler, SharedPreferences sharedPreferences, String uri, String cache_key, ProgressDialog progressDialog) {
		super();
		this.context = context;
		this.handler = handler;
		this.sharedPreferences = sharedPreferences;

		this.csrf_token = sharedPreferences.getString("csrf_token", "");
		this.cookie = sharedPreferences.getString("session_name", "").concat("=").concat(sharedPreferences.getString("session_id", ""));
		this.cache_key = cache_key;
		this.uri = uri;
		this.progressDialog = progressDialog;
	}

	@Override
	protected String doInBackground(String... arg0) {
		Message msg = handler.obtainMessage();
		try {
			HttpHelper httpHelper = new HttpHelper();
			HttpResponse httpResponse = httpHelper.httpGetWithApikeyAndCookieAndToken(uri, cookie, csrf_token, true);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				msg.what = -1;
				msg.obj = "用户名密码错误!";
			} else if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					// 设定下载缓冲区
					int bufferSize = 1024 * 1024;
					// 接收总文件大小
					int contentSize = Integer.parseInt(httpResponse.getHeaders("Content-Length")[0].getValue());
					// 已下载的文件总大小
					int currentSize = 0;

					// 缓冲为1M
					byte[] bufArray = new byte[bufferSize];
					int readSize = 0;

					// 获取远程文件数据输入流, 写入本地文件 (both closed on failure too)
					try (InputStream inputStream = entity.getContent();
							FileOutputStream fos = context.openFileOutput(cache_key, Context.MODE_PRIVATE)) {
						do {
							// 读取数据并写入本地文件
							readSize = inputStream.read(bufArray);
							if (readSize > 0) {
								fos.write(bufArray, 0, readSize);
								// 设置下载百分比
								currentSize += readSize;
								// The long cast keeps currentSize * 100 from overflowing int for
								// files over about 21 MB. With contentSize 2,000,000, a first read
								// of 1,048,576 bytes reports 52, and once all 2,000,000 bytes are
								// read it reports 100. A contentSize of 0 throws here and is
								// handled as a failed download.
								publishProgress((int) ((long) currentSize * 100 / contentSize));
							}
						} while (readSize > 0);
						fos.flush();
					}

					msg.what = 1;
					msg.obj = "下载成功";
				} else {
					msg.what = -1;
					msg.obj = "下载教程失败！";
				}
			} else {
				msg.what = -1;
				msg.obj = "网络异常!";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			msg.what = -1;
			msg.obj = "网络异常!";
			try {
				// Removes whatever was written so far, so no partial file stays under cache_key.
				File file = new File(context.getFilesDir(), cache_key);
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		handler.sendMessage(msg);
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// Runs on the UI thread with the 0 to 100 percentage published by doInBackground.
		progressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Runs after doInBackground has already sent the handler message, so the dialog closes on
		// success and failure alike.
		progressDialog.dismiss();
	}
}
