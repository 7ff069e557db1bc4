/*
 * Drives the mastery exercise screens through Robolectric against the backend held in the
 * inherited server field. The tests both seed that server's JSON and inspect it afterwards.
 * Helpers log in and open the exercise list, open a row's calendar log, tap today's cell, and read
 * the progress text, the last alert message and action bar titles. Each test then checks the
 * rendered rows or the stored progress under mastery, members, 101, modules. Tests that finish a
 * module or a level first edit the stored data with nearlyDone, before exercises() logs in, so the
 * list is built from the edited state. Activities started along the way are collected with next().
 */
package com.lannemex.usm.mastery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannemex.usm.AppTest;
import com.lannemex.usm.LoginActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Module;
import com.lannemex.usm.modules.MainActivity;
import com.lannemex.usm.modules.congrats.CongratsActivity;
import com.lannemex.usm.modules.masteryexercise.GraduatingActivity;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Date;

/** Mastery exercises, logging days, and the answers of a save that finishes a module or a level. */
public class MasteryTest extends AppTest {

    /** The member Jane's stored progress in a module. */
    private JsonObject stored(String mid) {
        // Walks the live server data, so changes to the returned object change what the server
        // answers. The last step returns null when mid has no entry, while a missing intermediate
        // key ends in a NullPointerException.
        return server.data.getAsJsonObject("mastery").getAsJsonObject("members").getAsJsonObject("101")
                .getAsJsonObject("modules").getAsJsonObject(mid);
    }

    /** Jane in the module with everything done but the worksheet, or (logged) but one day of the visualisation. */
    private void nearlyDone(String mid, boolean logged) {
        // Makes mid the member's active module, so the module screen opens on it after login.
        server.member("101").addProperty("active_module", mid);
        // A deep copy, so that when mid is not 4 the two module keys do not share one JsonObject
        // and the edits below leave module 4 as seeded.
        JsonObject module = stored("4").deepCopy();
        if (logged) {
            // In the logged variant, exercise_2 is marked done and one visualisation date is
            // dropped, so the only open step is one day in row 3's log. Otherwise exercise_2 stays
            // open, so a single checkbox tap on row 2 finishes the module.
            module.add("exercise_2", new JsonParser().parse("{checked: 1}"));
            // Removing the first stored date leaves the visualisation one logged day short;
            // tapping today in its log then completes it.
            module.getAsJsonObject("exercise_3").getAsJsonArray("dates").remove(0);
        }
        // Writes the copy under mid, replacing whatever progress was stored there.
        server.data.getAsJsonObject("mastery").getAsJsonObject("members").getAsJsonObject("101")
                .getAsJsonObject("modules").add(mid, module);
    }

    /** Logs Jane in and opens the module screen's Mastery Exercises. */
    private ListView exercises() throws Exception {
        MainActivity main = logIn("jane@example.com", "secret1");
        // The module fragment is filled after login completes, so the button is polled for before
        // it is clicked.
        waitFor(() -> main.findViewById(R.id.fragment_module_btn_master_exer) != null);
        main.findViewById(R.id.fragment_module_btn_master_exer).performClick();
        // next() yields the activity that the click started; its adapter is set only once the
        // exercise data has arrived, hence the wait.
        ListView list = next().findViewById(R.id.fragment_mas_exe_lv);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** The row at the position as the list's adapter shows it. */
    private static android.view.View row(ListView list, int position) {
        // Builds a new row view from the adapter instead of reading a ListView child, so rows that
        // are off screen or not laid out yet still work. The view reflects the adapter's data at
        // the moment of the call, which is why tests call it again inside waitFor.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Clicks the checkbox in a newly built row view, relying on the adapter wiring the checkbox's
     * listener when getView builds the row.
     */
    private static void check(ListView list, int position) {
        row(list, position).findViewById(R.id.mastery_exercise_item_cb_complete).performClick();
    }

    /** Opens the log screen of the row and waits for its dates. */
    private Activity log(ListView list, int position) throws Exception {
        // Clicking the row opens the log activity for that exercise; the position also serves as
        // the item id.
        list.performItemClick(row(list, position), position, position);
        Activity log = next();
        // The log screen shows a progress dialog while it fetches the dates; once that dialog is
        // gone, the calendar and progress text are filled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return log;
    }

    private static void tapToday(Activity log) {
        // Clicking a day cell in the activity's Caldroid calendar is how a day gets logged or
        // cleared.
        CaldroidFragment calendar = (CaldroidFragment) ((AppCompatActivity) log).getSupportFragmentManager()
                .findFragmentById(R.id.container);
        // Caldroid's pager cycles through a fixed set of fragments, so the current item modulo
        // their count gives the fragment on screen; with 4 pages, for example, item 1001 would
        // pick fragment 1.
        int page = calendar.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES;
        GridView grid = calendar.getFragments().get(page).getGridView();
        // Today's position in that page's date list is the grid index to click; indexOf gives -1
        // when today is not among the page's dates.
        int day = calendar.getDatePagerAdapters().get(page).getDatetimeList()
                .indexOf(CalendarHelper.convertDateToDateTime(new Date()));
        // Clicks through the grid so that Caldroid's item listener runs, and through it the
        // activity's date handling.
        grid.performItemClick(grid.getChildAt(day), day, day);
    }

    private static String progress(Activity log) {
        // The percentage text, which the day-logging test reads before and after each tap, such as
        // 28% and then 42%.
        return text(log.getWindow().getDecorView(), R.id.mastery_exercise_log_progress_tv_progress_text);
    }

    /** The message of the alert (not progress) dialog shown last, or null. */
    private static String alert() {
        String message = null;
        // Dialogs come back in the order they were shown, so the last match wins. ProgressDialog
        // is a subclass of AlertDialog, so it is excluded explicitly or a loading message would be
        // returned instead.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                message = shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        // Stays null while no alert has been shown, which waitFor polls on.
        return message;
    }

    private static String title(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    @Test
    public void listShowsProgressAndACheckboxMarksAnExercise() throws Exception {
        ListView list = exercises();
        // Rows 0 and 4 are section headers, so exercise rows are 1 to 3 and 5 onward. Row 5 is
        // exercise_4, which starts unchecked.
        assertEquals("Mastery Exercises", text(row(list, 0), R.id.mastery_exercise_header_item_tv_title));
        assertEquals("100%", text(row(list, 1), R.id.mastery_exercise_item_tv_progress_text));
        assertEquals("Super Mastery Exercises", text(row(list, 4), R.id.mastery_exercise_header_item_tv_title));
        assertEquals("Mark Complete", text(row(list, 5), R.id.mastery_exercise_item_cb_complete));
        check(list, 5);
        // Waits for both the stored flag and the rebuilt row, because the save and the list
        // refresh finish asynchronously.
        waitFor(() -> stored("4").has("exercise_4") && "Completed".equals(text(row(list, 5), R.id.mastery_exercise_item_cb_complete)));
        assertEquals("100%", text(row(list, 5), R.id.mastery_exercise_item_tv_progress_text));
    }

    @Test
    public void aCheckboxWhoseSaveFailsShowsItsSavedStateAgainAndAnExpiredSessionLogsOut() throws Exception {
        ListView list = exercises();
        // Port 1 on loopback refuses connections, so the checkbox save that follows fails.
        System.setProperty("usm.base_url", "http://127.0.0.1:1/app-2");
        // Uses the displayed child view here, because the box whose state is checked afterwards
        // has to be the one on screen.
        CheckBox box = list.getChildAt(2).findViewById(R.id.mastery_exercise_item_cb_complete);
        box.performClick();
        waitFor(() -> "We could not save your exercise, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> {
            // Advances the main looper 100 ms on each poll, so delayed UI work such as resetting
            // the box gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !((CheckBox) list.getChildAt(2).findViewById(R.id.mastery_exercise_item_cb_complete)).isChecked();
        });
        // Restores the working address, then drops the session cookies so the next save meets a
        // logged-out session and the app returns to LoginActivity.
        System.setProperty("usm.base_url", server.baseUrl());
        AppModelLocator.getInstance().persistentCookieStore.clear();
        check(list, 2);
        assertTrue(next() instanceof LoginActivity);
    }

    @Test
    public void afterARotationTheListShowsAgainAndRefreshReloadsIt() throws Exception {
        exercises();
        // recreate() rebuilds the activity as a rotation would, and the new instance has to load
        // its list again.
        Activity rotated = recreate();
        ListView list = rotated.findViewById(R.id.fragment_mas_exe_lv);
        waitFor(() -> list.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        // Marks exercise_4 done only on the server, so row 5 turns Completed only if the refresh
        // action fetches the data again.
        stored("4").add("exercise_4", new JsonParser().parse("{checked: 1}"));
        shadowOf(rotated).clickMenuItem(R.id.action_refresh_mastery_exercise);
        waitFor(() -> "Completed".equals(text(row(list, 5), R.id.mastery_exercise_item_cb_complete)));
    }

    @Test
    public void aTapOnADayLogsOrClearsItAndTheProgressFollows() throws Exception {
        // Row 6 is exercise_5. Each tap on today toggles it: the stored dates go from 2 to 3 as
        // the text goes from 28% to 42%, and a second tap takes both back.
        Activity log = log(exercises(), 6);
        assertEquals("28%", progress(log));
        tapToday(log);
        waitFor(() -> "42%".equals(progress(log)));
        assertEquals(3, stored("4").getAsJsonObject("exercise_5").getAsJsonArray("dates").size());
        tapToday(log);
        waitFor(() -> "28%".equals(progress(log)));
        assertEquals(2, stored("4").getAsJsonObject("exercise_5").getAsJsonArray("dates").size());
        // Presses Up before handing the log activity to leave.
        shadowOf(log).clickMenuItem(android.R.id.home);
        leave(log);
    }

    @Test
    public void finishingAModuleGraduatesToTheNextOne() throws Exception {
        // In the seed data, row 2 is the only open step of module 4, so checking it opens
        // GraduatingActivity. Its next action moves the member on to module 5.
        check(exercises(), 2);
        GraduatingActivity graduating = next();
        shadowOf(graduating).clickMenuItem(R.id.action_graduating_next);
        MainActivity main = next();
        waitFor(() -> main.findViewById(R.id.fragment_module_tv_module_title) != null);
        assertEquals("5. Gratitude", text(main.getWindow().getDecorView(), R.id.fragment_module_tv_module_title));
    }

    @Test
    public void finishingAModuleBeforeTheNextOneOpensGivesItsDate() throws Exception {
        nearlyDone("4", true);
        // A start date of today puts the next module's opening a week ahead. Finishing then shows
        // that date instead of graduating, and the active module stays 4.
        stored("4").addProperty("started", LocalDate.now().toString());
        tapToday(log(exercises(), 3));
        waitFor(() -> alert() != null);
        // The expected date uses US month names in the MMMM d, yyyy pattern to match the app's
        // message.
        assertEquals("Your next module will be activated on " + LocalDate.now().plusDays(7)
                .format(java.time.format.DateTimeFormatter.ofPattern("MMMM d, yyyy", java.util.Locale.US)), alert());
        assertEquals("4", server.member("101").get("active_module").getAsString());
    }

    @Test
    public void finishingALevelFirstAsksForFeedbackThenShowsTheCongratsAndOpensTheNextLevel() throws Exception {
        // Module 6 keeps its worksheet open. Checking it ends the level, and with no
        // feedback_level stored the feedback screen comes first.
        nearlyDone("6", false);
        check(exercises(), 2);
        Activity feedback = next();
        // The rating of 8 is what the save button stores as feedback.nps_scope, which is checked
        // below.
        feedback.findViewById(R.id.activity_feedback_rb_8).performClick();
        feedback.findViewById(R.id.activity_feedback_button_save).performClick();
        CongratsActivity congrats = next();
        waitFor(() -> "Congrats Level-2".equals(title(congrats)));
        assertEquals(8, server.data.getAsJsonObject("mastery").getAsJsonObject("members").getAsJsonObject("101")
                .getAsJsonObject("feedback").get("nps_scope").getAsInt());
        shadowOf(congrats).clickMenuItem(R.id.action_congrats_close);
        MainActivity main = next();
        waitFor(() -> main.findViewById(R.id.fragment_module_tv_module_title) != null);
        // Closing the congrats page returns to the module screen, now on module 7.
        assertEquals("7. Momentum", text(main.getWindow().getDecorView(), R.id.fragment_module_tv_module_title));
    }

    @Test
    public void finishingALevelAfterTheFeedbackShowsItsCongrats() throws Exception {
        nearlyDone("6", true);
        // With feedback_level set to 1, finishing the level skips the feedback screen and goes
        // straight to the Congrats Level-2 page.
        server.data.getAsJsonObject("mastery").getAsJsonObject("members").getAsJsonObject("101").addProperty("feedback_level", 1);
        tapToday(log(exercises(), 3));
        CongratsActivity congrats = next();
        waitFor(() -> "Congrats Level-2".equals(title(congrats)));
    }

    @Test
    public void theCongratsPageTakesAnEmptyThumbnailAndCallsAFileItHasNotLoadedNotFound() throws Exception {
        logIn("jane@example.com", "secret1");
        JsonObject page = server.data.getAsJsonObject("mastery").getAsJsonObject("congrats");
        // An empty thumbnail for the second quote must not stop the other images, so the mind
        // movie image still gets a drawable.
        page.addProperty("quote_2_thumb", "");
        // Static field set before the activity starts; the intent itself carries no extras.
        CongratsActivity.congratsId = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CongratsActivity.class);
        ImageView mindMovie = start(intent).findViewById(R.id.congrats_image_mm);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return mindMovie.getDrawable() != null;
        });
        // Without video_file the page load fails with the toast. Tapping a quote image whose file
        // never loaded then reports File not found.
        page.remove("video_file");
        CongratsActivity unloaded = start(intent);
        waitFor(() -> "We could not load your Congrats, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        unloaded.findViewById(R.id.congrats_img_quotes1).performClick();
        assertEquals("File not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCongratsRowOfTheModuleListOpensTheLevelsPageAndItsDownloads() throws Exception {
        // Static flag set before login, ahead of opening CongratsActivity from the module list.
        CongratsActivity.fromMainFeedBackActivity = true;
        MainActivity main = logIn("jane@example.com", "secret1");
        waitFor(() -> main.findViewById(R.id.fragment_module_tv_module_title) != null);
        shadowOf(main).clickMenuItem(R.id.action_select_module);
        ListView modules = next().findViewById(R.id.fragment_module_selection_list_view);
        // Waits for more than one row, because the selection list fills after loading.
        waitFor(() -> modules.getAdapter() != null && modules.getAdapter().getCount() > 1);
        int row = 0;
        // Scans to the first row whose Module is flagged as a congrats entry.
        while (!((Module) modules.getAdapter().getItem(row)).isCongrats) {
            row++;
        }
        modules.performItemClick(null, row, row);
        CongratsActivity congrats = next();
        waitFor(() -> "Congrats Level-1".equals(title(congrats)));
        // Masks the display options so that only the Up flag is compared.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, congrats.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        ImageView quotes = congrats.findViewById(R.id.congrats_img_quotes1);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return quotes.getDrawable() != null;
        });
        // Tapping the loaded quote image queues its download, which becomes request 0.
        quotes.performClick();
        DownloadManager downloads = (DownloadManager) congrats.getSystemService(Activity.DOWNLOAD_SERVICE);
        // Repeats the certificate tap and choice of item 1 until DownloadManager holds two
        // requests, the second being the PDF.
        waitFor(() -> { // the PDF's link may still be on its way: "please try later"
            congrats.findViewById(R.id.congrats_image_certificate).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            return shadowOf(downloads).getRequestCount() == 2;
        });
        // Both files are expected under the files path beside app-2 on the same server.
        assertEquals(server.baseUrl().replace("app-2", "files/congrats-quote1.png"),
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertEquals(server.baseUrl().replace("app-2", "files/congrats-certificate.pdf"),
                shadowOf(shadowOf(downloads).getRequest(1)).getUri().toString());
    }
}
