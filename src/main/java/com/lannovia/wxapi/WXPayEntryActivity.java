/*
 * Empty subclass: all weixin payment callback behaviour comes unchanged from
 * AbsWXPayCallbackActivity.
 */
package com.lannovia.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
