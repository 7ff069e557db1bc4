/*
 * Robolectric tests of the journal and weekly action screens reached from the module screen's
 * buttons. openList logs in, clicks the button and rebuilds the list activity from the captured
 * intent in an ActivityController, so tests can pause, resume and recreate it. A reload is
 * detected when the adapter object changes: reloaded keeps the old adapter, runs the action, waits
 * for a new one, then checks the row count. Server state is the fake server's JSON under notes,
 * member 101, the kind and module "4". Tests seed it through storeJournal or the mastery tree and
 * read it back through stored.
 */
package com.lannemex.usm.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannemex.usm.AppTest;
import com.lannemex.usm.R;
import com.lannemex.usm.modules.MainActivity;
import com.lannemex.usm.modules.masteryexercise.GraduatingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Journal and weekly actions of Jane's active module (4), from the module screen's buttons. */
public class NotesTest extends AppTest {

    /** Logs Jane in, taps the module screen's button and keeps the list screen it opens. */
    private ActivityController<Activity> openList(int button) throws Exception {
        MainActivity main = logIn("jane@example.com", "secret1");
        // Waits until the main screen actually holds the button before clicking it.
        waitFor(() -> main.findViewById(button) != null);
        main.findViewById(button).performClick();
        // A one-element array lets the lambda store the captured intent, since a lambda may only
        // read effectively final locals.
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent[0].getComponent().getClassName());
        // setup runs the activity through create, start and resume, so the first load begins.
        return Robolectric.buildActivity(type, intent[0]).setup();
    }

    /** The list once its first load is shown. */
    private ListView shown(ActivityController<Activity> list, int id) {
        ListView lv = list.get().findViewById(id);
        // A non-null adapter marks the first load as shown.
        waitFor(() -> lv.getAdapter() != null);
        return lv;
    }

    /** Runs the action and waits for the list to show the load that follows it. */
    private ListView reloaded(ListView lv, int count, Runnable action) {
        // Only a new adapter object counts as a reload; refilling the old adapter in place would
        // never satisfy the wait.
        Object old = lv.getAdapter();
        action.run();
        waitFor(() -> lv.getAdapter() != old);
        // For weekly actions, two seeded rows plus one added action give a count of 3.
        assertEquals(count, lv.getAdapter().getCount());
        return lv;
    }

    private static View row(ListView lv, int i) {
        // Passing no convertView builds a fresh row, so the row reflects the adapter's current
        // data.
        return lv.getAdapter().getView(i, null, lv);
    }

    /** Saves through the menu, waits for the screen to close, and returns to the list, which reloads on resume. */
    private void saveAndReturn(Activity editor, int save, ActivityController<Activity> list) {
        shadowOf(editor).clickMenuItem(save);
        // A finishing editor shows that the save was accepted; on validation errors it stays open.
        waitFor(editor::isFinishing);
        // Pausing and resuming the list stands in for coming back from the editor and starts the
        // reload that reloaded waits for.
        list.pause().resume();
    }

    private static void longPressYes(ListView lv, int i) {
        // The listener is called directly with a null view; the positive button of the
        // confirmation dialog then confirms the deletion.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private JsonArray stored(String kind) {
        JsonObject mine = server.data.getAsJsonObject("notes").getAsJsonObject("101");
        // Returns an empty array when the kind or the module "4" entry is absent, so size checks
        // give 0 instead of throwing.
        return mine.has(kind) && mine.getAsJsonObject(kind).has("4") ? mine.getAsJsonObject(kind).getAsJsonArray("4") : new JsonArray();
    }

    /**
     * Replaces the member's whole journal with a single module 4 entry whose jeid is 7; tests call
     * it before openList so the first load shows the entry.
     */
    private void storeJournal(String title, String text) {
        JsonObject entry = new JsonObject();
        entry.addProperty("jeid", "7");
        entry.addProperty("title", title);
        entry.addProperty("text", text);
        entry.addProperty("time", "Mar 3, 2026 9:00 AM");
        JsonObject journal = new JsonObject();
        journal.add("4", new JsonArray());
        journal.getAsJsonArray("4").add(entry);
        server.data.getAsJsonObject("notes").getAsJsonObject("101").add("journal", journal);
    }

    @Test
    public void journalStartsEmptyAndListsANewEntry() throws Exception {
        ActivityController<Activity> list = openList(R.id.fragment_module_btn_journal);
        ListView lv = shown(list, R.id.fragment_journal_lv);
        // An empty journal prompts the member with a toast on its first load.
        assertEquals("Click + sign to create your first Journal.", ShadowToast.getTextOfLatestToast());
        shadowOf(list.get()).clickMenuItem(R.id.action_add_new_journal);
        Activity editor = next();
        type(editor, R.id.fragment_add_journal_et_title, "Monday");
        type(editor, R.id.fragment_add_journal_et_message, "Finished the worksheet.");
        View row = row(reloaded(lv, 1, () -> saveAndReturn(editor, R.id.action_save_journal, list)), 0);
        assertEquals("Monday", text(row, R.id.journal_item_tv_title));
        // The date is filled in by the app, so only its presence is checked.
        assertFalse(text(row, R.id.journal_item_tv_date).isEmpty());
        // The text reached the fake server, not just the list.
        assertEquals("Finished the worksheet.", stored("journal").get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void journalEntryOpensReadOnlyAndSavesAfterEdit() throws Exception {
        storeJournal("Monday", "Finished the worksheet.");
        ActivityController<Activity> list = openList(R.id.fragment_module_btn_journal);
        ListView lv = shown(list, R.id.fragment_journal_lv);
        lv.performItemClick(null, 0, 0);
        Activity editor = next();
        assertEquals("Finished the worksheet.", text(editor.getWindow().getDecorView(), R.id.fragment_add_journal_et_message));
        // An existing entry opens read-only until the edit menu item makes the message focusable.
        assertFalse(editor.findViewById(R.id.fragment_add_journal_et_message).isFocusable());
        shadowOf(editor).clickMenuItem(R.id.action_edit_journal);
        assertTrue(editor.findViewById(R.id.fragment_add_journal_et_message).isFocusable());
        type(editor, R.id.fragment_add_journal_et_title, "Monday evening");
        reloaded(lv, 1, () -> saveAndReturn(editor, R.id.action_save_journal, list));
        assertEquals("Monday evening", text(row(lv, 0), R.id.journal_item_tv_title));
    }

    @Test
    public void afterARotationTheJournalRefreshesAndAnEntryStillEditsAndSaves() throws Exception {
        storeJournal("Monday", "Finished the worksheet.");
        ActivityController<Activity> list = openList(R.id.fragment_module_btn_journal);
        shown(list, R.id.fragment_journal_lv);
        // recreate returns the same controller, so list.get() now yields the rebuilt screen, whose
        // first load shown waits for.
        ListView lv = shown(list.recreate(), R.id.fragment_journal_lv);
        reloaded(lv, 1, () -> shadowOf(list.get()).clickMenuItem(R.id.action_refresh_journal));
        lv.performItemClick(null, 0, 0);
        next();
        // The recreated editor must still be read-only, then editable after the menu item.
        Activity editor = recreate();
        assertFalse(editor.findViewById(R.id.fragment_add_journal_et_message).isFocusable());
        shadowOf(editor).clickMenuItem(R.id.action_edit_journal);
        type(editor, R.id.fragment_add_journal_et_title, "Monday evening");
        reloaded(lv, 1, () -> saveAndReturn(editor, R.id.action_save_journal, list));
        assertEquals("Monday evening", text(row(lv, 0), R.id.journal_item_tv_title));
    }

    @Test
    public void journalEntryIsDeletedAfterLongPressAndYes() throws Exception {
        storeJournal("Monday", "Finished the worksheet.");
        ListView lv = shown(openList(R.id.fragment_module_btn_journal), R.id.fragment_journal_lv);
        assertEquals(1, lv.getAdapter().getCount());
        // Deleting the only entry reloads an empty list and empties the server array.
        reloaded(lv, 0, () -> longPressYes(lv, 0));
        assertEquals(0, stored("journal").size());
    }

    @Test
    public void journalWithoutTitleIsNotSaved() throws Exception {
        ActivityController<Activity> list = openList(R.id.fragment_module_btn_journal);
        shadowOf(list.get()).clickMenuItem(R.id.action_add_new_journal);
        Activity editor = next();
        type(editor, R.id.fragment_add_journal_et_message, "No title here.");
        shadowOf(editor).clickMenuItem(R.id.action_save_journal);
        assertEquals("Journal title is required.", ShadowToast.getTextOfLatestToast());
        // Without a title the editor stays open and nothing is stored.
        assertFalse(editor.isFinishing());
        assertEquals(0, stored("journal").size());
    }

    @Test
    public void weeklyActionsListAndANewRatedAction() throws Exception {
        ActivityController<Activity> list = openList(R.id.fragment_module_btn_weekly_actions);
        ListView lv = shown(list, R.id.fragment_weekly_actions_lv);
        // The seeded data holds two actions; the first is rated 3, and a new action is appended at
        // index 2.
        assertEquals("Spend the first ten minutes of each day on my main goal", text(row(lv, 0), R.id.weekly_actions_item_tv_title));
        assertEquals(3f, rating(row(lv, 0)), 0);
        shadowOf(list.get()).clickMenuItem(R.id.action_add_new_weekly_action);
        Activity editor = next();
        type(editor, R.id.fragment_weekly_action_et_add_update, "Walk after lunch");
        ((RatingBar) editor.findViewById(R.id.fragment_weekly_action_rating_bar_for_add_update)).setRating(4);
        reloaded(lv, 3, () -> saveAndReturn(editor, R.id.action_save_weekly_actions, list));
        assertEquals("Walk after lunch", text(row(lv, 2), R.id.weekly_actions_item_tv_title));
        assertEquals(4f, rating(row(lv, 2)), 0);
    }

    @Test
    public void weeklyActionIsEditedAndRated() throws Exception {
        ActivityController<Activity> list = openList(R.id.fragment_module_btn_weekly_actions);
        ListView lv = shown(list, R.id.fragment_weekly_actions_lv);
        // Row 1 holds the second seeded action, which is edited and rerated to 5.
        lv.performItemClick(null, 1, 1);
        Activity editor = next();
        assertEquals("Keep my phone in another room while I work", text(editor.getWindow().getDecorView(), R.id.fragment_weekly_action_et_add_update));
        type(editor, R.id.fragment_weekly_action_et_add_update, "Keep my phone in a drawer");
        ((RatingBar) editor.findViewById(R.id.fragment_weekly_action_rating_bar_for_add_update)).setRating(5);
        reloaded(lv, 2, () -> saveAndReturn(editor, R.id.action_save_weekly_actions, list));
        assertEquals("Keep my phone in a drawer", text(row(lv, 1), R.id.weekly_actions_item_tv_title));
        assertEquals(5f, rating(row(lv, 1)), 0);
    }

    @Test
    public void aWeeklyActionSaveThatCompletesTheModuleLeadsToGraduation() throws Exception {
        ActivityController<Activity> list = openList(R.id.fragment_module_btn_weekly_actions);
        shown(list, R.id.fragment_weekly_actions_lv);
        JsonObject done = new JsonObject();
        done.addProperty("checked", 1);
        // Marks exercise_2 of module 4 as checked in the mastery data after the list has loaded;
        // the following save then opens GraduatingActivity instead of returning to the list.
        server.data.getAsJsonObject("mastery").getAsJsonObject("members").getAsJsonObject("101")
                .getAsJsonObject("modules").getAsJsonObject("4").add("exercise_2", done);
        shadowOf(list.get()).clickMenuItem(R.id.action_add_new_weekly_action);
        Activity editor = next();
        type(editor, R.id.fragment_weekly_action_et_add_update, "Plan tomorrow tonight");
        shadowOf(editor).clickMenuItem(R.id.action_save_weekly_actions);
        assertTrue(next() instanceof GraduatingActivity);
    }

    @Test
    public void afterARotationWeeklyActionsRefreshAndAnActionStillSaves() throws Exception {
        ActivityController<Activity> list = openList(R.id.fragment_module_btn_weekly_actions);
        shown(list, R.id.fragment_weekly_actions_lv);
        ListView lv = shown(list.recreate(), R.id.fragment_weekly_actions_lv);
        // After recreation the latest dialog must not be left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        reloaded(lv, 2, () -> shadowOf(list.get()).clickMenuItem(R.id.action_refresh_weekly_action));
        lv.performItemClick(null, 1, 1);
        next();
        Activity editor = recreate();
        type(editor, R.id.fragment_weekly_action_et_add_update, "Keep my phone in a drawer");
        reloaded(lv, 2, () -> saveAndReturn(editor, R.id.action_save_weekly_actions, list));
        assertEquals("Keep my phone in a drawer", text(row(lv, 1), R.id.weekly_actions_item_tv_title));
    }

    @Test
    public void weeklyActionIsDeletedAfterLongPressAndYes() throws Exception {
        ListView lv = shown(openList(R.id.fragment_module_btn_weekly_actions), R.id.fragment_weekly_actions_lv);
        // Deleting row 0 leaves one row, and the former second action moves to index 0.
        reloaded(lv, 1, () -> longPressYes(lv, 0));
        assertEquals("Keep my phone in another room while I work", text(row(lv, 0), R.id.weekly_actions_item_tv_title));
    }

    private static float rating(View row) {
        // Reads the star rating shown in a list row.
        return ((RatingBar) row.findViewById(R.id.fragment_weekly_action_rating_bar)).getRating();
    }
}
