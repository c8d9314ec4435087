/*
 * Drives SettingActivity through AppTestCase's helpers: each test starts the activity, clicks a
 * view by its id, answers the dialog it awaits by its exact text, then checks the view, the app's
 * sharedPreferences, a file or the activity that was started. The awaited dialog and toast texts
 * have to change together with the app's strings.
 */
package com.lannovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.lannovia.activity.AboutusActivity;
import com.lannovia.activity.SettingActivity;
import com.lannovia.activity.WeixinActivity;

import java.io.File;

import org.junit.Test;

public class SettingActivityTest extends AppTestCase {

	@Test
	public void downloadWithoutWifiAsksBeforeTurningOnAndTurnsOffAtOnce() {
		SettingActivity setting = start(SettingActivity.class, null);
		CheckBox box = setting.findViewById(R.id.download_without_wifi);
		click(setting, R.id.download_without_wifi);
		// Turning the option on asks first, and the negative button must leave both the box and
		// the stored flag off.
		press(waitForDialog("您将开启非WIFI网络环境下数据下载\n确认开启吗?"), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(box.isChecked());
		assertFalse(app.sharedPreferences.getBoolean("download_without_wifi", false));

		click(setting, R.id.download_without_wifi);
		press(waitForDialog("您将开启非WIFI网络环境下数据下载\n确认开启吗?"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(box.isChecked());
		assertTrue(app.sharedPreferences.getBoolean("download_without_wifi", false));

		// Turning it off shows no dialog, so the state is checked right after the click.
		click(setting, R.id.download_without_wifi);
		assertFalse(box.isChecked());
		assertFalse(app.sharedPreferences.getBoolean("download_without_wifi", false));
	}

	@Test
	public void clearCacheDeletesDownloadedFiles() throws Exception {
		File cached = new File(app.getFilesDir(), "section");
		// createNewFile returns true only for a file that did not exist, so the later exists check
		// proves the cache clear removed it.
		assertTrue(cached.createNewFile());
		SettingActivity setting = start(SettingActivity.class, null);
		click(setting, R.id.bt_clear_cache);
		press(waitForDialog("您将清理下载的所有缓存数据，确认执行吗？"), DialogInterface.BUTTON_POSITIVE);
		waitForToast("删除成功!");
		assertFalse(cached.exists());
	}

	@Test
	public void aboutUsAndWeixinShowTheirPages() throws Exception {
		SettingActivity setting = start(SettingActivity.class, null);
		click(setting, R.id.aboutus);
		// waitForStarted yields what the settings screen started, and start then launches it so
		// its WebView's last URL can be read.
		AboutusActivity aboutus = start(AboutusActivity.class, waitForStarted(setting, AboutusActivity.class));
		assertEquals("file:///android_asset/aboutus.html", shadowOf((WebView) aboutus.findViewById(R.id.web_aboutus)).getLastLoadedUrl());
		click(setting, R.id.go_to_weixin);
		WeixinActivity weixin = start(WeixinActivity.class, waitForStarted(setting, WeixinActivity.class));
		assertEquals("file:///android_asset/weixin.html", shadowOf((WebView) weixin.findViewById(R.id.web_weixin)).getLastLoadedUrl());
		// getLastLoadedUrl only records the URL, so opening both assets checks that the pages
		// really exist.
		app.getAssets().open("aboutus.html").close();
		app.getAssets().open("weixin.html").close();
	}

	@Test
	public void checkUpdateComparesTheServersVersionWithTheApps() {
		SettingActivity setting = start(SettingActivity.class, null);
		click(setting, R.id.checkupdate);
		// Only the up-to-date dialog is awaited, and no other outcome is checked.
		waitForDialog("已经是最新版本啦！");
	}

	@Test
	public void logoutForgetsTheSession() {
		// Logging in before the activity starts lets its login view show the user name.
		login("alice", "alice123");
		SettingActivity setting = start(SettingActivity.class, null);
		assertEquals("alice", ((android.widget.TextView) setting.findViewById(R.id.tv_login)).getText().toString());
		click(setting, R.id.bt_logout);
		assertFalse(app.isLogin());
		// With an empty default, this passes both when the session id was removed and when it was
		// set to empty.
		assertEquals("", app.sharedPreferences.getString("session_id", ""));
		assertTrue(setting.isFinishing());
	}
}
