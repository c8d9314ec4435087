/*
 * Each helper clicks the button that opens a screen, builds that screen from the intent the opener
 * fired, fills its fields and submits. returnResult then waits for the screen to finish and
 * delivers its result to the opener. Outcomes are read from the latest toast or dialog and from
 * values the app keeps in preferences.
 */
package com.lannovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lannovia.activity.FeedbackActivity;
import com.lannovia.activity.ForgetPwdActivity;
import com.lannovia.activity.LoginActivity;
import com.lannovia.activity.SettingActivity;
import com.lannovia.activity.UpdatePwdActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * Forgot password, change password and feedback, each opened from the screen that starts it.
 */
public class AccountTest extends AppTestCase {

	/**
	 * Marks the field as current focus after setting its text, as a real tap would.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
		focus(activity, id);
	}

	private ForgetPwdActivity forgetPwd(LoginActivity login, String username) {
		click(login, R.id.forget_pwd_button);
		// Built from the fired intent, so any extras the login screen sets arrive.
		ForgetPwdActivity forget = start(ForgetPwdActivity.class, waitForStarted(login, ForgetPwdActivity.class));
		type(forget, R.id.forgetpwd_username, username);
		click(forget, R.id.findpwd);
		return forget;
	}

	@Test
	public void forgotPasswordSucceedsUntilTheDailyLimit() {
		LoginActivity login = start(LoginActivity.class, null);
		returnResult(login, forgetPwd(login, "alice@mail.example"), new Intent(login, ForgetPwdActivity.class));
		waitForToast("请到你的邮箱中收取新密码！");
		// The count is kept per day, under this prefix followed by today's date as yyyyMMdd.
		String key = "forget_pwd_count_for_today_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals(1, app.sharedPreferences.getInt(key, 0));

		// Forcing today's count to 3 reaches the limit, so the next request ends in a dialog
		// rather than a toast.
		app.sharedPreferences.edit().putInt(key, 3).commit();
		forgetPwd(login, "alice");
		waitForDialog("一天之内最多只能申请3次找回密码！");
	}

	@Test
	public void forgotPasswordOfAnUnknownNameToastsTheServersMessage() {
		forgetPwd(start(LoginActivity.class, null), "nobody");
		waitForToast("用户名或邮箱不存在！");
	}

	private UpdatePwdActivity updatePwd(SettingActivity setting, String old, String new1, String new2) {
		click(setting, R.id.bt_update_pwd);
		UpdatePwdActivity update = start(UpdatePwdActivity.class, waitForStarted(setting, UpdatePwdActivity.class));
		type(update, R.id.old_pwd, old);
		type(update, R.id.new_pwd, new1);
		type(update, R.id.new_pwd2, new2);
		click(update, R.id.bt_update_pwd);
		return update;
	}

	@Test
	public void changedPasswordWorksAtTheNextLogin() {
		login("bob", "bob123");
		SettingActivity setting = start(SettingActivity.class, null);
		// The result is delivered only after the update screen has finished.
		returnResult(setting, updatePwd(setting, "bob123", "bob456", "bob456"), new Intent(setting, UpdatePwdActivity.class));
		waitForToast("密码修改成功");
		// A successful change also overwrites the stored password with the new one.
		assertEquals("bob456", app.sharedPreferences.getString("password", ""));
		// Logging in with the new password shows the backend accepted the change.
		login("bob", "bob456");
		assertTrue(app.isLogin());
	}

	@Test
	public void wrongOldPasswordToastsTheServersMessage() {
		login("alice", "alice123");
		updatePwd(start(SettingActivity.class, null), "nope", "abc", "abc");
		waitForToast("原密码错误！");
	}

	@Test
	public void changePasswordChecksTheFormFirst() {
		SettingActivity setting = start(SettingActivity.class, null);
		// Three form errors in turn, each on a new update screen: an empty old password, two new
		// passwords that differ, and a new password equal to the old one.
		updatePwd(setting, "", "abc", "abc");
		waitForDialog("请输入旧密码和新密码！");
		updatePwd(setting, "old", "abc", "abd");
		waitForDialog("两次输入的新密码不相同！");
		updatePwd(setting, "abc", "abc", "abc");
		waitForDialog("新密码不能和旧密码相同！");
	}

	@Test
	public void feedbackIsSentAndThanked() {
		SettingActivity setting = start(SettingActivity.class, null);
		click(setting, R.id.feedback);
		FeedbackActivity feedback = start(FeedbackActivity.class, waitForStarted(setting, FeedbackActivity.class));
		type(feedback, R.id.feedback_content, "");
		click(feedback, R.id.bt_submit_feedback);
		waitForDialog("请输入您的意见！");
		// This is the same screen as the failed attempt; only this submit finishes it, so the
		// result is handed back afterwards.
		type(feedback, R.id.feedback_content, "希望增加更多教程");
		click(feedback, R.id.bt_submit_feedback);
		returnResult(setting, feedback, new Intent(setting, FeedbackActivity.class));
		waitForToast("信息反馈成功，感谢您的宝贵意见！");
	}
}
