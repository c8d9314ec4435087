/*
 * Drives login from the pre-login screen, whose button opens the login screen where the form is
 * filled and submitted. Checks cover the toast or dialog shown, the login flag and CSRF token in
 * preferences, whether the login screen finishes, and which screen starts next. One test points
 * the backend base at a local HTTP server that answers 500, then restores the old base. Others log
 * in first with AppTestCase.login, then alter the stored uuid or lock settings to reach the
 * bound-device and pattern paths.
 */
package com.lannovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.lannovia.activity.LoginActivity;
import com.lannovia.activity.MainActivity;
import com.lannovia.activity.PreLoginActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

	/** Opens the login screen from PreLoginActivity and submits the form. */
	private LoginActivity submit(PreLoginActivity prelogin, String username, String password) {
		click(prelogin, R.id.goto_login);
		LoginActivity login = start(LoginActivity.class, waitForStarted(prelogin, LoginActivity.class));
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// The password is treated as the field typed in last.
		focus(login, R.id.password);
		click(login, R.id.login_button);
		return login;
	}

	@Test
	public void successReturnsToPreLoginWhichOpensMain() {
		// The uuid identifies this device to the backend, so it is fixed before logging in.
		app.sharedPreferences.edit().putString("uuid", UUID).commit();
		PreLoginActivity prelogin = start(PreLoginActivity.class, null);
		LoginActivity login = submit(prelogin, "alice", "alice123");
		// Handing the login result to the pre-login screen is what lets it start the main screen.
		returnResult(prelogin, login, new Intent(prelogin, LoginActivity.class));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(app.isLogin());
		assertFalse(app.sharedPreferences.getString("csrf_token", "").isEmpty());
		waitForStarted(prelogin, MainActivity.class);
	}

	@Test
	public void wrongPasswordToasts() {
		app.sharedPreferences.edit().putString("uuid", UUID).commit();
		submit(start(PreLoginActivity.class, null), "alice", "wrong");
		waitForToast("用户名密码错误!");
		assertFalse(app.isLogin());
	}

	@Test
	public void serverErrorToastsAndDoesNotLogIn() throws Exception {
		// Port 0 lets the system choose a free port, read back through getAddress.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			// Status 500 with a length of -1, meaning no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		// Saved here and restored in finally, so later tests reach the usual backend even if this
		// one fails.
		String backend = System.getProperty("lannovia.backend");
		System.setProperty("lannovia.backend", "http://127.0.0.1:" + failing.getAddress().getPort());
		try {
			LoginActivity login = submit(start(PreLoginActivity.class, null), "alice", "alice123");
			waitForToast("网络异常!");
			assertFalse(login.isFinishing());
		} finally {
			System.setProperty("lannovia.backend", backend);
			failing.stop(0);
		}
	}

	@Test
	public void deviceBoundElsewhereShowsTheDialog() {
		login("alice", "alice123");
		// The first login binds the account to the test uuid; clearing the flag and switching the
		// uuid makes the next attempt come from another device.
		app.sharedPreferences.edit().putBoolean("is_login", false).putString("uuid", "another-device").commit();
		submit(start(PreLoginActivity.class, null), "alice", "alice123");
		waitForDialog("该用户已绑定其他设备！如需帮助，请发送邮件至help@mail.example。");
		assertFalse(app.isLogin());
	}

	@Test
	public void emptyFieldShowsItsDialogAndSendsNothing() {
		LoginActivity login = submit(start(PreLoginActivity.class, null), "alice", "");
		waitForDialog("用户名或密码不能为空!");
		// No remember_me entry and no toast show the empty password stopped the form before
		// anything was saved.
		assertFalse(app.sharedPreferences.contains("remember_me"));
		assertFalse(login.isFinishing());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void preLoginLogsInAgainWhenAlreadyLoggedIn() {
		login("alice", "alice123");
		waitForStarted(start(PreLoginActivity.class, null), MainActivity.class);
	}

	@Test
	public void lockedAppAsksForThePatternAfterLogin() {
		login("alice", "alice123");
		app.sharedPreferences.edit().putBoolean("lock_enabled", true).putString("lock_pattern", "258").commit();
		PreLoginActivity prelogin = start(PreLoginActivity.class, null);
		Intent compare = waitForStarted(prelogin, LockPatternActivity.class);
		// The stored pattern travels as a char array extra for the lock screen to compare against.
		assertEquals("258", new String(compare.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));
		LockSettingActivityTest.draw(prelogin, compare, "258");
		waitForStarted(prelogin, MainActivity.class);
	}
}
