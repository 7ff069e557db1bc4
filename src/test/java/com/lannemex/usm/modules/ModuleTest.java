/*
 * Robolectric tests that drive the module screens as a logged-in member. Each test logs in through
 * the shared base class, then either taps a button on the main screen or picks a row from the
 * module selection list. It then checks the activity and service intents, the toasts and the
 * server log calls that follow. The startedService and viewed helpers each remove the next intent
 * the application recorded, so assertions consume intents in the order the app sent them. The
 * music service tests build both service classes directly, collect every media player shadow
 * through a create listener, and send commands the way the player screen does.
 */
package com.lannemex.usm.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.github.barteksc.pdfviewer.PDFView;
import com.lannemex.usm.AppTest;
import com.lannemex.usm.PDFActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.helper.BackgroundMusicService;
import com.lannemex.usm.model.Module;
import com.lannemex.usm.modules.gettingstarted.GettingStartedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ModuleTest extends AppTest {

    /**
     * Set by logInAsJane and read by tap, moduleList and the tests, so every test must log in
     * before using the other helpers.
     */
    private MainActivity main;

    /**
     * Logs in with the fixture account, stores the resulting screen in main and also returns it.
     */
    private MainActivity logInAsJane() throws Exception {
        return main = logIn("jane@example.com", "secret1");
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Opens the selection screen through the main screen's menu, then waits until the list holds
     * more than one row so no test reads it before its load arrives.
     */
    private ListView moduleList() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_select_module);
        ModuleSelectionActivity selection = next();
        ListView list = selection.findViewById(R.id.fragment_module_selection_list_view);
        waitFor(() -> list.getCount() > 1);
        return list;
    }

    /**
     * Linear search by module name; a missing name fails the test with an AssertionError instead
     * of returning a sentinel index.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((Module) list.getItemAtPosition(i)).name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void click(ListView list, int position) {
        // Builds the row view through the adapter so the item click listener receives a real view;
        // the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private Intent startedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private Intent viewed() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void anUnlockedModuleFromTheListBecomesTheModuleShown() throws Exception {
        logInAsJane();
        ListView list = moduleList();
        assertEquals("Getting Started", ((Module) list.getItemAtPosition(0)).name);
        // The row right after Belief must be the level congratulations entry, so the list mixes
        // modules with non-module milestone rows.
        assertEquals("Level 1 Congratulations", ((Module) list.getItemAtPosition(row(list, "Belief") + 1)).name);
        click(list, row(list, "Belief"));
        // Selecting an unlocked module changes the title on the main screen, which stays
        // underneath the selection screen.
        waitFor(() -> "3. Belief".equals(text(main.getWindow().getDecorView(), R.id.fragment_module_tv_module_title)));
    }

    @Test
    public void aLockedModuleAsksToCompleteThePreviousOnes() throws Exception {
        logInAsJane();
        ListView list = moduleList();
        // Action is still locked for this member, so the click only shows a toast and the main
        // screen keeps module 4.
        click(list, row(list, "Action"));
        assertEquals("Please Complete Previous Lessons to Unlock This Module.", ShadowToast.getTextOfLatestToast());
        assertEquals("4. Focus", text(main.getWindow().getDecorView(), R.id.fragment_module_tv_module_title));
    }

    @Test
    public void theVideoIsLoggedAndHandedToAPlayer() throws Exception {
        logInAsJane();
        tap(R.id.fragment_module_btn_video);
        Intent play = viewed();
        assertEquals("video/mp4", play.getType());
        assertEquals(server.baseUrl().replace("/app-2", "/files/module.mp4"), play.getDataString());
        waitFor(() -> "/log-event/type/WEBI_WATCH/mid/4".equals(server.lastCall("log-event")));
    }

    @Test
    public void theAudioScreenDrivesTheMusicService() throws Exception {
        logInAsJane();
        tap(R.id.fragment_module_btn_audio);
        AudioActivity audio = next();
        audio.findViewById(R.id.fragment_audio_img_btn_play_audio).performClick();
        Intent play = startedService();
        assertEquals(BackgroundMusicService.ACTION_PLAY, play.getAction());
        String url = play.getStringExtra("audio_url");
        assertEquals(server.baseUrl().replace("/app-2", "/files/module.mp3"), url);
        waitFor(() -> "/log-event/type/MOD_AUDIO_DNL/mid/4".equals(server.lastCall("log-event")));

        // The shadow player can only prepare a source it has media info for; this gives 60000 ms
        // of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Robolectric records started service intents without delivering them, so the service is
        // built from the PLAY intent and onStartCommand is called by hand.
        BackgroundMusicService service = Robolectric.buildService(BackgroundMusicService.class, play).create().get();
        service.onStartCommand(play, 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        audio.findViewById(R.id.fragment_audio_img_btn_pause_audio).performClick();
        assertEquals(BackgroundMusicService.ACTION_PAUSE, startedService().getAction());
        ((CheckBox) audio.findViewById(R.id.fragment_audio_cb_loop_option)).performClick();
        Intent loop = startedService();
        assertEquals(BackgroundMusicService.ACTION_LOOP, loop.getAction());
        assertTrue(loop.getBooleanExtra("loop_status", false));
        SeekBar seek = audio.findViewById(R.id.fragment_audio_seekbar);
        // The maximum matches the 60000 ms track, so progress 30000 is its midpoint; setProgress
        // alone does not fire onStopTrackingTouch, so the listener is called through the shadow.
        seek.setMax(60000);
        seek.setProgress(30000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(30000, startedService().getIntExtra("audio_progress", 0));
        audio.findViewById(R.id.fragment_audio_stop_close_button).performClick();
        assertEquals(BackgroundMusicService.ACTION_STOP, startedService().getAction());
        // Stop and close returns the user to the main screen.
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void aRotatedOrRestoredPlayerScreenKeepsItsTrackAndState() throws Exception {
        logInAsJane();
        tap(R.id.fragment_module_btn_teleseminar);
        AudioActivity teleseminar = next();
        waitFor(() -> teleseminar.getURL() != null);
        AudioActivity rotated = playLoopAndRotate(teleseminar);
        waitFor(() -> rotated.getURL() != null);
        assertEquals("Teleseminar", playAgain(rotated).getStringExtra("audio_title"));

        String url = server.baseUrl().replace("/app-2", "/files/module.mp3");
        // The second player screen lives in the audioplayer package and takes its title and URL
        // from the ext_title and ext_url extras.
        com.lannemex.usm.audioplayer.AudioActivity other = start(new Intent(main, com.lannemex.usm.audioplayer.AudioActivity.class)
                .putExtra("ext_title", "Audio").putExtra("ext_url", url));
        assertEquals(url, playAgain(playLoopAndRotate(other)).getStringExtra("audio_url"));

        // A new process starts with the static flag true, and Android restores the screen from its intent.
        tap(R.id.fragment_module_btn_audio);
        Intent audio = viewed();
        // The flag is set only after the audio button's intent has been captured, so the flag and
        // the intent disagree; the assertion requires the module audio URL from the intent.
        AudioActivity.isTeleseminar = true;
        assertEquals(url, ((AudioActivity) start(audio)).getURL());
    }

    /** Plays with the loop on, rotates the screen and checks that the new one still shows both. */
    private <T extends Activity> T playLoopAndRotate(T audio) {
        audio.findViewById(R.id.fragment_audio_img_btn_play_audio).performClick();
        audio.findViewById(R.id.fragment_audio_cb_loop_option).performClick();
        // The pause button being visible on the rebuilt screen shows that the playing state
        // survived recreation.
        T rotated = recreate();
        assertTrue(rotated.findViewById(R.id.fragment_audio_img_btn_pause_audio).isShown());
        assertTrue(((CheckBox) rotated.findViewById(R.id.fragment_audio_cb_loop_option)).isChecked());
        return rotated;
    }

    /** Pauses, plays again and returns the PLAY command sent. */
    private Intent playAgain(Activity audio) {
        audio.findViewById(R.id.fragment_audio_img_btn_pause_audio).performClick();
        // Clears the PAUSE and earlier queued commands so startedService returns the PLAY sent by
        // the next click.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        audio.findViewById(R.id.fragment_audio_img_btn_play_audio).performClick();
        return startedService();
    }

    /**
     * Both service classes run the same scenarios using the helper class's ACTION constants, so
     * both must accept the same action strings and extras.
     */
    private static final List<Class<? extends Service>> MUSIC_SERVICES =
            List.of(BackgroundMusicService.class, com.lannemex.usm.audioplayer.BackgroundMusicService.class);
    /**
     * Grows across loop iterations and tests, so lastPlayer always reads the newest player created
     * by whichever service ran last.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Creates the music service, whose players join players; a.mp3 and b.mp3 last a minute. */
    private ServiceController<? extends Service> musicService(Class<? extends Service> type) {
        for (String url : List.of("http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The listener is installed before create so that players made during creation are
        // collected as well as players made by later commands.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return Robolectric.buildService(type).create();
    }

    /** Sends the service a command as the player screen does, and runs what it posts at once. */
    private void send(Service service, String action, String url) {
        service.onStartCommand(new Intent(action).putExtra("audio_url", url).putExtra("audio_title", "Audio"), 0, 1);
        // Idling the main looper runs tasks the command posted, such as preparation callbacks,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowMediaPlayer lastPlayer() {
        // Throws IndexOutOfBoundsException if no player has been created yet.
        return players.get(players.size() - 1);
    }

    @Test
    public void theMusicServicesPlayAgainInFullAfterADuckAPauseOrAStop() {
        // The lock count is checked on every pass; because each pass ends with destroy, a count of
        // 1 on the second pass holds only if the first service released its lock.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        for (Class<? extends Service> type : MUSIC_SERVICES) {
            ServiceController<? extends Service> controller = musicService(type);
            Service service = controller.get();
            send(service, BackgroundMusicService.ACTION_PLAY, "http://127.0.0.1/a.mp3");
            ((AudioManager.OnAudioFocusChangeListener) service).onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
            ((AudioManager.OnAudioFocusChangeListener) service).onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            // A duck followed by a regained focus must restore full volume on the current player.
            assertEquals(1.0f, lastPlayer().getLeftVolume(), 0);

            // Pause and stop carry an empty URL, since the URL extra is only used when starting
            // playback.
            send(service, BackgroundMusicService.ACTION_PAUSE, "");
            send(service, BackgroundMusicService.ACTION_PLAY, "http://127.0.0.1/a.mp3");
            assertFalse(shadowOf(service).isForegroundStopped());
            send(service, BackgroundMusicService.ACTION_STOP, "");
            send(service, BackgroundMusicService.ACTION_PLAY, "http://127.0.0.1/b.mp3");
            // After a stop, PLAY with a new URL must create a fresh player on b.mp3 that is
            // actually playing.
            assertEquals(DataSource.toDataSource("http://127.0.0.1/b.mp3"), lastPlayer().getDataSource());
            assertTrue(lastPlayer().isReallyPlaying());
            assertEquals(1, shadowOf(wifi).getActiveLockCount());
            controller.destroy();
        }
    }

    @Test
    public void anEndedMusicServiceLetsGoOfItsPlayerTickAndFocus() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        for (Class<? extends Service> type : MUSIC_SERVICES) {
            ServiceController<? extends Service> controller = musicService(type);
            send(controller.get(), BackgroundMusicService.ACTION_PLAY, "http://127.0.0.1/a.mp3");
            // A media error must make the service stop itself.
            lastPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
            assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
            assertSame(controller.get(), shadowOf(audio).getLastAbandonedAudioFocusListener());
            // Duration.ZERO from the paused main looper means no task is still scheduled after
            // destroy.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }

    @Test
    public void theTeleseminarPlaysItsRecordingOrSaysThereIsNone() throws Exception {
        logInAsJane();
        tap(R.id.fragment_module_btn_teleseminar);
        AudioActivity audio = next();
        waitFor(() -> audio.getURL() != null);
        // Module 4 has a teleseminar recording at /files/teleseminar.mp3.
        assertEquals(server.baseUrl().replace("/app-2", "/files/teleseminar.mp3"), audio.getURL());

        // Reselecting Belief changes the shown module, so the teleseminar button now opens Belief,
        // which has no recording and shows the not-found toast.
        ListView list = moduleList();
        click(list, row(list, "Belief"));
        waitFor(() -> "3. Belief".equals(text(main.getWindow().getDecorView(), R.id.fragment_module_tv_module_title)));
        tap(R.id.fragment_module_btn_teleseminar);
        next();
        waitFor(() -> "Sorry! Audio file not found, please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theEbookAndWorksheetAreDownloadedAndShown() throws Exception {
        logInAsJane();
        tap(R.id.fragment_module_btn_ebook);
        PDFActivity ebook = next();
        // Opening the ebook logs WORKBOOK_DNL for module 4 before any file arrives; the worksheet
        // logs MOD_PDF_DNL instead.
        waitFor(() -> "/log-event/type/WORKBOOK_DNL/mid/4".equals(server.lastCall("log-event")));
        completeDownload(ebook);
        PDFView view = ebook.findViewById(R.id.activity_pdf_view_pdf);
        assertEquals(3, view.getPageCount());

        tap(R.id.fragment_module_btn_work_sheet);
        PDFActivity worksheet = next();
        waitFor(() -> "/log-event/type/MOD_PDF_DNL/mid/4".equals(server.lastCall("log-event")));
        completeDownload(worksheet);
        assertEquals(2, ((PDFView) worksheet.findViewById(R.id.activity_pdf_view_pdf)).getPageCount());
    }

    /** Does the download manager's part: fetches the file the app asked for and reports it done. */
    private void completeDownload(Activity activity) throws Exception {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes the most recent request, so earlier downloads still recorded in the shadow manager
        // are ignored.
        DownloadManager.Request request = shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
        Uri source = shadowOf(request).getUri();
        // The request destination is a file URI; no real download manager writes it, so the test
        // creates the parent directories and copies the source itself.
        File target = new File(Uri.parse(shadowOf(request).getDestination().toString()).getPath());
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(source.toString()).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The completion broadcast carries no download id extra, so the screen is expected to
        // react to the action alone.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        waitFor(() -> activity.findViewById(R.id.activity_pdf_view_pdf).isShown());
    }

    @Test
    public void gettingStartedPlaysItsVideosAndOpensTheCreationKit() throws Exception {
        logInAsJane();
        ListView list = moduleList();
        click(list, 0);
        GettingStartedActivity start = next();
        start.findViewById(R.id.getting_started_btn_video).performClick();
        assertEquals(server.baseUrl().replace("/app-2", "/files/intro.mp4"), viewed().getDataString());
        // The features video button is asserted visible after the intro video button has been
        // clicked.
        assertTrue(start.findViewById(R.id.usm_feature_btn_video).isShown());
        start.findViewById(R.id.usm_feature_btn_video).performClick();
        assertEquals(server.baseUrl().replace("/app-2", "/files/features.mp4"), viewed().getDataString());
        start.findViewById(R.id.getting_started_btn_mm_creation_kit).performClick();
        assertEquals("http://www.vendor.example/creationkit/login", viewed().getDataString());
    }
}
