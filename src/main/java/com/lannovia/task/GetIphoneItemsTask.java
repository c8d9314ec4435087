/*
 * Fetches the layout items for a home screen and caches the raw JSON under "iphone_items" in
 * preferences. It then parses the items into a list of IphoneItem objects and posts that list with
 * what = 0. A 401, another status or any exception posts -1 with a text instead.
 */
package com.lannovia.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lannovia.entity.IphoneItem;
import com.lannovia.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetIphoneItemsTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private Handler handler;
	private SharedPreferences sharedPreferences;

	public GetIphoneItemsTask(Context context, Handler handler,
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
					.httpGetWithApiKey("https://mobile-backend.vendor.example/rest/item/iphone.json");
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Credential failures are split out before the 200 check so they get their own
			// message.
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
					// The raw text is cached before parsing, so if parsing then throws,
					// preferences still hold the new text even though the handler receives -1.
					saveAllIphoneItemsJson(resultJson);
					message.what = 0;
					// obj is a List<IphoneItem> here, not a String as on the error paths.
					message.obj = getIphoneItemsFromJson(resultJson);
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

	private void saveAllIphoneItemsJson(String resultJson) {
		sharedPreferences.edit().putString("iphone_items", resultJson).commit();
	}

	/**
	 * Expects a top-level object with an "items" array, for example
	 * {"items":[{"item_cols":2,"file_path":"a.png","item_target":5,"item_title":"T","item_type":"x"}]},
	 * which yields one item with cols 2 and target 5. Every element must carry all five keys with
	 * item_cols and item_target as integers, otherwise getInt or getString throws and the whole
	 * list is abandoned. Array order is kept.
	 */
	private List<IphoneItem> getIphoneItemsFromJson(String resultJson)
			throws Exception {
		List<IphoneItem> iphoneItems = new ArrayList<IphoneItem>();
		JSONObject jsonObject = new JSONObject(resultJson);
		JSONArray itemArray = jsonObject.getJSONArray("items");
		for (int i = 0; i < itemArray.length(); i++) {
			JSONObject itemObject = itemArray.getJSONObject(i);
			IphoneItem iphoneItem = new IphoneItem();
			iphoneItem.setCols(itemObject.getInt("item_cols"));
			iphoneItem.setImageUrl(itemObject.getString("file_path"));
			iphoneItem.setTarget(itemObject.getInt("item_target"));
			iphoneItem.setTitle(itemObject.getString("item_title"));
			iphoneItem.setType(itemObject.getString("item_type"));
			iphoneItems.add(iphoneItem);
		}
		return iphoneItems;
	}
}
