package com.lannovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lannovia.activity.PreLoginActivity;
import com.lannovia.activity.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start: the launcher screen stores the device uuid and opens PreLoginActivity after
 * 2 s. The README's start command runs this class and prints the screen that opens.
 */
public class WelcomeActivityTest extends AppTestCase {

	@Test
	public void launchStoresUuidAndOpensPreLogin() {
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		assertFalse(app.sharedPreferences.getString("uuid", "").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		System.out.println("Opened: " + next.getComponent().getClassName());
		assertEquals(PreLoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void backDuringTheWelcomeOpensNothing() {
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		welcome.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}
}
