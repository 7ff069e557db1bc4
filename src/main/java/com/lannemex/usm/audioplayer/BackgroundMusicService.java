/*
 * Streams one audio URL in a started service. Intents from the audio screen select play, pause,
 * stop, seek or loop in onStartCommand, while the MediaPlayer's prepared, error and completion
 * callbacks and audio focus changes drive playback. While playing, a handler task broadcasts
 * duration and position every second on USM_BROADCAST_ACTION, and completion broadcasts a flag and
 * stops the service. A WiFi lock is taken when playback starts and a foreground notification is
 * shown while playing. onDestroy releases the player, the lock, audio focus and the notification.
 */
package com.lannemex.usm.audioplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lannemex.usm.R;

import java.io.IOException;

public class BackgroundMusicService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * PROGRESS carries the duration in outgoing broadcasts but the seek target in incoming
     * ACTION_SEEK commands.
     */
    public static final String PROGRESS = "progress";
    public static final String CURRENT_POSITION = "currentPosition";
    /**
     * Set to 1 in the completion broadcast, which the receiver treats as the end of playback.
     */
    public static final String COMPLETION = "completion";

    public static final String LOOP_STATUS = "loop_status";
    public static final String AUDIO_URL = "audio_url";
    public static final String AUDIO_TITLE = "audio_title";
    public static final String ACTION_PLAY = "com.lannemex.usm.action.PLAY";
    public static final String ACTION_PAUSE = "com.lannemex.usm.action.PAUSE";
    public static final String ACTION_STOP = "com.lannemex.usm.action.STOP";
    public static final String ACTION_LOOP = "com.lannemex.usm.action.LOOP";
    public static final String ACTION_SEEK = "com.lannemex.usm.action.SEEK";
    // Notification.
    private static final int NOTIFICATION_ID = 1010;
    public static final String USM_BROADCAST_ACTION = "com.lannemex.usm.seekbarupdate";
    /**
     * One broadcast intent is built in onCreate and reused for every broadcast, so extras put on
     * it stay for later sends.
     */
    Intent intent;

    /**
     * Bound to the looper of the thread that constructs the service, so the seek-bar task runs on
     * that thread.
     */
    private final Handler handler = new Handler();

    private WifiManager.WifiLock wifiLock;
    private MediaPlayer mMediaPlayer = null;
    private boolean isPlaying = false;
    private String audioTitle;
    /**
     * Reposts itself every 1000 ms for the whole life of the service but broadcasts only while
     * isPlaying is true; with no player it reports zeros.
     */
    private Runnable updateSeekBarUI = new Runnable() {
        public void run() {
            if (isPlaying) {
                if (mMediaPlayer != null) {
                    // getDuration and getCurrentPosition can throw in some player states; the
                    // broadcast then goes out with the previous values.
                    try {
                        intent.putExtra(PROGRESS, mMediaPlayer.getDuration());
                        intent.putExtra(CURRENT_POSITION, mMediaPlayer.getCurrentPosition());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    intent.putExtra(PROGRESS, 0);
                    intent.putExtra(CURRENT_POSITION, 0);
                }

                sendBroadcast(intent);
            }

            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        intent = new Intent(USM_BROADCAST_ACTION);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Focus is requested once per service instance, so changes arrive in onAudioFocusChange
        // until onDestroy abandons it.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending task first keeps a single update queued however many commands
        // arrive.
        handler.removeCallbacks(updateSeekBarUI);
        handler.postDelayed(updateSeekBarUI, 1000);

        // START_NOT_STICKY means the system does not restart the service with a null intent.
        if (intent.getAction().equals(ACTION_PLAY)) {
            String url = intent.getExtras().getString(AUDIO_URL);
            audioTitle = intent.getExtras().getString(AUDIO_TITLE);

            // An empty URL leaves any existing player as it is.
            if (url.equals("")) {
                return START_NOT_STICKY;
            }

            // An existing player is resumed even if the URL differs. The fragment stops the
            // service first when it wants a new track; after STOP the player is gone.
            if (mMediaPlayer != null) {
                playAudioAfterPaused();
            } else {
                // User has specified an URL.
                mMediaPlayer = new MediaPlayer();

                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                try {
                    mMediaPlayer.setDataSource(url);
                    mMediaPlayer.setOnPreparedListener(this);
                    mMediaPlayer.setOnErrorListener(this);
                    mMediaPlayer.setOnCompletionListener(this);

                    mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                    // Preparing is asynchronous. onPrepared starts playback and sets isPlaying, so
                    // until then the seek-bar task sends nothing.
                    mMediaPlayer.prepareAsync();

                    // Keep the WiFi radio awake while streaming.
                    if (wifiLock != null) {
                        wifiLock.release();
                    }
                    wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL, "mmUSMAudioLock");

                    wifiLock.acquire();

                    // The notification appears before preparation finishes, so the service is in
                    // the foreground from the first PLAY.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android O -> Android 8 (API level 26) or Above
                        startForegroundForAndroid8AndAbove(audioTitle);
                    } else {
                        // Android 7.1 (API level 25) or Below
                        startForegroundForAndroidBelow8(audioTitle);
                    }
                } catch (IOException e) {
                    // The error is only logged; no WiFi lock or notification is set up for this
                    // attempt.
                    Log.e(">>> data source ", e.toString());
                }
            }
        } else if (intent.getAction().equals(ACTION_STOP)) {
            // The player is stopped and released, so a later PLAY loads its URL afresh.
            if (mMediaPlayer != null) {
                isPlaying = false;
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                // stopForeground(true) also removes the notification, while the service itself
                // keeps running until it is stopped.
                stopForeground(true);
            }
        } else if (intent.getAction().equals(ACTION_PAUSE)) {
            pauseAudio();
        } else if (intent.getAction().equals(ACTION_SEEK)) {
            // Seeks only while playing, and start() keeps playback going from the new position.
            if (mMediaPlayer != null && isPlaying) {
                int userSelectedPosition = intent.getExtras().getInt(PROGRESS);

                mMediaPlayer.seekTo(userSelectedPosition);
                mMediaPlayer.start();
            }
        } else if (intent.getAction().equals(ACTION_LOOP)) {
            if (mMediaPlayer != null) {
                // Applies to the current player only; a player created by a later PLAY starts
                // without looping.
                boolean status = intent.getExtras().getBoolean(LOOP_STATUS);
                mMediaPlayer.setLooping(status);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the seek-bar task so it cannot post again after destruction.
        handler.removeCallbacks(updateSeekBarUI);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

        if (mMediaPlayer != null) {
            isPlaying = false;
            // A player kept after onError cannot stop, but release() frees it in any state.
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaPlayer.release();
        }

        if (wifiLock != null) {
            wifiLock.release();
        }

        stopForeground(true);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts as soon as preparation ends, and isPlaying turns on the seek-bar
        // broadcasts.
        mediaPlayer.start();
        isPlaying = true;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        isPlaying = false;
        // Returning false leads to onCompletion, which stops the service; onDestroy then releases
        // the player kept here.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The completion flag stays on the shared broadcast intent, then stopSelf ends the
        // service, and its onDestroy releases the player.
        intent.putExtra(COMPLETION, 1);
        sendBroadcast(intent);
        stopSelf();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Regaining focus restores full volume and resumes playback, and a permanent loss releases
        // the player and stops the service. A transient loss pauses playback, and a loss that
        // allows ducking lowers the volume to a tenth while playing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMediaPlayer != null) {
                    // Undoes the ducking below.
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                    playAudioAfterPaused();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mMediaPlayer != null) {
                    // release() frees the player from any state, and setting the field to null
                    // makes later commands skip it.
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    isPlaying = false;
                    stopSelf();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pauseAudio();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer != null && isPlaying) {
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    private void pauseAudio() {
        if (mMediaPlayer != null) {
            // The player may be in a state where pausing is not allowed.
            try {
                // isPlaying is cleared before pause() so the seek-bar broadcasts stop even if
                // pause() throws.
                isPlaying = false;
                mMediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Leaves the foreground state but keeps the notification shown; the WiFi lock stays
            // held.
            stopForeground(false);
        }
    }

    private void playAudioAfterPaused() {
        // Does nothing when playback is already running. It assumes mMediaPlayer is not null,
        // which both callers check.
        if (!isPlaying) {
            // Keep the WiFi radio awake while streaming, with one lock at a time.
            if (wifiLock != null) {
                wifiLock.release();
            }
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "mmUSMAudioLock");

            wifiLock.acquire();

            try {
                mMediaPlayer.start();
                // isPlaying is set only after start() succeeds.
                isPlaying = true;
                // Back in the foreground that pauseAudio left.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundForAndroid8AndAbove(audioTitle);
                } else {
                    startForegroundForAndroidBelow8(audioTitle);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens AudioActivity in a new, cleared task with no extras, so the activity rebuilds its
     * title and URL from its saved preferences.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(getApplicationContext(), AudioActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Below API 26 the notification shows a fixed title, with the track title as its text.
     */
    private void startForegroundForAndroidBelow8(String audioTitle) {
        Intent intent = new Intent(getApplicationContext(), AudioActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This builder has no channel id and is used only below API 26 here.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Notification notification = builder.setContentTitle("USM")
                .setContentText(audioTitle)
                .setSmallIcon(R.drawable.play)
                .setContentIntent(getPendingIntent())
                .setOngoing(true).build();

        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Creating a channel whose id already exists adds no second channel, so this can run on every
     * start and resume.
     */
    private void startForegroundForAndroid8AndAbove(String title) {
        final String CHANNEL_ID = "com.lannemex.usm";
        final String CHANNEL_NAME = "USMAudioBackgroundService";
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setLightColor(Color.BLUE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.play)
                .setContentTitle(title)
                .setContentIntent(getPendingIntent());

        Notification notification = notificationBuilder.build();

        // The type passed must be one declared for this service in the manifest, or the call
        // throws. The three-argument startForeground exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
