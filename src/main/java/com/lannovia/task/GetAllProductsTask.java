/*
 * Downloads the full product list as raw JSON, saves that JSON in shared preferences, and posts it
 * to the handler. what is 0 with the JSON string in obj on success, and -1 with a text on 401, on
 * other statuses or on exceptions.
 */
package com.lannovia.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lannovia.util.HttpHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GetAllProductsTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private Handler handler;
	private SharedPreferences sharedPreferences;

	public GetAllProductsTask(Context context, Handler handler,
			SharedPreferences sharedPreferences) {
		this.context = context;
		this.handler = handler;
		this.sharedPreferences = sharedPreferences;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Message message = handler.obtainMessage();
		try {
			HttpResponse httpResponse = new HttpHelper()
					.httpGetWithApiKey("https://mobile-backend.shop.example/rest/product.json");
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// 401 is checked before 200 so that credential failures get their own text.
			if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				message.what = -1;
				message.obj = "用户名密码错误!";
			} else if (statusCode == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity == null) {
					message.what = -1;
					message.obj = "系统错误，请稍后再试！";
				} else {
					String resultJson = EntityUtils.toString(httpEntity,
							HTTP.UTF_8);
					// Saved before the message is posted, so code reacting to what = 0 can already
					// read "all_products_json".
					saveAllProductsJson(resultJson);
					message.what = 0;// 获取全部产品数据
					// obj is the unparsed JSON string; callers parse it themselves.
					message.obj = resultJson;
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
		handler.sendMessage(message);
		return null;
	}

	private void saveAllProductsJson(String resultJson) {
		// commit writes synchronously, which is acceptable here because this runs off the main
		// thread.
		sharedPreferences.edit().putString("all_products_json", resultJson)
				.commit();
	}
}
