/*
 * Robolectric tests of the drawer's Forums: the topic list, topic screens with paging and module
 * or area-of-life-goal filters, threads with videos, replies, quotes and reactions, new threads,
 * the question forum with answers and edits, and screens that are recreated or left before the
 * server replies. Rows are read by asking each list's adapter for a new view per position, so text
 * can be checked whether or not the row is laid out; tap finds a row by its whole text, clicks it
 * and returns the screen started through next(). What the app sends is checked by finding the
 * record in the server's forum data under "posts" or "questions" and joining chosen fields.
 * recreate() and leave() from AppTest stand for rotating a screen and leaving it.
 */
package com.lannemex.usm.forums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lannemex.usm.AppTest;
import com.lannemex.usm.R;
import com.lannemex.usm.forums.asknatalie.AskNatalieActivity;
import com.lannemex.usm.forums.asknatalie.AskNatalieNewQuestionActivity;
import com.lannemex.usm.modules.MainActivity;
import com.lannemex.usm.modules.ModuleSelectionActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

/** The drawer's Forums: topics, threads, posts, reactions, new threads and questions. */
public class ForumTest extends AppTest {
    /**
     * Short names for the view ids read throughout: the text in topic, thread, post and question
     * rows, and the three list views that hold threads, posts and questions.
     */
    private static final int TOPIC = R.id.forum_item_tv_name, THREAD = R.id.notification_item_tv_title,
            POST = R.id.forum_post_detail_item_tv_comment, ASKED = R.id.ask_natalie_item_tv_title,
            THREADS = R.id.fragment_forum_detail_lv, POSTS = R.id.fragment_forum_not_detail_lv, QUESTIONS = R.id.fragment_ask_natalie_lv;

    /** Logs in, opens Forums from the drawer and returns the topic list. */
    private ListView forums(String email, String password) throws Exception {
        // The Forums entry is handed straight to the drawer listener, and the topic list is
        // returned once it has rows.
        MainActivity main = logIn(email, password);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_forums));
        return list(main, R.id.fragment_forum_list_view);
    }

    private ListView jane() throws Exception {
        return forums("jane@example.com", "secret1");
    }

    /**
     * Waits until the list exists, has an adapter and shows at least one row; it therefore can't
     * wait for an empty list, and tests expecting one poll getCount() == 0 themselves.
     */
    private ListView list(Activity activity, int id) {
        waitFor(() -> {
            ListView lv = activity.findViewById(id);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
        });
        return activity.findViewById(id);
    }

    /**
     * Passing null as the recycled view makes the adapter build a new row, which also carries the
     * click listeners the adapter sets.
     */
    private static View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    /** The text under the id in each row, joined with "|". */
    private static String rows(ListView lv, int id) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Texts are trimmed and joined with "|", so rows "a", "b", "c" give "a|b|c"; a row
            // whose text contains "|" would throw off the split in click.
            text.append(i > 0 ? "|" : "").append(text(row(lv, i), id).trim());
        }
        return text.toString();
    }

    private static String label(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String title(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    private static void click(ListView lv, int id, String text) {
        // The text must equal a whole trimmed row; with no match indexOf gives -1 and asking the
        // adapter for row -1 fails.
        int i = Arrays.asList(rows(lv, id).split("\\|")).indexOf(text);
        lv.performItemClick(row(lv, i), i, i);
    }

    /** Taps the row with the text and returns the screen it opens. */
    private <T extends Activity> T tap(ListView lv, int id, String text) throws Exception {
        click(lv, id, text);
        return next();
    }

    /** Opens the module picker from the view and picks a module. */
    private void pickModule(Activity screen, int header, String module) throws Exception {
        // The header view opens the module picker; the picker must finish on the choice, and
        // idling lets the screen below handle the result.
        screen.findViewById(header).performClick();
        ModuleSelectionActivity picker = next();
        click(list(picker, R.id.fragment_module_selection_list_view), R.id.tv_module_selection, module);
        assertTrue(picker.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's stored post or question. */
    private JsonObject stored(String list, String key, String value) {
        // Returns the first entry whose key matches, or null; every entry checked before the match
        // must have the key, since a missing one makes getAsString throw.
        for (JsonElement e : server.data.getAsJsonObject("forum").getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String fields(JsonObject stored, String... keys) {
        // Joins the chosen fields with spaces, so ftid, mid and uid of a stored post read like "2
        // 1 101".
        return Arrays.stream(keys).map(key -> stored.get(key).getAsString()).collect(Collectors.joining(" "));
    }

    private static void menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
    }

    @Test
    public void browseForumsOpensATopicByName() throws Exception {
        ListView topics = jane();
        // All seven topics must appear in the server's order.
        assertEquals("Ask Natalie|Modules|Find My Accountability Partner|LOA Lounge|Technical Support|Graduates|Wins", rows(topics, TOPIC));
        ForumDetailActivity wins = tap(topics, TOPIC, "Wins");
        assertEquals("Wins", title(wins));
        ListView threads = list(wins, THREADS);
        assertEquals("Got the job!", rows(threads, THREAD));
    }

    @Test
    public void moduleForumPagesAndFiltersByModule() throws Exception {
        ForumDetailActivity modules = tap(jane(), TOPIC, "Modules");
        // The Modules topic is titled after the member's active module and shows page 1 of 2; the
        // next button replaces the rows with page 2 rather than adding to them.
        assertEquals("Module 4 posts", title(modules));
        ListView threads = list(modules, THREADS);
        assertEquals("Distractions at work|Morning routine|Focus worksheet, question 3", rows(threads, THREAD));
        assertEquals("1/2", label(modules, R.id.forum_pagination_label));
        modules.findViewById(R.id.btn_load_next).performClick();
        waitFor(() -> rows(threads, THREAD).equals("Staying focused in the first week"));
        assertEquals("2/2", label(modules, R.id.forum_pagination_label));

        // Picking a module reloads the threads and resets the title and the page count; module 1
        // has no threads, so the list ends empty.
        pickModule(modules, R.id.fragment_forum_detail_ll, "2. Intention");
        waitFor(() -> rows(threads, THREAD).equals("Setting an intention"));
        assertEquals("Module 2 posts 1/1", title(modules) + " " + label(modules, R.id.forum_pagination_label));
        pickModule(modules, R.id.fragment_forum_detail_ll, "1. Clarity");
        waitFor(() -> threads.getAdapter().getCount() == 0);
    }

    @Test
    public void partnerForumFiltersByAreaOfLifeGoal() throws Exception {
        ForumDetailActivity partners = tap(jane(), TOPIC, "Find My Accountability Partner");
        ListView threads = list(partners, THREADS);
        assertEquals("Weekly call with a partner|Running partner wanted", rows(threads, THREAD));
        // In the partner topic the same header opens the area-of-life-goal picker instead of the
        // module picker.
        partners.findViewById(R.id.fragment_forum_detail_ll).performClick();
        AOLGSelectionActivity picker = next();
        click(list(picker, R.id.fragment_module_selection_list_view), R.id.tv_module_selection, "Health");
        waitFor(() -> rows(threads, THREAD).equals("Running partner wanted"));
    }

    private static void reply(Activity thread, String text) {
        type(thread, R.id.fragment_forum_not_detail_et, text);
        thread.findViewById(R.id.fragment_forum_not_detail_btn).performClick();
    }

    /** Opens the LOA Lounge thread "My vision board". */
    private ForumPostDetailActivity visionBoard(String email, String password) throws Exception {
        ForumDetailActivity lounge = tap(forums(email, password), TOPIC, "LOA Lounge");
        ForumPostDetailActivity thread = tap(list(lounge, THREADS), THREAD, "My vision board");
        return thread;
    }

    @Test
    public void readAThreadPlayItsVideoReplyAndQuote() throws Exception {
        ForumPostDetailActivity thread = visionBoard("jane@example.com", "secret1");
        ListView posts = list(thread, POSTS);
        // Post titles read as author, date and time; the video button offers a choice, and item 0
        // opens the video file, whose URL is built from the server's base URL under "files".
        assertEquals("AnnaK 2026-11-06 10:00|JaneD 2026-11-06 12:30|ANDY 2026-11-07 09:15", rows(posts, R.id.forum_post_detail_item_tv_title));
        row(posts, 0).findViewById(R.id.forum_post_detail_item_video_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(server.baseUrl().replace("app-2", "files/forum-video.mp4"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        reply(thread, "Mine hangs by the desk.");
        // A new reply is added as the last post.
        waitFor(() -> rows(posts, POST).endsWith("too.|Mine hangs by the desk."));

        // The quote button on the third post, once confirmed, fills the reply box with that post's
        // HTML; the posted reply then shows a quoting line above the text typed.
        row(posts, 2).findViewById(R.id.forum_post_detail_item_img_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<p>I made one too.</p>", label(thread, R.id.fragment_forum_not_detail_et));
        EditText box = thread.findViewById(R.id.fragment_forum_not_detail_et);
        box.getText().delete(box.length() - 1, box.length()); // a backspace keeps the quote
        reply(thread, "Show us!");
        waitFor(() -> rows(posts, POST).endsWith("desk.|Quoting ANDY\nShow us!"));
    }

    @Test
    public void rotatedForumScreensKeepTheirForumAndTheirMenusWork() throws Exception {
        list(tap(jane(), TOPIC, "Find My Accountability Partner"), THREADS);
        // After being recreated the topic screen must still know its topic, showing the
        // area-of-life-goal header and its label.
        ForumDetailActivity partners = recreate();
        ListView threads = list(partners, THREADS);
        assertEquals(View.VISIBLE, partners.findViewById(R.id.fragment_forum_detail_ll).getVisibility());
        assertEquals("Select Area of Life Goal", label(partners, R.id.fragment_forum_detail_tv));
        menu(partners, R.id.action_refresh_forum_message);
        partners.findViewById(R.id.fragment_forum_detail_ll).performClick();
        list(next(), R.id.fragment_module_selection_list_view);
        // The recreated picker must refresh and still deliver its choice to the topic screen,
        // which filters its threads by it.
        AOLGSelectionActivity picker = recreate();
        menu(picker, R.id.action_refresh_module_selection);
        click(list(picker, R.id.fragment_module_selection_list_view), R.id.tv_module_selection, "Health");
        waitFor(() -> rows(threads, THREAD).equals("Running partner wanted"));

        menu(partners, R.id.action_ask_new_question_forum);
        next();
        ForumNewPostActivity compose = recreate();
        type(compose, R.id.fragment_forum_post_send_et_title, "Evening runs");
        type(compose, R.id.fragment_forum_post_send_et_comment, "Anyone near the park?");
        menu(compose, R.id.action_forum_post_send);
        // Send and then Home leave the screen before the server answers; the post must still be
        // stored with the topic, module and member fields.
        menu(compose, android.R.id.home); // leaves before the reply
        leave(compose);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2 1 101", fields(stored("posts", "post_title", "Evening runs"), "ftid", "mid", "uid"));

        list(tap(threads, THREAD, "Running partner wanted"), POSTS);
        // The recreated thread screen must still refresh the posts of its own thread.
        ForumPostDetailActivity thread = recreate();
        ListView posts = list(thread, POSTS);
        menu(thread, R.id.action_refresh_forum_detail_post);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Three runs a week, anyone?", rows(posts, POST));
    }

    @Test
    public void aRefreshWithATopicLackingAKeyKeepsTheShownTopicsOpening() throws Exception {
        ListView topics = jane();
        // The second topic loses its "descr" key before the refresh; a topic lacking a key must
        // not stop the topics already shown from opening.
        server.data.getAsJsonObject("forum").getAsJsonArray("topics").get(1).getAsJsonObject().remove("descr");
        menu((Activity) topics.getContext(), R.id.action_refresh_forum);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Wins", title(tap(topics, TOPIC, "Wins")));
    }

    @Test
    public void reactionsUpdateTheCounts() throws Exception {
        ListView posts = list(visionBoard("jane@example.com", "secret1"), POSTS);
        // The first post starts with one congrats; the count must rise to 2, and the gratitude
        // count to 1, from the server's answers.
        View maria = row(posts, 0);
        assertEquals("1", text(maria, R.id.forum_item_congrats_text));
        maria.findViewById(R.id.forum_item_congrats_button).performClick();
        waitFor(() -> text(maria, R.id.forum_item_congrats_text).equals("2"));
        maria.findViewById(R.id.forum_item_gratitue_button).performClick();
        waitFor(() -> text(maria, R.id.forum_item_gratitue_text).equals("1"));

        // The second row is the member's own post, so the server refuses the reaction and the row
        // shows its message.
        View own = row(posts, 1);
        own.findViewById(R.id.forum_item_encourage_button).performClick();
        waitFor(() -> own.findViewById(R.id.forum_item_reaction_error).getVisibility() == View.VISIBLE);
        assertEquals("You cannot react to your own post.", text(own, R.id.forum_item_reaction_error));
    }

    @Test
    public void newThreadNeedsTitleAndTextAndJoinsTheList() throws Exception {
        ForumDetailActivity modules = tap(jane(), TOPIC, "Modules");
        ListView threads = list(modules, THREADS);
        menu(modules, R.id.action_ask_new_question_forum);
        ForumNewPostActivity compose = next();
        // With nothing typed the title is checked first and the comment second, both with local
        // toasts before any request.
        menu(compose, R.id.action_forum_post_send);
        assertEquals("Title is required.", ShadowToast.getTextOfLatestToast());
        type(compose, R.id.fragment_forum_post_send_et_title, "Focus playlist");
        menu(compose, R.id.action_forum_post_send);
        assertEquals("Comment is required.", ShadowToast.getTextOfLatestToast());
        type(compose, R.id.fragment_forum_post_send_et_comment, "Music without words helps me.");
        menu(compose, R.id.action_forum_post_send);
        waitFor(compose::isFinishing);
        // The new thread is stored with the topic, active module and member fields, and after a
        // refresh it heads the list.
        assertEquals("1 4 101", fields(stored("posts", "post_title", "Focus playlist"), "ftid", "mid", "uid"));

        menu(modules, R.id.action_refresh_forum_message);
        waitFor(() -> rows(threads, THREAD).startsWith("Focus playlist|"));
    }

    @Test
    public void askNataliePagesQuestionsWithAnswersAndFiltersByModule() throws Exception {
        AskNatalieActivity ask = tap(jane(), TOPIC, "Ask Natalie");
        ListView questions = list(ask, QUESTIONS);
        // Question rows show author, date and time; the first is still unanswered, and a second
        // page follows.
        assertEquals("JaneD - 2026-11-04 20:15|AnnaK - 2026-11-01 10:00|ANDY - 2026-10-15 09:30", rows(questions, ASKED));
        assertTrue(rows(questions, R.id.ask_natalie_item_tv_answer).startsWith("The question is not answered.|Until the daily"));
        assertEquals("1/2", label(ask, R.id.ask_nat_pagination_label));
        // Page 2 replaces the rows with a single question.
        ask.findViewById(R.id.btn_load_next).performClick();
        waitFor(() -> rows(questions, R.id.ask_natalie_item_tv_comment).equals("What if I am not clear about what I want?"));

        pickModule(ask, R.id.fragment_ask_natalie_ll, "2. Intention");
        // Filtering by module 2 leaves one question and retitles the screen after the module.
        waitFor(() -> rows(questions, ASKED).equals("ANDY - 2026-10-15 09:30"));
        assertEquals("Module 2", title(ask));
        pickModule(ask, R.id.fragment_ask_natalie_ll, "3. Belief");
        waitFor(() -> questions.getAdapter().getCount() == 0);
    }

    @Test
    public void askAndEditOwnQuestion() throws Exception {
        AskNatalieActivity ask = tap(jane(), TOPIC, "Ask Natalie");
        ListView questions = list(ask, QUESTIONS);
        menu(ask, R.id.action_ask_natalie);
        AskNatalieNewQuestionActivity compose = next();
        type(compose, R.id.fragment_ask_natalie_new_question_et, "How often should I journal?");
        // The module picked on the compose screen is stored with the new question, together with
        // the topic and member fields.
        pickModule(compose, R.id.fragment_ask_natalie_new_question_ll, "3. Belief");
        menu(compose, R.id.action_ask_natalie_post_send);
        waitFor(compose::isFinishing);
        assertEquals("15 3 101", fields(stored("questions", "question", "How often should I journal?"), "ftid", "mid", "uid"));

        pickModule(ask, R.id.fragment_ask_natalie_ll, "4. Focus");
        // Filtered to module 4, the member's own question comes first, and its edit button opens
        // the compose screen filled with the stored HTML.
        waitFor(() -> rows(questions, ASKED).startsWith("JaneD"));
        row(questions, 0).findViewById(R.id.ask_natalie_item_edit_question_img_button).performClick();
        AskNatalieNewQuestionActivity edit = next();
        assertEquals("<p>Can I listen to the audio at night?</p>", label(edit, R.id.fragment_ask_natalie_new_question_et));
        pickModule(edit, R.id.fragment_ask_natalie_new_question_ll, "4. Focus");
        type(edit, R.id.fragment_ask_natalie_new_question_et, "Can I listen to the audio in bed?");
        menu(edit, R.id.action_ask_natalie_post_send);
        waitFor(edit::isFinishing);
        // The edit changes the stored entry with fqid "4" in place: new text, same module.
        assertEquals("Can I listen to the audio in bed? 4", fields(stored("questions", "fqid", "4"), "question", "mid"));
    }

    @Test
    public void askNatalieUnderAnotherIdFiltersAndTakesQuestionsAfterARotation() throws Exception {
        JsonObject forum = server.data.getAsJsonObject("forum");
        // The question topic and all its questions are moved to ftid "16", so filtering and asking
        // must use the topic's id from the list, also after recreating the screens.
        forum.getAsJsonArray("topics").get(0).getAsJsonObject().addProperty("ftid", "16");
        forum.getAsJsonArray("questions").forEach(q -> q.getAsJsonObject().addProperty("ftid", "16"));
        list(tap(jane(), TOPIC, "Ask Natalie"), QUESTIONS);
        AskNatalieActivity ask = recreate();
        ListView questions = list(ask, QUESTIONS);
        pickModule(ask, R.id.fragment_ask_natalie_ll, "2. Intention");
        waitFor(() -> rows(questions, ASKED).equals("ANDY - 2026-10-15 09:30"));

        menu(ask, R.id.action_ask_natalie);
        next();
        AskNatalieNewQuestionActivity compose = recreate();
        pickModule(compose, R.id.fragment_ask_natalie_new_question_ll, "3. Belief");
        type(compose, R.id.fragment_ask_natalie_new_question_et, "How often should I journal?");
        menu(compose, R.id.action_ask_natalie_post_send);
        menu(compose, android.R.id.home); // leaves before the reply
        leave(compose);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("16 3 101", fields(stored("questions", "question", "How often should I journal?"), "ftid", "mid", "uid"));
    }

    @Test
    public void aRecycledQuestionRowDropsTheAnswerPictureOfTheRowBefore() throws Exception {
        // The second question has an answer picture; waitFor advances the looper clock 100 ms per
        // try until the image is loaded.
        ListView questions = list(tap(jane(), TOPIC, "Ask Natalie"), QUESTIONS);
        View answered = row(questions, 1);
        ImageView picture = answered.findViewById(R.id.ask_natalie_item_img_answer);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return picture.getDrawable() != null;
        });
        // Reusing that row's view for the first question, which has no picture, must clear the
        // image.
        questions.getAdapter().getView(0, answered, questions);
        assertNull(picture.getDrawable());
    }

    @Test
    public void memberWithoutScreenNameGetsTheWarning() throws Exception {
        // The second member has finished the intro but has no screen name, so a reply is stopped
        // with the warning dialog and nothing is stored.
        server.member("102").addProperty("intro_completed", true);
        ForumPostDetailActivity thread = visionBoard("sam@example.com", "welcome1");
        list(thread, POSTS);
        reply(thread, "Hello!");
        assertEquals(thread.getString(R.string.warning_screenname_not_set),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        assertNull(stored("posts", "post", "Hello!"));
    }
}
