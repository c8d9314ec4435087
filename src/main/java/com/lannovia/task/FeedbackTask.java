/*
 * Posts user feedback together with the device model, platform and SDK level. The user id it sends
 * is read from preferences when the task is built. The outcome is one Message: what stays 0 with
 * no obj on HTTP 200, 1 with the server's first message on HTTP 406, and -1 with a text otherwise.
 */
package com.lannovia.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.lannovia.util.HttpHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class FeedbackTask extends AsyncTask<Void, Void, Void> {
	private Handler handler;
	private String uid;
	private String name;
	private String platform;
	private String platform_version;
	private String content;

	public FeedbackTask(Handler handler, SharedPreferences sharedPreferences,
			String content) {
		this.handler = handler;
		// With no stored "userid" the request still goes out, with an empty uid.
		uid = sharedPreferences.getString("userid", "");
		name = Build.MODEL;
		platform = "Android";
		// SDK_INT is the API level number, for example "28", not the marketing release name.
		platform_version = String.valueOf(Build.VERSION.SDK_INT);
		this.content = content;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Message message = handler.obtainMessage();
		try {
			Map<String, String> args = new HashMap<String, String>();
			// Produces three labelled lines of device info, sent under "extra" next to the user's
			// text.
			String extra = "设备: " + name + "\n平台: " + platform + "\n版本: "
					+ platform_version;
			args.put("content", content);
			args.put("extra", extra);
			args.put("uid", uid);
			HttpResponse httpResponse = new HttpHelper()
					.httpPostWithApiKey(
							"https://mobile-backend.vendor.example/rest/feedback.json",
							args);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity == null) {
					message.what = -1;
					message.obj = "连接服务器失败，请稍后再试！";
				} else {
					// The body is read but its content is not used; message keeps the default what
					// = 0 and a null obj, which is the success signal.
					EntityUtils.toString(httpEntity, HTTP.UTF_8);
				}
			} else if (statusCode == HttpStatus.SC_NOT_ACCEPTABLE) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity == null) {
					message.what = -1;
					message.obj = "连接服务器失败，请稍后再试！";
				} else {
					String resultJson = EntityUtils.toString(httpEntity,
							HTTP.UTF_8);
					JSONArray jsonArray = new JSONArray(resultJson);
					message.what = 1;
					message.obj = jsonArray.getString(0);
				}
			} else {
				message.what = -1;
				message.obj = "连接服务器失败，请稍后再试!";
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.what = -1;
			message.obj = "网络异常!";
		}

		handler.sendMessage(message);
		return null;
	}

}
