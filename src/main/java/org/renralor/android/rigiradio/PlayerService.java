/*
 * Plays one radio stream in a foreground service with ExoPlayer, and exposes it through a media
 * notification and a media session. A caller stores the stream with setStream and then starts the
 * service. onCreate builds the player, the notification manager and the session once. Each
 * onStartCommand loads the stream's URL and starts playback. Posting the player notification
 * promotes the service to the foreground, and cancelling it stops the service. Static fields hold
 * the stream and the running instance, so activities can reach both without binding.
 */
package org.renralor.android.rigiradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import org.renralor.android.rigiradio.activities.RadioActivity;
import org.renralor.android.rigiradio.entities.Streams;

public class PlayerService extends Service {

	/**
	 * Set only at the end of a successful onStartCommand, so getServiceObject returns null until
	 * the service has started with a stream.
	 */
	private static PlayerService self;

    private PlayerNotificationManager playerNotificationManager;
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private SimpleExoPlayer exoPlayer;
    /**
     * Static and shared with callers through setStream. It must be set before the service is
     * started: onStartCommand stops the service without it, and the notification title reads it
     * without a null check.
     */
    private static Streams currentExoStream;

	/**
	 * Pauses playback for a call and, as the activity's listener does, resumes it only after a
	 * ringing call.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		// Remembers that a ringing call paused active playback, so the later IDLE state knows
		// whether to resume.
		private boolean stopByPhoneCall = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// exoPlayer is nulled in onDestroy, so callbacks that arrive after teardown do
			// nothing.
			if (exoPlayer == null) return;
			// Trace: RINGING while playing sets the flag and pauses; OFFHOOK pauses again; IDLE
			// sees the flag, clears it and resumes. An outgoing call goes straight to OFFHOOK, so
			// the flag stays false and IDLE leaves playback paused.
			if (state == TelephonyManager.CALL_STATE_RINGING && exoPlayer.getPlayWhenReady()) stopByPhoneCall = true;
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				exoPlayer.setPlayWhenReady(false);
			} else if (stopByPhoneCall) {
				stopByPhoneCall = false;
				exoPlayer.setPlayWhenReady(true);
			}
		}
	};

	public static PlayerService getServiceObject() {
		return self;
	}

	@Override
	public void onCreate(){
		super.onCreate();

		Log.i("radiosemapp", "radioplayer PlayerService onCreate");

		// The player is built first because the notification manager, the session connector and
		// the event listener all attach to it.
		exoPlayer = new SimpleExoPlayer.Builder(this).build();
        exoPlayer.addListener(new PlayerEventListener());

	    // The id and the channel id must match the ones in startMyOwnForeground. The player
	    // notification then replaces the placeholder foreground notification instead of adding a
	    // second one.
	    PlayerNotificationManager.Builder nb = new PlayerNotificationManager.Builder(this, RadioActivity.NOTIFICATION_ID, Config.channel_id);

        nb.setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {
            @Override
            public String getCurrentContentTitle(Player player) {
                // Reads the static stream on every notification refresh, so it shows whichever
                // stream setStream stored last.
                return currentExoStream.stream_nev_hu;
            }

            @Nullable
            @Override
            public PendingIntent createCurrentContentIntent(Player player) {
                Intent intent = new Intent(PlayerService.this, RadioActivity.class);
                // Tapping the notification opens RadioActivity.
                return PendingIntent.getActivity(PlayerService.this, 0, intent, PendingIntent.FLAG_MUTABLE);
            }

            @Nullable
            @Override
            public String getCurrentContentText(Player player) {
                // Text is fetched from the activity each time the notification is rebuilt, so it
                // follows song changes only when the manager refreshes.
                return RadioActivity.getSongTitle();
            }

            @Nullable
            @Override
            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                return null;
            }

            @Nullable
            @Override
            public String getCurrentSubText(Player player) {
                return null;
            }

        });
        nb.setSmallIconResourceId(R.drawable.ic_stat_ic_notification);
        nb.setNotificationListener(new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                Log.i("radiosemapp","radioplayer PlayerService startForeground");
                try {
                    // From API 26 a notification needs an existing channel, so
                    // startMyOwnForeground creates it and enters the foreground with a
                    // placeholder. The player notification then takes over the same id.
                    if (Build.VERSION.SDK_INT >= 26)
                    {
                        startMyOwnForeground();
                        startForeground(notificationId, notification);
                    }
                    else
                    {
                        startForeground(notificationId, notification);
                    }

                } catch (Exception e) {
                    // Any failure to enter the foreground is printed and swallowed, and playback
                    // continues as a background service.
                    e.printStackTrace();
                }
                Log.i("radiosemapp","PlayerNotificationManager - onNotificationPosted");
                Log.i("radiosemapp","PlayerNotificationManager - onNotificationPosted - notificationId: " + notificationId);
                Log.i("radiosemapp","PlayerNotificationManager - onNotificationPosted - notification: " + notification);

            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                // Losing the notification, whether the user dismissed it or the player stopped,
                // ends the service, which triggers onDestroy.
                stopSelf();
                Log.i("radiosemapp","PlayerNotificationManager - onNotificationCancelled");
                if (dismissedByUser)
                    Log.i("radiosemapp","PlayerNotificationManager - onNotificationCancelled - dismissedByUser");
            }
        });

       playerNotificationManager = nb.build();
        playerNotificationManager.setPlayer(exoPlayer);

       //media session
       mediaSession = new MediaSessionCompat(this, Config.media_session_tag);
       // The session must be active for media controllers and the lock screen to see it; its token
       // also lets the notification link to it.
       mediaSession.setActive(true);
       playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());

       mediaSessionConnector = new MediaSessionConnector(mediaSession);
       // The connector mirrors the player's state into the session and sends session commands back
       // to the player.
       mediaSessionConnector.setPlayer(exoPlayer);
        // kiszedi a gombokat a meta szemenyben
        mediaSessionConnector.setEnabledPlaybackActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY);
	}

    // for android 8 foreground
    private void startMyOwnForeground(){
        // Channel creation is idempotent for the same id, so repeated calls on each notification
        // post reuse the existing channel.
        String channelName = getString(R.string.app_name) + " futtatás a háttérben";
        // Low importance keeps the channel silent, which suits an ongoing playback notification.
        NotificationChannel chan = new NotificationChannel(Config.channel_id, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, Config.channel_id);
        Notification notification = notificationBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle("Rigi Rádió")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Uses the same id as the player notification, so the two never appear side by side.
        startForeground(RadioActivity.NOTIFICATION_ID, notification);

    }

	@Override
	public void onDestroy(){
        // Teardown order: the session goes first, then the connector and the notification manager
        // are detached, so neither touches the player after it is released.
        mediaSession.release();
        mediaSessionConnector.setPlayer(null);
        playerNotificationManager.setPlayer(null);
        exoPlayer.stop();
        exoPlayer.release();
        // Nulling the field makes the phone listener and getEP see that the player is gone.
        exoPlayer = null;

        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // A restart after the process was killed has no stream, as setStream ran in the old process.
        if (currentExoStream == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // set playback - listen
        MediaItem media = MediaItem.fromUri(currentExoStream.url);
        // Replaces any previous item, so starting the service again after a new setStream switches
        // to that stream.
        exoPlayer.setMediaItem(media);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);

        // szám neve stb
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                String songTitle = RadioActivity.getSongTitle();
                return new MediaDescriptionCompat.Builder().setTitle("Rigi Rádió").setDescription(songTitle).setSubtitle(currentExoStream.stream_nev_hu).build();
            }
        });

		self = this;
		// Sticky lets the system recreate the service after its process is killed, which leads to
		// the null-stream branch above.
		return START_STICKY;
	}

	/**
	 * Builds a standalone description for callers outside the service. The song title is the title
	 * and the stream name is the description, the reverse of the queue navigator's layout.
	 * currentExoStream must be set first.
	 */
	public static MediaDescriptionCompat mediaDescription(Context ctx){

        String songTitle = RadioActivity.getSongTitle();

		// ikon a metaadatokhoz
        Bundle extras = new Bundle();
        // Assumes the drawable resolves to a BitmapDrawable; any other drawable type makes this
        // cast throw.
        Bitmap artworkBitmap = ((BitmapDrawable) ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_stat_ic_notification, null)).getBitmap();
        // The same bitmap is put under both metadata keys and also set as the icon, so clients
        // that read any of these three places find artwork.
        extras.putParcelable(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artworkBitmap);
        extras.putParcelable(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, artworkBitmap);

        return new MediaDescriptionCompat.Builder()
				.setMediaId(null)
				.setIconBitmap(artworkBitmap)
				.setTitle(songTitle)
				.setDescription(currentExoStream.stream_nev_hu)
                .setExtras(extras)
				.build();
	}

    public static Streams getStream() {
        return currentExoStream;
    }

    public static void setStream(Streams s) {
        // Changes nothing that is already playing; the new stream takes effect on the next
        // onStartCommand.
        PlayerService.currentExoStream = s;
    }


    /**
     * Returns null after onDestroy.
     */
    public SimpleExoPlayer getEP() {
		Log.i("radiosemappservice", "getEP(): " + exoPlayer);
        return exoPlayer;
    }

    // ExoPlayereventListener
	private class PlayerEventListener implements Player.Listener {

        public PlayerEventListener() {     }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_IDLE) { Log.i("radiosemapp","onPlaybackStateChanged() STATE_IDLE"); }
            if (playbackState == Player.STATE_BUFFERING) { Log. i("radiosemapp", "onPlaybackStateChanged() STATE_BUFFERING"); }
            if (playbackState == Player.STATE_READY) {Log.i("radiosemapp","onPlaybackStateChanged() STATE_READY");
            }
            if (playbackState == Player.STATE_ENDED) { Log.i("radiosemapp","onPlaybackStateChanged() STATE_ENDED"); }
        }

        // Behangolja a rádiót
        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            // Only the behind-live-window error is handled. Seeking to the default position jumps
            // to the live edge, and prepare restarts loading from there. Every other error is
            // ignored.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                Log.i("radiosemapp","onPlayerError() " + error.errorCode);
                exoPlayer.seekToDefaultPosition();
                exoPlayer.prepare();
            }
        }
    }

    // ----------------------- telefonra figyeles

    /**
     * Telefon állapot figyelő
     */

    public void unRegisterPhoneStateListener() {
		// LISTEN_NONE stops callbacks only for this same listener instance, so the one registered
		// earlier must be the one passed here.
		Log.i("mixradioservice","unRegisterPhoneStateListener");
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null)
        {
			Log.i("mixradioservice","mgr.listen(LISTEN_NONE)");
        	mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }
    /**
     * The call-state handling above runs only after a caller invokes this, and it keeps running
     * until unRegisterPhoneStateListener.
     */
    public void registerPhoneStateListener() {
		Log.i("mixradioservice","registerPhoneStateListener()");
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null)
        {
			Log.i("mixradio","mgr.listen(LISTEN_CALL_STATE)");
        	mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; clients start the service and reach it through the static
		// accessors.
		return null;
	}
}
