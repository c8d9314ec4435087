/*
 * Logs in, waits for the home grid's four cells and follows each kind of cell. These lead to a
 * tag's product list, an ebook's catalog, section list and decrypted page with its video link, a
 * paid product page, and an audio product's file list and player. Helpers wait until a list has
 * enough rows before clicking one, and read the last HTML a WebView got through
 * loadDataWithBaseURL. Further tests cover recycled audio rows, decryption of lines that cross a
 * read boundary, a missing page template and a request without a session.
 */
package com.lannovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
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
import com.lannovia.task.DecryptAudioTask;
import com.lannovia.util.MSWApplication;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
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
		// The grid fills from the backend in the background, so its four cells are awaited.
		waitFor(() -> grid.getCount() == 4);
		return main;
	}

	private static void tapRow(android.app.Activity activity, int listId, int position) {
		AdapterView<?> list = activity.findViewById(listId);
		waitFor(() -> list.getCount() > position);
		// A null view sends the click straight to the item click listener with the position as id;
		// idling runs what it posts.
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String webPage(android.app.Activity activity, int id) {
		// The HTML of the last loadDataWithBaseURL call on that WebView.
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void tagCellListsOnlyThatTagsProducts() {
		MainActivity main = home();
		tapRow(main, R.id.prod_cover_grid, 2);
		TagProductActivity tag = start(TagProductActivity.class, waitForStarted(main, TagProductActivity.class));
		AdapterView<?> list = tag.findViewById(R.id.tag_product_list);
		waitFor(() -> list.getCount() == 2);
		// The tag screen titles itself with the cell's title.
		assertEquals("精选教程", ((TextView) tag.findViewById(R.id.titlebar_title)).getText().toString());
		// The tag's second product is an audio product, so it opens its file list.
		tapRow(tag, R.id.tag_product_list, 1);
		waitForStarted(tag, AudioFilesActivity.class);
	}

	@Test
	public void ebookOpensCatalogSectionsAndTheDecryptedPage() {
		MainActivity main = home();
		tapRow(main, R.id.prod_cover_grid, 0);
		EbookCatalogActivity catalog = start(EbookCatalogActivity.class, waitForStarted(main, EbookCatalogActivity.class));
		// Catalog row 1 and section row 2 are closed and only raise dialogs; row 0 of each opens
		// the next screen.
		tapRow(catalog, R.id.ebook_catalog_list, 1);
		waitForDialog("该教程还未开放，请稍后再试!");
		tapRow(catalog, R.id.ebook_catalog_list, 0);
		EbookSectionActivity sections = start(EbookSectionActivity.class, waitForStarted(catalog, EbookSectionActivity.class));
		tapRow(sections, R.id.ebook_section_list, 2);
		waitForDialog("本节暂未开通，请稍后再试！");
		tapRow(sections, R.id.ebook_section_list, 0);
		Intent detailIntent = waitForStarted(sections, EbookDetailActivity.class);

		// Lets the page download off Wi-Fi; written before the detail screen starts.
		app.sharedPreferences.edit().putBoolean("download_without_wifi", true).commit();
		EbookDetailActivity detail = start(EbookDetailActivity.class, detailIntent);
		waitFor(() -> webPage(detail, R.id.wv_ebook_detail).contains("第一节 字母"));
		// Image divs in the decrypted page were rewritten as img tags pointing at the backend.
		assertTrue(webPage(detail, R.id.wv_ebook_detail).contains("<img src=\"http://127.0.0.1:"));
		WebView web = detail.findViewById(R.id.wv_ebook_detail);
		// Feeds a video link to the page's WebViewClient as if the page had navigated; the screen
		// then opens the player with that vid.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "video://vid/XNTk2MDc4");
		YKPlayerActivity video = start(YKPlayerActivity.class, waitForStarted(detail, YKPlayerActivity.class));
		assertTrue(shadowOf((WebView) video.findViewById(R.id.wv_yk_player)).getLastLoadedUrl().contains("XNTk2MDc4"));

		// The second visit reads the cached section: no network is needed.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network getNetType returns -1, so the page must come from what the first
		// visit saved.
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

	/** Opens the free audio product's list: its first file open, the second dated, the third closed. */
	private AudioFilesActivity audioFiles() {
		MainActivity main = home();
		tapRow(main, R.id.prod_cover_grid, 1);
		return start(AudioFilesActivity.class, waitForStarted(main, AudioFilesActivity.class));
	}

	private Intent firstAudio(AudioFilesActivity files) {
		tapRow(files, R.id.audio_files_list, 0);
		app.sharedPreferences.edit().putBoolean("download_without_wifi", true).commit();
		return waitForStarted(files, AudioPlayActivity.class);
	}

	private static boolean shows(LinearLayout content, String text) {
		return content.getChildCount() == 1 && content.getChildAt(0) instanceof TextView
				&& ((TextView) content.getChildAt(0)).getText().toString().equals(text);
	}

	@Test
	public void audioIsDownloadedDecryptedAndPlayedWithItsPictureAndText() {
		AudioFilesActivity files = audioFiles();
		tapRow(files, R.id.audio_files_list, 1);
		waitForDialog("该教程还未开放，请稍后再试!");
		Intent playIntent = firstAudio(files);

		// Every source gets 3000 ms of media info so the shadow player accepts it; the next test
		// gives none.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Threads alive now, used later to tell which ones this screen started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<AudioPlayActivity> controller = Robolectric.buildActivity(AudioPlayActivity.class, playIntent).setup();
		AudioPlayActivity player = controller.get();
		LinearLayout content = player.findViewById(R.id.audio_play_show_content);
		TextView position = player.findViewById(R.id.tv_mediaposition);
		SeekBar seekbar = player.findViewById(R.id.audio_seekbar);
		waitFor(() -> seekbar.getMax() == 3150); // playing: the 3 s clip plus its 5% pad
		// Advancing the main looper's clock by one second moves the position label to 00:01 and
		// brings the picture; another second brings the text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> position.getText().toString().equals("00:01"));
		waitFor(() -> content.getChildCount() == 1 && content.getChildAt(0) instanceof ImageView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> shows(content, "你好！"));

		// Leaving the screen ends its once-a-second ticker thread.
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key is pressed first, then the lifecycle is run through to destroy.
		controller.pause().stop().destroy();
		// Passes once every live thread either existed before the screen or is not named like an
		// executor pool thread.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().allMatch(t -> before.contains(t) || !t.getName().startsWith("pool-")));
	}

	@Test
	public void clipThatCannotBePlayedShowsTheFailure() {
		// No media info is given, so the player refuses the clip.
		AudioPlayActivity player = start(AudioPlayActivity.class, firstAudio(audioFiles()));
		LinearLayout content = player.findViewById(R.id.audio_play_show_content);
		waitFor(() -> shows(content, "音频载入失败！"));
	}

	@Test
	public void recycledAudioRowShowsItsOwnState() {
		AdapterView<?> list = audioFiles().findViewById(R.id.audio_files_list);
		waitFor(() -> list.getCount() == 3);
		// A view first bound to the closed row 2, then reused for the open row 0, must show row
		// 0's arrow and black text.
		View row = list.getAdapter().getView(2, null, list);
		row = list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_file_arrow_img).getVisibility());
		assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.tv_file_name)).getCurrentTextColor());
	}

	@Test
	public void audioLinesSplitAtAReadBoundaryStayApart() throws Exception {
		// 262144 A's come before the newline, so the second line starts just past that long run.
		char[] first = new char[256 * 1024];
		Arrays.fill(first, 'A');
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// AES/CBC with PKCS5 padding and the app's own key, so DecryptAudioTask can read it back.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(app.getDecryptKey().getBytes(), "AES"), new IvParameterSpec(new byte[16]));
		try (FileOutputStream out = app.openFileOutput("boundary", Context.MODE_PRIVATE)) {
			out.write(cipher.doFinal((new String(first) + "\nB").getBytes()));
		}
		List<?>[] files = { null };
		new DecryptAudioTask(app, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				files[0] = (List<?>) msg.obj;
			}
		}, "boundary", app.getDecryptKey()).execute();
		waitFor(() -> files[0] != null);
		// Two lines give two stored files, the second saved as boundary_1 and holding only B.
		assertEquals(2, files[0].size());
		assertEquals("B", app.getFileContentByFilename("boundary_1"));
	}

	/** The app with its WebView template missing. */
	public static class NoTemplateApplication extends MSWApplication {
		@Override
		public String getEbookWebviewTemplate(String assetPath) {
			// Every asset path yields null, so both page screens take their template error path.
			return null;
		}
	}

	@Test
	@Config(application = NoTemplateApplication.class)
	public void missingTemplateShowsTheNoticeInsteadOfThePage() {
		MainActivity main = home();
		tapRow(main, R.id.prod_cover_grid, 0);
		EbookCatalogActivity catalog = start(EbookCatalogActivity.class, waitForStarted(main, EbookCatalogActivity.class));
		tapRow(catalog, R.id.ebook_catalog_list, 0);
		EbookSectionActivity sections = start(EbookSectionActivity.class, waitForStarted(catalog, EbookSectionActivity.class));
		tapRow(sections, R.id.ebook_section_list, 0);
		start(EbookDetailActivity.class, waitForStarted(sections, EbookDetailActivity.class));
		waitForDialog("载入网页模板出错,请联系管理员!").dismiss();
		// The same home screen opens the paid product, whose page also needs the template.
		tapRow(main, R.id.prod_cover_grid, 3);
		start(ProductShowActivity.class, waitForStarted(main, ProductShowActivity.class));
		waitForDialog("载入网页模板出错,请联系管理员!");
	}

	@Test
	public void requestWithoutSessionIsRefused() {
		// The flag is set without running LoginTask, so this test stores no session and the
		// backend refuses the tag request.
		app.sharedPreferences.edit().putBoolean("is_login", true).commit();
		// The tag screen reads its title and tag id from these extras.
		Intent intent = new Intent(app, TagProductActivity.class).putExtra("item_title", "精选教程").putExtra("tag_target", 5);
		start(TagProductActivity.class, intent);
		waitForToast("用户名密码错误!");
	}
}
