/*
 * Tests playback through RadioActivity and PlayerService: starting and switching streams, stopping
 * and resuming, polling the song title, likes and dislikes, pausing for phone calls, the exit flow
 * and the media description. Robolectric does not create services on its own, so startService
 * takes the intent the activity last started and builds PlayerService from it. The service field
 * keeps the built service so tearDown can destroy what is left. The test server records every
 * request, so the tests check which stream files and query values were fetched. waitFor drives the
 * main looper and the background work until a condition holds.
 */
package org.renralor.android.rigiradio.activities;

import static org.junit.Assert.*;
import static org.renralor.android.rigiradio.TestHost.*;
import static org.renralor.android.rigiradio.activities.StationScreenTest.launchWithStreams;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.renralor.android.rigiradio.PlayerService;
import org.renralor.android.rigiradio.R;
import org.renralor.android.rigiradio.entities.Streams;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The running service, or null once a test has destroyed it on purpose, so tearDown does not
	 * destroy it a second time.
	 */
	private ServiceController<PlayerService> service;

	@Before
	public void setUp() throws Exception {
		standIn();
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
	}

	/** The host's part: creates and starts the service the activity asked for. */
	private PlayerService startService(RadioActivity a) {
		// Fails unless the next started service is PlayerService; startCommand(0, 1) passes no
		// flags and start id 1.
		Intent started = shadowOf(a).getNextStartedService();
		assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
		return service.get();
	}

	@Test
	public void playingAStreamStartsThePlayerServiceWithItsNotification() throws Exception {
		RadioActivity a = launchWithStreams();
		// The test waits for the stream's title before building the service, and the notification
		// checked below then shows that title as its text.
		a.findViewById(R.id.btn_stream_2).performClick();
		waitFor(() -> "Omega - Gyöngyhajú lány".equals(RadioActivity.getSongTitle()));
		PlayerService ps = startService(a);

		// The player must have requested the stream's audio file from the server before the
		// notification is read.
		waitFor(() -> count("/radio/stream/2.wav") > 0);
		waitFor(() -> shadowOf(ps).getLastForegroundNotification() != null);
		Notification n = shadowOf(ps).getLastForegroundNotification();
		assertEquals("Rigi Retró", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Omega - Gyöngyhajú lány", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
		// The channel must not have IMPORTANCE_NONE, since notifications on such a channel are not
		// shown.
		assertNotEquals(NotificationManager.IMPORTANCE_NONE, ps.getSystemService(NotificationManager.class).getNotificationChannel("rigiradio_channel_id").getImportance());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_stop).getVisibility());
		// Some recorded request carried stream_id 2 in its query, found in the JSON text of the
		// request list.
		assertTrue(requests().toString().contains("\"stream_id\":\"2\""));
	}

	@Test
	public void switchingStopsThenPlaysStopRefetchesDefaultFlyersAndPlayResumes() throws Exception {
		RadioActivity a = launchWithStreams();
		a.findViewById(R.id.btn_stream_1).performClick();
		startService(a);
		waitFor(() -> count("/radio/stream/1.wav") > 0);

		// Switching streams first stops the running service; the test destroys it and builds the
		// newly started one, as the host would.
		a.findViewById(R.id.btn_stream_2).performClick();
		assertNotNull(shadowOf(a).getNextStoppedService());
		service.destroy();
		startService(a);
		waitFor(() -> count("/radio/stream/2.wav") > 0);
		assertEquals(2, PlayerService.getStream().id);
		// stream_id -1 has been asked for once so far; the stop below must ask for it a second
		// time.
		assertEquals(1, count("stream_id", "-1"));

		a.findViewById(R.id.btn_stop).performClick();
		assertNotNull(shadowOf(a).getNextStoppedService());
		service.destroy();
		// Cleared so tearDown does not destroy the service again.
		service = null;
		waitFor(() -> count("stream_id", "-1") == 2);
		assertEquals(View.GONE, a.findViewById(R.id.btn_stop).getVisibility());

		// onPlayClick with a null view resumes the last stream, number 2, so a second request for
		// its file must follow.
		a.onPlayClick(null);
		startService(a);
		waitFor(() -> count("/radio/stream/2.wav") > 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_stop).getVisibility());
	}

	@Test
	public void songTitleIsPolledEveryFiveSeconds() throws Exception {
		RadioActivity a = launchWithStreams();
		a.findViewById(R.id.btn_stream_1).performClick();
		TextView title = a.findViewById(R.id.tv_songtitle);
		waitFor(() -> title.getText().toString().equals("Kovács Kati - Add már, uram, az esőt"));

		// The server's title for stream 1 is changed, and moving the main looper's clock on by 5 s
		// brings the next poll, which must show the new title.
		data("{\"songs\": {\"1\": \"Zorán - Kell ott fenn egy ország\"}}");
		later(5);
		waitFor(() -> title.getText().toString().equals("Zorán - Kell ott fenn egy ország"));

		// An empty title from the server is not shown as an empty line; the view shows the fixed
		// error text instead.
		data("{\"songs\": {\"1\": \"\"}}");
		later(5);
		waitFor(() -> title.getText().toString().equals("Kapcsolódási hiba"));
	}

	@Test
	public void likeAndDislikeToggleTheStoredStateAndTellTheServer() throws Exception {
		RadioActivity a = launchWithStreams();
		a.findViewById(R.id.btn_stream_1).performClick();
		View like = a.findViewById(R.id.btn_like);
		View dislike = a.findViewById(R.id.btn_dislike);
		// The like buttons are waited for until they are visible, and the like button starts with
		// its off drawable.
		waitFor(() -> like.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.like_off_blk, shadowOf(like.getBackground()).getCreatedFromResId());
		// Liked titles are kept in the preferences file named after the package, under liked, as a
		// JSON array of titles.
		SharedPreferences prefs = a.getSharedPreferences(a.getPackageName(), 0);

		like.performClick();
		waitFor(() -> "Kedvelve".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.like_on_blk, shadowOf(like.getBackground()).getCreatedFromResId());
		assertEquals("[\"Kovács Kati - Add már, uram, az esőt\"]", prefs.getString("liked", ""));

		// a dislike withdraws the like
		dislike.performClick();
		// The dislike drops the title from the stored array, leaving [], turns the like button off
		// and the dislike button on.
		waitFor(() -> "Kedvelés visszavonva".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.like_off_blk, shadowOf(like.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dislike_on_blk, shadowOf(dislike.getBackground()).getCreatedFromResId());
		assertEquals("[]", prefs.getString("liked", ""));
		// The server saw one request each for like, dislike and unlike, so disliking a liked song
		// sends both an unlike and a dislike.
		assertEquals(1, count("action", "like"));
		assertEquals(1, count("action", "dislike"));
		assertEquals(1, count("action", "unlike"));
	}

	@Test
	public void aCallStopsPlaybackAndARingingCallResumesIt() throws Exception {
		// The reported platform level is set to 30 for this test and back to 35 in finally, so
		// later tests do not see 30.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
		try {
			RadioActivity a = launchWithStreams();
			ShadowTelephonyManager phone = shadowOf(a.getSystemService(TelephonyManager.class));
			a.findViewById(R.id.btn_stream_3).performClick();
			startService(a);

			// A ringing call makes the activity stop the service, and when the call state returns
			// to idle it starts the service again.
			phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
			assertNotNull(shadowOf(a).getNextStoppedService());
			service.destroy();
			phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
			startService(a);
			waitFor(() -> count("/radio/stream/3.wav") > 0);

			// An answered call also stops playback, but afterwards no start follows: only a call
			// that stayed ringing resumes playback.
			phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
			assertNotNull(shadowOf(a).getNextStoppedService());
			service.destroy();
			service = null;
			phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
			assertNull(shadowOf(a).getNextStartedService());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void theServiceOwnCallListenerPausesForACallAndResumesAfterARingingOne() throws Exception {
		Streams stream = new Streams();
		stream.url = "https://api.radio-service.example/radio/stream/1.wav";
		// PlayerService reads its stream from static state, so the stream is set before the
		// service is built without any intent.
		PlayerService.setStream(stream);
		service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);
		PlayerService ps = service.get();
		ShadowTelephonyManager phone = shadowOf(ps.getSystemService(TelephonyManager.class));
		// Here the service's own listener is registered by hand, and its player's playWhenReady
		// shows whether it is paused.
		ps.registerPhoneStateListener();

		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Ringing clears playWhenReady, pausing the player without stopping the service, and idle
		// sets it again.
		assertFalse(ps.getEP().getPlayWhenReady());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(ps.getEP().getPlayWhenReady());

		// After unregistering, an answered call no longer reaches the player, so playWhenReady
		// stays true.
		ps.unRegisterPhoneStateListener();
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(ps.getEP().getPlayWhenReady());
	}

	@Test
	public void aRestartWithoutAStreamStopsTheService() {
		// With no stream set, a start command leaves the service nothing to play, and it must stop
		// itself.
		PlayerService.setStream(null);
		service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void exitAsksThenStopsPlaybackBroadcastsAndEndsTheProcess() throws Exception {
		RadioActivity a = launchWithStreams();
		a.findViewById(R.id.btn_stream_1).performClick();
		startService(a);

		// Back returns false and opens the exit question; declining it must stop no service.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog no = StationScreenTest.dialogAfter(null);
		assertEquals(a.getString(R.string.pop_msg_kilepes), shadowOf(no).getMessage().toString());
		no.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !no.isShowing());
		assertNull(shadowOf(a).getNextStoppedService());

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog yes = StationScreenTest.dialogAfter(no);
		// Cleared just before confirming, so the list later holds only this exit's code.
		exits.clear();
		yes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !yes.isShowing());
		// Confirming stops the service and leaves its player idle, broadcasts the EXIT action, and
		// later calls System.exit(0), which the guard records.
		assertNotNull(shadowOf(a).getNextStoppedService());
		assertEquals(Player.STATE_IDLE, service.get().getEP().getPlaybackState());
		assertEquals("org.renralor.android.rigiradio.EXIT", shadowOf(a.getApplication()).getBroadcastIntents().get(0).getAction());
		awaitExit();
		assertEquals(Arrays.asList(0), exits);
	}

	@Test
	public void mediaDescriptionCarriesTitleStreamAndIcon() {
		Streams stream = new Streams();
		stream.stream_nev_hu = "Rigi Rock";
		PlayerService.setStream(stream);
		// songtitle is a static field of RadioActivity, set directly here so the description can
		// be built without any activity.
		RadioActivity.songtitle = "Piramis - Szállj fel, szabad madár";
		MediaDescriptionCompat d = PlayerService.mediaDescription(RuntimeEnvironment.getApplication());
		assertEquals("Piramis - Szállj fel, szabad madár", d.getTitle().toString());
		assertEquals("Rigi Rock", d.getDescription().toString());
		// The icon is a 48-pixel-wide bitmap, and the very same bitmap object is placed in the
		// extras as album art.
		assertEquals(48, d.getIconBitmap().getWidth());
		assertSame(d.getIconBitmap(), d.getExtras().getParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
	}
}
