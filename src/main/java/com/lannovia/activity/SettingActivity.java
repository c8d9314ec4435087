/*
 * Builds the settings screen and connects each row to an action. The rows open the login,
 * password, lock-pattern, feedback and about screens, toggle a download-without-WiFi preference,
 * open web pages through a chooser, and run the update-check and cache-delete tasks. State lives
 * in the application's sharedPreferences and is read again wherever it can change: onResume for
 * the lock flag, and onActivityResult after a login. Both background tasks report to the shared
 * handler, which closes the progress dialog and reacts to the message code. onActivityResult turns
 * results from child screens into label updates or toasts.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.task.CheckUpdateTask;
import com.lannovia.task.DeleteCacheTask;
import com.lannovia.util.MSWApplication;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult acts on USER_LOGIN,
	 * UPDATE_PWD and FEEDBACK, and only when the result is RESULT_OK.
	 */
	public static final int USER_LOGIN = 1;
	public static final int FORGET_PWD = 2;
	public static final int UPDATE_PWD = 3;
	public static final int FEEDBACK = 4;
	
	private LinearLayout titlebar_right_view;
	private MSWApplication mswApplication;

	private Button bt_clear_cache;
	private Button bt_logout;
	private Button bt_update_pwd;

	private LinearLayout logout_view;
	private TextView tv_login;
	private TextView lockpattern_status;
	/**
	 * Shared by every dialog on this screen; each use sets title, message and positive button
	 * again before create(), so the latest caller's text wins.
	 */
	private AlertDialog.Builder builder;

	/**
	 * LockSettingActivity is started without a result and may change lock_enabled, so the label is
	 * re-read here each time the screen returns to the front.
	 */
	protected void onResume() {
		super.onResume();
		if(mswApplication.sharedPreferences.getBoolean("lock_enabled", false))
			lockpattern_status.setText("开启");
		else
			lockpattern_status.setText("关闭");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting);
		mswApplication = (MSWApplication) getApplication();
		
		titlebar_right_view = (LinearLayout) findViewById(R.id.titlebar_right_view);
		titlebar_right_view.setVisibility(View.INVISIBLE);
		builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.Dialog_Theme));

		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText("设 置");

		Button back = (Button) findViewById(R.id.titlebar_left_button);
		back.setText("返 回");
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});

		tv_login = (TextView) findViewById(R.id.tv_login);
		// Shows the stored username only when logged in; otherwise the layout's own text stays
		// until onActivityResult fills it after a login.
		if(mswApplication.isLogin()){
			tv_login.setText(mswApplication.sharedPreferences.getString("username", ""));
		}
		tv_login.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Once logged in, tapping the name does nothing.
				if(!mswApplication.isLogin()){
					startActivityForResult(new Intent(SettingActivity.this,LoginActivity.class), USER_LOGIN);
				}
			}
		});
		
		bt_update_pwd = (Button) findViewById(R.id.bt_update_pwd);
		bt_update_pwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(SettingActivity.this, UpdatePwdActivity.class), UPDATE_PWD);
			}
		});
		
		lockpattern_status = (TextView) findViewById(R.id.lockpattern_status);
		if(mswApplication.sharedPreferences.getBoolean("lock_enabled", false))
			lockpattern_status.setText("开启");
		else
			lockpattern_status.setText("关闭");
		
		TextView lockpattern = (TextView) findViewById(R.id.lockpattern);
		lockpattern.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, LockSettingActivity.class));
			}
		});
		
		// Declared final so the click and dialog listeners below can set its checked state.
		final CheckBox cb_download_without_wifi = (CheckBox) findViewById(R.id.download_without_wifi);
		if (mswApplication.sharedPreferences.getBoolean(
				"download_without_wifi", false)) {
			cb_download_without_wifi.setChecked(true);
		} else {
			cb_download_without_wifi.setChecked(false);
		}
		// A CheckBox flips its own state before onClick runs, so this handler ignores that flip
		// and sets the box from the preference instead. Turning the option off takes effect at
		// once, while turning it on waits for the dialog. While the dialog is open the box already
		// shows checked, and 取消 or a cancel puts it back to unchecked.
		cb_download_without_wifi.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mswApplication.sharedPreferences.getBoolean(
						"download_without_wifi", false)) {
					mswApplication.sharedPreferences.edit()
							.putBoolean("download_without_wifi", false).commit();
					cb_download_without_wifi.setChecked(false);
				}else{
					builder.setTitle("温馨提示");
					builder.setMessage("您将开启非WIFI网络环境下数据下载\n确认开启吗?");
					builder.setPositiveButton("开启",
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// commit() writes the preference synchronously before the box
									// is checked.
									mswApplication.sharedPreferences.edit()
											.putBoolean("download_without_wifi",
													true).commit();
									dialog.dismiss();
									cb_download_without_wifi.setChecked(true);
								}
							});
					builder.setNegativeButton("取消",
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									cb_download_without_wifi.setChecked(false);
								}
							});
					AlertDialog wifiDialog = builder.create();
					// Back or a tap outside cancels too.
					wifiDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cb_download_without_wifi.setChecked(false);
						}
					});
					wifiDialog.show();
				}
				
			}

		});

		TextView go_to_web = (TextView) findViewById(R.id.go_to_website);
		go_to_web.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.company.example/"));
				// A null title still wraps the view intent in the system chooser, so the user
				// picks the app each time.
				intent = Intent.createChooser(intent, null);
				startActivity(intent);
			}
		});

		TextView go_to_weibo = (TextView) findViewById(R.id.go_to_weibo);
		go_to_weibo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://weibo.com/example_account"));
				intent = Intent.createChooser(intent, null);
				startActivity(intent);
			}
		});

		TextView go_to_weixin = (TextView) findViewById(R.id.go_to_weixin);
		go_to_weixin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,WeixinActivity.class));
				
			}
		});

		TextView feedback = (TextView) findViewById(R.id.feedback);
		feedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(SettingActivity.this, FeedbackActivity.class),FEEDBACK);
			}
		});

		TextView checkupdate = (TextView) findViewById(R.id.checkupdate);
		checkupdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The progress dialog stays up until the handler receives a message from the task.
				showProgressDialog("检查更新中...");
				new CheckUpdateTask(SettingActivity.this, handler).execute();

			}
		});

		bt_clear_cache = (Button) findViewById(R.id.bt_clear_cache);
		bt_clear_cache.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				builder.setTitle("温馨提示");
				builder.setMessage("您将清理下载的所有缓存数据，确认执行吗？");
				// Deletion starts only from the confirm button; the cancel button just dismisses.
				builder.setPositiveButton("确定",
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								showProgressDialog("缓存删除中...");
								new DeleteCacheTask(SettingActivity.this,
										handler).execute();
							}
						});
				builder.setNegativeButton("取消",
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		TextView aboutus = (TextView) findViewById(R.id.aboutus);
		aboutus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, AboutusActivity.class));
			}
		});

		logout_view = (LinearLayout) findViewById(R.id.logout_view);
		bt_logout = (Button) findViewById(R.id.bt_logout);
		// The logout row is hidden for a guest and made visible again in onActivityResult after a
		// successful login.
		if(!mswApplication.isLogin()){
			logout_view.setVisibility(View.GONE);
		}
		bt_logout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Removes the password, login flag and session keys but keeps username, then
				// finishes so the previous screen shows.
				if(mswApplication.isLogin()){
					mswApplication.sharedPreferences
					.edit()
					.remove("password")
					.remove("is_login")
					.remove("session_id")
					.remove("session_name")
					.commit();
					SettingActivity.this.finish();
				}
			}
		});
	}

	/**
	 * Receives messages from CheckUpdateTask and DeleteCacheTask. Every message first closes the
	 * progress dialog, even one with an unlisted code. The UI update is then skipped if the
	 * activity is finishing, so no dialog is built for a closing screen.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			closeProgressDialog();
			
			if (!SettingActivity.this.isFinishing()) {
				
				// 更新ui界面
				switch (msg.what) {
				// Code 1 follows cache deletion, 2 means a newer version exists, 3 means the
				// installed one is current, and -1 carries an error text in obj.
				case 1:
					toast("删除成功!");
					break;
				case 3:
					builder.setTitle("温馨提示");
					builder.setMessage("已经是最新版本啦！");
					builder.setPositiveButton("我知道了",
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
					break;
				case 2:
					builder.setTitle("温馨提示");
					builder.setMessage("有新版本更新啦！赶快去各大市场下载体验最新版吧~");
					builder.setPositiveButton("我知道了",
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
					break;
				case -1:
					toast(msg.obj.toString());
					break;
				}
			}
		};
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child screen changes nothing here.
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case USER_LOGIN:
				// After login, shows the saved username and brings back the logout row hidden in
				// onCreate.
				tv_login.setText(mswApplication.sharedPreferences.getString("username", ""));
				bt_update_pwd.setText("修改密码");
				logout_view.setVisibility(View.VISIBLE);
				break;
			case UPDATE_PWD:
				toast("密码修改成功");
				break;
			case FEEDBACK:
				toast("信息反馈成功，感谢您的宝贵意见！");
				break;
			}
		}
	}
	
}
