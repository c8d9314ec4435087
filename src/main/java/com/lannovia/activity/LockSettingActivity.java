/*
 * Settings screen for a gesture-pattern lock. It reads the lock_enabled, lock_pattern and
 * auto_wipedata flags from the application's shared preferences and colours its rows to match.
 * Creating and checking patterns is handed to LockPatternActivity through startActivityForResult,
 * and each request code comes back through onActivityResult. That method writes the new state to
 * preferences and installs new click listeners, so the rows act on the new state. Changing a
 * pattern takes two steps: a successful compare under REQ_UPDATE_PATTERN starts a create request,
 * and the create result then stores the pattern.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.lannovia.R;
import com.lannovia.util.MSWApplication;

public class LockSettingActivity extends BaseActivity {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which pattern flow has just returned.
	 */
	private static final int REQ_CREATE_PATTERN = 1;
	private static final int REQ_DISABLE_PATTERN = 2;
	private static final int REQ_UPDATE_PATTERN = 3;
	
	private MSWApplication mswApplication;
	
	private LinearLayout titlebar_right;
	private TextView titlebar_title;
	private Button titlebar_left_button;
	
	/**
	 * One builder serves every dialog on this screen. Each use sets the title, the message and
	 * both buttons again before create(), so values from an earlier dialog are replaced.
	 */
	private AlertDialog.Builder builder;
	
	private TextView tv_auto_wipedata;
	private CheckBox cb_auto_wipedata;
	private TextView lock_switch; 
	private TextView update_pattern;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locksetting);
		
		mswApplication = (MSWApplication)getApplication();
		
		builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				R.style.Dialog_Theme));
		
		titlebar_right = (LinearLayout) findViewById(R.id.titlebar_right_view);
		// INVISIBLE hides the right title-bar area but still reserves its space in the layout.
		titlebar_right.setVisibility(View.INVISIBLE);
		titlebar_title = (TextView) findViewById(R.id.titlebar_title);
		titlebar_title.setText("迷上我密码锁");
		titlebar_left_button = (Button) findViewById(R.id.titlebar_left_button);
		titlebar_left_button.setText("设 置");
		titlebar_left_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LockSettingActivity.this.finish();
			}
		});
		
		lock_switch = (TextView) findViewById(R.id.lock_switch);
		update_pattern = (TextView) findViewById(R.id.update_pattern);
		tv_auto_wipedata = (TextView) findViewById(R.id.tv_auto_wipedata);
		cb_auto_wipedata = (CheckBox) findViewById(R.id.cb_auto_wipedata);
		
		// The checkbox mirrors the stored auto_wipedata flag; a missing key counts as off.
		if ( mswApplication.sharedPreferences.getBoolean("auto_wipedata", false) ) {
			cb_auto_wipedata.setChecked(true);
		} else {
			cb_auto_wipedata.setChecked(false);
		}
		
		// With the lock on, every row is drawn black (0xFF000000) and the wipe checkbox accepts
		// clicks. With it off, or the key absent, the update and wipe rows turn grey (0xFF999999)
		// and the checkbox is disabled.
		if ( mswApplication.sharedPreferences.getBoolean("lock_enabled", false) ) {
			lock_switch.setText("关闭密码锁");
			lock_switch.setTextColor(0xFF000000);
			update_pattern.setTextColor(0xFF000000);
			tv_auto_wipedata.setTextColor(0xFF000000);
			cb_auto_wipedata.setEnabled(true);
		} else {
			lock_switch.setText("开启密码锁");
			lock_switch.setTextColor(0xFF000000);
			update_pattern.setTextColor(0xFF999999);
			tv_auto_wipedata.setTextColor(0xFF999999);
			cb_auto_wipedata.setEnabled(false);
		}
		
		// The decision comes from the stored flag, not the checkbox. If wipe is on, it is turned
		// off at once. Otherwise a confirm dialog appears, and only its positive button sets the
		// flag. Each branch calls setChecked explicitly, overriding the toggle the click itself
		// already made.
		cb_auto_wipedata.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if ( mswApplication.sharedPreferences.getBoolean("auto_wipedata", false) ) {
					mswApplication.sharedPreferences.edit().putBoolean("auto_wipedata", false).commit();
					cb_auto_wipedata.setChecked(false);
				} else {
					LockSettingActivity.this.builder.setTitle("温馨提示");
					LockSettingActivity.this.builder
							.setMessage("密码验证失败5次后自动清除所有数据。");
					LockSettingActivity.this.builder.setPositiveButton("开启",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mswApplication.sharedPreferences.edit().putBoolean("auto_wipedata", true).commit();
									cb_auto_wipedata.setChecked(true);
								}
							});
					LockSettingActivity.this.builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									cb_auto_wipedata.setChecked(false);
								}
							});
					LockSettingActivity.this.builder.create().show();
				}
			}
		});
		
		// Each click checks the stored lock_enabled flag. When it is on, the stored pattern is
		// sent for comparison under REQ_DISABLE_PATTERN. When it is off, a new pattern is
		// requested under REQ_CREATE_PATTERN. Preferences change only later, in onActivityResult.
		lock_switch.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				if ( mswApplication.sharedPreferences.getBoolean("lock_enabled", false) ) {
					lock_switch.setText("关闭密码锁");
					update_pattern.setTextColor(0xFF000000);
					tv_auto_wipedata.setTextColor(0xFF000000);
					
					/**
					 * 取出当前存储的手势密码
					 */
					char[] savedPattern = mswApplication.sharedPreferences.getString("lock_pattern","").toCharArray();  

		            // LockPatternActivity compares the user's drawing against the pattern passed
		            // in EXTRA_PATTERN, which is read from lock_pattern and converted to a char
		            // array.
		            Intent intent = new Intent(
		                    LockPatternActivity.ACTION_COMPARE_PATTERN, null,
		                    LockSettingActivity.this, LockPatternActivity.class);  
		            intent.putExtra(LockPatternActivity.EXTRA_PATTERN,  
		                    savedPattern);  
		            startActivityForResult(intent, REQ_DISABLE_PATTERN); 
				} else {
					lock_switch.setText("开启密码锁");
					update_pattern.setTextColor(0xFF999999);
					tv_auto_wipedata.setTextColor(0xFF999999);
					cb_auto_wipedata.setEnabled(false);
					
					Intent intent = new Intent(
		                    LockPatternActivity.ACTION_CREATE_PATTERN, null,
		                    LockSettingActivity.this, LockPatternActivity.class);  
		            startActivityForResult(intent, REQ_CREATE_PATTERN); 
				}
			}
		});
		// Updating first requires drawing the current pattern: the compare result under
		// REQ_UPDATE_PATTERN is what starts the create step. With the lock off, this only
		// reapplies the greyed-out look and launches nothing.
		update_pattern.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				if ( mswApplication.sharedPreferences.getBoolean("lock_enabled", false) ) {
					lock_switch.setText("关闭密码锁");
					update_pattern.setTextColor(0xFF000000);
					tv_auto_wipedata.setTextColor(0xFF000000);
					
					/**
					 * 取出当前存储的手势密码
					 */
					char[] savedPattern = mswApplication.sharedPreferences.getString("lock_pattern","").toCharArray();  

		            Intent intent = new Intent(
		                    LockPatternActivity.ACTION_COMPARE_PATTERN, null,
		                    LockSettingActivity.this, LockPatternActivity.class);  
		            intent.putExtra(LockPatternActivity.EXTRA_PATTERN,  
		                    savedPattern);  
		            startActivityForResult(intent, REQ_UPDATE_PATTERN); 
				} else {
					lock_switch.setText("开启密码锁");
					update_pattern.setTextColor(0xFF999999);
					tv_auto_wipedata.setTextColor(0xFF999999);
					cb_auto_wipedata.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Handles results from LockPatternActivity. A result code not listed in a branch, such as a
	 * cancel, falls through without touching preferences or listeners.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 	switch (requestCode) {   
	        	case REQ_CREATE_PATTERN:  
	            	if (resultCode == RESULT_OK) {  
	                 // The created pattern arrives as a char array. It is stored as a String under
	                 // lock_pattern, in the same commit that sets lock_enabled to true.
	                 char[] savedPattern = data.getCharArrayExtra(  
	                         LockPatternActivity.EXTRA_PATTERN);  
	             
	                 String pattern_string = new String(savedPattern);
	                 
	                 mswApplication.sharedPreferences.edit().putBoolean("lock_enabled", true)
						.putString("lock_pattern", pattern_string).commit();
	                 
	                 // The enabled look is applied here because the styling in onCreate ran before
	                 // this result existed.
	                 lock_switch.setText("关闭密码锁");
					 update_pattern.setTextColor(0xFF000000);
					 tv_auto_wipedata.setTextColor(0xFF000000);
					 cb_auto_wipedata.setTextColor(0xFF000000);
					 cb_auto_wipedata.setEnabled(true);
					 
					 // The listeners are replaced with versions that no longer read lock_enabled.
					 // From now on, a click on either row always starts a comparison against the
					 // stored pattern.
					 lock_switch.setOnClickListener(new OnClickListener() {
						 public void onClick(View v) {
					
							/**
							 * 取出当前存储的手势密码
							 */
							char[] savedPattern = mswApplication.sharedPreferences.getString("lock_pattern","").toCharArray();  

				            Intent intent = new Intent(
				                    LockPatternActivity.ACTION_COMPARE_PATTERN, null,
				                    LockSettingActivity.this, LockPatternActivity.class);  
				            intent.putExtra(LockPatternActivity.EXTRA_PATTERN,  
				                    savedPattern);  
				            startActivityForResult(intent, REQ_DISABLE_PATTERN);
						 }
					 });
					 
					 update_pattern.setOnClickListener(new OnClickListener() {
							
						 public void onClick(View v) {
					
							/**
							 * 取出当前存储的手势密码
							 */
							char[] savedPattern = mswApplication.sharedPreferences.getString("lock_pattern","").toCharArray();  

				            Intent intent = new Intent(
				                    LockPatternActivity.ACTION_COMPARE_PATTERN, null,
				                    LockSettingActivity.this, LockPatternActivity.class);  
				            intent.putExtra(LockPatternActivity.EXTRA_PATTERN,  
				                    savedPattern);  
				            startActivityForResult(intent, REQ_UPDATE_PATTERN);
						 }
					 });
					 
					 // The same confirm-before-enable logic as in onCreate, installed again
					 // alongside the other new listeners.
					 cb_auto_wipedata.setOnClickListener(new OnClickListener() {
						
						 public void onClick(View v) {
							if ( mswApplication.sharedPreferences.getBoolean("auto_wipedata", false) ) {
								mswApplication.sharedPreferences.edit().putBoolean("auto_wipedata", false).commit();
								cb_auto_wipedata.setChecked(false);
							} else {
								LockSettingActivity.this.builder.setTitle("温馨提示");
								LockSettingActivity.this.builder
										.setMessage("密码验证失败5次后自动清除所有数据。");
								LockSettingActivity.this.builder.setPositiveButton("开启",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												mswApplication.sharedPreferences.edit().putBoolean("auto_wipedata", true).commit();
												cb_auto_wipedata.setChecked(true);
											}
										});
								LockSettingActivity.this.builder.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												dialog.dismiss();
												cb_auto_wipedata.setChecked(false);
											}
										});
								LockSettingActivity.this.builder.create().show();
							}
						 }
					});
	            }  
	            break;  
	          
	        // A successful compare turns the lock off by setting lock_enabled to false; the
	        // lock_pattern value is left in preferences as it was.
	        case REQ_DISABLE_PATTERN:  
	            switch (resultCode) {  
	                case RESULT_OK:   
	                	mswApplication.sharedPreferences.edit().putBoolean("lock_enabled", false).commit();    
	                	lock_switch.setText("开启密码锁");
	            		update_pattern.setTextColor(0xFF999999);
	            		tv_auto_wipedata.setTextColor(0xFF999999);
	            		cb_auto_wipedata.setTextColor(0xFF999999);
	            		cb_auto_wipedata.setEnabled(false);
	            		// From now on, a lock_switch click goes straight to creating a new pattern
	            		// under REQ_CREATE_PATTERN, without reading any flag.
	            		lock_switch.setOnClickListener(new OnClickListener() {
	                		
	                		public void onClick(View v) {
	                			Intent intent = new Intent(
	            		                LockPatternActivity.ACTION_CREATE_PATTERN, null,
	            		                LockSettingActivity.this, LockPatternActivity.class);  
	            		        startActivityForResult(intent, REQ_CREATE_PATTERN);
	            			}
	                	});
	            		
	            		update_pattern.setClickable(false);
	                	break;  
	                // For result code 2, the toast wording depends on auto_wipedata. One text says
	                // the data was deleted, the other says the lock could not be turned off.
	                // Nothing in this screen clears data.
	                case 2:  
	                	Log.d("MSW", "failed!");
	                	if ( mswApplication.sharedPreferences.getBoolean("auto_wipedata", false) ) {
	                		Toast.makeText(this, "你已经连续5次输错密码，数据已被删除！", Toast.LENGTH_SHORT).show();
	                	} else {
	                		Toast.makeText(this, "你已经连续5次输错密码，无法关闭密码锁", Toast.LENGTH_SHORT).show();
	                	}
	  	                break;  
	            }  
	            break;  
	        // A successful compare chains straight into a create request, so the
	        // REQ_CREATE_PATTERN branch above saves the new pattern. The old pattern stays stored
	        // until that step returns RESULT_OK.
	        case REQ_UPDATE_PATTERN:
	        	
	        	switch (resultCode) {  
	        	 	case RESULT_OK:
	        	 		Intent intent = new Intent(
	        	 				LockPatternActivity.ACTION_CREATE_PATTERN, null,
	                    		LockSettingActivity.this, LockPatternActivity.class);  
	                    startActivityForResult(intent, REQ_CREATE_PATTERN);
	            		break;
	        	 	// Result code 2 here only logs and shows a toast; the stored pattern and lock
	        	 	// state are unchanged.
	        	 	case 2:  
	        	 		Log.d("MSW", "failed!");
	                 	Toast.makeText(this, "你已经连续5次输错密码，无法修改密码！", Toast.LENGTH_SHORT).show();
	  	               	break;
	        	}
	        	break;
	        }
	}
}
