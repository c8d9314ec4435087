/*
 * Replaces the library's swiped pattern with taps on nine numbered buttons and a confirm button.
 * The tapped digits form the pattern as a char array, and the result stays RESULT_CANCELED until
 * confirm sets another.
 */
package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the pattern-lock library's screen, which can't be had here: nine dots (ids 1 to 9)
 * to tap in order and a confirm button (id 10). ACTION_CREATE_PATTERN returns RESULT_OK with the
 * taps in EXTRA_PATTERN. ACTION_COMPARE_PATTERN returns RESULT_OK when the taps match
 * EXTRA_PATTERN, and result code 2 after the fifth wrong try. Back gives RESULT_CANCELED.
 */
public class LockPatternActivity extends Activity {

	public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.create_pattern";
	public static final String ACTION_COMPARE_PATTERN = "com.haibison.android.lockpattern.compare_pattern";
	public static final String EXTRA_PATTERN = "com.haibison.android.lockpattern.pattern";
	private static final int RESULT_FAILED = 2;
	private static final int MAX_RETRIES = 5;
	private static final int ID_CONFIRM = 10;

	private StringBuilder pattern = new StringBuilder();
	private int retries;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		message = new TextView(this);
		message.setText("请依次点击圆点绘制密码");
		layout.addView(message);
		GridLayout dots = new GridLayout(this);
		dots.setColumnCount(3);
		for (int i = 1; i <= 9; i++) {
			final Button dot = new Button(this);
			dot.setId(i);
			dot.setText(String.valueOf(i));
			dot.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pattern.append(dot.getText());
					message.setText(pattern);
				}
			});
			dots.addView(dot);
		}
		layout.addView(dots);
		Button confirm = new Button(this);
		confirm.setId(ID_CONFIRM);
		confirm.setText("确 定");
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirm();
			}
		});
		layout.addView(confirm);
		setContentView(layout);
		setResult(RESULT_CANCELED);
	}

	private void confirm() {
		if (pattern.length() == 0) {
			return;
		}
		String drawn = pattern.toString();
		pattern.setLength(0);
		if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
			char[] saved = getIntent().getCharArrayExtra(EXTRA_PATTERN);
			if (saved != null && drawn.equals(new String(saved))) {
				setResult(RESULT_OK);
				finish();
			} else if (++retries >= MAX_RETRIES) {
				setResult(RESULT_FAILED);
				finish();
			} else {
				message.setText("密码错误，请重试");
			}
		} else {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, drawn.toCharArray()));
			finish();
		}
	}
}
