/*
 * Requests a password reset for the given user name, sending the device uuid stored in
 * preferences. Unlike the other tasks, every failure path posts what = 1 with a text. A successful
 * HTTP 200 leaves the default what = 0 and a null obj.
 */
package com.lannovia.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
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

public class ForgetPwdTask extends AsyncTask<Void, Void, Void> {
	private SharedPreferences sharedPreferences;
	private Handler handler;
	private String uuid;
	private String csrf_token;
	private String cookie;
	private String username;

	public ForgetPwdTask(Handler handler,
			SharedPreferences sharedPreferences, String username) {
		this.handler = handler;
		this.sharedPreferences = sharedPreferences;
		this.username = username;
		// Missing preference values become empty strings, so an absent uuid is sent as "".
		uuid = sharedPreferences.getString("uuid", "");
		csrf_token = sharedPreferences.getString("csrf_token", "");
		// Joins the two stored values as name=value, for example "SESS1=abc"; with neither stored
		// the result is "=".
		cookie = sharedPreferences.getString("session_name", "") + "=" + sharedPreferences.getString("session_id", "");
	}

	@Override
	protected Void doInBackground(Void... params) {
		Message message = handler.obtainMessage();
		try {
			Map<String, String> args = new HashMap<String, String>();
			args.put("name", username);
			args.put("uuid", uuid);
			HttpResponse httpResponse = new HttpHelper()
					.httpPostWithApiKey(
							"https://mobile-backend.vendor.example/rest/user/app_forget_password.json",
							args);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity == null) {
					message.what = 1;
					message.obj = "发送请求失败，请稍后再试！";
				} else {
					// Success path: the body is read but its content is ignored, so the handler
					// gets what = 0 with no obj.
					EntityUtils.toString(httpEntity, HTTP.UTF_8);
				}
			} else if (statusCode == HttpStatus.SC_NOT_ACCEPTABLE) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity == null) {
					message.what = 1;
					message.obj = "发送请求失败，请稍后再试！";
				} else {
					String resultJson = EntityUtils.toString(httpEntity,
							HTTP.UTF_8);
					// On 406 the first element of the returned JSON array becomes the text shown
					// to the user.
					JSONArray jsonArray = new JSONArray(resultJson);
					message.what = 1;
					message.obj = jsonArray.getString(0);
				}
			} else {
				// Any status other than 200 or 406 gets this fixed text, still with what = 1.
				message.what = 1;
				message.obj = "发送请求失败，请稍后再试!";
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.what = 1;
			message.obj = "网络异常!";
		}

		handler.sendMessage(message);
		return null;
	}
}
