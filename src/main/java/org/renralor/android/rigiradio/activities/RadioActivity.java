/*
 * Runs the radio's main screen. On first open, and on each resume after a successful setup, it
 * fetches the radio record, settings, colours and flyer list in four parallel AsyncTasks. The last
 * of these to finish calls init(), which checks the data, picks one of two layouts by nezettipus,
 * applies colours, links and popups, and then loads the streams into buttons. Playback lives in
 * PlayerService: start() and stop() run and end that service, and while a stream plays a handler
 * polls the song title every 5 seconds, which can in turn fetch like counts. A second handler
 * rotates flyer images with fade animations, and below Android S a call-state listener stops
 * playback for calls. Likes and dislikes are kept as JSON lists of song titles in
 * SharedPreferences and mirrored to the server.
 */
package org.renralor.android.rigiradio.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.renralor.android.rigiradio.App;
import org.renralor.android.rigiradio.ImageManager;
import org.renralor.android.rigiradio.PlayerService;
import org.renralor.android.rigiradio.R;
import org.renralor.android.rigiradio.RemoteServices;
import org.renralor.android.rigiradio.entities.AppColors;
import org.renralor.android.rigiradio.entities.Beallitas;
import org.renralor.android.rigiradio.entities.Radio;
import org.renralor.android.rigiradio.entities.Streams;
import org.renralor.android.rigiradio.entities.Zenelike;
import org.renralor.android.rigiradio.tools.Activities;

/**
 * Holds two content variants registered with setContent as 1 and 2; init() later calls
 * changeContent with the server's nezettipus to pick one, and most show/hide decisions below
 * branch on that same value.
 */
public class RadioActivity extends TabbedActivityBase {

	/**
	 * The header strips and title bar; views ending in 2 are the ones init() shows for view type
	 * 2, the plain ones for view type 1, and both sets start hidden.
	 */
	private LinearLayout ll_songtitle;
	private RelativeLayout rl_menucsik;
	private RelativeLayout rl_menucsik2;

	private TextView tv_songtitle;
	private TextView tv_songtitle2;

	/**
	 * Navigation buttons whose visibility init() sets from radio and settings flags; each has a
	 * twin for the other view type that is switched the same way.
	 */
	private TextView btn_zenekeres;
	private TextView btn_hirek;
	private TextView btn_musorok;

	private TextView btn_zenekeres2;
	private TextView btn_hirek2;
	private TextView btn_musorok2;

	/**
	 * Info buttons, shown by init() only when radio.infolap == 1, each for its own view type.
	 */
	private Button btn_info;
	private Button btn_info2;

	/**
	 * Like icons stay hidden until a Zenelike answer for the displayed song has both likes and
	 * dislikes at 0 or above; their on/off image comes from the locally stored lists.
	 */
	private ImageView btn_like;
	private ImageView btn_dislike;

	/**
	 * btn_stop serves view type 1, while btn_stop2 and btn_play2 serve view type 2; btn_play2
	 * always carries the first stream as its tag, so a tap on it plays streams.get(0).
	 */
	private Button btn_stop;
	private Button btn_stop2;
	private Button btn_play2;

	// FOOTER --- Stream tabok
	private Button btn_stream_1;
	/**
	 * With btn_stream_1 these are filled from the right by initStreamButtons: one stream goes on
	 * btn_stream_3, two on btn_stream_2 and 3, three on all; each button's tag holds its Streams
	 * object for onPlayStreamClick.
	 */
	private Button btn_stream_2;
	private Button btn_stream_3;

	// FOOTER --- Link ikonok
	private ImageView btn_link_fb;
	/**
	 * Footer link icons, shown only for view type 2 and only when the setting looks usable: "http"
	 * in the fb, insta and web links, "@" in the email, any text for viber, sms and tel.
	 */
	private ImageView btn_link_insta;
	private ImageView btn_link_viber;
	private ImageView btn_link_web;
	private ImageView btn_link_sms;
	private ImageView btn_link_tel;
	private ImageView btn_link_email;

	/**
	 * Flyer image URLs for the slider, replaced as a whole by every getFlyersFromURLTask result,
	 * including null after a failed fetch, which makes showSlider do nothing.
	 */
	private List<String> flyers = null;
	/**
	 * Stream list from contentLoaderTaskWithStreams; initStreamButtons reads it and handles at
	 * most three entries.
	 */
	private List<Streams> streams = null;
	/**
	 * Index of the flyer showSlider takes next; it is advanced after each pick and wrapped to 0
	 * once it reaches the list size.
	 */
	private int flyerIdShowing = 0;
	/**
	 * Seconds between slides; init() overwrites the default 3 with beallitasok.flyer_ido, and the
	 * value is multiplied by 1000 for postDelayed, so 3 gives 3000 ms.
	 */
	private int flyer_ido = 3;

	/**
	 * Settings from the server; null until getBeallitasokFromURLTask finishes or after a failed
	 * fetch, and init() refuses to apply anything while it or a required field is null.
	 */
	private Beallitas beallitasok = null;
	/**
	 * Radio record from the server; its on/off fields (infolap, urlap, hirfolyam, musorok, flyer,
	 * zenelike) are compared with 1 to enable features.
	 */
	private Radio radio = null;
	
	/**
	 * Counts the parallel downloads still pending. Each task's onPostExecute decrements it, and
	 * the one that brings it to 0 calls init(). It is set to 4 before the radio, settings, colours
	 * and flyers fetch; a lone flyer refresh leaves it alone. Starting a new batch while another
	 * is pending overwrites the count.
	 */
	private int letoltendoAnyagDarab = 	0;
	/**
	 * Number of refused storage-permission answers; once above 0, every onRequestPermissionsResult
	 * that gets past the switch, including ones with other request codes, shows permDeniedPopUp.
	 */
	private int nincsEngedely = 0;

	/**
	 * URL of the last slide started; showSlider ignores a flyer equal to it, so a one-item list is
	 * shown once and no further timer is posted after that.
	 */
	private String lastSliderImageURL;
	/**
	 * True from the start of a slide download until its fade-in ends or the download fails; it
	 * stops showSlider from starting a second DownloadSliderTask at the same time.
	 */
	private boolean isSliderLoading;
	/**
	 * Bitmap the fade-out listener puts into im_slider; null blanks the slider for a non-http
	 * flyer entry.
	 */
	private Bitmap sliderImage;

	/**
	 * Stream now playing, or null after stop(); its id drives the flyer, like and unlike requests,
	 * and its songtitle field is the URL polled for the title.
	 */
	private Streams currentStream;
	/**
	 * Stream to restart through onPlayClick after a ringing call or a manual play; start() and the
	 * call listener both update it.
	 */
	private Streams lastPlayedStream;
	/**
	 * Main-thread handler that drives mStatusChecker every 5 seconds; removeCallbacks on it in
	 * stopRepeatingTask ends the polling.
	 */
	private Handler mHandler;
	/**
	 * Local copy of the service's player, read again from PlayerService before most decisions;
	 * non-null means a stream is taken to be playing.
	 */
	private SimpleExoPlayer exoPlayer = null;
	/**
	 * Created in onCreate only below Android S and registered by start() there; on newer versions
	 * it stays null and no call handling happens.
	 */
	private PhoneStateListener phoneStateListener;

	/**
	 * Set when a ringing call stopped playback; while true, stop() keeps the listener registered
	 * so the later IDLE state can restart the stream.
	 */
	public boolean stopByPhoneCall = false;

	private RemoteServices remoteServices;

	private ProgressBar progressBar;

	/**
	 * Guard so only one song-title request is in flight; set by updateSongTitle, cleared in the
	 * task's onPostExecute and by startRepeatingTask.
	 */
	private boolean isUpdatingSongTitle = false;
	/**
	 * Set by onPlayStreamClick while something is playing, so that stop() skips reloading the
	 * default flyers before the new stream's own flyers are loaded; stop() clears it again.
	 */
	private boolean streamValtas = false;

	/**
	 * App preferences holding the last ban text ("tiltas"), the colours from the last server
	 * answer and the "liked"/"disliked" JSON title lists.
	 */
	SharedPreferences prefs;

	/**
	 * Back never reaches super.onKeyDown; it opens the exit confirmation instead, and the app only
	 * closes through that dialog's yes button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			wantToExit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * On yes it stops the service's player and the service, broadcasts the EXIT action to the app,
	 * and kills the process 2000 ms later from a separate thread, so the dialog callback returns
	 * at once; System.exit is in finally, so it runs even if the sleep is interrupted.
	 */
	private void wantToExit() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.pop_msg_kilepes));
		builder.setPositiveButton(getString(R.string.pop_btn_igen), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				App app = (App) getApplication();

				// Any exception from reaching the service is swallowed, and exoPlayer then keeps
				// whatever value it had before.
				try {
					PlayerService ps = PlayerService.getServiceObject();
					exoPlayer = ps.getEP();
				} catch (Exception e) {

				}

				if (exoPlayer != null) {

					exoPlayer.stop();

					Log.i("radiosemapp", "ExitClickListener stop() exoPlayer != null");

					try {
						Intent serviceIntent = new Intent(app, PlayerService.class);
						stopService(serviceIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				app.sendBroadcast(new Intent("org.renralor.android.rigiradio.EXIT"));

				// kis várakozás után az alkalmazás leállítása
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (Exception e) {

						} finally {
							System.exit(0);
						}
					}
				}.start();
			}
		});
		builder.setNegativeButton(getString(R.string.pop_btn_nem), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Order matters here: both layouts are registered and every dynamic view is hidden before the
	 * data fetch starts, because init() later shows only what the settings allow; attaching to a
	 * running player and the permission check come last.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContent(R.layout.radio, 1);
		setContent(R.layout.radio2, 2);

		setCurrent(R.id.rl_radio);

		setHeaderContent(true);
		hideHeader(true);

		// From Android O on, notifications need a registered channel; this one uses low importance
		// and the id the service can look up from the same string resource.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			String channelId = getString(R.string.default_notification_channel_id);
			String channelName = getString(R.string.default_notification_channel_name);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_LOW));
		}

		// Incoming extras are only logged, not used.
		if (getIntent().getExtras() != null) {
			for (String key : getIntent().getExtras().keySet()) {
				Object value = getIntent().getExtras().get(key);
				Log.d("radiosemapp", "Key: " + key + " Value: " + value);
			}
		}

		tv_songtitle = findViewById(R.id.tv_songtitle);
		tv_songtitle.setText(getString(R.string.app_name));

		tv_songtitle2 = findViewById(R.id.tv_songtitle2);
		tv_songtitle2.setText(getString(R.string.app_name));

		this.exoPlayer = null;
		this.lastSliderImageURL = "";
		this.isSliderLoading = false;

		btn_zenekeres = findViewById(R.id.btn_zenekeres);
		btn_hirek = findViewById(R.id.btn_hirek);
		btn_musorok = findViewById(R.id.btn_musorok);

		btn_zenekeres2 = findViewById(R.id.btn_zenekeres2);
		btn_hirek2 = findViewById(R.id.btn_hirek2);
		btn_musorok2 = findViewById(R.id.btn_musorok2);

		// BANNER
		btn_info = findViewById(R.id.btn_info);
		btn_info2 = findViewById(R.id.btn_info2);

		// Stream tabok
		btn_stream_1 = findViewById(R.id.btn_stream_1);
		btn_stream_2 = findViewById(R.id.btn_stream_2);
		btn_stream_3 = findViewById(R.id.btn_stream_3);

		// Play | Stop nézet
		btn_stop = findViewById(R.id.btn_stop);

		btn_stop2 = findViewById(R.id.btn_stop2);
		btn_play2 = findViewById(R.id.btn_play2);

		// Every button, link, logo and strip starts hidden or invisible; init(), initStreamButtons
		// and the logo task reveal them once the server data is known.
		btn_info.setVisibility(View.GONE);
		btn_info2.setVisibility(View.GONE);

		btn_stream_1.setVisibility(View.GONE);
		btn_stream_2.setVisibility(View.GONE);
		btn_stream_3.setVisibility(View.GONE);

		btn_stop.setVisibility(View.GONE);
		btn_stop2.setVisibility(View.GONE);
		btn_play2.setVisibility(View.GONE);

		// Link ikonok
		btn_link_fb = findViewById(R.id.link_fb);
		btn_link_insta = findViewById(R.id.link_insta);
		btn_link_viber = findViewById(R.id.link_viber);
		btn_link_web = findViewById(R.id.link_web);
		btn_link_sms = findViewById(R.id.link_sms);
		btn_link_tel = findViewById(R.id.link_tel);
		btn_link_email = findViewById(R.id.link_email);

		btn_link_fb.setVisibility(View.GONE);
		btn_link_insta.setVisibility(View.GONE);
		btn_link_viber.setVisibility(View.GONE);
		btn_link_web.setVisibility(View.GONE);
		btn_link_sms.setVisibility(View.GONE);
		btn_link_tel.setVisibility(View.GONE);
		btn_link_email.setVisibility(View.GONE);

		rl_menucsik = findViewById(R.id.rl_menucsik);
		rl_menucsik2 = findViewById(R.id.rl_menucsik2);
		ll_songtitle = findViewById(R.id.ll_songtitle);

		im_sliderbg = findViewById(R.id.im_sliderbg);
		im_slider = findViewById(R.id.im_slider);

		btn_like = findViewById(R.id.btn_like);
		btn_dislike = findViewById(R.id.btn_dislike);

		btn_like.setVisibility(View.GONE);
		btn_dislike.setVisibility(View.GONE);

		im_logo = findViewById(R.id.im_logo);
		im_nagy_logo = findViewById(R.id.im_nagy_logo);

		im_logo.setVisibility(View.INVISIBLE);
		im_nagy_logo.setVisibility(View.INVISIBLE);

		tv_songtitle.setVisibility(View.GONE);
		tv_songtitle2.setVisibility(View.GONE);

		rl_menucsik.setVisibility(View.GONE);
		rl_menucsik2.setVisibility(View.GONE);

		progressBar = findViewById(R.id.loadingWheel);

		App app = (App) getApplication();

		// The bundled background is placed in App and drawn on all three layouts right away;
		// init() may replace it with a gradient, and DownloadBgTask with the downloaded image.
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		app.setBackground(b);

		RelativeLayout myRLayout = findViewById(R.id.rl_radio);
		myRLayout.setBackground(new BitmapDrawable(getApplicationContext().getResources(), app.getBackground()));

		RelativeLayout myRLayout2 = findViewById(R.id.rl_radio2);
		myRLayout2.setBackground(new BitmapDrawable(getApplicationContext().getResources(), app.getBackground()));

		LinearLayout hll = findViewById(R.id.hll);
		hll.setBackground(new BitmapDrawable(getApplicationContext().getResources(), app.getBackground()));

		remoteServices = app.getRemoteServices();

		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		// The batch runs here only on the first open; once init() has set the flag, onResume
		// starts the batch instead, so a recreated activity still fetches exactly once per resume.
		if (!app.getTasksDoneAfterOpen()) {

			// Four tasks follow, and each onPostExecute decrements this count; if one of them
			// throws on execute, the count never reaches 0 and init() does not run.
			letoltendoAnyagDarab = 4;

			try {
				new getRadioFromURLTask().execute();
			} catch(Exception e){
				e.printStackTrace();
			}

			try {
				new getBeallitasokFromURLTask().execute();
			} catch(Exception e){
				e.printStackTrace();
			}

			try {
				new getColorsFromURLTask().execute();
			} catch(Exception e){
				e.printStackTrace();
			}

			try {
				new getFlyersFromURLTask().execute();
			} catch(Exception e){
				e.printStackTrace();
			}

		}

		// Both handlers are created on the UI thread, so the song-title and slider runnables run
		// there and may touch views.
		mHandler = new Handler();
		mSliderHandler = new Handler();

		int android_version_api = Build.VERSION.SDK_INT;

		// PhoneStateListener-based call handling is used only below Android S (API 31); on newer
		// versions playback is not stopped for calls here.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {

					try {
						PlayerService playerService = PlayerService.getServiceObject();
						exoPlayer = playerService.getEP();
					} catch (Exception e) {

					}

					// A ringing call stops playback only if a player exists, marks the stop as
					// call-caused and remembers the stream so IDLE can resume it.
					if (state == TelephonyManager.CALL_STATE_RINGING) {

						// bejövő hívás: leállítjuk a lejátszást, és megjegyezzük,
						// hogy a hívás vége után újra kell indítani

						if (exoPlayer != null) {
							stopByPhoneCall = true;
							lastPlayedStream = currentStream;
							onStopClick(null);
						}

					} else if (state == TelephonyManager.CALL_STATE_IDLE) {

						// IDLE resumes only after a ringing-caused stop; the flag is cleared
						// before onPlayClick, so a later IDLE does not restart again.
						Log.i("radiosemapp", "Not in call: Play music");

						if (stopByPhoneCall)  {

							Log.i("radiosemapp", "stopByPhoneCall: onPlayClick");

							stopByPhoneCall = false;

							// az utoljára lejátszott stream újraindítása
							onPlayClick(null);

						}

					} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {

						// tárcsázás vagy folyamatban lévő hívás

						if (exoPlayer != null) {
							// OFFHOOK stops without setting stopByPhoneCall, so stop() unregisters
							// the listener and no IDLE arrives for this call unless an earlier
							// ringing state had already set the flag.
							lastPlayedStream = currentStream;
							onStopClick(null);
						}
					}
					super.onCallStateChanged(state, incomingNumber);
				}
			};
		}

		// lejátszó előkészítése, ha éppen megy
		PlayerService ps = PlayerService.getServiceObject();

		// When the service already holds a player, its stream becomes currentStream and title
		// polling starts at once; any exception here, including a null service object, falls back
		// to showing the app name.
		try {
			if (ps.getEP() != null) {

				progressBar.setVisibility(View.GONE);

				exoPlayer = ps.getEP();

				// a service szerint muzsikál
				currentStream = PlayerService.getStream();

				// init songtitle
				startRepeatingTask();
				if (beallitasok.nezettipus == 1) btn_stop.setVisibility(View.VISIBLE);
				if (beallitasok.nezettipus == 2) btn_stop2.setVisibility(View.VISIBLE);

			} else {
				// nem muzsikál
				updateSongTitle(false);
			}

		} catch (Exception e) {

			updateSongTitle(false);
		}

		// slider kép alaphelyzetbe
		sliderImage = null;
		// A null bitmap clears whatever the slider view showed, so the slideshow starts from
		// empty.
		im_slider.setImageBitmap(sliderImage);

		// Runs last, so a permission dialog appears over the prepared screen.
		checkPermissions();
	}

	/**
	 * Called when the batch count reaches 0, possibly several times over the activity's life
	 * (retry, each resume). It either reports a failed fetch or applies layout, colours, logo,
	 * background, ban, update and popup checks, then starts the slider and the stream fetch.
	 */
	private void init() {

		// Any missing object or field, or a negative android_ver or radio.id, counts as a failed
		// fetch, and nothing from the server is applied.
		if (beallitasok == null || beallitasok.popup == null || beallitasok.android_ver < 0 || beallitasok.tiltas == null
				|| radio == null || radio.id < 0 || radio.nev == null || radio.sku == null) {

			// A ban text saved by an earlier successful init() still blocks the app when the
			// server cannot be reached; with none saved, a retry dialog is offered instead.
			String tiltas = prefs.getString("tiltas", "");
			if (tiltas.length() > 0) {

				// a szerver nem érhető el: a helyileg tárolt tiltás szerint cselekszünk
				showPopUpBanned(null ,tiltas);

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.pop_tit_nincskapcsolat));
				builder.setMessage("Nem sikerült kapcsolódni a központi szerverhez!");
				builder.setPositiveButton(getString(R.string.pop_btn_ujra), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The retry rebuilds the same four-task batch, so init() runs again once
						// all four answers are back.
						letoltendoAnyagDarab = 4;

						try {
							new getRadioFromURLTask().execute();
						} catch(Exception e){
							e.printStackTrace();
						}

						try {
							new getBeallitasokFromURLTask().execute();
						} catch(Exception e){
							e.printStackTrace();
						}

						try {
							new getColorsFromURLTask().execute();
						} catch(Exception e){
							e.printStackTrace();
						}

						try {
							new getFlyersFromURLTask().execute();
						} catch(Exception e){
							e.printStackTrace();
						}

					}
				});
				builder.setNegativeButton(getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			}

		} else {

			// Only values 1 and 2 are handled; any other nezettipus leaves both header strips,
			// both title views and the links hidden.
			if (beallitasok.nezettipus == 1) {
				rl_menucsik.setVisibility(View.VISIBLE);
				changeContent(beallitasok.nezettipus);
				hideHeader(false);
				if (radio.infolap == 1) btn_info.setVisibility(View.VISIBLE);
				else btn_info.setVisibility(View.GONE);
				tv_songtitle.setVisibility(View.VISIBLE);
				tv_songtitle2.setVisibility(View.GONE);
			}

			if (beallitasok.nezettipus == 2) {

				rl_menucsik2.setVisibility(View.VISIBLE);
				changeContent(beallitasok.nezettipus);
				hideHeader(true);
				if (radio.infolap == 1) btn_info2.setVisibility(View.VISIBLE);
				else btn_info2.setVisibility(View.GONE);

				if (beallitasok.link_fb.contains("http")) btn_link_fb.setVisibility(View.VISIBLE);
				else btn_link_fb.setVisibility(View.GONE);

				if (beallitasok.link_insta.contains("http")) btn_link_insta.setVisibility(View.VISIBLE);
				else btn_link_insta.setVisibility(View.GONE);

				if (beallitasok.link_viber.length() > 0) btn_link_viber.setVisibility(View.VISIBLE);
				else btn_link_viber.setVisibility(View.GONE);

				if (beallitasok.link_web.contains("http")) btn_link_web.setVisibility(View.VISIBLE);
				else btn_link_web.setVisibility(View.GONE);

				if (beallitasok.link_sms.length() > 0) btn_link_sms.setVisibility(View.VISIBLE);
				else btn_link_sms.setVisibility(View.GONE);

				if (beallitasok.link_tel.length() > 0) btn_link_tel.setVisibility(View.VISIBLE);
				else btn_link_tel.setVisibility(View.GONE);

				if (beallitasok.link_email.contains("@")) btn_link_email.setVisibility(View.VISIBLE);
				else btn_link_email.setVisibility(View.GONE);

				tv_songtitle.setVisibility(View.GONE);
				tv_songtitle2.setVisibility(View.VISIBLE);
			}

			RelativeLayout myRLayout = findViewById(R.id.rl_radio);
			RelativeLayout myRLayout2 = findViewById(R.id.rl_radio2);
			LinearLayout hll = findViewById(R.id.hll);

			App app = (App) getApplication();
			// Default colours come from resources with the first three characters cut off; for a
			// value in #AARRGGBB form that drops "#AA", e.g. "#ff1a2b3c" becomes "#1a2b3c".
			String default_color_a = "#" + getResources().getString(R.color.color_a).substring(3);
			String default_color_b = "#" + getResources().getString(R.color.color_b).substring(3);
			String default_color_c = "#" + getResources().getString(R.color.color_c).substring(3);
			String default_color_d = "#" + getResources().getString(R.color.color_d).substring(3);
			String default_color_e = "#" + getResources().getString(R.color.color_e).substring(3);
			// Each colour starts from the value stored after the last server answer, or else the
			// built-in default, which a base colour (colora ...) in the server list replaces. A value
			// in the current server list (loop below) wins over all. Without a list the stored
			// values stay.
			String color_grad_start = prefs.getString("color_grad_start", "#000000");
			String color_grad_end = prefs.getString("color_grad_end", "#000000");
			String color_splash_bg = prefs.getString("color_splash_bg", default_color_c);

			String color_button_bg = prefs.getString("color_button_bg", default_color_c);
			String color_button_text = prefs.getString("color_button_text", "#ffffff");

			String color_header_bg = prefs.getString("color_header_bg", default_color_a);
			String color_header_text = prefs.getString("color_header_text", "#ffffff");

			String color_songtitle_bg = prefs.getString("color_songtitle_bg", default_color_b);
			String color_songtitle_text = prefs.getString("color_songtitle_text", "#ffffff");

			// Base colours colora to colorc replace the defaults and re-read the stored value with
			// that new default, while named entries override directly. Because each entry is
			// committed to prefs in its own pass, a base colour listed after a named one re-reads
			// that freshly stored value, so list order does not change the outcome.
			if (app.appcolors != null) for (AppColors colors : app.appcolors){

				if (colors.nev.equals("colora")) {
					default_color_a = colors.tartalom;
					color_header_bg = prefs.getString("color_header_bg", default_color_a);
				}
				if (colors.nev.equals("colorb")) {
					default_color_b = colors.tartalom;
					color_songtitle_bg = prefs.getString("color_songtitle_bg", default_color_b);
				}
				if (colors.nev.equals("colorc")) {
					default_color_c = colors.tartalom;
					color_splash_bg = prefs.getString("color_splash_bg", default_color_c);
					color_button_bg = prefs.getString("color_button_bg", default_color_c);
				}
				if (colors.nev.equals("colord")) {
					default_color_d = colors.tartalom;
				}
				if (colors.nev.equals("colore")) {
					default_color_e = colors.tartalom;
				}
				if (colors.nev.equals("color_grad_start")) {
					color_grad_start = colors.tartalom;
				}
				if (colors.nev.equals("color_grad_end")) {
					color_grad_end = colors.tartalom;
				}
				if (colors.nev.equals("color_splash_bg")) {
					color_splash_bg = colors.tartalom;
				}

				if (colors.nev.equals("color_button_bg")) {
					color_button_bg = colors.tartalom;
				}
				if (colors.nev.equals("color_button_text")) {
					color_button_text = colors.tartalom;
				}

				if (colors.nev.equals("color_header_bg")) {
					color_header_bg = colors.tartalom;
				}
				if (colors.nev.equals("color_header_text")) {
					color_header_text = colors.tartalom;
				}

				if (colors.nev.equals("color_songtitle_bg")) {
					color_songtitle_bg = colors.tartalom;
				}
				if (colors.nev.equals("color_songtitle_text")) {
					color_songtitle_text = colors.tartalom;
				}

				// APP shared preferences
				prefs.edit().putString(colors.nev, colors.tartalom).commit();

			}

			// Every value must be accepted by Color.parseColor (#RRGGBB, #AARRGGBB or a named
			// colour); a malformed server colour throws here and stops the rest of init().
			rl_menucsik.setBackgroundColor(Color.parseColor(color_header_bg));

			btn_hirek.setTextColor(Color.parseColor(color_header_text));
			btn_musorok.setTextColor(Color.parseColor(color_header_text));
			btn_zenekeres.setTextColor(Color.parseColor(color_header_text));

			rl_menucsik2.setBackgroundColor(Color.parseColor(color_header_bg));

			btn_hirek2.setTextColor(Color.parseColor(color_header_text));
			btn_musorok2.setTextColor(Color.parseColor(color_header_text));
			btn_zenekeres2.setTextColor(Color.parseColor(color_header_text));

			ll_songtitle.setBackgroundColor(Color.parseColor(color_songtitle_bg));

			tv_songtitle.setTextColor(Color.parseColor(color_songtitle_text));
			tv_songtitle2.setTextColor(Color.parseColor(color_songtitle_text));

			btn_stream_1.setBackgroundColor(Color.parseColor(color_button_bg));
			btn_stream_1.setTextColor(Color.parseColor(color_button_text));

			btn_stream_2.setTextColor(Color.parseColor(color_button_text));
			btn_stream_3.setTextColor(Color.parseColor(color_button_text));
			btn_stop.setTextColor(Color.parseColor(color_button_text));

			btn_info.setBackgroundColor(Color.parseColor(color_button_bg));

			// The gradient runs top to bottom from color_grad_start to color_grad_end and is drawn
			// into a bitmap of rl_radio's current size; createBitmap rejects a width or height of
			// 0, so the layout must already have been measured.
			int colors[] = new int[2];
			colors[0] = Color.parseColor(color_grad_start);
			colors[1] = Color.parseColor(color_grad_end);
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			gd.setCornerRadius(0f);

			Bitmap b = Bitmap.createBitmap(myRLayout.getWidth(), myRLayout.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			gd.setBounds(0, 0, myRLayout.getWidth(), myRLayout.getHeight());
			gd.draw(c);

			// A logo loaded on an earlier run is shown at once, before DownloadLogoTask refreshes
			// it.
			if (app.logoLoaded){
				im_logo.setImageBitmap(app.getLogo());
				im_nagy_logo.setImageBitmap(app.getLogo());
				im_nagy_logo.setVisibility(View.VISIBLE);
			}

			// APP BACKGROUND
			if (!app.bgLoaded) app.setBackground(b);

			// The gradient is stored as background only while no downloaded image exists; once
			// bgLoaded is true, the downloaded image stays across init() runs.
			myRLayout.setBackground(new BitmapDrawable(getApplicationContext().getResources(), app.getBackground()));
			myRLayout2.setBackground(new BitmapDrawable(getApplicationContext().getResources(), app.getBackground()));
			hll.setBackground(new BitmapDrawable(getApplicationContext().getResources(), app.getBackground()));

			// Háttérkép frissítés
			new DownloadBgTask().execute();

			// Logo frissítés
			new DownloadLogoTask().execute();

			// A non-empty ban is saved and shown, and the rest of the setup is skipped, so no
			// streams load and the setup flag stays unset; an empty ban clears the saved one.
			if(beallitasok.tiltas.length() > 0) {

				prefs.edit().putString("tiltas", beallitasok.tiltas).commit();
				showPopUpBanned(null, beallitasok.tiltas);

			} else {

				prefs.edit().putString("tiltas", "").commit();

				int versionCode;

				try {
					// The installed version code is needed for the update check; if the package
					// lookup fails it becomes -1, which turns the check off.
					versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					versionCode = -1;
				}

				// Example: an installed version code of 12 against a server android_ver of 14
				// shows the update dialog, while 14 against 14 does not.
				if (versionCode != -1 && versionCode < beallitasok.android_ver) {
					MarketPopup(getString(R.string.pop_tit_ujverzio), getString(R.string.pop_msg_ujverzio));
				}

				if (beallitasok.popup.length() > 0) {
					Activities.showPopUp(getString(R.string.app_name), beallitasok.popup, this);
				}

				// From here on the slide interval follows the server setting.
				this.flyer_ido = beallitasok.flyer_ido;

				// The music-request buttons are made INVISIBLE rather than GONE, so they keep
				// their place in the layout while the news and programme buttons collapse.
				if (beallitasok.zenekeres > 0 && radio.urlap == 1) {
					btn_zenekeres.setVisibility(View.VISIBLE);
					btn_zenekeres2.setVisibility(View.VISIBLE);
				} else {
					btn_zenekeres.setVisibility(View.INVISIBLE);
					btn_zenekeres2.setVisibility(View.INVISIBLE);
				}

				if (radio.hirfolyam == 1) {
					btn_hirek.setVisibility(View.VISIBLE);
					btn_hirek2.setVisibility(View.VISIBLE);
				} else {
					btn_hirek.setVisibility(View.GONE);
					btn_hirek2.setVisibility(View.GONE);
				}

				if (radio.musorok == 1) {
					btn_musorok.setVisibility(View.VISIBLE);
					btn_musorok2.setVisibility(View.VISIBLE);
				} else {
					btn_musorok.setVisibility(View.GONE);
					btn_musorok2.setVisibility(View.GONE);
				}

				// Slider init
				if (flyers != null && flyers.size() > 0 && radio.flyer == 1) {
					// The index and last URL are reset so the first flyer shows even if it matches
					// the slide shown before this init() run.
					this.flyerIdShowing = 0;
					this.lastSliderImageURL = "";
					startSliderTask();
				}

				// jelző változó a feltétel rendszer beállításához
				app.setTasksDoneAfterOpen(true);

				// The flag is set only on this successful path, so from here on onResume runs the
				// batch and onCreate does not; the streams are fetched only after it.
				try {
					new contentLoaderTaskWithStreams().execute();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Fills the stream buttons from streams, filling them from the right. A list of more than
	 * three entries matches no branch and leaves the buttons as they were. In every filled case
	 * btn_play2 gets the first stream.
	 */
	private void initStreamButtons() {

		// Stream gombok feltoltése adattal
		if (streams == null || streams.size() < 1) {

			btn_stream_1.setVisibility(View.GONE);
			btn_stream_2.setVisibility(View.GONE);
			btn_stream_3.setVisibility(View.GONE);
			btn_play2.setVisibility(View.GONE);

		} else if (streams.size() == 1) {

			Streams stream1 = streams.get(0);

			btn_stream_1.setVisibility(View.GONE);
			btn_stream_2.setVisibility(View.GONE);

			btn_stream_3.setText(stream1.stream_nev_hu);
			btn_stream_3.setTag(stream1);

			btn_play2.setTag(stream1);

			if (beallitasok.nezettipus == 1) btn_stream_3.setVisibility(View.VISIBLE);
			if (beallitasok.nezettipus == 2) btn_play2.setVisibility(View.VISIBLE);

		} else if (streams.size() == 2) {

			Streams stream1 = streams.get(0);
			Streams stream2 = streams.get(1);

			btn_stream_1.setVisibility(View.GONE);

			btn_stream_2.setText(stream1.stream_nev_hu);
			btn_stream_3.setText(stream2.stream_nev_hu);

			btn_stream_2.setTag(stream1);
			btn_stream_3.setTag(stream2);

			btn_play2.setTag(stream1);

			if (beallitasok.nezettipus == 1) {
				btn_stream_2.setVisibility(View.VISIBLE);
				btn_stream_3.setVisibility(View.VISIBLE);
			}

			if (beallitasok.nezettipus == 2) btn_play2.setVisibility(View.VISIBLE);

		} else if (streams.size() == 3) {

			Streams stream1 = streams.get(0);
			Streams stream2 = streams.get(1);
			Streams stream3 = streams.get(2);

			btn_stream_1.setText(stream1.stream_nev_hu);
			btn_stream_2.setText(stream2.stream_nev_hu);
			btn_stream_3.setText(stream3.stream_nev_hu);

			btn_stream_1.setTag(stream1);
			btn_stream_2.setTag(stream2);
			btn_stream_3.setTag(stream3);

			btn_play2.setTag(stream1);

			if (beallitasok.nezettipus == 1) {
				btn_stream_1.setVisibility(View.VISIBLE);
				btn_stream_2.setVisibility(View.VISIBLE);
				btn_stream_3.setVisibility(View.VISIBLE);
			}

			if (beallitasok.nezettipus == 2) btn_play2.setVisibility(View.VISIBLE);
		}

		// ha éppen szól egy stream, a stop gomb látszik
		if (currentStream != null) {
			// With a stream already playing (for example one taken from the service in onCreate),
			// the stop button of the active view type is shown.
			if (beallitasok.nezettipus == 1) btn_stop.setVisibility(View.VISIBLE);
			if (beallitasok.nezettipus == 2) btn_stop2.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Sets each icon's on/off image by whether the current songtitle appears in the stored lists;
	 * Gson gives null for the empty default, and the null checks treat that as no entries.
	 */
	private void initLikeButtons() {

		Log.i("radiosemapp", "initLikeButtons()");

		ArrayList<String> liked = new ArrayList<String>();
		String json_liked = prefs.getString("liked", "");
		liked = new Gson().fromJson(json_liked, ArrayList.class);

		boolean already_liked = false;

		if (liked != null) {
			for (String str : liked) {
				if (songtitle.equals(str)) {
					already_liked = true;
					break;
				}
			}
		}

		ArrayList<String> disliked = new ArrayList<String>();
		String json_disliked = prefs.getString("disliked", "");
		disliked = new Gson().fromJson(json_disliked, ArrayList.class);

		boolean already_disliked = false;

		if (disliked != null) {
			for (String str : disliked) {
				if (songtitle.equals(str)) {
					already_disliked  = true;
					break;
				}
			}
		}

		if (already_liked) {
			btn_like.setBackgroundResource(R.drawable.like_on_blk);
		} else {
			btn_like.setBackgroundResource(R.drawable.like_off_blk);
		}

		if (already_disliked) {
			btn_dislike.setBackgroundResource(R.drawable.dislike_on_blk);
		} else {
			btn_dislike.setBackgroundResource(R.drawable.dislike_off_blk);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Clearing lastSongtitle makes the next poll treat the title as new, so like data is requested
	 * again; the four-task batch reruns only after the first successful init().
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// ha feltűnik az activity, a dalcímet újra le kell tölteni
		lastSongtitle = "";

		Log.i("radiosemapp", "onResume");

		App app = (App) getApplication();

		if(app.getTasksDoneAfterOpen()) {

			letoltendoAnyagDarab = 4;

			try {
				new getRadioFromURLTask().execute();
			} catch(Exception e){
				e.printStackTrace();
			}

			try {
				new getBeallitasokFromURLTask().execute();
			} catch(Exception e){
				e.printStackTrace();
			}

			try {
				new getColorsFromURLTask().execute();
			} catch(Exception e){
				e.printStackTrace();
			}

			try {
				new getFlyersFromURLTask().execute();
			} catch(Exception e){
				e.printStackTrace();
			}

		}

	}

	/**
	 * Both repeating runnables are removed so no handler keeps calling into the destroyed
	 * activity; the player service is not stopped here.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		Log.d("radiosemapp", "Activity destroyed");

		stopRepeatingTask();

		stopSliderTask();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Asks for storage write permission if missing, showing the explanation dialog first when the
	 * platform says a rationale should be shown.
	 */
	private void checkPermissions() {

		if (ContextCompat.checkSelfPermission(RadioActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(RadioActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// magyarázat a felhasználónak, majd újra kérjük az engedélyt
				storagePermPopUp();

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(RadioActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

			}
		}

	}

	/**
	 * A grant calls app.initStorage() and returns; an empty or refused result increments
	 * nincsEngedely and shows the denial dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {		
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					App app = (App) getApplication();
					app.initStorage();
					return;
				} else {
					// permission denied
					nincsEngedely++;
				}
			}
		}

		if (nincsEngedely > 0) permDeniedPopUp();

	}

	private void storagePermPopUp(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Figyelem!");
		builder.setMessage("Az APP-nak szüksége van a rendszer \"Tároló\" engedélyére, hogy átmenetileg lementhesse az alkalmazás által betöltött dinamikus képeket!");
		builder.setPositiveButton(getString(R.string.pop_btn_ok), new 	DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ActivityCompat.requestPermissions(RadioActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		});
		builder.setNegativeButton(getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	private void permDeniedPopUp(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Figyelem!");
		builder.setMessage("A szükséges engedély nélkül az alkalmazás képei nem fognak megjelenni!\nA Beállítások > Alkalmazások > "+getString(R.string.app_name)+" > Engedélyek menüben engedélyezheted őket.");
		builder.setPositiveButton(getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Request code matched in onRequestPermissionsResult; NOTIFICATION_ID is a public constant for
	 * other classes.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	public static final int NOTIFICATION_ID = 1234321;
	private Handler mSliderHandler;

	/**
	 * Static so other classes can read it through getSongTitle; it is written on the background
	 * thread of contentLoaderTaskWithSongTitle and read on the UI thread.
	 */
	public static String songtitle;
	/**
	 * Title for which like data was last requested; resetting it to "" makes the next title count
	 * as new.
	 */
	public static String lastSongtitle = "";

	public static String getSongTitle() {
		return songtitle;
	}

	/**
	 * With true it starts a title fetch only while a stream is set and no fetch is in flight; with
	 * false it resets the display to the app name and hides the like icons.
	 */
	private void updateSongTitle(boolean updateFromServer) {

		Log.i("radiosemapp", "updateSongTitle()");

		if (updateFromServer) {
			if (currentStream != null) {
				if(!this.isUpdatingSongTitle) {
					this.isUpdatingSongTitle = true;
					try {
						new contentLoaderTaskWithSongTitle().execute();
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		} else {

			// stop() hívás után muszáj
			lastSongtitle = "";

			tv_songtitle.setText(getString(R.string.app_name));
			tv_songtitle2.setText(getString(R.string.app_name));

			btn_like.setVisibility(View.GONE);
			btn_dislike.setVisibility(View.GONE);

		}

	}

	private ImageView im_logo;
	private ImageView im_nagy_logo;
	private ImageView im_sliderbg;
	private ImageView im_slider;

	/**
	 * Each slide first fades out; when that ends, the new bitmap is set, faded in over 1000 ms,
	 * and the next showSlider is posted, e.g. flyer_ido 3 gives a call 3000 ms after the fade-out
	 * finished.
	 */
	private Animation.AnimationListener fadeOutAnimationListener = new Animation.AnimationListener()  
	{  
		@Override public void onAnimationEnd(Animation arg0)   
		{  
			im_slider.setImageBitmap(sliderImage);
			Animation animation = AnimationUtils.loadAnimation(RadioActivity.this, R.anim.fade);
			animation.setAnimationListener(fadeInAnimationListener);
			animation.setDuration(1000);
			im_slider.startAnimation(animation);

			// a következő dia a beállított flyer_ido másodperc múlva
			mSliderHandler.postDelayed(sliderTimer, flyer_ido * 1000);

		}   
		@Override public void onAnimationRepeat(Animation animation) {}  
		@Override public void onAnimationStart(Animation animation) {}  
	};   

	/**
	 * The end of the fade-in is what allows the next slide download to start.
	 */
	private Animation.AnimationListener fadeInAnimationListener = new Animation.AnimationListener()  
	{  
		@Override public void onAnimationEnd(Animation arg0)   
		{  
			isSliderLoading = false;
		}   
		@Override public void onAnimationRepeat(Animation animation) {}  
		@Override public void onAnimationStart(Animation animation) {}  
	};   

	/**
	 * The first run comes straight from startRepeatingTask, so the title updates at once; the
	 * finally block reposts every 5000 ms even if the update throws, until stopRepeatingTask
	 * removes it.
	 */
	Runnable mStatusChecker = new Runnable() {

		@Override
		public void run() {
			try {
				updateSongTitle(true);
			} finally {
				// 100% guarantee that this always happens, even if your update method throws an exception
				mHandler.postDelayed(mStatusChecker, 5000);
			}
		}
	};

	Runnable sliderTimer = new Runnable() {

		@Override
		public void run() {
			showSlider();
		}
	};

	/**
	 * Takes the next flyer in turn, e.g. with [A, B] it shows A, then B, then wraps to A. An entry
	 * that is empty or not starting with "http" blanks the slide, while an http one is downloaded
	 * unless a download is already running.
	 */
	private void showSlider() {

		if (flyers != null && flyers.size() >= 1) {

			int flyersSize = this.flyers.size();

			if (flyerIdShowing >= flyersSize) flyerIdShowing = 0;

			String img = flyers.get(flyerIdShowing);
			flyerIdShowing++;

			if (!lastSliderImageURL.equals(img)) {

				lastSliderImageURL = img;

				if (img.equals("") || !img.startsWith("http")) {

					sliderImage = null;
					Animation animation = AnimationUtils.loadAnimation(RadioActivity.this, R.anim.fade_out);
					animation.setAnimationListener(fadeOutAnimationListener);
					animation.setDuration(1000);
					im_slider.startAnimation(animation);

				} else {

					if(!isSliderLoading) {
						isSliderLoading = true;
						new DownloadSliderTask(im_slider).execute(img);
					}
				}

			}
		}
	}

	/**
	 * The guard is cleared so the immediate first run can start a request even if an earlier one
	 * left it set.
	 */
	void startRepeatingTask() {

		Log.i("radiosemapp", "startRepeatingTask()");

		this.isUpdatingSongTitle = false;
		mStatusChecker.run();
	}

	void stopRepeatingTask() {

		Log.i("radiosemapp", "stopRepeatingTask()");

		mHandler.removeCallbacks(mStatusChecker);
	}

	/**
	 * Runs one showSlider at once; later slides are scheduled by the fade-out listener or the
	 * failure path of DownloadSliderTask.
	 */
	void startSliderTask() {

		sliderTimer.run();
	}

	void stopSliderTask() {

		mSliderHandler.removeCallbacks(sliderTimer);
	}

	/**
	 * Toggles the like for the current songtitle and undoes a dislike. Example: a song only in
	 * "disliked" is added to "liked" with a "like" call and removed from "disliked" with an
	 * "undislike" call. Each list change is committed before its server call starts.
	 */
	public void onLikeClick(View view) {

		ArrayList<String> liked = new ArrayList<String>();
		String json_liked = prefs.getString("liked", "");
		liked = new Gson().fromJson(json_liked, ArrayList.class);

		boolean already_liked = false;

		if (liked != null) {
			for (String str : liked) {
				if (songtitle.equals(str)) {
					already_liked = true;
					break;
				}
			}
		} else {
			liked = new ArrayList<String>();
		}

		ArrayList<String> disliked = new ArrayList<String>();
		String json_disliked = prefs.getString("disliked", "");
		disliked = new Gson().fromJson(json_disliked, ArrayList.class);

		boolean already_disliked = false;

		if (disliked != null) {
			for (String str : disliked) {
				if (songtitle.equals(str)) {
					already_disliked  = true;
					break;
				}
			}
		} else {
			disliked = new ArrayList<String>();
		}

		if (!already_liked) {

			liked.add(songtitle);
			prefs.edit().putString("liked", new Gson().toJson(liked)).commit();

			// lájk szerver-szinkron
			try {
				new taskWithSetZeneLike().execute("like");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			liked.remove(songtitle);
			prefs.edit().putString("liked", new Gson().toJson(liked)).commit();

			// lájk szerver-szinkron
			try {
				new taskWithSetZeneLike().execute("unlike");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		if (already_disliked) {

			disliked.remove(songtitle);
			prefs.edit().putString("disliked", new Gson().toJson(disliked)).commit();

			// dislájk szerver-szinkron
			try {
				new taskWithSetZeneLike().execute("undislike");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * Mirror of onLikeClick: toggles the dislike and removes an existing like, sending "dislike"
	 * or "undislike" and then "unlike" as needed.
	 */
	public void onDislikeClick(View view) {

		ArrayList<String> liked = new ArrayList<String>();
		String json_liked = prefs.getString("liked", "");
		liked = new Gson().fromJson(json_liked, ArrayList.class);

		boolean already_liked = false;

		if (liked != null) {
			for (String str : liked) {
				if (songtitle.equals(str)) {
					already_liked = true;
					break;
				}
			}
		} else {
			liked = new ArrayList<String>();
		}

		ArrayList<String> disliked = new ArrayList<String>();
		String json_disliked = prefs.getString("disliked", "");
		disliked = new Gson().fromJson(json_disliked, ArrayList.class);

		boolean already_disliked = false;

		if (disliked != null) {
			for (String str : disliked) {
				if (songtitle.equals(str)) {
					already_disliked  = true;
					break;
				}
			}
		} else {
			disliked = new ArrayList<String>();
		}

		if (!already_disliked) {

			disliked.add(songtitle);
			prefs.edit().putString("disliked", new Gson().toJson(disliked)).commit();

			// dislájk szerver-szinkron
			try {
				new taskWithSetZeneLike().execute("dislike");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			disliked.remove(songtitle);
			prefs.edit().putString("disliked", new Gson().toJson(disliked)).commit();

			// dislájk szerver-szinkron
			try {
				new taskWithSetZeneLike().execute("undislike");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		if (already_liked) {

			liked.remove(songtitle);
			prefs.edit().putString("liked", new Gson().toJson(liked)).commit();

			// lájk szerver-szinkron
			try {
				new taskWithSetZeneLike().execute("unlike");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Restarts only when no player exists and a stream was played before; otherwise it does
	 * nothing.
	 */
	public void onPlayClick(View view) {

		try {
			PlayerService ps = PlayerService.getServiceObject();
			exoPlayer = ps.getEP();
		} catch (Exception e){

		}

		if(exoPlayer == null && lastPlayedStream != null) {
			currentStream = lastPlayedStream;
			start();
		}

	}


	/**
	 * Switching stream stops the current one first, with streamValtas set so stop() skips the
	 * default flyer reload; stop() always leaves exoPlayer null, so the tapped button's stream
	 * then starts.
	 */
	public void onPlayStreamClick(View view) {

		try {
			PlayerService ps = PlayerService.getServiceObject();
			exoPlayer = ps.getEP();
		} catch (Exception e){

		}

		if (exoPlayer != null) this.streamValtas = true;

		onStopClick(null);

		if(exoPlayer == null) {
			currentStream = (Streams) view.getTag();

			try {
				PlayerService.setStream(currentStream);
			} catch (Exception e) {
				e.printStackTrace();
			}

			start();
		}
	}

	public void onStopClick(View view) {
		stop();
	}

	/**
	 * Starts the foreground service, shows the stop button for the view type, remembers the
	 * stream, registers the call listener below Android S, loads this stream's flyers and starts
	 * title polling. Without a currentStream it only shows a toast.
	 */
	public void start() {

		if (currentStream != null) {

			Log.i("radiosemapp", "radioplayer indítás");

			// From Android O on this uses startForegroundService, and the platform requires the
			// service to call startForeground soon after.
			ContextCompat.startForegroundService(this, new Intent(this, PlayerService.class));

			PlayerService ps = PlayerService.getServiceObject();

			try {
				exoPlayer = ps.getEP();
			} catch (Exception e){

			}

			if (beallitasok.nezettipus == 1) btn_stop.setVisibility(View.VISIBLE);
			if (beallitasok.nezettipus == 2) btn_stop2.setVisibility(View.VISIBLE);

			lastPlayedStream = currentStream;
			lastSongtitle = "";

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) registerPhoneStateListener();

			// a lejátszott streamhez tartozó flyerek betöltése
			try {
				new getFlyersFromURLTask(true).execute();
			} catch(Exception e){
				e.printStackTrace();
			}

			// dalcím update indítás
			startRepeatingTask();

		} else {
			Toast.makeText(RadioActivity.this, "A stream nem elérhető...", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Stops the player and the service, clears the stream, stops polling and resets the title. The
	 * call listener stays registered only during a call-caused stop, and default flyers are
	 * reloaded unless a stream switch is under way.
	 */
	public void stop() {

		Log.i("radiosemapp", "stop()");

		if (!stopByPhoneCall) {
			// telefonhívás miatti leállításnál feliratkozva maradunk
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) unRegisterPhoneStateListener();
		}

		try {
			PlayerService ps = PlayerService.getServiceObject();
			exoPlayer = ps.getEP();
		} catch (Exception e){

		}

		if(exoPlayer != null){

			exoPlayer.stop();

			Log.i("radiosemapp", "radioplayer stop() exoPlayer != null");

			try {
				Intent serviceIntent = new Intent(this, PlayerService.class);
				stopService(serviceIntent);
			} catch(Exception e){
				e.printStackTrace();
			}

			if (!streamValtas) {

				// komplett stop: a flyerek visszaállítása az alapértelmezettre
				try {
					new getFlyersFromURLTask(true).execute();
				} catch(Exception e){
					e.printStackTrace();
				}
			}

			// init
			this.streamValtas = false;
		}

		exoPlayer = null;
		currentStream = null;

		stopRepeatingTask();

		// alapértelmezett szöveg (app neve)
		updateSongTitle(false);

		// stop() hívás után muszáj
		lastSongtitle = "";

		btn_stop.setVisibility(View.GONE);
		btn_stop2.setVisibility(View.GONE);

	}

	/**
	 * currentViewId comes from the base class; a tap on the button of the view already shown does
	 * nothing. A null view always opens the news screen with the settings' hirek_2_url.
	 */
	public void onHirekClick(View view) {

		if(view == null || this.currentViewId != view.getId()) {

			Intent intent = new Intent(this, HirekActivity.class);

			intent.putExtra("hirek_2_url", beallitasok.hirek_2_url);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			setResult(2);
		}

	}

	/**
	 * Opens the music-request screen with the zenekeres mode and URL from the settings, under the
	 * same current-view rule as onHirekClick.
	 */
	public void onZenekeresClick(View view) {

		if(view == null || this.currentViewId != view.getId()) {

			Intent intent = new Intent(this, ZenekeresActivity.class);

			intent.putExtra("zenekeres", beallitasok.zenekeres);
			intent.putExtra("zenekeres_2_url", beallitasok.zenekeres_2_url);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);

			setResult(2);
		}

	}

	/**
	 * Each link handler builds a URI from the stored setting and hands it to the system; the icons
	 * were only shown when the setting passed the checks in init().
	 */
	public void onFbClick(View view) {

		String link = this.beallitasok.link_fb;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(intent);
	}

	/**
	 * Tries the app whose package is set on the intent first; if none handles it, the same URL
	 * goes to any viewer.
	 */
	public void onInstaClick(View view) {

		String link = this.beallitasok.link_insta;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		intent.setPackage("com.instagram.android");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
	}

	/**
	 * Sends the encoded number as a tel: URI to a fixed activity of the package named on the
	 * intent. If that is missing, it shows the number in a toast and opens the package's store
	 * page, falling back to the web store address.
	 */
	public void onViberClick(View view) {

		Uri uri;

		try {
			uri = Uri.parse("tel:" + Uri.encode(this.beallitasok.link_viber));
			Intent viber = new Intent(Intent.ACTION_VIEW);
			viber.setClassName("com.viber.voip","com.viber.voip.WelcomeActivity");
			viber.setData(uri);
			startActivity(viber);

		} catch (ActivityNotFoundException e) {

			// nincs Viber: a szám kiírása és a Viber áruházi oldalának megnyitása
			Toast.makeText(RadioActivity.this,"Viber: " + this.beallitasok.link_viber,Toast.LENGTH_LONG).show();

			try{
				String myViber = "com.viber.voip";
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myViber )));

			}catch (android.content.ActivityNotFoundException anfe) {
				String myViber = "com.viber.voip";
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + myViber )));
			}
		}
	}


	public void onWebClick(View view) {

		String link = this.beallitasok.link_web;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(intent);
	}

	/**
	 * The stored number is appended to an sms: URI, which opens a messaging app for it.
	 */
	public void onSmsClick(View view) {

		String link = "sms:" + this.beallitasok.link_sms;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(intent);

	}

	/**
	 * ACTION_VIEW with a tel: URI opens the dialer with the number filled in, without placing the
	 * call.
	 */
	public void onTelClick(View view) {

		String link = "tel:" + this.beallitasok.link_tel;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(intent);

	}

	/**
	 * ACTION_SENDTO with a mailto: URI limits the choice to email apps.
	 */
	public void onEmailClick(View view) {

		String link = "mailto:" + this.beallitasok.link_email;

		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(link));
		startActivity(intent);
	}

	/**
	 * Registers phoneStateListener for call-state changes; start() calls it only below Android S,
	 * where the listener exists.
	 */
	public void registerPhoneStateListener(){

		Log.i("radiosemapp", "registerPhoneStateListener()");

		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if(mgr != null) {
			Log.i("radiosemapp", "mgr.listen(LISTEN_CALL_STATE)");
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * LISTEN_NONE stops all callbacks to the listener; stop() skips this during a call-caused
	 * stop.
	 */
	public void unRegisterPhoneStateListener(){

		Log.i("radiosemapp", "unRegisterPhoneStateListener");

		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if(mgr != null) {
			Log.i("radiosemapp", "mgr.listen(LISTEN_NONE)");
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Loads the flyer list for the current stream, or the default one, and takes part in the
	 * letoltendoAnyagDarab count. A refresh of the flyers alone takes no part in it and does not
	 * run init(); restartSlider then starts the slider on the new list, as init() does.
	 */
	private class getFlyersFromURLTask extends AsyncTask<Object, Object, Object> {

		/**
		 * results stays null if syncFlyers throws, and that null is still copied into flyers.
		 */
		private List<String> results = null;
		/**
		 * flyersOnly is set only by the boolean constructor, which keeps the task out of the batch
		 * count; restartSlider then decides whether the slider restarts.
		 */
		private boolean flyersOnly = false;
		private boolean restartSlider = false;

		getFlyersFromURLTask() {
		}

		getFlyersFromURLTask(boolean restartSlider) {
			this.flyersOnly = true;
			this.restartSlider = restartSlider;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {

				// -1 means no stream is playing; otherwise the playing stream's id is sent.
				int streamId = -1;
				if(currentStream != null){
					streamId = currentStream.id;
				}

				try {
					results = remoteServices.syncFlyers(streamId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			flyers = results;
			if (flyersOnly) {
				// The progress bar is hidden only when no batch is pending, since a pending batch
				// hides it itself when it completes.
				if (letoltendoAnyagDarab == 0) progressBar.setVisibility(View.GONE);
				if (restartSlider && flyers != null && flyers.size() > 0 && radio != null && radio.flyer == 1) {
					flyerIdShowing = 0;
					lastSliderImageURL = "";
					startSliderTask();
				}
				return;
			}
			// Batch member: the task that brings the count to 0 runs init() and hides the progress
			// bar.
			letoltendoAnyagDarab--;
			if(letoltendoAnyagDarab == 0){
				init();
				progressBar.setVisibility(View.GONE);
			}

		}
	}

	private class getColorsFromURLTask extends AsyncTask<Object, Object, Object> {

		private List<AppColors> results = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {

				try {
					results = remoteServices.syncColors();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} finally {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			App app = (App) getApplication();
			// A failed fetch stores null, and init() then keeps the colours saved in prefs.
			app.appcolors = results;
			letoltendoAnyagDarab--;
			if(letoltendoAnyagDarab == 0){
				init();
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	private class getBeallitasokFromURLTask extends AsyncTask<Object, Object, Object> {

		private Beallitas results = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Beallitas doInBackground(Object... params) {
			try {

				try {
					// The comma-separated names select the settings fields init() and the click
					// handlers read.
					results = remoteServices.syncBeallitasok("popup,android_ver,tiltas,flyer_ido,zenekeres,nezettipus,link_insta,link_fb,link_viber,link_web,link_email,link_tel,link_sms,zenekeres_2_url,hirek_2_url");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			beallitasok = results;
			letoltendoAnyagDarab--;
			if(letoltendoAnyagDarab == 0){
				init();
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	private class getRadioFromURLTask extends AsyncTask<Object, Object, Object> {

		private Radio results = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {

				try {
					results = remoteServices.syncRadio();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			radio = results;
			letoltendoAnyagDarab--;
			if(letoltendoAnyagDarab == 0){
				init();
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fetches like counts for the playing stream; zl is created first so onPostExecute always has
	 * an object, and the icons show only if the server's current song still matches the displayed
	 * title.
	 */
	private class contentLoaderTaskWithGetZenelike extends AsyncTask<Object, Object, Object> {

		private Zenelike zl;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			zl = new Zenelike();
		}

		@Override
		protected Object doInBackground(Object... params) {

			Log.i("radiosemapp", "contentLoaderTaskWithGetZenelike()");

			try {

				try {

					int id = currentStream.id;
					zl = remoteServices.getZenelike(id);

				} catch (Exception e) {
					e.printStackTrace();
				}

			} finally {

			}

			return zl;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// csak akkor érvényes, ha a szerver szerinti aktuális dal egyezik a kijelzettel
			if (songtitle.equals(zl.current)) {

				if(zl.likes > -1 && zl.dislikes > -1) {

					// lájk ikonok megjelenítése
					initLikeButtons();
					btn_like.setVisibility(View.VISIBLE);
					btn_dislike.setVisibility(View.VISIBLE);

				} else {

					btn_like.setVisibility(View.GONE);
					btn_dislike.setVisibility(View.GONE);

				}

			} else {

				btn_like.setVisibility(View.GONE);
				btn_dislike.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Polls the title URL of the playing stream. An empty or null answer shows the
	 * connection-error text, and a changed title hides the like icons. Like data is re-requested
	 * only in view type 1 with radio.zenelike == 1.
	 */
	private class contentLoaderTaskWithSongTitle extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {

			try {

				try {
					String url = currentStream.songtitle;
					songtitle = remoteServices.getSongTitle(url);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} finally {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			isUpdatingSongTitle = false;

			// The error text replaces the title without updating lastSongtitle, so the next real
			// title still counts as new only if it differs from the last good one.
			if (songtitle == null || songtitle.length() < 1) {
				tv_songtitle.setText("Kapcsolódási hiba");
				tv_songtitle2.setText("Kapcsolódási hiba");

				btn_like.setVisibility(View.GONE);
				btn_dislike.setVisibility(View.GONE);

			} else {

				tv_songtitle.setText(songtitle);
				tv_songtitle2.setText(songtitle);

				if (!lastSongtitle.equals(songtitle)) {

					Log.i("radiosemapp", "!lastSongtitle.equals(songtitle)");

					lastSongtitle = songtitle;

					btn_like.setVisibility(View.GONE);
					btn_dislike.setVisibility(View.GONE);

					// új dal: lájk adatok lekérése a szervertől
					if(radio != null && radio.zenelike == 1 && beallitasok.nezettipus == 1){

						try {
							new contentLoaderTaskWithGetZenelike().execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}


	/**
	 * Sends one like action for the playing stream, chosen by params[0]: "like", "unlike",
	 * "dislike" or "undislike". A toast names the action, and the icons are redrawn from the
	 * stored lists, but only if the server's current song matches the displayed title.
	 */
	private class taskWithSetZeneLike extends AsyncTask<String, Object, Object> {

		private Zenelike zl;
		private String tipus = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			zl = new Zenelike();
		}

		@Override
		protected Object doInBackground(String... params) {

			try {

				try {

					int id = currentStream.id;

					tipus = params[0];

					if(tipus.equals("like")) zl = remoteServices.setZeneLike(id);
					if(tipus.equals("unlike")) zl = remoteServices.setZeneUnLike(id);
					if(tipus.equals("dislike")) zl = remoteServices.setZeneDislike(id);
					if(tipus.equals("undislike")) zl = remoteServices.setZeneUnDislike(id);


				} catch (Exception e) {
					e.printStackTrace();
				}

			} finally {

			}

			return zl;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (songtitle.equals(zl.current)) {

				if (zl.likes > -1 && zl.dislikes > -1) {

					if (tipus.equals("like")) {
						Toast.makeText(RadioActivity.this,"Kedvelve",Toast.LENGTH_LONG).show();
						Log.i("radiosemapp", "Kedvelve: " + zl.likes);
					}

					if (tipus.equals("unlike")) {
						Toast.makeText(RadioActivity.this,"Kedvelés visszavonva",Toast.LENGTH_LONG).show();
						Log.i("radiosemapp", "Mégsem kedvelve: " + zl.likes);
					}

					if (tipus.equals("dislike")) {
						Toast.makeText(RadioActivity.this,"Nem kedvelve",Toast.LENGTH_LONG).show();
						Log.i("radiosemapp", "Nem kedvelve: " + zl.dislikes);
					}

					if (tipus.equals("undislike")) {
						Toast.makeText(RadioActivity.this,"Nem kedvelés visszavonva",Toast.LENGTH_LONG).show();
						Log.i("radiosemapp", "Mégsem nemkedvelve: " + zl.dislikes);
					}

					initLikeButtons();

					btn_like.setVisibility(View.VISIBLE);
					btn_dislike.setVisibility(View.VISIBLE);


				} else {
					btn_like.setVisibility(View.GONE);
					btn_dislike.setVisibility(View.GONE);
				}

			} else {

				btn_like.setVisibility(View.GONE);
				btn_dislike.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Loads the stream list after a successful init(); an empty or failed result hides all stream
	 * buttons and btn_play2, and otherwise initStreamButtons fills them.
	 */
	private class contentLoaderTaskWithStreams extends AsyncTask<Object, Object, Object> {

		private List<Streams> results = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {

			try {

				try {
					results = remoteServices.syncStreams();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} finally {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			streams = results;
			progressBar.setVisibility(View.GONE);

			if (results == null || results.isEmpty()) {

				btn_stream_1.setVisibility(View.GONE);
				btn_stream_2.setVisibility(View.GONE);
				btn_stream_3.setVisibility(View.GONE);
				btn_play2.setVisibility(View.GONE);

			} else {

				initStreamButtons();

			}
		}
	}

	/**
	 * The positive button opens this app's own store page and then calls App.terminate(); the
	 * negative button just closes the dialog.
	 */
	private void MarketPopup(String tit, String msg){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(tit);
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Uri uri = Uri.parse("market://details?id=org.renralor.android.rigiradio");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				App.terminate();
			}
		});
		builder.setNegativeButton(getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Not cancelable and with a single button that terminates the app, so a ban cannot be
	 * dismissed; a null title shows no title line.
	 */
	private void showPopUpBanned(String title, String msg){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.pop_btn_banned_pos), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				App.terminate();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	//////////////////////////////////////////////////////

	private class DownloadSliderTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * hiba is set on the background thread and read in onPostExecute, which runs after
		 * doInBackground returns.
		 */
		ImageView bmImage;
		boolean hiba = false;

		public DownloadSliderTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * decodeStream returns null without throwing for data it cannot decode, so such a URL
		 * counts as success and blanks the slide.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;

			try {
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				isSliderLoading = false;
				Log.e("Error", e.getMessage());
				e.printStackTrace();
				hiba = true;
			}

			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {

			if (hiba){

				// A failed slide download re-fetches the flyer list, and the slideshow goes on with
				// the next flyer after flyer_ido, as after a shown one.
				stopSliderTask();

				try {
					new getFlyersFromURLTask(false).execute();
				} catch(Exception e){
					e.printStackTrace();
				}

				mSliderHandler.postDelayed(sliderTimer, flyer_ido * 1000);

			} else {

				sliderImage = result;

				Animation animation = AnimationUtils.loadAnimation(RadioActivity.this, R.anim.fade_out);
				animation.setAnimationListener(fadeOutAnimationListener);
				animation.setDuration(1000);
				bmImage.startAnimation(animation);
			}

		}
	}

	/**
	 * Downloads the logo from a fixed address; on success it is stored in App and logoLoaded is
	 * set, and both logo views become visible either way, keeping their earlier bitmap after a
	 * failure.
	 */
	private class DownloadLogoTask extends AsyncTask<Object, Void, Bitmap> {

		String url = "https://admin.streamhost.example/radio/images/logo/station/logo.png";
		boolean hiba = false;

		public DownloadLogoTask() {

		}

		protected Bitmap doInBackground(Object... objects) {

			Bitmap bitmap = null;

			try {
				InputStream in = new URL(url).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				hiba = true;
			}

			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {

			if (!hiba) {

				App app = (App) getApplication();
				app.setLogo(result);

				im_logo.setImageBitmap(app.getLogo());
				im_nagy_logo.setImageBitmap(app.getLogo());

				app.logoLoaded = true;
			}

			im_logo.setVisibility(View.VISIBLE);
			im_nagy_logo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Downloads the background from a fixed address. Success puts it on all three layouts and sets
	 * bgLoaded. Failure clears bgLoaded, so the next init() draws the gradient again.
	 */
	private class DownloadBgTask extends AsyncTask<Object, Void, Bitmap> {

		String url= "https://admin.streamhost.example/radio/images/background/station/bg_image.png";
		boolean hiba = false;

		public DownloadBgTask() {

		}

		protected Bitmap doInBackground(Object... params) {

			Bitmap bitmap = null;

			try {
				InputStream in = new URL(url).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				hiba = true;
			}

			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {

			RelativeLayout myRLayout = findViewById(R.id.rl_radio);
			RelativeLayout myRLayout2 = findViewById(R.id.rl_radio2);
			LinearLayout hll = findViewById(R.id.hll);

			App app = (App) getApplication();

			if (!hiba){

				app.setBackground(result);

				myRLayout.setBackground(new BitmapDrawable(getApplicationContext().getResources(), app.getBackground()));
				myRLayout2.setBackground(new BitmapDrawable(getApplicationContext().getResources(), app.getBackground()));
				hll.setBackground(new BitmapDrawable(getApplicationContext().getResources(), app.getBackground()));

				app.bgLoaded = true;

			} else {

				app.bgLoaded = false;

			}

		}
	}

	/**
	 * Loads the same background through ImageManager, then sets it only on rl_radio when a bitmap
	 * comes back.
	 */
	private class ImageLoaderTask extends AsyncTask<Object, Object, Bitmap> {

		@Override
		protected Bitmap doInBackground(Object... params) {

			try {

				App app = (App) getApplication();
				ImageManager imageManager = new ImageManager(app, "products");

				String strUrl = "https://admin.streamhost.example/radio/images/background/station/bg_image.png";
				Log.d("semappradio", "image url: " + strUrl);
				Log.d("semappradio", "currentTimeMillis: " + (int) System.currentTimeMillis());
				// The version passed below is whole ten-minute periods since the epoch: 1,799,999
				// ms gives 2 and 1,800,000 ms gives 3.
				Log.d("semappradio", "currentTimeMillis/600: " + (int) (System.currentTimeMillis() / 600000));

				// 10 percenként változó verzió
				return imageManager.getImage(1, strUrl, ImageManager.SIZE_NORMAL, (int) (System.currentTimeMillis() / 600000), true);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			if (result != null) {

				RelativeLayout myRLayout = findViewById(R.id.rl_radio);
				myRLayout.setBackground(new BitmapDrawable(getApplicationContext().getResources(), result));

			}

		}
	}

	//////////////////////////////////////////////////////

}
