package com.lannovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.lannovia.task.LoginTask;
import com.lannovia.util.MSWApplication;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in Robolectric against the backend stand-in, which the first test starts from
 * stubs/backend and points HttpHelper at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final String UUID = "test-device";

	protected MSWApplication app;

	@Before
	public void startApp() throws Exception {
		app = (MSWApplication) RuntimeEnvironment.getApplication();
		if (System.getProperty("lannovia.backend") == null) {
			String port = System.getProperty("lannovia.backend.port", "18080");
			Process backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/backend/Backend.java", port)
					.redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
			for (int i = 0; ; i++) {
				try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
					break;
				} catch (Exception e) {
					if (i == 300) throw e;
					Thread.sleep(100);
				}
			}
			System.setProperty("lannovia.backend", "http://127.0.0.1:" + port);
		}
	}

	/** Logs in through LoginTask, as the login screen does, with this test's device uuid. */
	protected void login(String username, String password) {
		app.sharedPreferences.edit().putString("uuid", UUID).commit();
		final int[] what = { Integer.MIN_VALUE };
		new LoginTask(app, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				what[0] = msg.what;
			}
		}, app.sharedPreferences, username, password).execute();
		waitFor(() -> what[0] != Integer.MIN_VALUE);
		assertEquals(0, what[0]);
	}

	/** Runs the main looper while the app's background tasks work, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent waitForStarted(Activity activity, Class<?> expected) {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Waits for the screen to finish and hands its result to the screen that started it. */
	protected static void returnResult(Activity caller, Activity finished, Intent started) {
		waitFor(finished::isFinishing);
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The field the user typed in last: Robolectric's activities report no focus of their own. */
	protected static void focus(Activity activity, int id) {
		shadowOf(activity).setCurrentFocus(activity.findViewById(id));
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static AlertDialog waitForDialog(String message) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
