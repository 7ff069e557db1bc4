/*
 * Exercises the member list, message sending, the notification mailboxes and the new-message alarm
 * through Robolectric, with member 101 logged in against the backend in the inherited server
 * field. Tests open a drawer entry with logInAndOpen, wait on list adapters with rows, and switch
 * mailboxes through the options menu's chooser dialog. Results are checked both on screen and in
 * the server's messaging JSON. The @Before step resets NotificationFragment's static mailbox name,
 * which recreating activities does not reset. answer() puts an extra GET route ahead of the
 * existing ones to feed replies that the seed data lacks.
 */
package com.lannemex.usm.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannemex.usm.AppTest;
import com.lannemex.usm.R;
import com.lannemex.usm.model.Contact;
import com.lannemex.usm.modules.MainActivity;
import com.lannemex.usm.more.MemberDetailActivity;
import com.lannemex.usm.notification.ContactListActivity;
import com.lannemex.usm.notification.MessageSendActivity;
import com.lannemex.usm.notification.NotificationDetailActivity;
import com.lannemex.usm.notification.NotificationFragment;
import com.lannemex.usm.notification.NotificationIntentService;
import com.lannemex.usm.stub.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/** Members, private messages, mailboxes and the new-message alert, from Jane's login. */
public class MessagesTest extends AppTest {
    /**
     * The MainActivity from the latest login; header and pickMailbox read it, so a test has to log
     * in before calling them.
     */
    private MainActivity main;

    @Before
    public void firstMailbox() throws Exception {
        // Reflection reaches the private static field, and null is passed as the target because
        // the field is static.
        Field box = NotificationFragment.class.getDeclaredField("currentMailBoxName");
        box.setAccessible(true);
        box.set(null, "new_inbox");
    }

    private void logInAndOpen(int drawerItem) throws Exception {
        main = logIn("jane@example.com", "secret1");
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the drawer handler directly instead of opening the drawer, then idles the main
        // looper so the fragment switch completes.
        main.onNavigationItemSelected(nav.getMenu().findItem(drawerItem));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list once its adapter holds the count of rows. */
    private ListView rows(Activity activity, int id, int count) {
        ListView list = activity.findViewById(id);
        // Requiring the exact count also waits out in-between states, such as the adapter during a
        // reload.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static String row(ListView list, int position, int id) {
        // Builds the row view from the adapter, so the text reflects current data even for rows
        // not laid out.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    private String header() {
        // Shows the mailbox name with a count in brackets, such as Private Message - New (1).
        return text(main.getWindow().getDecorView(), R.id.fragment_notification_tv_mailboxes);
    }

    private void pickMailbox(int index, String header) {
        // Opens the mailbox chooser. Index 0 is the new private messages, and 1 to 4 follow the
        // headers array in readEveryMailbox.
        shadowOf(main).clickMenuItem(R.id.action_mailboxes_notification);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        // The mailbox's messages load asynchronously, so the header text is the signal that the
        // switch is done.
        waitFor(() -> header().equals(header));
    }

    private <T extends Activity> T openRow(int position) throws Exception {
        // Requires exactly one row in the current mailbox before the position is clicked.
        rows(main, R.id.fragment_notification_lv, 1).performItemClick(null, position, position);
        return next();
    }

    private JsonArray threads() {
        // Each thread holds posts with from, to, title and text, and a newly sent message shows up
        // as the last thread.
        return server.data.getAsJsonObject("messaging").getAsJsonArray("threads");
    }

    /** Fires MainActivity's alarm as the host would, and waits until the service has stopped. */
    private void fireAlarm() {
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Takes the PendingIntent of the next scheduled alarm, set up by MainActivity at login,
        // and starts NotificationIntentService with its saved intent as the alarm would, using
        // start flags 0 and start id 1.
        ServiceController<NotificationIntentService> service = Robolectric.buildService(NotificationIntentService.class,
                shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent()).create().startCommand(0, 1);
        // The service stops itself once its check is done. Waiting for that keeps successive
        // alarms from overlapping.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /** Makes the stand-in answer GET calls to the path with the JSON, before its own routes. */
    private void answer(String path, String json) throws Exception {
        server.route("GET", path, request -> new JsonParser().parse(json).getAsJsonObject());
        Field routes = BackendServer.class.getDeclaredField("routes");
        routes.setAccessible(true);
        // Rotating by one moves the last route to the front. The route just added is at the end,
        // so it is matched before the existing route for the same path.
        Collections.rotate((List<?>) routes.get(server), 1);
    }

    private long alerts(String message) {
        // Counts every shown alert with exactly this message, so an alert repeated for the same
        // count would make it 2.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
    }

    @Test
    public void browseSearchAndRefreshMembers() throws Exception {
        logInAndOpen(R.id.nav_member);
        // Three active members are seeded, and each row reads as nickname from country.
        ListView list = rows(main, R.id.fragment_members_lv, 3);
        assertEquals("ANDY from Kenya", row(list, 0, R.id.contact_profile_item_tv_name));
        assertEquals("Money", row(list, 0, R.id.contact_profile_item_tv_course_topic));
        // Filtering happens as the text is typed, and "an" leaves two of the three rows.
        type(main, R.id.fragment_members_et_search, "an");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("AnnaK from Chile", row(list, 1, R.id.contact_profile_item_tv_name));
        // Cancel clears the search field and brings back every member.
        main.findViewById(R.id.fragment_members_btn_cancel).performClick();
        assertEquals("", text(main.getWindow().getDecorView(), R.id.fragment_members_et_search));
        assertEquals(3, list.getAdapter().getCount());
        // Deactivating member 105 on the server removes its row only once the refresh action
        // reloads, leaving 2.
        server.data.getAsJsonObject("messaging").getAsJsonObject("members").getAsJsonObject("105").addProperty("active", false);
        shadowOf(main).clickMenuItem(R.id.action_refresh_memeber);
        rows(main, R.id.fragment_members_lv, 2);
    }

    @Test
    public void sendMessageToMemberNeedsMessage() throws Exception {
        logInAndOpen(R.id.nav_member);
        rows(main, R.id.fragment_members_lv, 3).performItemClick(null, 1, 1);
        MessageSendActivity send = next();
        assertEquals("AnnaK", send.getSupportActionBar().getTitle());
        // Only a title is typed, so the send stops with a toast and the screen stays open.
        type(send, R.id.fragment_notification_send_message_et_title, "Coffee chat");
        shadowOf(send).clickMenuItem(R.id.action_notification_send_message_send);
        assertEquals("Message is required.", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
        type(send, R.id.fragment_notification_send_message_et_message, "Thursday at eight?");
        shadowOf(send).clickMenuItem(R.id.action_notification_send_message_send);
        waitFor(send::isFinishing);
        // The new thread is the last one in the server's array, and its first post carries sender
        // 101, recipient 103, the title and the text.
        JsonObject post = threads().get(threads().size() - 1).getAsJsonObject().getAsJsonArray("posts").get(0).getAsJsonObject();
        assertEquals("101>103 Coffee chat: Thursday at eight?", post.get("from").getAsString() + ">" + post.get("to").getAsString()
                + " " + post.get("title").getAsString() + ": " + post.get("text").getAsString());
    }

    @Test
    public void typingWhileMembersReloadStillOpensTheTappedOne() throws Exception {
        logInAndOpen(R.id.nav_member);
        rows(main, R.id.fragment_members_lv, 3);
        // Refresh starts a reload and the search is typed before it completes. The wait is for 3
        // rows, so row 2 is tapped after the reload arrives and must open the member that row
        // shows.
        shadowOf(main).clickMenuItem(R.id.action_refresh_memeber);
        type(main, R.id.fragment_members_et_search, "an");
        rows(main, R.id.fragment_members_lv, 3).performItemClick(null, 2, 2);
        assertEquals("Dan", ((MessageSendActivity) next()).getSupportActionBar().getTitle());
    }

    @Test
    public void aReplyWithAnIncompleteEntryKeepsTheRowsShownAndWhatTheyOpen() throws Exception {
        logInAndOpen(R.id.nav_member);
        rows(main, R.id.fragment_members_lv, 3);
        // The second contact in this reply has only an id and a nickname. The list still shows
        // three rows, and row 0 still opens its member.
        answer("/contact-list/member-data/1", "{success: 1, screenNameSet: 1, contacts: [{contact_id: '105', nick_name: 'Dan',"
                + " countryName: 'Norway', courseTopic: '', course_intention: '', photo_thumb_url: ''}, {contact_id: '103', nick_name: 'AnnaK'}]}");
        shadowOf(main).clickMenuItem(R.id.action_refresh_memeber);
        // The hidden progress bar marks the refresh as finished.
        waitFor(() -> main.findViewById(R.id.ll_progress_bar).getVisibility() == View.GONE);
        rows(main, R.id.fragment_members_lv, 3).performItemClick(null, 0, 0);
        assertEquals("ANDY", ((MessageSendActivity) next()).getSupportActionBar().getTitle());

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_notifications));
        waitFor(() -> header().equals("Private Message - New (1)"));
        // The second message in this reply for the viewed mailbox has only an id and a title. The
        // test expects row 0 to open a thread titled with member 103's nickname.
        answer("/notifications/notificationType/viewed_inbox", "{success: 1, messages: [{notification_id: '2', title: 'Thanks for the tip',"
                + " create_date: '2024-04-20 18:40', all_msg: '1', nick_name: 'MariaS', sender_uid: '106', type: 'private',"
                + " all_unread_msg: '0', read_msg: '1'}, {notification_id: '5', title: 'New reply in: Morning pages'}]}");
        shadowOf(main).clickMenuItem(R.id.action_mailboxes_notification);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The chooser closing stands in for the mailbox switch having completed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("AnnaK", ((NotificationDetailActivity) openRow(0)).getSupportActionBar().getTitle());
    }

    @Test
    public void rotatedMemberAndMessageScreensKeepTheirMember() throws Exception {
        logInAndOpen(R.id.nav_member);
        rows(main, R.id.fragment_members_lv, 3).performItemClick(null, 1, 1);
        next();
        // recreate() rebuilds the send screen as a rotation would. The chosen member has to
        // survive it, so the message still goes to 103.
        MessageSendActivity send = recreate();
        type(send, R.id.fragment_notification_send_message_et_title, "Coffee chat");
        type(send, R.id.fragment_notification_send_message_et_message, "Thursday at eight?");
        shadowOf(send).clickMenuItem(R.id.action_notification_send_message_send);
        waitFor(send::isFinishing);
        assertEquals("103", threads().get(threads().size() - 1).getAsJsonObject().getAsJsonArray("posts").get(0).getAsJsonObject()
                .get("to").getAsString());

        // A Contact built here is passed as the intent extra, and after recreation the detail
        // screen must still show its nickname.
        Contact anna = new Contact();
        anna.nickName = "AnnaK";
        anna.imageURL = server.baseUrl().replace("/app-2", "/files/member-103.png");
        start(new Intent(RuntimeEnvironment.getApplication(), MemberDetailActivity.class).putExtra(MemberDetailActivity.EXT_CONTACT, anna));
        Activity detail = recreate();
        assertEquals("AnnaK", text(detail.getWindow().getDecorView(), R.id.fragment_mem_detail_tv_nickname));
    }

    @Test
    public void aRotatedThreadLoadsAgainAndLeavingWhileSendingClosesTheDialog() throws Exception {
        logInAndOpen(R.id.nav_notifications);
        // Row 0's thread holds two posts, both before and after rotation.
        rows(openRow(0), R.id.fragment_not_detail_lv, 2);
        Activity detail = recreate();
        rows(detail, R.id.fragment_not_detail_lv, 2);
        type(detail, R.id.fragment_not_detail_et, "See you Thursday");
        detail.findViewById(R.id.fragment_not_detail_btn).performClick();
        // Keeps the sending dialog so the test can check that destroying its activity dismisses
        // it.
        Dialog sending = ShadowDialog.getLatestDialog();
        detail.finish();
        // shown is the inherited stack of activity controllers. Popping the detail screen's
        // controller and driving it through pause, stop and destroy leaves the screen while the
        // send is running.
        shown.pop().pause().stop().destroy();
        assertFalse(sending.isShowing());
        JsonArray posts = threads().get(0).getAsJsonObject().getAsJsonArray("posts");
        // The reply still reaches the server, so the thread ends up with three posts.
        waitFor(() -> posts.size() == 3);
    }

    @Test
    public void readEveryMailbox() throws Exception {
        logInAndOpen(R.id.nav_notifications);
        waitFor(() -> header().equals("Private Message - New (1)"));
        ListView list = rows(main, R.id.fragment_notification_lv, 1);
        assertEquals("How is Focus going?", row(list, 0, R.id.notification_item_tv_title));
        assertEquals("AnnaK on: 2024-05-02 10:15 | Messages: 2 | New: 2", row(list, 0, R.id.notification_item_tv_date));
        // Chooser positions 1 to 4 map to these headers and to the title of each mailbox's single
        // seeded message.
        String[] headers = {"Private Message - Viewed (1)", "Private Message - Sent (1)", "Forum Alerts - New (1)", "Forum Alerts - Viewed (1)"};
        String[] titles = {"Thanks for the tip", "Weekly call", "New reply in: My first win", "New reply in: Morning pages"};
        for (int i = 0; i < 4; i++) {
            pickMailbox(i + 1, headers[i]);
            assertEquals(titles[i], row(rows(main, R.id.fragment_notification_lv, 1), 0, R.id.notification_item_tv_title));
        }
    }

    @Test
    public void openThreadAndReply() throws Exception {
        logInAndOpen(R.id.nav_notifications);
        Activity detail = openRow(0);
        ListView thread = rows(detail, R.id.fragment_not_detail_lv, 2);
        assertEquals("I am free most evenings.", row(thread, 1, R.id.notification_detail_item_tv_message));
        // The reply bar is visible for this private thread.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_notification_detail).getVisibility());
        type(detail, R.id.fragment_not_detail_et, "See you Thursday");
        detail.findViewById(R.id.fragment_not_detail_btn).performClick();
        rows(detail, R.id.fragment_not_detail_lv, 3);
        assertEquals("See you Thursday", row(thread, 2, R.id.notification_detail_item_tv_message));
        // A sent reply clears the input field.
        assertEquals("", text(detail.getWindow().getDecorView(), R.id.fragment_not_detail_et));
        // After the reply, the viewed private mailbox counts 2.
        pickMailbox(1, "Private Message - Viewed (2)");
    }

    @Test
    public void noReplyToForumAlertOrInactiveMember() throws Exception {
        logInAndOpen(R.id.nav_notifications);
        pickMailbox(3, "Forum Alerts - New (1)");
        Activity alert = openRow(0);
        rows(alert, R.id.fragment_not_detail_lv, 1);
        // A forum alert hides the reply bar.
        assertEquals(View.GONE, alert.findViewById(R.id.ll_notification_detail).getVisibility());
        pickMailbox(1, "Private Message - Viewed (1)");
        Activity fromMaria = openRow(0);
        rows(fromMaria, R.id.fragment_not_detail_lv, 1);
        // The viewed private message from member 106 also hides the reply bar.
        assertEquals(View.GONE, fromMaria.findViewById(R.id.ll_notification_detail).getVisibility());
    }

    @Test
    public void deleteMessage() throws Exception {
        logInAndOpen(R.id.nav_notifications);
        Activity detail = openRow(0);
        rows(detail, R.id.fragment_not_detail_lv, 2);
        shadowOf(detail).clickMenuItem(R.id.action_notification_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete?", shadowOf(confirm).getMessage());
        // Confirming the dialog deletes the thread and finishes the detail screen.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        // The viewed mailbox still shows its own single message afterwards.
        pickMailbox(1, "Private Message - Viewed (1)");
        assertEquals("Thanks for the tip", row(rows(main, R.id.fragment_notification_lv, 1), 0, R.id.notification_item_tv_title));
    }

    @Test
    public void newMessageFromNotificationsPicksMember() throws Exception {
        logInAndOpen(R.id.nav_notifications);
        shadowOf(main).clickMenuItem(R.id.action_send_new_message_notification);
        ContactListActivity contacts = next();
        ListView list = rows(contacts, R.id.fragment_members_lv, 3);
        // The contact picker hides the search bar, and a member with an empty course topic shows
        // an empty topic line.
        assertEquals(View.GONE, contacts.findViewById(R.id.fragment_members_ll_search).getVisibility());
        assertEquals("Dan from Norway", row(list, 2, R.id.contact_profile_item_tv_name));
        assertEquals("", row(list, 2, R.id.contact_profile_item_tv_course_topic));
        list.performItemClick(null, 2, 2);
        MessageSendActivity send = next();
        assertEquals("Dan", send.getSupportActionBar().getTitle());
    }

    @Test
    public void newMessageAlertOncePerRise() throws Exception {
        main = logIn("jane@example.com", "secret1");
        fireAlarm();
        // Two unread posts give one alert, and a second run with the same count adds none.
        assertEquals(1, alerts("You have 2 new message(s) in your notification."));
        fireAlarm();
        assertEquals(1, alerts("You have 2 new message(s) in your notification."));
        JsonArray posts = threads().get(0).getAsJsonObject().getAsJsonArray("posts");
        // Appending a copy of post 0 adds a third unread post, so the next alarm raises a new
        // alert for 3.
        JsonObject post = posts.get(0).deepCopy().getAsJsonObject();
        post.addProperty("text", "Are you there?");
        posts.add(post);
        fireAlarm();
        assertEquals(1, alerts("You have 3 new message(s) in your notification."));
        // Once every post is marked read, the alarm shows no dialog at all, so the number of shown
        // dialogs does not change.
        for (JsonElement p : posts) {
            p.getAsJsonObject().addProperty("read", true);
        }
        int shown = ShadowDialog.getShownDialogs().size();
        fireAlarm();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
