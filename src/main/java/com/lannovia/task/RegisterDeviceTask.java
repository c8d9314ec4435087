/*
 * Registers the current device (model, SDK level, platform) against the stored user id on a
 * background thread. It uses the CSRF token and session cookie that a prior login saved in
 * preferences. The outcome is not reported: the response body is read and discarded, and any
 * exception is only printed.
 */
package com.lannovia.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.lannovia.util.HttpHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class RegisterDeviceTask extends AsyncTask<Void, Void, Void> {
	private String csrf_token;
	private String cookie;
	private String name;
	private String platform;
	private String platform_version;
	private String uid;

	public RegisterDeviceTask(SharedPreferences sharedPreferences) {
		super();
		this.uid = sharedPreferences.getString("userid", "");
		this.name = Build.MODEL;
		this.platform = "Android";
		// SDK_INT is sent as a decimal string; for example 19 becomes "19".
		this.platform_version = String.valueOf(Build.VERSION.SDK_INT);
		this.csrf_token = sharedPreferences.getString("csrf_token", "");
		// With no saved session, both parts default to empty and the cookie becomes "=".
		this.cookie = sharedPreferences.getString("session_name", "")
				+ "="
				+ sharedPreferences.getString("session_id", "");
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Map<String, String> values = new HashMap<String, String>();
			values.put("name", this.name);
			values.put("platform", this.platform);
			values.put("platform_version", this.platform_version);
			values.put("uid", this.uid);
			HttpHelper httpHelper = new HttpHelper();
			HttpResponse httpResponse = httpHelper
					.httpPostWithApiKeyAndTokenAndCookie(
							"https://backend.example/rest/user/device.json",
							values, this.csrf_token, this.cookie);
			EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
