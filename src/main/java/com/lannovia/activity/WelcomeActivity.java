/*
 * Shows a splash layout, makes sure a device identifier is stored in the application's shared
 * preferences under "uuid", then opens PreLoginActivity after two seconds and closes itself. The
 * identifier is computed only when none is stored, so later launches reuse the saved value.
 */
package com.lannovia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lannovia.R;
import com.lannovia.util.CommanUtil;
import com.lannovia.util.MSWApplication;

public class WelcomeActivity extends BaseActivity {
	
	private MSWApplication mswApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		mswApplication = (MSWApplication) getApplication();
		
		String uuid = mswApplication.sharedPreferences.getString("uuid","");
		if(uuid.equals("")){
			String deviceId = null;
			TelephonyManager telephonyManager = (TelephonyManager) this
			.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				deviceId = telephonyManager.getDeviceId();
			}
			// A missing or empty telephony id falls back to the secure Android ID.
			if (deviceId == null || deviceId.length() == 0) {
				String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				deviceId = androidId;
			}
			// device id is salted and hashed before being stored as the uuid
			String plainText = deviceId+"SALT_PLACEHOLDER";
			deviceId = CommanUtil.stringToMD5(plainText);
			// commit() writes synchronously, so the value is saved before the delayed navigation
			// is scheduled.
			mswApplication.sharedPreferences.edit().putString("uuid",deviceId).commit();
		}
		
		// The handler does not check the message code 1; any message arriving after 2000 ms
		// triggers navigation.
		handler.sendEmptyMessageDelayed(1, 2000);
	}
	
	/**
	 * Created as a field during construction, before onCreate runs, and bound to the thread that
	 * builds the activity.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Nothing opens once the user has left the welcome screen.
			if (!isFinishing()) {
				Intent intent = new Intent(WelcomeActivity.this,PreLoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};

}
