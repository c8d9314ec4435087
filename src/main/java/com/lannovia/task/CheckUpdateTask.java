/*
 * Runs in the background to compare the installed app version with the one the server reports,
 * then posts exactly one Message to the given handler. what is 2 when the server is newer, 3 when
 * it is not, and -1 with a text in obj on any failure.
 */
package com.lannovia.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lannovia.util.HttpHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckUpdateTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private Handler handler;

	public CheckUpdateTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Message message = handler.obtainMessage();
		try {
			HttpResponse httpResponse = new HttpHelper()
					.httpGetWithApiKey("https://mobile-backend.vendor.example/rest/version.json");
			// Only HTTP 200 is parsed; every other status becomes the -1 network-error message.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity == null) {
					message.what = -1;
					message.obj = "系统错误，请稍后再试！";
				} else {
					String resultJson = EntityUtils.toString(httpEntity,
							HTTP.UTF_8);
					JSONObject jsonObject = new JSONObject(resultJson);
					// Expects a JSON object whose "android" field is numeric; a missing or
					// non-numeric field throws and is reported by the catch below.
					Double version_latest = jsonObject.getDouble("android");
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					// versionName must parse as a decimal number, so "1.10" reads as 1.1 and a
					// server value of 1.2 gives 1.2 > 1.1, which posts what = 2; a name like
					// "1.2.3" throws and ends as -1.
					Double version_now = Double.parseDouble(pInfo.versionName);
					if (version_latest > version_now) {
						message.what = 2;
					} else {
						message.what = 3;
					}
				}
			} else {
				message.what = -1;
				message.obj = "网络异常!";
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.what = -1;
			message.obj = "网络异常!";
		}
		// Sent on every path, so the handler always hears back exactly once.
		handler.sendMessage(message);
		return null;
	}
}
