/*
 * Tests what RadioActivity starts from its buttons and link icons, and how it asks for storage
 * permission. Robolectric only records started activities, so each click is followed by reading
 * the next recorded intent. A page intent is then built into a real activity by hand, to read the
 * address its WebView loaded. The link test covers each icon's intent and the web or store
 * fallback when the apps are missing. The permission tests cover a grant, a denial and a rationale
 * shown before asking.
 */
package org.renralor.android.rigiradio.activities;

import static org.junit.Assert.*;
import static org.renralor.android.rigiradio.TestHost.*;
import static org.renralor.android.rigiradio.activities.StationScreenTest.dialogAfter;
import static org.renralor.android.rigiradio.activities.StationScreenTest.launch;
import static org.renralor.android.rigiradio.activities.StationScreenTest.launchWithStreams;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.renralor.android.rigiradio.App;
import org.renralor.android.rigiradio.R;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Before
	public void setUp() throws Exception {
		standIn();
	}

	/** Clicks the view and opens the page activity it started, as the host would. */
	private static String pageOpenedBy(RadioActivity a, int viewId) {
		// The news button must open HirekActivity and any other button passed here must open
		// ZenekeresActivity; building the page with the intent runs its onCreate, whose WebView is
		// the only child of the content view.
		a.findViewById(viewId).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		Class<? extends HirekActivity> page = viewId == R.id.btn_hirek ? HirekActivity.class : ZenekeresActivity.class;
		assertEquals(page.getName(), intent.getComponent().getClassName());
		ViewGroup content = Robolectric.buildActivity(page, intent).setup().get().findViewById(android.R.id.content);
		// The page loads whatever its intent extra holds, so this address shows what RadioActivity
		// put into the intent.
		return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void newsOpensTheNewsPage() throws Exception {
		assertEquals("https://api.radio-service.example/radio/hirek.php", pageOpenedBy(launchWithStreams(), R.id.btn_hirek));
	}

	@Test
	public void songRequestOpensTheSongRequestPage() throws Exception {
		assertEquals("https://api.radio-service.example/radio/zenekeres.php", pageOpenedBy(launchWithStreams(), R.id.btn_zenekeres));
	}

	/**
	 * Returns the next intent the activity started after the click, or null if it started none.
	 */
	private static Intent clicked(RadioActivity a, int viewId) {
		a.findViewById(viewId).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Registers a browser for a VIEW intent with exactly this address, so that with activity
	 * checking on, only that address resolves.
	 */
	private static void installBrowserFor(RadioActivity a, String uri) {
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "org.example.browser.Browser";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), browser);
	}

	@Test
	public void linkIconsStartTheirIntentsAndFallBack() throws Exception {
		// The settings get nezettipus 2 before launch, and the clicks begin only once link_fb is
		// visible.
		data("{\"beallitasok\": {\"nezettipus\": 2}}");
		RadioActivity a = launch();
		waitFor(() -> a.findViewById(R.id.link_fb).getVisibility() == View.VISIBLE);

		assertEquals("https://social.example/rigiradio/fb", clicked(a, R.id.link_fb).getDataString());
		assertEquals("https://rigiradio.example", clicked(a, R.id.link_web).getDataString());
		assertEquals("sms:+36309876543", clicked(a, R.id.link_sms).getDataString());
		assertEquals("tel:+3612345678", clicked(a, R.id.link_tel).getDataString());
		// Email uses ACTION_SENDTO with a mailto address rather than a VIEW intent.
		Intent email = clicked(a, R.id.link_email);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:studio@rigiradio.example", email.getDataString());
		// Activity checking is still off, so the intents aimed at the Instagram and Viber apps are
		// recorded as they are; the plus sign in Viber's number is escaped as %2B.
		Intent insta = clicked(a, R.id.link_insta);
		assertEquals("com.instagram.android", insta.getPackage());
		Intent viber = clicked(a, R.id.link_viber);
		assertEquals("com.viber.voip", viber.getComponent().getPackageName());
		assertEquals("tel:%2B36301234567", viber.getDataString());

		// without the Instagram and Viber apps and a store app
		shadowOf(a.getApplication()).checkActivities(true);
		// With checkActivities on, an intent nothing resolves cannot start, and only the Instagram
		// page and the Viber store page have a browser, so the clicks below must fall back to
		// those addresses.
		installBrowserFor(a, "https://social.example/rigiradio/insta");
		installBrowserFor(a, "https://play.google.com/store/apps/details?id=com.viber.voip");
		Intent instaWeb = clicked(a, R.id.link_insta);
		assertNull(instaWeb.getPackage());
		assertEquals("https://social.example/rigiradio/insta", instaWeb.getDataString());
		// Viber's fallback opens the store page and also shows a toast with the number.
		assertEquals("https://play.google.com/store/apps/details?id=com.viber.voip", clicked(a, R.id.link_viber).getDataString());
		assertEquals("Viber: +36301234567", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storagePermissionIsAskedGrantReinitsStorageDenialWarns() throws Exception {
		// With no rationale due, launching asks for the write permission at once.
		RadioActivity a = launch();
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertArrayEquals(storage, shadowOf(a).getLastRequestedPermission().requestedPermissions);

		// A temp file created before the grant must be gone after it, as the grant sets storage up
		// again.
		File leftOver = ((App) a.getApplication()).getTempFile("png");
		assertTrue(leftOver.createNewFile());
		a.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
		assertFalse(leftOver.exists());

		// A denial must end in a dialog whose message opens with the fixed warning text.
		a.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog denied = dialogAfter(null);
		assertTrue(shadowOf(denied).getMessage().toString().startsWith("A szükséges engedély nélkül"));
	}

	@Test
	public void aRationaleIsExplainedBeforeAsking() throws Exception {
		// When a rationale should be shown, launching must not ask yet; it explains first and asks
		// only after the positive button is pressed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		RadioActivity a = launch();
		assertNull(shadowOf(a).getLastRequestedPermission());
		AlertDialog rationale = dialogAfter(null);
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(a).getLastRequestedPermission() != null);
	}
}
