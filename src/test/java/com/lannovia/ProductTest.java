package com.lannovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannovia.activity.AudioFilesActivity;
import com.lannovia.activity.AudioPlayActivity;
import com.lannovia.activity.EbookCatalogActivity;
import com.lannovia.activity.EbookDetailActivity;
import com.lannovia.activity.EbookSectionActivity;
import com.lannovia.activity.MainActivity;
import com.lannovia.activity.ProductShowActivity;
import com.lannovia.activity.TagProductActivity;
import com.lannovia.activity.YKPlayerActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The home grid and what its cells open, against the backend stand-in's catalogue: cells 0 a free
 * ebook, 1 a free audio product, 2 a tag, 3 a paid product.
 */
public class ProductTest extends AppTestCase {

	private MainActivity home() {
		login("alice", "alice123");
		MainActivity main = start(MainActivity.class, null);
		AdapterView<?> grid = main.findViewById(R.id.prod_cover_grid);
		waitFor(() -> grid.getCount() == 4);
		return main;
	}

	private static void tapRow(android.app.Activity activity, int listId, int position) {
		AdapterView<?> list = activity.findViewById(listId);
		waitFor(() -> list.getCount() > position);
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String webPage(android.app.Activity activity, int id) {
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void tagCellListsOnlyThatTagsProducts() {
		MainActivity main = home();
		tapRow(main, R.id.prod_cover_grid, 2);
		TagProductActivity tag = start(TagProductActivity.class, waitForStarted(main, TagProductActivity.class));
		AdapterView<?> list = tag.findViewById(R.id.tag_product_list);
		waitFor(() -> list.getCount() == 2);
		assertEquals("精选教程", ((TextView) tag.findViewById(R.id.titlebar_title)).getText().toString());
		tapRow(tag, R.id.tag_product_list, 1);
		waitForStarted(tag, AudioFilesActivity.class);
	}

	@Test
	public void ebookOpensCatalogSectionsAndTheDecryptedPage() {
		MainActivity main = home();
		tapRow(main, R.id.prod_cover_grid, 0);
		EbookCatalogActivity catalog = start(EbookCatalogActivity.class, waitForStarted(main, EbookCatalogActivity.class));
		tapRow(catalog, R.id.ebook_catalog_list, 1);
		waitForDialog("该教程还未开放，请稍后再试!");
		tapRow(catalog, R.id.ebook_catalog_list, 0);
		EbookSectionActivity sections = start(EbookSectionActivity.class, waitForStarted(catalog, EbookSectionActivity.class));
		tapRow(sections, R.id.ebook_section_list, 2);
		waitForDialog("本节暂未开通，请稍后再试！");
		tapRow(sections, R.id.ebook_section_list, 0);
		Intent detailIntent = waitForStarted(sections, EbookDetailActivity.class);

		app.sharedPreferences.edit().putBoolean("download_without_wifi", true).commit();
		EbookDetailActivity detail = start(EbookDetailActivity.class, detailIntent);
		waitFor(() -> webPage(detail, R.id.wv_ebook_detail).contains("第一节 字母"));
		assertTrue(webPage(detail, R.id.wv_ebook_detail).contains("<img src=\"http://127.0.0.1:"));
		WebView web = detail.findViewById(R.id.wv_ebook_detail);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "video://vid/XNTk2MDc4");
		YKPlayerActivity video = start(YKPlayerActivity.class, waitForStarted(detail, YKPlayerActivity.class));
		assertTrue(shadowOf((WebView) video.findViewById(R.id.wv_yk_player)).getLastLoadedUrl().contains("XNTk2MDc4"));

		// The second visit reads the cached section: no network is needed.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		EbookDetailActivity again = start(EbookDetailActivity.class, detailIntent);
		waitFor(() -> webPage(again, R.id.wv_ebook_detail).contains("第一节 字母"));
	}

	@Test
	public void paidProductShowsItsPage() {
		MainActivity main = home();
		tapRow(main, R.id.prod_cover_grid, 3);
		ProductShowActivity show = start(ProductShowActivity.class, waitForStarted(main, ProductShowActivity.class));
		waitFor(() -> webPage(show, R.id.wv_product_show).contains("购买后即可阅读全部内容"));
	}

	@Test
	public void audioIsDownloadedDecryptedAndPlayedWithItsPictureAndText() {
		MainActivity main = home();
		tapRow(main, R.id.prod_cover_grid, 1);
		AudioFilesActivity files = start(AudioFilesActivity.class, waitForStarted(main, AudioFilesActivity.class));
		tapRow(files, R.id.audio_files_list, 1);
		waitForDialog("该教程还未开放，请稍后再试!");
		tapRow(files, R.id.audio_files_list, 0);
		Intent playIntent = waitForStarted(files, AudioPlayActivity.class);

		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		app.sharedPreferences.edit().putBoolean("download_without_wifi", true).commit();
		AudioPlayActivity player = start(AudioPlayActivity.class, playIntent);
		LinearLayout content = player.findViewById(R.id.audio_play_show_content);
		TextView position = player.findViewById(R.id.tv_mediaposition);
		SeekBar seekbar = player.findViewById(R.id.audio_seekbar);
		waitFor(() -> seekbar.getMax() == 3150); // playing: the 3 s clip plus its 5% pad
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> position.getText().toString().equals("00:01"));
		waitFor(() -> content.getChildCount() == 1 && content.getChildAt(0) instanceof ImageView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> content.getChildAt(0) instanceof TextView && ((TextView) content.getChildAt(0)).getText().toString().equals("你好！"));
	}

	@Test
	public void requestWithoutSessionIsRefused() {
		app.sharedPreferences.edit().putBoolean("is_login", true).commit();
		Intent intent = new Intent(app, TagProductActivity.class).putExtra("item_title", "精选教程").putExtra("tag_target", 5);
		start(TagProductActivity.class, intent);
		waitForToast("用户名密码错误!");
	}
}
