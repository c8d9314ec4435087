/*
 * Loads one product by nid and turns it into the object the handler shows. With access 0 the
 * handler gets a short ProductProfile as what 3. Otherwise p_type picks the parser: ebook gives an
 * Ebook as what 1, and audio gives an Audio as what 2, after the raw JSON has been cached in
 * preferences under an MD5 key. Errors arrive as what -1 with a text. The parsers are public
 * static methods that take only a JSONObject and return null instead of throwing on any malformed
 * field.
 */
package com.lannovia.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lannovia.entity.Audio;
import com.lannovia.entity.AudioFile;
import com.lannovia.entity.AudioFileResource;
import com.lannovia.entity.Ebook;
import com.lannovia.entity.EbookCatalog;
import com.lannovia.entity.EbookSection;
import com.lannovia.entity.ProductProfile;
import com.lannovia.util.CommanUtil;
import com.lannovia.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得单个产品信息
 */
public class GetSingleProductTask extends AsyncTask<Void, Void, Void> {

	private Handler handler;
	private SharedPreferences sharedPreferences;

	/**
	 * Product id, used both in the request URL and in the cache key.
	 */
	private int nid;
	private String csrf_token;
	private String cookie;

	public GetSingleProductTask(Handler handler, SharedPreferences sharedPreferences, int nid) {
		super();
		this.handler = handler;
		this.sharedPreferences = sharedPreferences;
		this.nid = nid;

		csrf_token = sharedPreferences.getString("csrf_token", "");
		cookie = sharedPreferences.getString("session_name", "").concat("=").concat(sharedPreferences.getString("session_id", ""));
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		Message message = handler.obtainMessage();
		try {
			HttpHelper httpHelper = new HttpHelper();
			// For nid 42 this requests the path rest/product/42.json.
			String getSingleProductUrl = "https://mobile-backend.shop.example/rest/product/" + nid + ".json";
			HttpResponse httpResponse = httpHelper.httpGetWithApikeyAndCookieAndToken(getSingleProductUrl, cookie, csrf_token, true);
			int status_code = httpResponse.getStatusLine().getStatusCode();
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
					JSONObject jsonObjectProduct = new JSONObject(resultJson);
					// access is required; if it is missing, a JSONException is thrown and the
					// outcome is the generic network error.
					int access = jsonObjectProduct.getInt("access");
					if (access == 0) {
						message.what = 3;
						// If a field is missing, parseToProfile returns null, and obj is then null
						// while what is still 3.
						message.obj = parseToProfile(jsonObjectProduct);
					} else {
						// Only ebook and audio are handled, matched case-insensitively; for any
						// other p_type nothing here sets what or obj, so the message is sent as it
						// was obtained.
						String type = jsonObjectProduct.getString("p_type");
						if (type.equalsIgnoreCase("ebook")) {
							// The type prefix keeps the entries apart: nid 42 hashes "ebook_42"
							// here and "audio_42" in the audio branch.
							String key = CommanUtil.stringToMD5("ebook_" + nid);
							if (!key.equals("")) {
								// 把产品信息保存在本地
								saveProductJson(key, resultJson);
							}
							// The JSON was cached before this parse, so a product that
							// parseToEbook rejects is still stored locally.
							Ebook ebook = parseToEbook(jsonObjectProduct);
							if (ebook == null) {
								message.what = -1;
								message.obj = "解析数据出错!";
							} else {
								message.what = 1;
								message.obj = ebook;
							}
						} else if (type.equalsIgnoreCase("audio")) {
							String key = CommanUtil.stringToMD5("audio_" + nid);
							if (!key.equals("")) {
								// 把产品信息保存在本地
								saveProductJson(key, resultJson);
							}
							Audio audio = parseToAudio(jsonObjectProduct);
							if (audio == null) {
								message.what = -1;
								message.obj = "解析数据出错!";
							} else {
								message.what = 2;
								message.obj = audio;
							}
						}
					}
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

	/**
	 * Save the single product information on local.
	 * 
	 * @param key
	 *            the MD5 hash of the product type prefix and the nid
	 * @param json
	 *            the data json from the server
	 */
	private void saveProductJson(String key, String json) {
		// commit() runs synchronously on the worker thread, and a later save under the same key
		// replaces the earlier JSON.
		sharedPreferences.edit().putString(key, json).commit();
	}

	/**
	 * Every field read with a get call is required: any missing or mistyped one aborts the parse
	 * and returns null, never a partial Ebook. Only a catalog's sections and a section's filesize
	 * are optional, and a catalog without sections gets no setSections call.
	 */
	public static Ebook parseToEbook(JSONObject jsonObjectBook) {
		Ebook ebook;
		try {
			ebook = new Ebook();
			ebook.setNid(jsonObjectBook.getInt("nid"));
			ebook.setTitle(jsonObjectBook.getString("title"));
			ebook.setP_author(jsonObjectBook.getString("p_author"));
			List<EbookCatalog> catalogList = new ArrayList<EbookCatalog>();
			JSONObject jsonObjectEbook = jsonObjectBook.getJSONObject("ebook");
			JSONArray jsonArrayCatalogs = jsonObjectEbook.getJSONArray("catalogs");
			for (int i = 0; i < jsonArrayCatalogs.length(); i++) {
				JSONObject jsonObjectCatalog = jsonArrayCatalogs.getJSONObject(i);
				EbookCatalog ebookCatalog = new EbookCatalog();
				ebookCatalog.setEc_id(jsonObjectCatalog.getInt("ec_id"));
				ebookCatalog.setCatalog_name(jsonObjectCatalog.getString("catalog_name"));
				ebookCatalog.setCatalog_page_rows(jsonObjectCatalog.getInt("catalog_page_rows"));
				ebookCatalog.setCatalog_page_cols(jsonObjectCatalog.getInt("catalog_page_cols"));
				ebookCatalog.setCatalog_page_label_position(jsonObjectCatalog.getString("catalog_page_label_position"));
				ebookCatalog.setCatalog_page_control_position(jsonObjectCatalog.getString("catalog_page_control_position"));
				ebookCatalog.setStatus(jsonObjectCatalog.getString("status"));
				if (jsonObjectCatalog.has("sections")) {
					List<EbookSection> sectionList = new ArrayList<EbookSection>();
					JSONArray jsonArraySections = jsonObjectCatalog.getJSONArray("sections");
					for (int j = 0; j < jsonArraySections.length(); j++) {
						JSONObject jsonObjectSection = jsonArraySections.getJSONObject(j);
						EbookSection ebookSection = new EbookSection();
						ebookSection.setEcs_id(jsonObjectSection.getInt("ecs_id"));
						ebookSection.setSection_name(jsonObjectSection.getString("section_name"));
						ebookSection.setSection_columns(jsonObjectSection.getInt("section_columns"));
						ebookSection.setStyle_color(jsonObjectSection.getString("style_color"));
						ebookSection.setStyle_bgcolor(jsonObjectSection.getString("style_bgcolor"));
						// The JSON key is style_size, but it is stored through setSize.
						ebookSection.setSize(jsonObjectSection.getInt("style_size"));
						ebookSection.setCache_key(jsonObjectSection.getString("cache_key"));
						ebookSection.setUri(jsonObjectSection.getString("uri"));
						ebookSection.setStatus(jsonObjectSection.getString("status"));
						if (jsonObjectSection.has("filesize")) {
							ebookSection.setFilesize(jsonObjectSection.getString("filesize"));
						} 
						sectionList.add(ebookSection);
					}
					ebookCatalog.setSections(sectionList);
				}
				catalogList.add(ebookCatalog);
			}
			ebook.setCatalogs(catalogList);
		} catch (Exception ex) {
			ex.printStackTrace();
			ebook = null;
		}
		return ebook;
	}

	/**
	 * The same all-or-nothing rule as parseToEbook applies. Required fields are nid, title,
	 * p_author, access, the audio.audios array, and each file's af_id, cache_key, description,
	 * duration, name, status and uri. filesize, enable_date and file_resources may be absent.
	 */
	public static Audio parseToAudio(JSONObject jsonObjectAudio) {
		Audio audio;
		try {
			audio = new Audio();
			audio.setNid(jsonObjectAudio.getInt("nid"));
			audio.setTitle(jsonObjectAudio.getString("title"));
			audio.setP_author(jsonObjectAudio.getString("p_author"));
			audio.setAccess(jsonObjectAudio.getInt("access"));
			List<AudioFile> audioFileList = new ArrayList<AudioFile>();
			JSONObject jsonObjectAudioFiles = jsonObjectAudio.getJSONObject("audio");
			JSONArray jsonArrayAudioFiles = jsonObjectAudioFiles.getJSONArray("audios");
			for (int i = 0; i < jsonArrayAudioFiles.length(); i++) {
				JSONObject jsonObjectAudioFile = jsonArrayAudioFiles.getJSONObject(i);
				AudioFile audioFile = new AudioFile();
				audioFile.setAf_id(jsonObjectAudioFile.getInt("af_id"));
				audioFile.setCache_key(jsonObjectAudioFile.getString("cache_key"));
				audioFile.setFile_description(jsonObjectAudioFile.getString("file_description"));
				audioFile.setFile_duration(jsonObjectAudioFile.getString("file_duration"));
				audioFile.setFile_name(jsonObjectAudioFile.getString("file_name"));
				audioFile.setStatus(jsonObjectAudioFile.getString("status"));
				audioFile.setUri(jsonObjectAudioFile.getString("uri"));
				if (jsonObjectAudioFile.has("filesize")) {
					audioFile.setFilesize(jsonObjectAudioFile.getString("filesize"));
				} 
				if (jsonObjectAudioFile.has("enable_date")) {
					audioFile.setEnable_date(jsonObjectAudioFile.getString("enable_date"));
				}
				if (jsonObjectAudioFile.has("file_resources")) {
					List<AudioFileResource> audioFileResourceList = new ArrayList<AudioFileResource>();
					JSONArray jsonArrayAudioFileResources = jsonObjectAudioFile.getJSONArray("file_resources");
					// Each resource needs both play_time and play_type, or the whole Audio is
					// discarded and null is returned.
					for (int j = 0; j < jsonArrayAudioFileResources.length(); j++) {
						JSONObject jsonObjectFileResource = jsonArrayAudioFileResources.getJSONObject(j);
						AudioFileResource audioFileResource = new AudioFileResource();
						audioFileResource.setPlay_time(jsonObjectFileResource.getString("play_time"));
						audioFileResource.setPlay_type(jsonObjectFileResource.getString("play_type"));
						audioFileResourceList.add(audioFileResource);
					}
					audioFile.setFile_resources(audioFileResourceList);
				}
				audioFileList.add(audioFile);
			}
			audio.setAudio_files(audioFileList);
		} catch (Exception ex) {
			ex.printStackTrace();
			audio = null;
		}
		return audio;
	}
	
	/**
	 * Builds the reduced view used only when access is 0, which is why access is set to 0 without
	 * being read. Any missing field makes it return null.
	 */
	private ProductProfile parseToProfile(JSONObject jsonObjectProfile) {
		ProductProfile productProfile;
		try {
			productProfile = new ProductProfile();
			productProfile.setAccess(0);
			productProfile.setNid(jsonObjectProfile.getInt("nid"));
			productProfile.setP_author(jsonObjectProfile.getString("p_author"));
			productProfile.setP_description(jsonObjectProfile.getString("p_description"));
			productProfile.setTitle(jsonObjectProfile.getString("title"));
			productProfile.setProduct_show(jsonObjectProfile.getString("product_show"));
		} catch (Exception ex) {
			ex.printStackTrace();
			productProfile = null;
		}
		return productProfile;
	}
}
