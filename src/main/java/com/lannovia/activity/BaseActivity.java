/*
 * Gives every screen at most one progress dialog, replaced rather than stacked, plus a short toast
 * helper.
 */
package com.lannovia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

/**
 * Every screen's base: one progress dialog at a time and short toasts.
 */
public class BaseActivity extends Activity {

	private ProgressDialog progressDialog;

	public void showProgressDialog(String message) {
		// Closing first means a second call can't leave an earlier dialog on screen with its
		// reference lost.
		closeProgressDialog();
		progressDialog = ProgressDialog.show(this, null, message);
	}

	public void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
