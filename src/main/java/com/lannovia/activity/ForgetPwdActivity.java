/*
 * Sends a password recovery request for a username or email, with a per-day limit kept on the
 * device. The limit is a count stored in shared preferences under a key that ends in today's date
 * as yyyyMMdd. Each tap first checks that count, then checks that the input is not empty, and only
 * then shows a progress dialog and starts ForgetPwdTask with this screen's handler. When the
 * handler gets code 0, it raises the count and ends with RESULT_OK. Code 1 only shows msg.obj as a
 * toast, so failed requests do not use up the daily limit.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.task.ForgetPwdTask;
import com.lannovia.util.MSWApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 忘记密码界面
 * 
 *
 */
public class ForgetPwdActivity extends BaseActivity {
	
	private MSWApplication mswApplication;
	
	/**
	 * Runs on the main thread. Every message closes the progress dialog, and messages that arrive
	 * after the screen has started finishing are ignored.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			ForgetPwdActivity.this.closeProgressDialog();
			if(ForgetPwdActivity.this.isFinishing())
			{
				return;
			}
			switch(msg.what) {
			case 0:
				// The key changes when the calendar date changes, so the count starts again at 0
				// each day. Keys from earlier days remain in preferences.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				String currentDate = sdf.format(new Date());
				String key = "forget_pwd_count_for_today_" + currentDate;
				// The first successful request of a day reads the default 0 and stores 1.
				int forget_pwd_count_for_today = ForgetPwdActivity.this.mswApplication.sharedPreferences.getInt(key, 0) + 1;
				SharedPreferences.Editor editor = ForgetPwdActivity.this.mswApplication.sharedPreferences.edit();
				// commit() writes synchronously, so the new count is saved before the screen
				// finishes.
				editor.putInt(key, forget_pwd_count_for_today).commit();
				ForgetPwdActivity.this.setResult(RESULT_OK);
				ForgetPwdActivity.this.finish();
				break;
				
			case 1:
				ForgetPwdActivity.this.toast(msg.obj.toString());
				break;
				
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.forget_pwd);
		LinearLayout titlebar_right = (LinearLayout) this.findViewById(R.id.titlebar_right_view);
		titlebar_right.setVisibility(View.INVISIBLE);
		
		this.mswApplication = (MSWApplication) this.getApplication();
		// Declared final so the click listener can capture it. Both warning dialogs reuse it and
		// overwrite its title, message and button.
		final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog_Theme));
		
		TextView tv = (TextView) this.findViewById(R.id.titlebar_title);
		tv.setText("忘记密码");
		
		Button back = (Button) this.findViewById(R.id.titlebar_left_button);
		back.setText("返 回");
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ForgetPwdActivity.this.finish();
			}
		});
		
		final EditText et_username = (EditText) this.findViewById(R.id.forgetpwd_username);
		Button bt_findpwd = (Button) this.findViewById(R.id.findpwd);
		bt_findpwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager inputMethodManager = (InputMethodManager)ForgetPwdActivity.this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				inputMethodManager.hideSoftInputFromWindow(ForgetPwdActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				//判断当天申请找回密码的次数
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				String currentDate = sdf.format(new Date());
				String key = "forget_pwd_count_for_today_" + currentDate;
				
				// After three successful requests today the count is 3, so the fourth tap is
				// stopped here with a dialog.
				if(ForgetPwdActivity.this.mswApplication.sharedPreferences.getInt(key, 0) >= 3) {
					builder.setTitle("温馨提示");
					builder.setMessage("一天之内最多只能申请3次找回密码！");
					builder.setPositiveButton("确 定",  new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
					builder.create().show();
					return;
				}
				
				// Checked only after the daily limit, so once the limit is reached, the limit
				// dialog shows even when the field is empty.
				String username = et_username.getText().toString();
				if(TextUtils.isEmpty(username)) {
					builder.setTitle("温馨提示");
					builder.setMessage("用户名或邮箱不能为空!");
					builder.setPositiveButton("确 定",  new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
					builder.create().show();
				} else {
					ForgetPwdActivity.this.showProgressDialog("请求发送中...");
					// The task gets the preferences and the entered name, and it reports back
					// through handler with code 0 or 1.
					new ForgetPwdTask(ForgetPwdActivity.this.handler, ForgetPwdActivity.this.mswApplication.sharedPreferences, username).execute();
				}
			}
		});
	}
}
