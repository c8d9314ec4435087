/*
 * Fetches the full product list from the backend using the stored session cookie and CSRF token.
 * It caches the raw JSON in preferences and keeps only the products whose product_category array
 * contains tagId. The constructor reads the credentials once, and doInBackground runs the request
 * on a worker thread. Every path ends in one handler message: what 4 with a List of ProductProfile
 * on success, or what -1 with an error text.
 */
package com.lannovia.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lannovia.entity.ProductProfile;
import com.lannovia.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProductByTagTask extends AsyncTask<Void, Void, Void> {

	private Handler handler;
	private SharedPreferences sharedPreferences;

	/**
	 * Category id that a product must list in its product_category array to be included in the
	 * result.
	 */
	private int tagId;

	private String csrf_token;
	private String cookie;

	public GetProductByTagTask(Handler handler, SharedPreferences sharedPreferences, int tagId) {
		super();
		this.handler = handler;
		this.sharedPreferences = sharedPreferences;
		this.tagId = tagId;

		csrf_token = sharedPreferences.getString("csrf_token", "");
		// The cookie and token are built once here, so a session stored after construction is not
		// used by this task.
		cookie = sharedPreferences.getString("session_name", "").concat("=").concat(sharedPreferences.getString("session_id", ""));
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		Message message = handler.obtainMessage();
		try {
			HttpHelper httpHelper = new HttpHelper();
			// Always requests the whole catalogue; filtering by tagId happens on the client in
			// parseProductProfileFromJson.
			HttpResponse httpResponse = httpHelper.httpGetWithApikeyAndCookieAndToken("https://mobile-backend.shop.example/rest/product.json", cookie, csrf_token, true);
			int status_code = httpResponse.getStatusLine().getStatusCode();
			// A 401 becomes a wrong-credentials message; any status other than 401 or 200 falls to
			// the generic network error in the last branch.
			if (status_code == HttpStatus.SC_UNAUTHORIZED) {
				message.what = -1;
				message.obj = "用户名密码错误!";
			} else if (status_code == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity == null) {
					message.what = -1;
					message.obj = "系统错误，请稍后再试！";
				} else {
					String resultJson = EntityUtils.toString(entity, "UTF-8");
					// The raw JSON is cached before parsing, so the cache is written even when
					// parsing yields an empty list.
					saveAllProductsJson(resultJson);
					message.what = 4;
					message.obj = parseProductProfileFromJson(resultJson);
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

	private void saveAllProductsJson(String json) {
		// commit() writes synchronously, which blocks only this background thread.
		sharedPreferences.edit().putString("all_products_json", json).commit();
	}
	
	/**
	 * Returns a list that may be empty but is never null; a top-level JSON error is printed and
	 * the products collected so far are returned. A product matches if any entry of
	 * product_category equals tagId. For example, tagId 7 with categories [3, 7, 7] adds the
	 * product once, because the break stops the scan at the first 7.
	 */
	private List<ProductProfile> parseProductProfileFromJson(String json) {
		List<ProductProfile> productProfileList = new ArrayList<ProductProfile>();
		try {
			JSONArray jsonArrayProducts = new JSONArray(json);
			for (int i = 0; i < jsonArrayProducts.length(); i++) {
				ProductProfile productProfile = new ProductProfile();
				JSONObject jsonObjectProduct = jsonArrayProducts.getJSONObject(i);
				// The "No product category" print fires for a missing p_type, a "group" product and
				// a product without product_category.
				if (jsonObjectProduct.has("p_type") && !jsonObjectProduct.getString("p_type").equals("group") && jsonObjectProduct.has("product_category")) {
					JSONArray jsonArrayProductCategory = jsonObjectProduct.getJSONArray("product_category");
					for (int j = 0; j < jsonArrayProductCategory.length(); j++) {
						try {
							// A non-integer category entry throws here; the inner catch skips just
							// that entry and the scan goes on to the next one.
							int categoryId = jsonArrayProductCategory.getInt(j);
							if (categoryId == tagId) {
								if (jsonObjectProduct.has("nid")) {
									productProfile.setNid(jsonObjectProduct.getInt("nid"));
								}
								if (jsonObjectProduct.has("title")) {
									productProfile.setTitle(jsonObjectProduct.getString("title"));
								}
								if (jsonObjectProduct.has("type")) {
									productProfile.setType(jsonObjectProduct.getString("type"));
								}
								if (jsonObjectProduct.has("p_sku")) {
									productProfile.setP_sku(jsonObjectProduct.getString("p_sku"));
								}
								if (jsonObjectProduct.has("p_module")) {
									productProfile.setP_module(jsonObjectProduct.getString("p_module"));
								}
								if (jsonObjectProduct.has("p_type")) {
									productProfile.setP_type(jsonObjectProduct.getString("p_type"));
								}
								if (jsonObjectProduct.has("p_onsale")) {
									productProfile.setP_onsale(jsonObjectProduct.getInt("p_onsale"));
								}
								if (jsonObjectProduct.has("p_visible")) {
									productProfile.setP_visible(jsonObjectProduct.getInt("p_visible"));
								}
								if (jsonObjectProduct.has("p_price")) {
									productProfile.setP_price(jsonObjectProduct.getDouble("p_price"));
								}
								if (jsonObjectProduct.has("p_sale_price")) {
									productProfile.setP_sale_price(jsonObjectProduct.getDouble("p_sale_price"));
								}
								if (jsonObjectProduct.has("p_author")) {
									productProfile.setP_author(jsonObjectProduct.getString("p_author"));
								}
								if (jsonObjectProduct.has("p_description")) {
									productProfile.setP_description(jsonObjectProduct.getString("p_description"));
								}
								if (jsonObjectProduct.has("uri")) {
									productProfile.setUri(jsonObjectProduct.getString("uri"));
								}
								if (jsonObjectProduct.has("access")) {
									productProfile.setAccess(jsonObjectProduct.getInt("access"));
								}
								// product_image must be an object with file_path, or the exception
								// reaches the inner catch before the add and the product is left
								// out.
								if (jsonObjectProduct.has("product_image")) {
									JSONObject jsonObjectProductImage = jsonObjectProduct.getJSONObject("product_image");
									productProfile.setProduct_image(jsonObjectProductImage.getString("file_path"));
								}
								productProfileList.add(productProfile);
								break;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else {
					System.out.println("No product category!!!");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return productProfileList;
	}
}
