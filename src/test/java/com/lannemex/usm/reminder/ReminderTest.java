/*
 * Robolectric tests of Jane's reminder list and the add and edit form it opens. Each test starts
 * at openReminders, which logs in and opens the list from the module screen. The helpers then
 * drive the form's date calendar, time picker and type dialog. Results are checked on the screen
 * and in the stub server's data: own() is Jane's reminder record, and stored() is the array under
 * module key "4" in it, the one the list shows. Some tests change that data before the screen
 * reads it, to set up an inactive profile, blocked texts or a changed title.
 */
package com.lannemex.usm.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannemex.usm.AppTest;
import com.lannemex.usm.DateTimeActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.modules.MainActivity;
import com.lannemex.usm.modules.reminder.ReminderActivity;
import com.lannemex.usm.modules.reminder.ReminderDateActivity;
import com.roomorama.caldroid.CaldroidFragment;

import hirondelle.date4j.DateTime;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

public class ReminderTest extends AppTest {
    /**
     * Computed once in the default time zone. Every picked day is relative to it, so the tests do
     * not depend on the calendar date.
     */
    private static final DateTime TODAY = DateTime.today(TimeZone.getDefault());
    /**
     * Set by openReminders and set again after a recreate, because the old activity's views are
     * gone.
     */
    private ReminderActivity list;
    private ListView lv;

    /**
     * Jane's record under the "reminders" key of the stub data, found by her member id 101.
     */
    private JsonObject own() {
        return server.data.getAsJsonObject("reminders").getAsJsonObject("101");
    }

    private JsonArray stored() {
        return own().getAsJsonObject("modules").getAsJsonArray("4");
    }

    /** Jane's module screen, its Reminders button, and the loaded list. */
    private void openReminders() throws Exception {
        MainActivity main = logIn("jane@example.com", "secret1");
        waitFor(() -> main.findViewById(R.id.fragment_module_btn_reminder) != null);
        main.findViewById(R.id.fragment_module_btn_reminder).performClick();
        list = next();
        lv = list.findViewById(R.id.fragment_reminder_lv);
        waitFor(() -> lv.getAdapter() != null);
    }

    /**
     * Builds the row straight from the adapter with no recycled view, so it works whether or not
     * the list has laid out. It joins date and title with " | ", as in "Mar 4, 2030 9:00 PM | Read
     * my focus list out loud".
     */
    private String row(int position) {
        View row = lv.getAdapter().getView(position, null, lv);
        return text(row, R.id.reminder_item_tv_date) + " | " + text(row, R.id.reminder_item_tv_title);
    }

    /** Taps the days in the calendar the date button opens, then Done. */
    private void pickDates(Activity form, DateTime... days) throws Exception {
        form.findViewById(R.id.fragment_add_reminder_btn_date).performClick();
        ReminderDateActivity picker = next();
        // Days are tapped while the form waits behind the picker; Done then carries them back.
        tap(picker, days);
        shadowOf(picker).clickMenuItem(R.id.action_reminder_date_done);
        leave(picker);
    }

    private static void tap(ReminderDateActivity picker, DateTime... days) {
        CaldroidFragment cal = (CaldroidFragment) picker.getSupportFragmentManager().findFragmentById(R.id.container);
        // The pager's current item can be larger than the number of page fragments, so the modulo
        // maps it onto the fragment and adapter lists.
        int page = cal.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES;
        GridView grid = cal.getFragments().get(page).getGridView();
        for (DateTime day : days) {
            int pos = 0;
            // Searches the shown page's date list for the day. A day not on that page runs past
            // the end and throws IndexOutOfBoundsException.
            while (!cal.getDatePagerAdapters().get(page).getDatetimeList().get(pos).isSameDayAs(day)) {
                pos++;
            }
            // Assumes the grid's child at a position is the cell for the date at the same index.
            grid.performItemClick(grid.getChildAt(pos), pos, pos);
        }
    }

    private DateTimeActivity time(Activity form) throws Exception {
        form.findViewById(R.id.fragment_add_reminder_btn_time).performClick();
        return next();
    }

    private static void done(Activity picker) {
        // The time picker screen uses the same Done menu id as the calendar, so this serves both.
        shadowOf(picker).clickMenuItem(R.id.action_reminder_date_done);
    }

    private static void pickType(Activity form, int which) {
        form.findViewById(R.id.fragment_add_reminder_btn_type).performClick();
        // Item 0 is saved with delivery_type 2, which the edit test shows as Email. Item 1 is Cell
        // Phone Text.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
    }

    private static String formText(Activity form, int id) {
        return text(form.getWindow().getDecorView(), id);
    }

    private static String alert() {
        // Reads the platform message view of the latest dialog, which works for both dialog
        // classes the tests meet.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listShowsEachReminderWithItsSoonDateAndTime() throws Exception {
        openReminders();
        // The seeded data holds one reminder for Jane.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Mar 4, 2030 9:00 PM | Read my focus list out loud", row(0));
    }

    @Test
    public void addSavesTextDatesTimeAndType() throws Exception {
        openReminders();
        shadowOf(list).clickMenuItem(R.id.action_add_new_reminder);
        Activity form = next();
        type(form, R.id.fragment_add_reminder_et_message, "Walk at sunset");
        // Two days are picked, tomorrow and three days on, to check that several dates are saved.
        pickDates(form, TODAY.plusDays(1), TODAY.plusDays(3));
        DateTimeActivity picker = time(form);
        TimePicker time = picker.findViewById(R.id.date_time_picker);
        time.setHour(21);
        // 21:05 is expected as 9:05 PM on the form and as hour 9 with PM on the server.
        time.setMinute(5);
        done(picker);
        assertEquals("9:05 PM", formText(form, R.id.fragment_add_reminder_tv_time));
        pickType(form, 0);
        shadowOf(form).clickMenuItem(R.id.action_save_reminder);
        waitFor(form::isFinishing);
        // The new reminder is appended after the seeded one, at index 1.
        JsonObject saved = stored().get(1).getAsJsonObject();
        assertEquals("Walk at sunset", saved.get("value").getAsString());
        // Dates are stored comma-separated as YYYY-MM-DD and compared as sets, so their order does
        // not matter.
        assertEquals(new HashSet<>(Arrays.asList(TODAY.plusDays(1).format("YYYY-MM-DD"), TODAY.plusDays(3).format("YYYY-MM-DD"))),
                new HashSet<>(Arrays.asList(saved.get("date").getAsString().split(","))));
        // The hour is stored in 12-hour form (9, not 21), and the minute as a zero-padded string
        // ("05").
        assertEquals("9 05 PM 2", saved.get("hour").getAsInt() + " " + saved.get("minute").getAsString() + " "
                + saved.get("ampm").getAsString() + " " + saved.get("delivery_type").getAsString());
        shadowOf(list).clickMenuItem(R.id.action_refresh_reminder);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        // Only the end is checked because the date part depends on today; the row text is the
        // failure message.
        assertTrue(row(1), row(1).endsWith("9:05 PM | Walk at sunset"));
    }

    @Test
    public void afterARotationTheListRefreshesAndTheAddFormStillSaves() throws Exception {
        openReminders();
        list = recreate();
        lv = list.findViewById(R.id.fragment_reminder_lv);
        waitFor(() -> lv.getAdapter() != null);
        // The stored title is changed directly, so only a fresh fetch after the refresh can show
        // it.
        stored().get(0).getAsJsonObject().addProperty("value", "Read my focus list twice");
        shadowOf(list).clickMenuItem(R.id.action_refresh_reminder);
        waitFor(() -> row(0).endsWith("| Read my focus list twice"));
        shadowOf(list).clickMenuItem(R.id.action_add_new_reminder);
        // The started form is taken off the queue before it is recreated.
        next();
        Activity form = recreate();
        type(form, R.id.fragment_add_reminder_et_message, "Stretch");
        pickDates(form, TODAY.plusDays(2));
        // The time picker is accepted as it opens, which gives the form a time so the save is not
        // refused.
        done(time(form));
        pickType(form, 0);
        shadowOf(form).clickMenuItem(R.id.action_save_reminder);
        waitFor(form::isFinishing);
        assertEquals("Stretch", stored().get(1).getAsJsonObject().get("value").getAsString());
    }

    @Test
    public void aRotatedCalendarIsShownOnceAndKeepsTheTappedDate() throws Exception {
        openReminders();
        shadowOf(list).clickMenuItem(R.id.action_add_new_reminder);
        Activity form = next();
        form.findViewById(R.id.fragment_add_reminder_btn_date).performClick();
        ReminderDateActivity picker = next();
        tap(picker, TODAY.plusDays(2));
        picker = recreate();
        // After the recreate, only one fragment is present, so the calendar is not added a second
        // time.
        assertEquals(1, picker.getSupportFragmentManager().getFragments().size());
        done(picker);
        // The expected text is the tapped day formatted as "MMM dd" in the default locale and time
        // zone.
        assertEquals(new SimpleDateFormat("MMM dd").format(new Date(TODAY.plusDays(2).getMilliseconds(TimeZone.getDefault()))),
                formText(form, R.id.fragment_add_reminder_tv_date));
    }

    @Test
    public void editKeepsThePmTimeAndTheReminderOwnType() throws Exception {
        openReminders();
        // an earlier visit to the add screen picks Cell Phone Text and leaves
        shadowOf(list).clickMenuItem(R.id.action_add_new_reminder);
        // This visit sets the type dialog to item 1 and leaves through Up without saving.
        Activity earlier = next();
        pickType(earlier, 1);
        shadowOf(earlier).clickMenuItem(android.R.id.home);
        // Tapping row 0 opens the form on the existing reminder.
        lv.performItemClick(null, 0, 0);
        Activity form = next();
        // The form shows the reminder's own type, not the one picked on the earlier visit.
        assertEquals("Email", formText(form, R.id.fragment_add_reminder_tv_message_type));
        done(time(form));
        // Accepting the picker unchanged keeps the stored evening time as 9:00 PM.
        assertEquals("9:00 PM", formText(form, R.id.fragment_add_reminder_tv_time));
        type(form, R.id.fragment_add_reminder_et_message, "Read my focus list twice");
        shadowOf(form).clickMenuItem(R.id.action_save_reminder);
        waitFor(form::isFinishing);
        JsonObject saved = stored().get(0).getAsJsonObject();
        // Joins the saved fields into one string, "Read my focus list twice 9:00 PM 2". This
        // checks that the PM and type 2 survive the edit.
        assertEquals("Read my focus list twice 9:00 PM 2", saved.get("value").getAsString() + " " + saved.get("hour").getAsInt()
                + ":" + saved.get("minute").getAsString() + " " + saved.get("ampm").getAsString() + " " + saved.get("delivery_type").getAsString());
    }

    @Test
    public void longPressAndYesDeletesAndTheEmptyListSaysHowToAdd() throws Exception {
        openReminders();
        // The listener is called directly with a null view, so only the position matters.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> lv.getAdapter().getCount() == 0);
        assertEquals(0, stored().size());
        // The empty list shows this hint as a toast.
        assertEquals("Click + sign to create your first Reminder.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inactiveProfileGivesTheWarningOnAddEditAndDelete() throws Exception {
        // The stub data holds the flag as the string "0".
        own().addProperty("profileActive", "0");
        openReminders();
        String warning = RuntimeEnvironment.getApplication().getString(R.string.warning_inactive_profile);
        shadowOf(list).clickMenuItem(R.id.action_add_new_reminder);
        assertEquals(warning, alert());
        ShadowDialog.getLatestDialog().dismiss();
        lv.performItemClick(null, 0, 0);
        assertEquals(warning, alert());
        ShadowDialog.getLatestDialog().dismiss();
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        assertEquals(warning, alert());
        // None of the three actions starts the form.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The long press deleted nothing.
        assertEquals(1, stored().size());
    }

    @Test
    public void smsWarningUntilDontRemindMeAndTheServerRefusesText() throws Exception {
        own().addProperty("smsAllow", "0");
        // The expected text comes from the seeded data, so the test does not depend on its
        // wording.
        String message = own().get("smsAllowMessage").getAsString();
        openReminders();
        // Opening the list shows the SMS warning.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(list).clickMenuItem(R.id.action_refresh_reminder);
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        // After the positive button, the refresh shows only its loading dialog and no new warning.
        assertEquals(loading, ShadowDialog.getLatestDialog());
        // a text message reminder: the server's message, and the screen stays open
        shadowOf(list).clickMenuItem(R.id.action_add_new_reminder);
        Activity form = next();
        type(form, R.id.fragment_add_reminder_et_message, "Breathe");
        pickDates(form, TODAY);
        done(time(form));
        pickType(form, 1);
        shadowOf(form).clickMenuItem(R.id.action_save_reminder);
        // The refusal comes in an appcompat AlertDialog, a different class from the loading
        // dialog, which is how the wait tells it apart.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals(message, alert());
        // After the refusal, the form stays open so the reminder can be changed.
        assertFalse(form.isFinishing());
    }

    @Test
    public void saveWithoutTimeSaysTimeIsRequired() throws Exception {
        openReminders();
        shadowOf(list).clickMenuItem(R.id.action_add_new_reminder);
        Activity form = next();
        type(form, R.id.fragment_add_reminder_et_message, "Stretch");
        pickDates(form, TODAY.plusDays(2));
        pickType(form, 0);
        shadowOf(form).clickMenuItem(R.id.action_save_reminder);
        // The time button was never used, so the save is refused on the form.
        assertEquals("Time is required.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // lastCall keys calls by their first path segment, so null means no save call reached the
        // server.
        assertNull(server.lastCall("reminders-save"));
    }
}
