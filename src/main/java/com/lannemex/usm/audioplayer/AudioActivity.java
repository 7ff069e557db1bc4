/*
 * Plays one audio track through BackgroundMusicService. The activity takes a title and URL from
 * its launch extras, or from its preferences file when it is reopened without extras, and hands
 * them to a nested fragment. The fragment sends play, pause, stop, seek and loop commands to the
 * service as intents. The service reports duration and position by broadcast, which the fragment
 * shows on a seek bar while it is resumed. Play state, loop choice, title and URL survive pauses
 * in the MY_PREFS_NAME file, which the fragment clears once it has read it.
 */
package com.lannemex.usm.audioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lannemex.usm.R;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.modules.MainActivity;
import com.lannemex.usm.modules.ModuleBaseActivity;

import java.util.Objects;

public class AudioActivity extends ModuleBaseActivity {
    /**
     * These are the launch extras; a launch that carries any extras counts as a request to play a
     * new track.
     */
    public static final String EXT_TITLE = "ext_title";
    public static final String EXT_URL = "ext_url";

    public String title;
    public String url;

    /**
     * Preferences file shared by the activity (act_page_title, act_audio_source) and the fragment
     * (ed_play, ed_loop).
     */
    private static final String MY_PREFS_NAME = "com.lannemex.usm.shareper";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);

        Bundle bundle = getIntent().getExtras();
        boolean isUserWantsToPlayAudio = false;

        // Any extras at all mean a fresh request, even if the title or URL extra is missing. The
        // notification's intent carries none, so tapping it lands in the else branch.
        if (bundle != null) {
            isUserWantsToPlayAudio = true;
            title = bundle.getString(EXT_TITLE);
            url = bundle.getString(EXT_URL);

            // Clear SharedPreferences, but not for a recreated screen, whose restored fragment
            // reads them.
            if (savedInstanceState == null) {
                SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                editor.clear();
                editor.apply();
            }
        } else {
            // We're going back and forth from this App. So we need to get the last saved title and url values.
            SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);

            // Both are null when onPause has not saved them since the fragment last cleared the
            // file.
            title = prefs.getString("act_page_title", null);
            url = prefs.getString("act_audio_source", null);
        }

        // Throws when the activity has no support action bar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);

        // After recreation the fragment manager restores the existing fragment, so adding another
        // one here would stack two players. The restored one gets the source and title again.
        PlaceholderFragment placeholderFragment;
        if (savedInstanceState == null) {
            placeholderFragment = new PlaceholderFragment();
            // Set on the instance before it is attached. onViewCreated reads it.
            placeholderFragment.isUserWantsToPlayNewAudio = isUserWantsToPlayAudio;

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, placeholderFragment)
                    .commit();
        } else {
            // The restored fragment keeps isUserWantsToPlayNewAudio false, so it restores the
            // saved button state instead of restarting playback.
            placeholderFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        // Fragment fields are not saved across recreation, so source and title are assigned on
        // every onCreate.
        placeholderFragment.audioSource = url;
        placeholderFragment.audioTitle = title;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item ends this screen and opens MainActivity; the super result is returned
        // after that.
        goBackToMainActivity();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save last 'title' & 'source' data, then destroy it when the user wants to play new audio.
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        // Saved on every pause so that a later launch without extras, such as one from the
        // notification, can rebuild the screen.
        editor.putString("act_page_title", title);
        editor.putString("act_audio_source", url);
        editor.apply();
    }

    /**
     * Holds the player controls. The activity must set audioSource and audioTitle before play()
     * runs, and isUserWantsToPlayNewAudio before the view is created.
     */
    public static class PlaceholderFragment extends Fragment {
        // Data
        public boolean isUserWantsToPlayNewAudio;
        private String audioSource;
        private String audioTitle;

        private SeekBar seekBar = null;
        private Button backButton = null;
        private Button closeButton = null;
        private ImageButton buttonPlay = null;
        private ImageButton buttonPause = null;
        private CheckBox cbLoop = null;
        /**
         * play() reuses this intent, while the other commands replace it with a fresh Intent.
         */
        private Intent intent;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_audio, container, false);
            return rootView;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            buttonPlay = requireActivity().findViewById(R.id.fragment_audio_img_btn_play_audio);
            buttonPlay.setOnClickListener(v -> play());

            buttonPause = requireActivity().findViewById(R.id.fragment_audio_img_btn_pause_audio);
            buttonPause.setOnClickListener(v -> pauseAudio());

            // Default visibility, we'll check the current playing state, play and pause UI.
            buttonPlay.setVisibility(View.VISIBLE);
            buttonPause.setVisibility(View.GONE);

            // SeekBar
            seekBar = requireActivity().findViewById(R.id.fragment_audio_seekbar);
            seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) { }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

                // The seek bar position is sent only when the drag ends. The bar's max is the
                // duration the service broadcasts, so the position is in the same units,
                // MediaPlayer milliseconds.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(BackgroundMusicService.PROGRESS, seekBar.getProgress());

                    intent = new Intent(getActivity(), BackgroundMusicService.class);
                    intent.setAction(BackgroundMusicService.ACTION_SEEK);
                    intent.putExtras(bundle);

                    requireActivity().startService(intent);
                }
            });

            backButton = getActivity().findViewById(R.id.fragment_audio_back_button);
            // Hidden until the first progress broadcast arrives from the service.
            backButton.setVisibility(View.INVISIBLE);
            backButton.setOnClickListener(v -> goBackToMainActivity());

            closeButton = getActivity().findViewById(R.id.fragment_audio_stop_close_button);
            // Stop is sent before leaving so the service releases its player; the back button
            // leaves playback running.
            closeButton.setOnClickListener(v -> {
                stopAudio(); // Stopping sound service.
                goBackToMainActivity(); // Redirect the user back to main activity.
            });

            cbLoop = getActivity().findViewById(R.id.fragment_audio_cb_loop_option);
            // Each click sends the new checked state; the service ignores it when it has no
            // player.
            cbLoop.setOnClickListener(v -> switchAudioLoop(((CheckBox) v).isChecked()));

            // ACTION_PLAY on a running player only resumes it, so the running service is stopped
            // first and play() can start one with a fresh player for the new URL.
            if (isUserWantsToPlayNewAudio) {
                // If the user wants to listen to new audio, so we have to destroy current sound instance.
                Intent intent = new Intent(requireActivity(), BackgroundMusicService.class);
                getActivity().stopService(intent);
                play();
            } else {
                // We did the swipe left/right or coming back from browser.
                SharedPreferences prefs = getActivity().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);

                // ed_play holds the play button's visibility saved in onPause. VISIBLE means
                // paused or stopped, GONE means playing, and VISIBLE is the default when nothing
                // was saved.
                int currentPlayingState = prefs.getInt("ed_play", View.VISIBLE);

                if (currentPlayingState == View.VISIBLE) {
                    buttonPlay.setVisibility(View.VISIBLE);
                    buttonPause.setVisibility(View.GONE);
                } else if (currentPlayingState == View.GONE) {
                    buttonPlay.setVisibility(View.GONE);
                    buttonPause.setVisibility(View.VISIBLE);
                }

                boolean isLoopEnabled = prefs.getBoolean("ed_loop", false);
                cbLoop.setChecked(isLoopEnabled);
            }

            // Clears the whole file, including the title and URL the activity saved; the next
            // pause writes all four keys again.
            SharedPreferences.Editor editor = getActivity().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.apply();
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The receiver is registered only while the fragment is resumed and is paired with the
            // unregister in onPause. RECEIVER_NOT_EXPORTED limits delivery to this app's own
            // broadcasts.
            requireActivity().registerReceiver(broadcastReceiver, new IntentFilter(BackgroundMusicService.USM_BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onPause() {
            super.onPause();
            requireActivity().unregisterReceiver(broadcastReceiver);

            SharedPreferences.Editor editor = requireActivity().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
            // The play button's visibility is stored as the play state that onViewCreated reads
            // back.
            editor.putInt("ed_play", buttonPlay.getVisibility());
            editor.putBoolean("ed_loop", cbLoop.isChecked());
            editor.apply();
        }

        private void pauseAudio() {
            buttonPlay.setVisibility(View.VISIBLE);
            buttonPause.setVisibility(View.GONE);
            intent = new Intent(getActivity(), BackgroundMusicService.class);
            intent.setAction(BackgroundMusicService.ACTION_PAUSE);
            requireActivity().startService(intent);
        }

        private void play() {
            // Leaves the buttons unchanged when Helper.isValidURL rejects the source.
            if (!Helper.isValidURL(audioSource)) {
                return;
            }

            // Reuses the last intent if one exists; putExtras adds to the extras it already has.
            if (intent == null) {
                intent = new Intent(getActivity(), BackgroundMusicService.class);
            }

            buttonPlay.setVisibility(View.GONE);
            buttonPause.setVisibility(View.VISIBLE);
            Bundle bundle = new Bundle();
            bundle.putString(BackgroundMusicService.AUDIO_URL, audioSource);
            bundle.putString(BackgroundMusicService.AUDIO_TITLE, audioTitle);
            intent.setAction(BackgroundMusicService.ACTION_PLAY);
            intent.putExtras(bundle);
            requireActivity().startService(intent);
        }

        private void stopAudio() {
            intent = new Intent(getActivity(), BackgroundMusicService.class);
            intent.setAction(BackgroundMusicService.ACTION_STOP);
            requireActivity().startService(intent);
        }

        private void switchAudioLoop(boolean loopStatus) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(BackgroundMusicService.LOOP_STATUS, loopStatus);

            intent = new Intent(getActivity(), BackgroundMusicService.class);
            intent.setAction(BackgroundMusicService.ACTION_LOOP);
            intent.putExtras(bundle);
            requireActivity().startService(intent);
        }

        // User back/close button clicked or MediaService automatically stop.
        // We have to redirect the user back to the main activity.
        private void goBackToMainActivity() {
            ((AudioActivity) requireActivity()).goBackToMainActivity();
        }

        /**
         * Each broadcast carries the track duration under PROGRESS and the position under
         * CURRENT_POSITION, which become the seek bar's max and progress. A COMPLETION value of 1
         * sends the user back to MainActivity.
         */
        private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Guards against a broadcast that arrives before onViewCreated has found the
                // views.
                if (seekBar == null) {
                    return;
                }

                int duration = intent.getIntExtra(BackgroundMusicService.PROGRESS, 0);
                int currentPosition = intent.getIntExtra(BackgroundMusicService.CURRENT_POSITION, 0);

                seekBar.setMax(duration);
                seekBar.setProgress(currentPosition);
                // Completed playing.
                if (intent.getIntExtra(BackgroundMusicService.COMPLETION, 0) == 1) {
                    goBackToMainActivity();
                }

                backButton.setVisibility(View.VISIBLE);
            }
        };
    }

    // User back/close button clicked or MediaService automatically stop.
    // We have to redirect the user back to the main activity.
    public void goBackToMainActivity() {
        // Finishing first keeps this screen off the back stack once MainActivity opens. The active
        // module from AppModelLocator goes along as module_ext.
        finish();
        Intent intent = new Intent(AudioActivity.this, MainActivity.class);
        intent.putExtra("module_ext", AppModelLocator.getInstance().activeModule);
        startActivity(intent);
    }
}
