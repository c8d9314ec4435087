/*
 * Shows the about page: it sets up the shared title bar with the right slot hidden and a back
 * button that closes the screen, then loads a bundled HTML asset into a WebView.
 */
package com.lannovia.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovia.R;

/**
 * 介绍我们
 */
public class AboutusActivity extends BaseActivity {

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		
		//标题栏设置
		LinearLayout right_icon = (LinearLayout) findViewById(R.id.titlebar_right_view);
		right_icon.setVisibility(View.INVISIBLE);//此页面右侧不需要图标
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		//标题栏中心位置设置
		title.setText("关于我们");
		// 标题栏左侧按钮的设置
		Button back = (Button) findViewById(R.id.titlebar_left_button);
		back.setText("设 置");
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing the activity returns to whichever screen launched it.
				finish();
			}
		});
		
		WebView web = (WebView) findViewById(R.id.web_aboutus);
		WebSettings webSettings=web.getSettings(); //获得一个WebSettings
		// The asset is decoded as UTF-8 by default, so its text reads correctly unless the page
		// declares another charset.
		webSettings.setDefaultTextEncodingName("UTF-8");  //设置编码
		web.loadUrl("file:///android_asset/aboutus.html");
	}
	
}
