/*
 * Collects the old password and the new one typed twice, checks them locally, and sends them
 * through UpdatePwdTask only when all checks pass. The handler closes the progress dialog. On
 * success it sets RESULT_OK and finishes, which SettingActivity's onActivityResult turns into a
 * toast for its UPDATE_PWD request. On failure it shows the text carried in the message.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.lannovia.task.UpdatePwdTask;
import com.lannovia.util.MSWApplication;

public class UpdatePwdActivity extends BaseActivity {

	private LinearLayout titlebar_right;
	private TextView titlebar_title;
	private Button bt_back;

	private EditText et_oldpwd;
	private EditText et_newpwd;
	private EditText et_newpwd2;
	private Button bt_updatepwd;
	private MSWApplication mswApplication;

	/**
	 * Reused for all three validation dialogs; each use sets title, message and positive button
	 * before create().
	 */
	private AlertDialog.Builder builder;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.update_pwd);
		mswApplication = (MSWApplication) getApplication();
		builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Dialog_Theme));
		
		titlebar_right = (LinearLayout) findViewById(R.id.titlebar_right_view);
		titlebar_right.setVisibility(View.INVISIBLE);
		titlebar_title = (TextView) findViewById(R.id.titlebar_title);
		titlebar_title.setText("修改密码");
		
		bt_back = (Button) findViewById(R.id.titlebar_left_button);
		bt_back.setText("设 置");
		bt_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UpdatePwdActivity.this.finish();
			}
		});
		
		et_oldpwd = (EditText) findViewById(R.id.old_pwd);
		et_newpwd = (EditText) findViewById(R.id.new_pwd);
		et_newpwd2 = (EditText) findViewById(R.id.new_pwd2);
		bt_updatepwd = (Button) findViewById(R.id.bt_update_pwd);
		bt_updatepwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the soft keyboard before any dialog or progress view appears.
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(UpdatePwdActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				String oldpwd = et_oldpwd.getText().toString();
				String newpwd = et_newpwd.getText().toString();
				String newpwd2 = et_newpwd2.getText().toString();
				// The checks run in order: all three fields filled, both new entries equal, new
				// differs from old. Example: old "abc", new "xyz" and repeat "xyw" pass the first
				// check and stop at the second with its message.
				if(!TextUtils.isEmpty(oldpwd) && !TextUtils.isEmpty(newpwd) && !TextUtils.isEmpty(newpwd2)){
					if(newpwd.equals(newpwd2)){
						if(!newpwd.equals(oldpwd)){
							//网络请求
							showProgressDialog("载入中...");
							// The task receives sharedPreferences along with both passwords.
							new UpdatePwdTask(UpdatePwdActivity.this,handler,mswApplication.sharedPreferences,oldpwd,newpwd).execute();
						}
						else{
							builder.setTitle("温馨提示");
							builder.setMessage("新密码不能和旧密码相同！");
							builder.setPositiveButton("确 定",new AlertDialog.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
					}
					else{
						builder.setTitle("温馨提示");
						builder.setMessage("两次输入的新密码不相同！");
						builder.setPositiveButton("确 定",new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
				}
				else{
					builder.setTitle("温馨提示");
					builder.setMessage("请输入旧密码和新密码！");
					builder.setPositiveButton("确 定",new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		});
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Closed before the code is read, so an unknown code still removes the progress
			// dialog.
			closeProgressDialog();
			
			if (!UpdatePwdActivity.this.isFinishing()) {
				switch (msg.what) {
				// 修改成功
				case 0:
					// setResult must come before finish() so that SettingActivity receives
					// RESULT_OK.
					UpdatePwdActivity.this.setResult(RESULT_OK);
					UpdatePwdActivity.this.finish();
					break;
				// 错误信息
				case 1:
					// Code 1 expects obj to hold the error text.
					toast(msg.obj.toString());
					break;
				}
			}
		}
	};
	
}
