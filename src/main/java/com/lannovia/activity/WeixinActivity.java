/*
 * Shows a screen that loads a page bundled in the app's assets into a WebView, under a title bar
 * with a fixed title and a left button that closes the screen.
 */
package com.lannovia.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.util.MSWApplication;

/**
 * 关注微信
 *
 */
public class WeixinActivity extends BaseActivity {

	private MSWApplication mswApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weixin);
		
		// INVISIBLE rather than GONE keeps the right area's space, so the title stays where the
		// layout places it.
		LinearLayout rightView =  (LinearLayout)findViewById(R.id.titlebar_right_view);
		rightView.setVisibility(View.INVISIBLE);
		
		mswApplication = (MSWApplication)getApplication();
		
		TextView tv_titlebar_title = (TextView)findViewById(R.id.titlebar_title);
		tv_titlebar_title.setText("关注示例微信");

		Button btn_titlebar_left_button = (Button)findViewById(R.id.titlebar_left_button);
		btn_titlebar_left_button.setText("设 置");
		btn_titlebar_left_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		WebView webView = (WebView)findViewById(R.id.web_weixin);
		// The default encoding applies to content that does not declare its own, such as a local
		// asset file.
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.loadUrl("file:///android_asset/weixin.html");
	}

}
