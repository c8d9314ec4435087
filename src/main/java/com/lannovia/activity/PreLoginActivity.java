/*
 * Gatekeeper before MainActivity. When the application already reports a login, the stored
 * username and password are replayed through LoginTask; otherwise the user starts LoginActivity
 * with the button. Both paths meet in the same branch: if lock_enabled is set, the saved pattern
 * goes to LockPatternActivity for comparison; if not, MainActivity opens and this screen finishes.
 * onActivityResult routes by request code, and only a matched pattern leads on to MainActivity.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.lannovia.R;
import com.lannovia.task.LoginTask;
import com.lannovia.util.MSWApplication;

public class PreLoginActivity extends BaseActivity {
	
	private MSWApplication mswApplication;
	private Button bt_goto_login;

	private AlertDialog.Builder builder;

	/**
	 * The request codes must differ, because onActivityResult tells the login result from the
	 * pattern result only by this value.
	 */
	private static final int USER_LOGIN = 2;
	private static final int REQ_VERIFY_PATTERN = 1;

	/**
	 * LoginTask codes: 0 continues to the lock check or MainActivity, 1 shows msg.obj as a toast,
	 * and 2 shows it in a dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			closeProgressDialog();
			if (!isFinishing()) {
				switch (msg.what) {
				case 0:
					if (mswApplication.sharedPreferences.getBoolean("lock_enabled", false)) {
						// Get the saved pattern
						final char[] savedPattern = mswApplication.sharedPreferences.getString("lock_pattern", "").toCharArray();

						// Create intent to verify pattern
						Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, PreLoginActivity.this, LockPatternActivity.class);
						// The pattern is stored as a string and sent as a char array; an unset
						// lock_pattern yields an empty array from the empty default.
						intent.putExtra(LockPatternActivity.EXTRA_PATTERN, savedPattern);

						// The comparison outcome arrives in onActivityResult under
						// REQ_VERIFY_PATTERN.
						startActivityForResult(intent, REQ_VERIFY_PATTERN);
					} else {
						startActivity(new Intent(PreLoginActivity.this, MainActivity.class));
						finish();
					}
					break;
				case 1:
					toast(msg.obj.toString());
					break;
				case 2:
					// The shared builder is reconfigured on each code-2 message, so every dialog
					// shows only the latest text.
					builder.setTitle("温馨提示");
					builder.setMessage(msg.obj.toString());
					builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prelogin);
		
		mswApplication = (MSWApplication) getApplication();
		
		builder = new AlertDialog.Builder(new ContextThemeWrapper(PreLoginActivity.this, R.style.Dialog_Theme));

		bt_goto_login = (Button) findViewById(R.id.goto_login);
		bt_goto_login.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started for a result so that RESULT_OK from LoginActivity continues to the lock
				// check in onActivityResult.
				startActivityForResult(new Intent(PreLoginActivity.this, LoginActivity.class), USER_LOGIN);
			}
		});

		// Unset credential keys fall back to empty strings, which are still sent to LoginTask.
		if(mswApplication.isLogin()){
			String username = mswApplication.sharedPreferences.getString("username", "");
			String password = mswApplication.sharedPreferences.getString("password", "");
			showProgressDialog("登陆中...");
			new LoginTask(this, handler, mswApplication.sharedPreferences, username, password).execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case USER_LOGIN:
			switch (resultCode) {
			case RESULT_OK:
				// Same branch as handler case 0, here reached after an interactive login instead
				// of a replayed one.
				if (mswApplication.sharedPreferences.getBoolean("lock_enabled", false)) {
					// Get the saved pattern
					final char[] savedPattern = mswApplication.sharedPreferences.getString("lock_pattern", "").toCharArray();

					// Create intent to verify pattern
					Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
					intent.putExtra(LockPatternActivity.EXTRA_PATTERN, savedPattern);

					startActivityForResult(intent, REQ_VERIFY_PATTERN);
				} else {
					startActivity(new Intent(PreLoginActivity.this, MainActivity.class));
					finish();
				}
				break;
			// A cancelled or failed login leaves this screen open for another try.
			default:
				break;
			}
			break;
		case REQ_VERIFY_PATTERN:
			switch (resultCode) {
			case RESULT_OK:
				startActivity(new Intent(PreLoginActivity.this, MainActivity.class));
				finish();
				break;
			// Cancelling the pattern check closes this screen without opening MainActivity.
			case RESULT_CANCELED:
				finish();
				break;
			case 2:
				// Pattern did not match
				toast("密码锁输入错误！");
				// A mismatch also finishes instead of offering another attempt.
				finish();
				break;
			default:
				break;
			}
			break;
		}
	}
}
