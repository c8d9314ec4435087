/*
 * Tests the lock settings screen together with the pattern library's lock screen. Switching on
 * creates a pattern, and changing it first compares the old one. Switching off needs a match
 * before five misses, and the auto-wipe box works only while the lock is on. draw plays the lock
 * screen that the settings screen started and delivers its result back to the caller.
 */
package com.lannovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.lannovia.activity.LockSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class LockSettingActivityTest extends AppTestCase {

	/** Draws the pattern on the lock screen the intent starts and hands its result back. */
	static void draw(Activity caller, Intent lockIntent, String... tries) {
		// Built from the captured intent, so its action and pattern extras match what the caller
		// asked for.
		LockPatternActivity lock = Robolectric.buildActivity(LockPatternActivity.class, lockIntent).setup().get();
		for (String pattern : tries) {
			for (char dot : pattern.toCharArray()) {
				// Digit characters map to view ids, '1' to id 1 through '9' to id 9, and each
				// click taps that dot.
				lock.findViewById(dot - '0').performClick();
			}
			lock.findViewById(10).performClick(); // confirm
		}
		// Every list of tries must end the lock screen, whether by a match or by running out of
		// tries.
		assertTrue(lock.isFinishing());
		ShadowActivity result = shadowOf(lock);
		shadowOf(caller).receiveResult(lockIntent, result.getResultCode(), result.getResultIntent());
	}

	@Test
	public void enableChangeAndDisableThroughTheLockScreen() {
		LockSettingActivity setting = start(LockSettingActivity.class, null);
		click(setting, R.id.lock_switch);
		Intent create = waitForStarted(setting, LockPatternActivity.class);
		assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
		draw(setting, create, "1235");
		assertTrue(app.sharedPreferences.getBoolean("lock_enabled", false));
		assertEquals("1235", app.sharedPreferences.getString("lock_pattern", ""));

		click(setting, R.id.update_pattern);
		Intent compare = waitForStarted(setting, LockPatternActivity.class);
		assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.getAction());
		draw(setting, compare, "1235");
		// A match starts a second lock screen, where the new pattern is drawn.
		draw(setting, waitForStarted(setting, LockPatternActivity.class), "7895");
		assertEquals("7895", app.sharedPreferences.getString("lock_pattern", ""));

		click(setting, R.id.lock_switch);
		// Five single-dot misses against 7895 refuse the switch-off and keep the lock on.
		draw(setting, waitForStarted(setting, LockPatternActivity.class), "1", "2", "3", "4", "6");
		waitForToast("你已经连续5次输错密码，无法关闭密码锁");
		assertTrue(app.sharedPreferences.getBoolean("lock_enabled", false));

		click(setting, R.id.lock_switch);
		// One miss followed by the stored pattern is enough to switch the lock off.
		draw(setting, waitForStarted(setting, LockPatternActivity.class), "1", "7895");
		assertFalse(app.sharedPreferences.getBoolean("lock_enabled", false));
	}

	@Test
	public void autoWipeTogglesOnlyWhileTheLockIsOn() {
		app.sharedPreferences.edit().putBoolean("lock_enabled", true).putString("lock_pattern", "159").commit();
		LockSettingActivity setting = start(LockSettingActivity.class, null);
		click(setting, R.id.cb_auto_wipedata);
		press(waitForDialog("密码验证失败5次后自动清除所有数据。"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.sharedPreferences.getBoolean("auto_wipedata", false));
		// Unchecking needs no dialog and clears the flag at once.
		click(setting, R.id.cb_auto_wipedata);
		assertFalse(app.sharedPreferences.getBoolean("auto_wipedata", false));

		app.sharedPreferences.edit().putBoolean("lock_enabled", false).commit();
		assertFalse(start(LockSettingActivity.class, null).findViewById(R.id.cb_auto_wipedata).isEnabled());
	}
}
