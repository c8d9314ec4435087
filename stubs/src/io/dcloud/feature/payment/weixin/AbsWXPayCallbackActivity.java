package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the WeChat Pay callback screen of the payment SDK, which can't be had here. There
 * is no billing: it reports no payment (RESULT_CANCELED, unpaid) and finishes.
 */
public class AbsWXPayCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
