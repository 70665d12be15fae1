/*
 * Robolectric tests of App's helpers: how temp files are named, which language is chosen, whether
 * the logo loader queue runs its tasks, and the exit flow with its confirmation dialog, broadcast
 * and exit code. Each test first calls TestHost.standIn, which resets the server's data and
 * installs the guard that records System.exit codes, and then works on the running application
 * object.
 */
package org.renralor.android.rigiradio;

import static org.junit.Assert.*;
import static org.renralor.android.rigiradio.TestHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private App app;

	@Before
	public void setUp() throws Exception {
		standIn();
		app = (App) RuntimeEnvironment.getApplication();
	}

	@Test
	public void tempFilesAreOnlyNamedInTheTempDirectory() {
		File png = app.getTempFile("png");
		assertEquals(new File(app.externalStorageDir, ".temp"), png.getParentFile());
		// The regex lets the second number carry a minus sign, and a null extension, checked
		// below, leaves no dot in the name.
		assertTrue(png.getName().matches("temp_\\d+_-?\\d+\\.png"));
		assertFalse(png.exists());
		assertTrue(app.getTempFile(null).getName().matches("temp_\\d+_-?\\d+"));
	}

	@Test
	public void languageIsHungarianOrElseEnglish() {
		Locale before = Locale.getDefault();
		try {
			// A German locale stands for any locale that is not Hungarian and must give English;
			// the finally block puts the old default back so later tests are not affected.
			Locale.setDefault(new Locale("hu", "HU"));
			assertEquals("hu", App.getLanguage());
			Locale.setDefault(Locale.GERMANY);
			assertEquals("en", App.getLanguage());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void logoLoaderQueueRunsTheQueuedTasks() throws Exception {
		// The latch reaches zero only if both queued tasks ran, and it has 5 s to do so.
		CountDownLatch done = new CountDownLatch(2);
		app.getLogoLoaderQueue().addNewTask(done::countDown);
		app.getLogoLoaderQueue().addNewTask(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void wantToExitAsksThenBroadcastsAndEnds() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		App.wantToExit(activity);
		AlertDialog no = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.pop_msg_kilepes), shadowOf(no).getMessage().toString());
		// Declining must close the dialog and send no broadcast; waitFor idles the main looper so
		// the dismissal is processed before the check.
		no.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !no.isShowing());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		App.wantToExit(activity);
		// Cleared just before confirming, so the list holds only this test's exit; the exit comes
		// later from another thread, which is why awaitExit is called.
		exits.clear();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		assertEquals("org.renralor.android.rigiradio.EXIT", shadowOf(app).getBroadcastIntents().get(0).getAction());
		awaitExit();
		assertEquals(Arrays.asList(0), exits);
	}
}
