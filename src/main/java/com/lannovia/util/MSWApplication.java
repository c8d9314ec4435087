/*
 * Holds process-wide state made once in onCreate: the preferences store, one image loader with the
 * default configuration, and display options that cache in memory and on disk. Helpers report
 * login and network type and read assets or stored files as UTF-8 text. They also rebuild ebook
 * and audio entities through GetSingleProductTask's parsers from product JSON kept in preferences
 * under an MD5 key. Base64 audio, given directly or read from a stored file, becomes a temporary
 * mp3 in the cache directory.
 */
package com.lannovia.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.lannovia.entity.Audio;
import com.lannovia.entity.Ebook;
import com.lannovia.task.GetSingleProductTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class MSWApplication extends Application {

	/**
	 * 16-byte AES key of the downloaded sections.
	 */
	private static final String DECRYPT_KEY = "lannovia-section";

	/**
	 * Null until onCreate runs; every helper that reads preferences depends on it.
	 */
	public SharedPreferences sharedPreferences;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;

	@Override
	public void onCreate() {
		super.onCreate();
		sharedPreferences = getSharedPreferences("lannovia", Context.MODE_PRIVATE);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	}

	public boolean isLogin() {
		return sharedPreferences.getBoolean("is_login", false);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public DisplayImageOptions getDisplayImageOptions() {
		return displayImageOptions;
	}

	/**
	 * -1 no network, 1 Wi-Fi, 2 any other network.
	 */
	public int getNetType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network, or one not connected, gives -1; a connected Wi-Fi gives 1 and mobile
		// data 2.
		if (networkInfo == null || !networkInfo.isConnected()) {
			return -1;
		}
		return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public boolean cacheExisted(String cache_key) {
		// Only checks that a file of that name exists in the files directory, not what it holds.
		return new File(getFilesDir(), cache_key).exists();
	}

	public String getDecryptKey() {
		return DECRYPT_KEY;
	}

	public String getEbookWebviewTemplate(String assetPath) {
		try {
			return readText(getAssets().open(assetPath));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Ebook parseEbookJson(int nid) {
		// For nid 12 the preference key is the MD5 of "ebook_12".
		JSONObject json = savedProductJson("ebook_" + nid);
		return json == null ? null : GetSingleProductTask.parseToEbook(json);
	}

	public Audio parseAudioJson(int nid) {
		JSONObject json = savedProductJson("audio_" + nid);
		return json == null ? null : GetSingleProductTask.parseToAudio(json);
	}

	/**
	 * The product JSON GetSingleProductTask saved under the MD5 of key, or null when absent or bad.
	 */
	private JSONObject savedProductJson(String key) {
		try {
			// A missing entry makes getString return null, which throws here just as text that
			// isn't a JSON object does, and both end as null.
			return new JSONObject(sharedPreferences.getString(CommanUtil.stringToMD5(key), null));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decodes Base64 audio into a temporary file for MediaPlayer, or null on failure.
	 */
	public File saveAudioAsTmpFile(String base64) {
		try {
			byte[] audio = Base64.decode(base64, Base64.DEFAULT);
			// Each call makes a new, uniquely named file in the cache directory.
			File tmp = File.createTempFile("audio", ".mp3", getCacheDir());
			FileOutputStream fos = new FileOutputStream(tmp);
			fos.write(audio);
			fos.close();
			return tmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public File saveAudioAsTmpFileByFilename(String fileName) {
		// The stored file holds Base64 text; a missing or unreadable file gives null.
		String base64 = getFileContentByFilename(fileName);
		return base64 == null ? null : saveAudioAsTmpFile(base64);
	}

	public String getFileContentByFilename(String fileName) {
		try {
			return readText(new FileInputStream(new File(getFilesDir(), fileName)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A section page marks each image as <div class="img">address</div>; this shows it as <img>.
	 */
	public String relaceDivWithImage(String html) {
		// A div of class img holding a.png becomes an img element with src a.png. The lazy group
		// keeps two such divs on one line apart, and a div broken across lines is left as is,
		// since the dot skips line breaks.
		return html.replaceAll("<div class=\"img\">(.*?)</div>", "<img src=\"$1\" />");
	}

	private static String readText(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IoUtils.copyStream(in, out, null);
		in.close();
		return out.toString("UTF-8");
	}
}
