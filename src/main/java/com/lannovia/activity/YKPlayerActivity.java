/*
 * Builds a title-bar screen whose back button finishes it and whose right side is hidden, then
 * opens the intent's video in a JavaScript-enabled WebView.
 */
package com.lannovia.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovia.R;

/**
 * Plays the video of a section link, given by the extra "vid", in a WebView: no video SDK here.
 */
public class YKPlayerActivity extends BaseActivity {

	private static final String VIDEO_PAGE = "https://video.example/v_show/id_";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yk_player);

		LinearLayout titlebar_right = (LinearLayout) findViewById(R.id.titlebar_right_view);
		// INVISIBLE rather than GONE, so the bar keeps its layout.
		titlebar_right.setVisibility(View.INVISIBLE);
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText("视频播放");

		Button back = (Button) findViewById(R.id.titlebar_left_button);
		back.setText("返 回");
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		WebView web = (WebView) findViewById(R.id.wv_yk_player);
		web.getSettings().setJavaScriptEnabled(true);
		// The address is the fixed prefix, the vid and ".html"; a vid of XNTk2MDc4 ends the
		// address with XNTk2MDc4.html.
		web.loadUrl(VIDEO_PAGE + getIntent().getStringExtra("vid") + ".html");
	}
}
