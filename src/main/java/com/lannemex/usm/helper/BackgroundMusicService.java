/*
 * Plays one streamed audio URL in a started service that is driven by intents with a PLAY, STOP,
 * PAUSE, SEEK or LOOP action, and reports progress to the app by broadcast. The first PLAY creates
 * mMediaPlayer and prepares it asynchronously; onPrepared starts playback and sets isPlaying,
 * which the once-a-second updateSeekBarUI tick checks before broadcasting duration and position.
 * While playing, the service holds a Wi-Fi lock and a foreground notification that opens
 * AudioActivity. Pausing leaves the foreground state but keeps the notification, and resuming
 * enters it again. Audio focus changes pause, duck, resume or end playback, and completion
 * broadcasts a flag and stops the service.
 */
package com.lannemex.usm.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import com.lannemex.usm.modules.AudioActivity;

import java.io.IOException;

public class BackgroundMusicService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Created on the thread that constructs the service, the main thread, and it runs the progress
     * tick there.
     */
    private Handler handler = new Handler();
    private WifiManager.WifiLock wifiLock;
    /**
     * Used only by the pre-8.0 foreground path; the 8.0-and-later path uses id 2.
     */
    private static final int NOTIFICATION_ID = 1010;
    public static final String USM_BROADCAST_ACTION = "com.lannemex.usm.seekbarupdate";
    /**
     * One broadcast Intent is reused for progress ticks and for completion, so extras accumulate
     * on it. A completion broadcast also carries the last progress values, and any later tick
     * still carries completion.
     */
    Intent intent;
    private MediaPlayer mMediaPlayer = null;
    /**
     * True from a successful start until the next pause, stop, error or focus loss. SEEK and the
     * progress tick are gated on it.
     */
    private boolean isPlaying = false;
    private String audioTitle;

    // Actions
    public static final String ACTION_PLAY = "com.lannemex.usm.action.PLAY";
    public static final String ACTION_STOP = "com.lannemex.usm.action.STOP";
    public static final String ACTION_PAUSE = "com.lannemex.usm.action.PAUSE";
    public static final String ACTION_SEEK = "com.lannemex.usm.action.SEEK";
    public static final String ACTION_LOOP = "com.lannemex.usm.action.LOOP";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        intent = new Intent(USM_BROADCAST_ACTION);

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once when the service is created and abandoned in onDestroy.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Removing before posting keeps a single tick chain however many commands arrive, and each
        // command restarts the one-second delay.
        handler.removeCallbacks(updateSeekBarUI);
        handler.postDelayed(updateSeekBarUI, 1000);

        // The action is dereferenced without a check, so every start intent must carry one. PLAY,
        // SEEK and LOOP also read their extras without checks.
        if (intent.getAction().equals(ACTION_PLAY)) {
            String audioUrl = intent.getExtras().getString("audio_url");
            audioTitle = intent.getExtras().getString("audio_title");

            // The tick loop has already been posted at this point.
            if (audioUrl.equals(""))
                return START_NOT_STICKY;


            // An existing player is resumed and the new URL is ignored. A new source is loaded
            // only once mMediaPlayer is null, as after STOP.
            if (mMediaPlayer != null) {
                playAudioAfterPaused();
            } else {
                mMediaPlayer = new MediaPlayer();

                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);


                try {
                    mMediaPlayer.setDataSource(audioUrl);
                    mMediaPlayer.setOnPreparedListener(this);
                    mMediaPlayer.setOnErrorListener(this);
                    mMediaPlayer.setOnCompletionListener(this);
                    // Keeps the CPU awake during playback, while the Wi-Fi lock below keeps the
                    // stream's network up.
                    mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                    // Preparation runs in the background and playback begins in onPrepared, so
                    // isPlaying stays false and the tick sends nothing until then.
                    mMediaPlayer.prepareAsync();

                    // This is the same release-then-acquire step as in playAudioAfterPaused.
                    if (wifiLock != null) {
                        wifiLock.release();
                    }
                    wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL, "mmUSMAudioLock");

                    wifiLock.acquire();

                    // Android 8.0 and later need a notification channel, so that path creates one
                    // before going foreground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundForAndroid8AndAbove(audioTitle);
                    } else {
                        startForegroundForAndroidBelow8(audioTitle);
                    }

                } catch (IOException e) {
                    // If the source is rejected, the error is only logged and no lock or
                    // notification is taken. mMediaPlayer stays non-null, so a later PLAY takes
                    // the resume branch instead of loading again.
                    Log.e(">>> data source ", e.toString());
                }
            }
        } else if (intent.getAction().equals(ACTION_STOP)) {
            if (mMediaPlayer != null) {
                isPlaying = false;
                mMediaPlayer.stop();
                // The player is released, so a later PLAY loads its URL afresh, and the
                // notification is removed.
                mMediaPlayer.release();
                mMediaPlayer = null;
                stopForeground(true);
            }
        } else if (intent.getAction().equals(ACTION_PAUSE)) {
            pauseAudio();
        } else if (intent.getAction().equals(ACTION_SEEK)) {

            // A paused player ignores SEEK entirely. audio_progress is a position in milliseconds.
            if (mMediaPlayer != null && isPlaying){
                int progress = intent.getExtras().getInt("audio_progress");

                mMediaPlayer.seekTo(progress);
                mMediaPlayer.start();
            }
        } else if (intent.getAction().equals(ACTION_LOOP)) {
            if (mMediaPlayer != null) {
                // A missing loop_status reads as false, which turns looping off.
                boolean loopStatus = intent.getExtras().getBoolean("loop_status");
                mMediaPlayer.setLooping(loopStatus);
            }
        }

        // With START_NOT_STICKY, if the process is killed the system does not restart the service
        // to resume playback.
        return START_NOT_STICKY;
    }

    /**
     * Opens AudioActivity in a fresh task. Request code 0 with FLAG_UPDATE_CURRENT means each call
     * updates the same PendingIntent.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(getApplicationContext(), AudioActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tick is stopped before the player is released, so it cannot query a released player.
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
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        isPlaying = true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        isPlaying = false;
        // Returning false makes MediaPlayer call onCompletion next, which broadcasts completion
        // and stops the service. The player is kept for onDestroy to release.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // completion=1 lets listeners of USM_BROADCAST_ACTION tell the end of playback apart from
        // a progress tick.
        intent.putExtra("completion", 1);
        sendBroadcast(intent);
        // stopSelf leads to onDestroy, which releases the player, the Wi-Fi lock and the
        // notification.
        stopSelf();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMediaPlayer != null) {
                    // Full volume undoes the 0.1 duck from a transient duckable loss, and playback
                    // resumes if it had been paused.
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                    playAudioAfterPaused();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                if (mMediaPlayer != null) {
                    // On a permanent loss the player is released without stop() and set to null,
                    // so onDestroy skips it but still releases the Wi-Fi lock.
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
                // Ducks to 10% volume only while playing; AUDIOFOCUS_GAIN restores full volume.
                if (mMediaPlayer != null && isPlaying)
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                break;

        }
    }

    /**
     * isPlaying is cleared before pause(), so the tick stops even if pause throws.
     * stopForeground(false) keeps the notification but turns the service back into an ordinary
     * background one.
     */
    private void pauseAudio() {
        if (mMediaPlayer != null) {
            try {
                isPlaying = false;
                mMediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            stopForeground(false);
        }
    }

    /**
     * Does nothing while isPlaying is true, so repeated PLAY commands or focus gains do not take a
     * new lock or post the notification again.
     */
    private void playAudioAfterPaused() {
        if (!isPlaying) {
            // One lock at a time: the earlier one is released before it is replaced.
            if (wifiLock != null) {
                wifiLock.release();
            }
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "mmUSMAudioLock");

            wifiLock.acquire();

            try {
                mMediaPlayer.start();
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
     * The channel is created on every call; registering an existing channel id again is allowed.
     * This path uses notification id 2.
     */
    private void startForegroundForAndroid8AndAbove(String audioTitle) {
        String channelId = "com.lannemex.usm";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.play)
                .setContentTitle(audioTitle)
                .setContentIntent(getPendingIntent())
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    private void startForegroundForAndroidBelow8(String audioTitle) {
        Intent notificationIntent = new Intent(getApplicationContext(), AudioActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The single-argument Builder takes no channel, so it is used only below Android 8.0.
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("USM")
                .setContentText(audioTitle)
                .setSmallIcon(R.drawable.play)
                .setContentIntent(pendingIntent)
                .setOngoing(true).build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void startOldForeground() {
    }

    /**
     * Runs every 1000 ms on the handler from its first post until onDestroy removes it. It
     * broadcasts only while isPlaying but always posts itself again.
     */
    private Runnable updateSeekBarUI = new Runnable() {
        @Override
        public void run() {

            if (isPlaying) {
                if (mMediaPlayer != null) {
                    try {
                        // progress holds the total duration and currentPosition holds the playback
                        // position, both in milliseconds. If either call throws, the extras keep
                        // their earlier values and are still sent.
                        intent.putExtra("progress", mMediaPlayer.getDuration());
                        intent.putExtra("currentPosition", mMediaPlayer.getCurrentPosition());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    intent.putExtra("progress", 0);
                    intent.putExtra("currentPosition", 0);
                }
                sendBroadcast(intent);
            }
            handler.postDelayed(this, 1000);
        }
    };
}
