/*
 * Robolectric tests that start RadioActivity against data set up through TestHost's data() and
 * check the screen it builds: the two layouts, colours, stream buttons, links and images, plus the
 * dialogs for no connection, a ban, an update and a server message, and the flyer slider. The
 * helpers launch(), launchWithStreams() and dialogAfter() are shared by every test. Each test
 * waits with waitFor until a condition shows that loading has finished before it asserts, so it
 * does not check the screen too early. syncs() and count() give the order and number of requests
 * the activity made.
 */
package org.renralor.android.rigiradio.activities;

import static org.junit.Assert.*;
import static org.renralor.android.rigiradio.TestHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.renralor.android.rigiradio.App;
import org.renralor.android.rigiradio.R;
import org.renralor.android.rigiradio.entities.Streams;

/**
 * The Robolectric runner builds real views and dialogs on a simulated Android framework inside the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {

	@Before
	public void setUp() throws Exception {
		standIn();
	}

	static RadioActivity launch() {
		// setup() drives the activity through create, start, postCreate, resume and visible, so
		// the returned activity already has its layout attached.
		return Robolectric.buildActivity(RadioActivity.class).setup().get();
	}

	/** Launches and waits until init() has run and the streams are loaded. */
	static RadioActivity launchWithStreams() throws InterruptedException {
		RadioActivity a = launch();
		// A visible first stream button is the sign that loading is done, so this helper only
		// suits data where that button gets shown.
		waitFor(() -> a.findViewById(R.id.btn_stream_1).getVisibility() == View.VISIBLE);
		return a;
	}

	static AlertDialog dialogAfter(AlertDialog previous) throws InterruptedException {
		// With previous null this takes the first dialog that is showing. Passing a dialog already
		// seen makes it wait for a newer one, so an old dialog is never returned again. The null
		// check on the latest dialog is safe because the && stops before isShowing().
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void layoutOneShowsMenuColoursAndStreams() throws Exception {
		// The background image entry maps to null, so there is no image for the background to
		// download.
		data("{\"images\": {\"/radio/images/background/station/bg_image.png\": null}}");
		RadioActivity a = launchWithStreams();
		App app = (App) a.getApplication();

		// A change in the order of the startup requests fails this assertion.
		assertEquals(Arrays.asList("radio", "beallitasok", "color", "flyer", "stream"), syncs());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_hirek).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_musorok).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_zenekeres).getVisibility());
		assertEquals(Color.parseColor("#003366"), ((ColorDrawable) a.findViewById(R.id.rl_menucsik).getBackground()).getColor());
		assertEquals(Color.parseColor("#ffcc00"), ((TextView) a.findViewById(R.id.btn_hirek)).getCurrentTextColor());
		assertEquals("Rigi Retró", ((Button) a.findViewById(R.id.btn_stream_2)).getText().toString());
		// the gradient, drawn at the screen's size, stands in for the missing background image
		assertEquals(a.findViewById(R.id.rl_radio).getWidth(), app.getBackground().getWidth());
		// Launching must also create the ".temp" folder under externalStorageDir.
		assertTrue(new File(app.externalStorageDir, ".temp").isDirectory());
	}

	@Test
	public void layoutTwoShowsPlayButtonSetLinksAndBigLogo() throws Exception {
		// Layout 2 is chosen. An empty link hides its button, and so does a non-empty value like
		// "no-address", while fb and viber stay shown.
		data("{\"beallitasok\": {\"nezettipus\": 2, \"link_insta\": \"\", \"link_email\": \"no-address\"}}");
		RadioActivity a = launch();
		// This layout is checked by waiting on its own play button instead of the first stream
		// button.
		waitFor(() -> a.findViewById(R.id.btn_play2).getVisibility() == View.VISIBLE);

		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_radio2).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.rl_radio).getVisibility());
		// The play button's tag carries the Streams entry with id 1.
		assertEquals(1, ((Streams) a.findViewById(R.id.btn_play2).getTag()).id);
		assertEquals(View.VISIBLE, a.findViewById(R.id.link_fb).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.link_viber).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.link_insta).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.link_email).getVisibility());
		ImageView logo = a.findViewById(R.id.im_nagy_logo);
		waitFor(() -> logo.getDrawable() != null);
		// The served logo is 120 wide, the same width checked on app.getLogo() in the last test.
		assertEquals(120, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void noConnectionDialogRetriesAndSkips() throws Exception {
		// Without the host the first requests fail. The finally block restarts it so a failing
		// assertion does not leave it stopped.
		stopStandIn();
		try {
			RadioActivity a = launch();
			AlertDialog first = dialogAfter(null);
			assertEquals(a.getString(R.string.pop_tit_nincskapcsolat), shadowOf(first).getTitle());
			// The negative button closes the dialog without a retry, so a second activity is
			// launched to test the positive button.
			first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			waitFor(() -> !first.isShowing());

			RadioActivity b = launch();
			AlertDialog second = dialogAfter(first);
			// The host is restarted before the retry so the retry can succeed and reach the same
			// five requests as a clean launch.
			startStandIn();
			second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> b.findViewById(R.id.btn_stream_1).getVisibility() == View.VISIBLE);
			assertEquals(Arrays.asList("radio", "beallitasok", "color", "flyer", "stream"), syncs());
		} finally {
			startStandIn();
		}
	}

	@Test
	public void banIsShownStoredAndCleared() throws Exception {
		// A non-empty "tiltas" value must give a dialog that cannot be cancelled and must be kept
		// in the package-named preferences.
		data("{\"beallitasok\": {\"tiltas\": \"Az alkalmazás le van tiltva.\"}}");
		RadioActivity a = launch();
		AlertDialog banned = dialogAfter(null);
		assertEquals("Az alkalmazás le van tiltva.", shadowOf(banned).getMessage().toString());
		assertFalse(shadowOf(banned).isCancelable());
		SharedPreferences prefs = a.getSharedPreferences(a.getPackageName(), 0);
		assertEquals("Az alkalmazás le van tiltva.", prefs.getString("tiltas", ""));

		// Offline, the second launch still shows the stored ban message. dialogAfter(banned) makes
		// sure it is a new dialog.
		stopStandIn();
		try {
			launch();
			AlertDialog offline = dialogAfter(banned);
			assertEquals("Az alkalmazás le van tiltva.", shadowOf(offline).getMessage().toString());
		} finally {
			startStandIn();
		}

		data("{\"beallitasok\": {\"tiltas\": \"\"}}");
		launchWithStreams();
		// The null default shows that the key is kept with an empty value rather than removed.
		assertEquals("", prefs.getString("tiltas", null));
	}

	@Test
	public void updatePromptOpensStoreAndEnds() throws Exception {
		data("{\"beallitasok\": {\"android_ver\": 99}}");
		RadioActivity a = launch();
		AlertDialog update = dialogAfter(null);
		assertEquals(a.getString(R.string.pop_tit_ujverzio), shadowOf(update).getTitle());
		// Only the exit from this click is left in the list, so the list must read exactly [0].
		exits.clear();
		// waitFor(() -> false) never holds, so the lambda ends only by an exception, and the test
		// passes only if that exception is a SecurityException.
		assertThrows(SecurityException.class, () -> {
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> false);
		});
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals("market://details?id=org.renralor.android.rigiradio", store.getDataString());
		assertEquals(Arrays.asList(0), exits);
	}

	@Test
	public void serverMessageHasAppNameAsTitle() throws Exception {
		data("{\"beallitasok\": {\"popup\": \"Ma este élő adás!\"}}");
		RadioActivity a = launch();
		AlertDialog message = dialogAfter(null);
		assertEquals(a.getString(R.string.app_name), shadowOf(message).getTitle());
		assertEquals("Ma este élő adás!", shadowOf(message).getMessage().toString());
	}

	@Test
	public void flyersCycleWithFadeAndAFailedImageRefetchesTheList() throws Exception {
		// There are three flyers under "-1", and the last one cannot be fetched.
		data("{\"flyers\": {\"-1\": [\"https://admin.streamhost.example/radio/images/flyer/station/1.png\", "
				+ "\"https://admin.streamhost.example/radio/images/flyer/station/2.png\", "
				+ "\"https://admin.streamhost.example/radio/images/flyer/station/missing.png\"]}}");
		RadioActivity a = launch();
		ImageView slider = a.findViewById(R.id.im_slider);
		waitFor(() -> ((BitmapDrawable) slider.getDrawable()).getBitmap() != null);
		// The first flyer is 200 wide and the second is 210 wide, so the widths tell which one is
		// shown.
		assertEquals(200, ((BitmapDrawable) slider.getDrawable()).getBitmap().getWidth());

		// After later(2) the second flyer has not been asked for yet. One more later(1) brings it
		// in.
		later(2);
		assertEquals(0, count("/radio/images/flyer/station/2.png"));
		later(1);
		waitFor(() -> ((BitmapDrawable) slider.getDrawable()).getBitmap().getWidth() == 210);

		later(3);
		// When the missing flyer fails, the flyer list is fetched a second time and rotation
		// starts again from the first image. Each of these is counted once more.
		waitFor(() -> count("/radio/images/flyer/station/1.png") == 2);
		assertEquals(1, count("/radio/images/flyer/station/missing.png"));
		assertEquals(2, count("sync", "flyer"));
	}

	@Test
	public void aFailingFirstFlyerIsSkippedWithoutRunningInitAgain() throws Exception {
		data("{\"flyers\": {\"-1\": [\"https://admin.streamhost.example/radio/images/flyer/station/missing.png\", "
				+ "\"https://admin.streamhost.example/radio/images/flyer/station/1.png\"]}}");
		RadioActivity a = launch();
		ImageView slider = a.findViewById(R.id.im_slider);
		// The instanceof check covers the time before any flyer has loaded, when the slider may
		// hold no bitmap drawable.
		waitFor(() -> slider.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) slider.getDrawable()).getBitmap() != null);
		assertEquals(200, ((BitmapDrawable) slider.getDrawable()).getBitmap().getWidth());
		// Skipping the failed first flyer adds only one more "flyer" request, with no second
		// "radio" request.
		assertEquals(Arrays.asList("radio", "beallitasok", "color", "flyer", "stream", "flyer"), syncs());
	}

	@Test
	public void aFailedColourDownloadKeepsTheBuiltInColours() throws Exception {
		// An error object in place of colours must leave the colours from the resources in place.
		data("{\"colors\": {\"error\": \"db_error\"}}");
		RadioActivity a = launchWithStreams();
		assertEquals(a.getColor(R.color.color_a), ((ColorDrawable) a.findViewById(R.id.rl_menucsik).getBackground()).getColor());
	}

	@Test
	public void logoAndBackgroundAreDownloadedAndShown() throws Exception {
		RadioActivity a = launch();
		App app = (App) a.getApplication();
		waitFor(() -> app.logoLoaded && app.bgLoaded);
		assertEquals(120, app.getLogo().getWidth());
		assertEquals(90, app.getBackground().getWidth());
		// assertSame requires the views to show the same bitmap objects that App holds.
		assertSame(app.getLogo(), ((BitmapDrawable) ((ImageView) a.findViewById(R.id.im_logo)).getDrawable()).getBitmap());
		assertSame(app.getBackground(), ((BitmapDrawable) a.findViewById(R.id.rl_radio).getBackground()).getBitmap());
	}
}
