/*
 * Login screen. It checks that both fields are filled, saves the remember-me choice and the
 * username to the application's shared preferences, then runs LoginTask. LoginTask reports back
 * through a Handler, which closes the progress dialog and acts on msg.what: it registers the
 * device and finishes with RESULT_OK, shows a toast, or shows a dialog. A forgot-password screen
 * is started for result, and its RESULT_OK shows a toast telling the user to check their mailbox.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.task.LoginTask;
import com.lannovia.task.RegisterDeviceTask;
import com.lannovia.util.MSWApplication;

public class LoginActivity extends BaseActivity {

	/**
	 * Request code for ForgetPwdActivity, matched in onActivityResult.
	 */
	public static final int FORGET_PWD = 1;
	private MSWApplication mswApplication;
	
	private LinearLayout titlebar_right;
	private TextView titlebar_title;
	private Button bt_back;
	
	private AlertDialog.Builder builder;
	
	private EditText et_username;
	private EditText et_password;
	private CheckBox cb_rememberme;
	private Button bt_login;
	private Button bt_forget_pwd;
	
	/**
	 * Created along with the activity, so messages sent by LoginTask are handled on the thread
	 * that can show dialogs and toasts.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(final Message msg) {

			// The progress dialog is closed first for every message, before the finishing check,
			// so it does not stay up after any outcome.
			LoginActivity.this.closeProgressDialog();

			// Skips UI work once the activity is finishing, because showing a dialog on a closing
			// window can throw.
			if (!LoginActivity.this.isFinishing()) {
				switch (msg.what) {
				// RESULT_OK tells the starting activity that login succeeded. RegisterDeviceTask
				// runs on its own, and the activity finishes without waiting for it.
				case 0:
					
					/**
					 * 登陆完立即注册当前设备
					 */
					new RegisterDeviceTask(mswApplication.sharedPreferences).execute();
					
					LoginActivity.this.setResult(RESULT_OK);
					LoginActivity.this.finish();
					break;

				// Both what 1 and what 2 expect msg.obj to hold the message text: 1 shows it as a
				// toast, 2 shows it in a dialog with a single dismiss button.
				case 1:
					LoginActivity.this.toast(msg.obj.toString());
					break;

				case 2:
					LoginActivity.this.builder.setTitle("温馨提示");
					LoginActivity.this.builder.setMessage(msg.obj.toString());
					LoginActivity.this.builder.setPositiveButton("确 定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					LoginActivity.this.builder.create().show();
					break;
				}
			}
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		mswApplication = (MSWApplication)getApplication();
		
		builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				R.style.Dialog_Theme));
		
		titlebar_right = (LinearLayout) findViewById(R.id.titlebar_right_view);
		titlebar_right.setVisibility(View.INVISIBLE);
		titlebar_title = (TextView) findViewById(R.id.titlebar_title);
		titlebar_title.setText("用户登陆");
		
		bt_back = (Button) findViewById(R.id.titlebar_left_button);
		bt_back.setText("返 回");
		bt_back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});
		
		bt_forget_pwd = (Button) findViewById(R.id.forget_pwd_button);
		bt_forget_pwd.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
				startActivityForResult(intent, FORGET_PWD);
			}
		});

		et_username = (EditText) findViewById(R.id.username);
		et_password = (EditText) findViewById(R.id.password);
		cb_rememberme = (CheckBox) findViewById(R.id.remember_username);
		
		if ( mswApplication.sharedPreferences.getBoolean("remember_me", false) ) {
			et_username.setText(mswApplication.sharedPreferences.getString("username", ""));
			cb_rememberme.setChecked(true);
		} else {
			cb_rememberme.setChecked(false);
		}
		
		bt_login = (Button) findViewById(R.id.login_button);
		bt_login.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				String username = LoginActivity.this.et_username.getText().toString();
				String password = LoginActivity.this.et_password.getText().toString();

				// Empty fields stop here with a dialog; no preference is written and no task
				// starts.
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
					LoginActivity.this.builder.setTitle("温馨提示");
					LoginActivity.this.builder.setMessage("用户名或密码不能为空!");
					LoginActivity.this.builder.setPositiveButton("确 定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					LoginActivity.this.builder.create().show();
				} else {
					
					// remember_me is saved either way, but the username is written only when the
					// box is checked. An unchecked login leaves any earlier username stored, but
					// onCreate will not prefill it.
					if ( LoginActivity.this.cb_rememberme.isChecked() ) {
						mswApplication.sharedPreferences.edit().putBoolean("remember_me", true).commit();
						mswApplication.sharedPreferences.edit().putString("username", username).commit();
					} else {
						mswApplication.sharedPreferences.edit().putBoolean("remember_me", false).commit();
					}
					
					LoginActivity.this.showProgressDialog("登陆中...");
					
					// LoginTask receives the handler and reports its outcome through it; the
					// progress dialog shown above is closed in handleMessage.
					new LoginTask(LoginActivity.this, handler, mswApplication.sharedPreferences, username, password).execute();
				}
			}
		});
	}

	/**
	 * Only RESULT_OK from the FORGET_PWD request has an effect; every other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		
		case RESULT_OK :
		 	switch (requestCode) {   
			
		 	case FORGET_PWD:
		 		toast("请到你的邮箱中收取新密码！");
		 		break;
		 	}
		 	
		}
	}
}
