/*
 * Downloads the text at productShowUrl, sending only the API key. It hands the text to the handler
 * line by line: what 1 with a List of String on a 200 with a body, otherwise what -1 with an error
 * text.
 */
package com.lannovia.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lannovia.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * 获取产品信息简单展示页面
 */
public class GetProductShowTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private Handler handler;
	private SharedPreferences sharedPreferences;
	
	private String productShowUrl;
	
	public GetProductShowTask(Context context, Handler handler, SharedPreferences sharedPreferences, String productShowUrl) {
		super();
		this.context = context;
		this.handler = handler;
		this.sharedPreferences = sharedPreferences;
		this.productShowUrl = productShowUrl;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		Message message = handler.obtainMessage();
		try {
			HttpHelper httpHelper = new HttpHelper();
			// Unlike the other tasks, no session cookie or CSRF token is sent with this request.
			HttpResponse httpResponse = httpHelper.httpGetWithApiKey(productShowUrl);
			int status_code = httpResponse.getStatusLine().getStatusCode();
			if (status_code == HttpStatus.SC_UNAUTHORIZED) {
				message.what = -1;
				message.obj = "用户名密码错误!";
			} else if (status_code == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					// split drops trailing empty strings, so blank lines at the end of the body
					// are not in the list, and a body without newlines gives a one-element list;
					// lines ending in \r\n keep their \r.
					String[] result = EntityUtils.toString(entity, "UTF-8").split("\n");
					List<String> list = new ArrayList<String>();
					for (int i = 0; i < result.length; i++) {
						list.add(result[i]);
					}
					message.what = 1;
					message.obj = list;
				} else {
					message.what = -1;
					message.obj = "系统错误，请稍后再试！";
				}
			} else {
				message.what = -1;
				message.obj = "网络异常!";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			message.what = -1;
			message.obj = "网络异常!";
		}
		handler.sendMessage(message);
		return null;
	}
}
