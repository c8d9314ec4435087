package com.lannovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lannovia.activity.PreLoginActivity;
import com.lannovia.activity.WelcomeActivity;
import com.lannovia.util.MSWApplication;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void launchStoresUuidAndOpensPreLogin() {
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		MSWApplication app = (MSWApplication) welcome.getApplication();
		assertFalse(app.sharedPreferences.getString("uuid", "").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		System.out.println("Opened: " + next.getComponent().getClassName());
		assertEquals(PreLoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
