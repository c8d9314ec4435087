/*
 * Logs a user in on a background thread and reports the outcome to the caller's Handler as one
 * Message. doInBackground posts the credentials with the device uuid and maps the HTTP status to
 * an error code and text. On success it stores the user, then the session, then a CSRF token in
 * the shared preferences, in that order, using the three save helpers. The stored session and
 * token are the values the other tasks in this package read to build their cookie and token.
 */
package com.lannovia.task;

import android.content.Context;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private Handler handler;
	private SharedPreferences sharedPreferences;
	private String username;
	private String password;
	/**
	 * Read once in the constructor from the "uuid" preference; it is an empty string when the key
	 * is absent, and that empty value is still sent.
	 */
	private String uuid;

	public LoginTask(Context context, Handler handler,
			SharedPreferences sharedPreferences, String username, String password) {
		this.context = context;
		this.handler = handler;
		this.sharedPreferences = sharedPreferences;
		this.username = username;
		this.password = password;
		this.uuid = sharedPreferences.getString("uuid", "");
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The Message is obtained up front and sent exactly once at the end, whichever branch
		// runs. On full success what stays 0 and obj stays null; failures set what to 1, or to 2
		// for a 406, with a display text in obj.
		Message message = handler.obtainMessage();
		try {
			Map<String, String> values = new HashMap<String, String>();
			values.put("username", username);
			values.put("password", password);
			values.put("uuid", this.uuid);
			HttpHelper httpHelper = new HttpHelper();
			HttpResponse httpResponse = httpHelper.httpPostWithApiKey(
					"https://backend.example/rest/user/app_login.json", values);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_UNAUTHORIZED) {
				message.what = 1;
				message.obj = "用户名密码错误!";
			} else if(status == HttpStatus.SC_NOT_ACCEPTABLE) {
				message.what = 2;
				message.obj = "该用户已绑定其他设备！如需帮助，请发送邮件至help@mail.example。";
			} else if (status == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity == null) {
					message.what = 1;
					message.obj = "系统错误，请稍后再试！";
				} else {
					String results = EntityUtils.toString(entity, "UTF-8");
					JSONObject json = new JSONObject(results);
					// A false return means the JSON lacked user.uid or the write threw, so no
					// session is stored and error 1 is reported.
					if (saveUserInfo(json)) {
						// The session is saved before the token request, so if the token fetch
						// then fails, the session keys stay stored while the caller receives error
						// 1.
						saveSessionInfo(json.getString("sessid"),
								json.getString("session_name"));
						// The cookie is built from the response JSON rather than from preferences,
						// as name=id; for example session_name "SESSabc" and sessid "123" give
						// "SESSabc=123".
						String cookie = json.getString("session_name") + "="
								+ json.getString("sessid");
						// Fetch the CSRF token for the new session
						HttpResponse tokenResponse = httpHelper
								.httpGetWithApikeyAndCookieAndToken(
										"https://backend.example/services/session/token",
										cookie, "", false);
						int tokenStatus = tokenResponse.getStatusLine()
								.getStatusCode();
						if (tokenStatus == HttpStatus.SC_OK) {
							HttpEntity tokenEntity = tokenResponse.getEntity();
							if (tokenEntity == null) {
								message.what = 1;
								message.obj = "获取Token失败，请联系管理员!";
							} else {
								String tokenString = EntityUtils.toString(tokenEntity,
										"UTF-8");
								saveCsrfToken(tokenString);
							}
						} else {
							message.what = 1;
							message.obj = "获取Token失败，请联系管理员!";
						}
					} else {
						message.what = 1;
						message.obj = "缓存数据出错！";
					}
				}
			} else {
				message.what = 1;
				message.obj = "网络异常!";
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.what = 1;
			message.obj = "网络异常!";
		}
		handler.sendMessage(message);
		return null;
	}

	private boolean saveUserInfo(JSONObject json) {
		boolean isSaved = true;
		try {
			String userId = json.getJSONObject("user").getString("uid");
			sharedPreferences.edit().putString("username", username)
					.putString("password", password)
					.putBoolean("is_login", true).putString("userid", userId)
					.commit();
		} catch (Exception e) {
			e.printStackTrace();
			isSaved = false;
		}
		return isSaved;
	}

	private void saveSessionInfo(String session_id, String session_name) {
		sharedPreferences.edit().putString("session_id", session_id)
				.putString("session_name", session_name).commit();
	}

	private void saveCsrfToken(String token) {
		sharedPreferences.edit().putString("csrf_token", token).commit();
	}

}
