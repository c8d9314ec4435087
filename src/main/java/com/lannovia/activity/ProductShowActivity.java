/*
 * Loads a product page into a WebView. A template from the application has its {msw_content}
 * placeholder filled first with a loading image, then with Base64-decoded HTML from
 * GetProductShowTask. The task's list is kept: entry 0 is the page, and mp3 links on the page
 * index into the same list for audio. MSWWebViewClient intercepts every link. mp3 links pause,
 * resume or switch tracks on the single MediaPlayer, using isPlaying and playAudioIndex as shared
 * state, and any other URL is offered to other apps through a chooser.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.task.GetProductShowTask;
import com.lannovia.util.MSWApplication;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.regex.Pattern;

public class ProductShowActivity extends BaseActivity {

	private Intent startIntent;
	private Bundle bundleData;
	private WebView web;
	private String html;
	private String htmlTemplate;
	private String mswContent;
	private String product_show_uri;
	/**
	 * Set by the handler. Entry 0 is the page HTML in Base64, and mp3 link numbers select entries
	 * from this same list.
	 */
	private List<String> contentStringList;
	private byte[] htmlByte;
	private ProgressDialog progressDialog;

	private MediaPlayer mediaPlayer;
	/**
	 * isPlaying and playAudioIndex together decide whether a tap pauses, resumes or switches
	 * tracks. An index of 0 also serves as the "nothing loaded yet" start value.
	 */
	private boolean isPlaying;
	private int playAudioIndex;

	private AlertDialog.Builder builder;
	
	private MSWApplication mswApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_show);
		
		LinearLayout titlebar_right = (LinearLayout) findViewById(R.id.titlebar_right_view);
		titlebar_right.setVisibility(View.INVISIBLE);
		
		startIntent = this.getIntent();
		mswApplication = (MSWApplication) getApplication();
		
		bundleData = startIntent.getExtras();
		
		builder = new AlertDialog.Builder(new ContextThemeWrapper(ProductShowActivity.this, R.style.Dialog_Theme));
		htmlTemplate = mswApplication.getEbookWebviewTemplate("ebook_webview/webview_template.html");
		// With a null template, setup stops after the dialog, and the player, the WebView and the
		// task are never created.
		if(htmlTemplate == null){
			builder.setTitle("温馨提示");
			builder.setMessage("载入网页模板出错,请联系管理员!");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			return;
		}
		product_show_uri = bundleData.getString("product_show_uri");

		mediaPlayer = new MediaPlayer();
		playAudioIndex = 0;
		isPlaying = false;

		String title = bundleData.getString("title");

		TextView tv = (TextView) findViewById(R.id.titlebar_title);
		tv.setText(title);

		Button bt = (Button) findViewById(R.id.titlebar_left_button);
		bt.setText("返 回");
		bt.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mediaPlayer && mediaPlayer.isPlaying()) {
					mediaPlayer.release();
				}
				 
				finish();
			}
		});
		
		web = (WebView) findViewById(R.id.wv_product_show);
		web.getSettings().setDefaultTextEncodingName("UTF-8");
		web.getSettings().setJavaScriptEnabled(true);
		// Overview mode together with a wide viewport lets the page be zoomed out to fit the
		// screen width.
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		// shouldOverrideUrlLoading returns true in every branch, so the WebView never navigates
		// away from the loaded page itself.
		web.setWebViewClient(new MSWWebViewClient());
		
		mswContent = "<img src='webview_loading.gif' style='width:20%;padding:40%' />";
		html = htmlTemplate.replace("{msw_content}", mswContent);
		// The asset base URL makes relative paths such as webview_loading.gif resolve inside
		// assets/ebook_webview.
		web.loadDataWithBaseURL("file:///android_asset/ebook_webview/", html, "text/html", "UTF-8", "");
		this.showProgressDialog("数据载入中...");
		new GetProductShowTask(this, handler, mswApplication.sharedPreferences, product_show_uri).execute();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Released only while playing here; a paused player is released later in onDestroy.
			if (null != mediaPlayer && mediaPlayer.isPlaying()) {
				mediaPlayer.release();
			}
			finish();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// mediaPlayer is null when setup stopped at the template check.
		if (null != mediaPlayer) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			closeProgressDialog();

			if (!isFinishing()) {
				switch (msg.what) {
				case 1:
					contentStringList = (List<String>) msg.obj;
					// Only entry 0 is decoded; the rest of the list stays for the audio links.
					htmlByte = Base64.decode(contentStringList.get(0), Base64.DEFAULT);
					try {
						mswContent = new String(htmlByte, "UTF-8");
						// The placeholder is replaced in the untouched template each time, so the
						// loading image is dropped rather than kept beside the content.
						html = htmlTemplate.replace("{msw_content}", mswContent);
						web.loadDataWithBaseURL("file:///android_asset/ebook_webview/", html, "text/html", "UTF-8", "");
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case -1:
					toast(msg.obj.toString());
					break;
				}
			}
		}
	};

	private String removeVideo(String content) {
		// DOTALL lets a video element span lines, and the lazy group stops at the first closing
		// tag, so two elements are removed separately instead of together with everything between
		// them.
		Pattern p = Pattern.compile("<video[^>]*>(.*?)</video>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return p.matcher(content).replaceAll("");
	}

	private String getVideoID(String content) {
		// Captures the shortest run of text between vid/ and /type.
		Pattern p = Pattern.compile("vid/(.*?)/type", Pattern.CASE_INSENSITIVE);
		return p.matcher(content).group(0);
	}

	private class MSWWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mp3")) {
				String[] urlInfo = url.split("\\.");
				int audioIndex = Integer.parseInt(urlInfo[0].substring("mp3://audio".length()));

				// Indexes at or past the list size are ignored, but the link is still consumed.
				if (audioIndex < contentStringList.size()) {
					if (isPlaying) {
						// Tapping the track that is playing pauses it and keeps its index for
						// resuming.
						if (audioIndex == playAudioIndex) {
							mediaPlayer.pause();
							isPlaying = false;
						} else {
							// reset returns the player to idle so that a new data source can be
							// set.
							mediaPlayer.reset();
							File tempMp3 = mswApplication.saveAudioAsTmpFile(contentStringList.get(audioIndex));
							if (tempMp3 != null) {
								try (FileInputStream fis = new FileInputStream(tempMp3)) {
									mediaPlayer.setDataSource(fis.getFD());
									// prepare runs synchronously, so start follows only once the
									// file is ready; on any exception the state fields stay
									// unchanged.
									mediaPlayer.prepare();
									mediaPlayer.start();
									playAudioIndex = audioIndex;
									isPlaying = true;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						// Trace: the first tap on audio2 loads it here; a second tap pauses it; a
						// third reaches the resume branch below. Tapping audio3 while paused on 2
						// resets the player and loads audio3.
						if (playAudioIndex == 0) {
							File tempMp3 = mswApplication.saveAudioAsTmpFile(contentStringList.get(audioIndex));
							if (tempMp3 != null) {
								try (FileInputStream fis = new FileInputStream(tempMp3)) {
									mediaPlayer.setDataSource(fis.getFD());
									mediaPlayer.prepare();
									mediaPlayer.start();
									playAudioIndex = audioIndex;
									isPlaying = true;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else if (audioIndex == playAudioIndex) {
							// Resumes the paused track from where it stopped, without reloading
							// it.
							mediaPlayer.start();
							isPlaying = true;
						} else {
							mediaPlayer.reset();
							File tempMp3 = mswApplication.saveAudioAsTmpFile(contentStringList.get(audioIndex));
							if (tempMp3 != null) {
								try (FileInputStream fis = new FileInputStream(tempMp3)) {
									mediaPlayer.setDataSource(fis.getFD());
									mediaPlayer.prepare();
									mediaPlayer.start();
									playAudioIndex = audioIndex;
									isPlaying = true;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				// A chooser is shown for every non-mp3 link, even when only one app can open it.
				intent = Intent.createChooser(intent, null);
				startActivity(intent);
			}
			return true;
		}
	}

}
