/*
 * Robolectric tests of coaching: how the calendar colours dates, opening a day's schedule, booking
 * a call, cancelling one, a cancel the server refuses, a cancel answered after its screen has
 * gone, and a schedule restored in a new process. openCoaching signs in and opens the page; grid,
 * position and tap then turn the Caldroid calendar to a date's month, find that date's cell and
 * click it, which starts CoachingScheduleActivity, whose ViewPager holds one page per coach. The
 * `shown` stack of activity controllers from AppTest tracks what is on screen, and back() returns
 * to the activity below the top one. Results are read from the server's data under
 * coaching.bookings."101", where each call has a date and a time.
 */
package com.lannemex.usm.coaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lannemex.usm.AppTest;
import com.lannemex.usm.R;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.modules.MainActivity;
import com.roomorama.caldroid.CaldroidGridAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

public class CoachingTest extends AppTest {
    /** Leaves the top activity (which has finished) and resumes the one below it. */
    private void back() {
        // The popped activity must already be finishing, so a screen that fails to close itself
        // makes the test fail here.
        assertTrue(shown.pop().get().isFinishing());
        // Pausing and then resuming gives the activity below the callbacks a real return would,
        // which is where the tests expect the screen to reload.
        shown.peek().pause().resume();
    }

    /**
     * Builds an ISO yyyy-MM-dd date counted from today; LocalDate handles month and year ends.
     */
    private static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).toString();
    }

    private MainActivity openCoaching() throws Exception {
        // The static survives from one test to the next in the same JVM, so it is cleared before
        // each use; the tests then check that tapping a date sets it.
        CoachingScheduleActivity.schedule_date = "";
        MainActivity main = logIn("jane@example.com", "secret1");
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_coaching));
        // The calendar can only be coloured once the available dates have reached the shared
        // model.
        waitFor(() -> AppModelLocator.getInstance().coachingAvailableDates != null);
        return main;
    }

    /** The calendar's grid of the month shown, turned to the date's month first. */
    private static GridView grid(MainActivity main, String date) {
        CoachingFragment coaching = (CoachingFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        CaldroidSampleCustomFragment calendar = (CaldroidSampleCustomFragment) coaching.getChildFragmentManager()
                .findFragmentById(R.id.fragment_coaching_calendar);
        // Caldroid cycles four month fragments through its pager, so the current item modulo 4
        // gives the fragment on screen.
        GridView grid = calendar.getFragments().get(calendar.getDateViewPager().getCurrentItem() % 4).getGridView();
        // Cell 15 always lies inside the month shown, since only the leading cells can belong to
        // the month before, so its year and month identify the page. Only the right arrow is used,
        // so the date must not lie before the month shown; idling the looper lets the page change
        // finish before the recursive check.
        if (!date.startsWith(((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList().get(15).format("YYYY-MM"))) {
            calendar.getRightArrowButton().performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return grid(main, date);
        }
        return grid;
    }

    /**
     * A linear search through the grid's date list; when the date is missing, get() runs past the
     * end and throws.
     */
    private static int position(GridView grid, String date) {
        int position = 0;
        while (!((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList().get(position).format("YYYY-MM-DD").equals(date)) {
            position++;
        }
        return position;
    }

    /**
     * The colour is read from the day-number text of the date's cell.
     */
    private static int colour(MainActivity main, String date) {
        GridView grid = grid(main, date);
        return ((TextView) grid.getChildAt(position(grid, date)).findViewById(R.id.tv1)).getCurrentTextColor();
    }

    /**
     * The position also serves as the item id in performItemClick; the coaches arrive
     * asynchronously, so the test waits until the pager has an adapter.
     */
    private CoachingScheduleActivity tap(MainActivity main, String date) throws Exception {
        GridView grid = grid(main, date);
        int position = position(grid, date);
        grid.performItemClick(grid.getChildAt(position), position, position);
        CoachingScheduleActivity schedule = next();
        waitFor(() -> pager(schedule).getAdapter() != null);
        return schedule;
    }

    private static ViewPager pager(Activity schedule) {
        return schedule.findViewById(R.id.pager_container);
    }

    /** The member's calls in the stand-in, as "date time" lines. */
    private String calls() {
        StringBuilder calls = new StringBuilder();
        for (JsonElement e : server.data.getAsJsonObject("coaching").getAsJsonObject("bookings").getAsJsonArray("101")) {
            JsonObject call = e.getAsJsonObject();
            calls.append(call.get("date").getAsString()).append(' ').append(call.get("time").getAsString()).append('\n');
        }
        return calls.toString();
    }

    /**
     * The cancel button must already be visible, which needs a booked call on that day, before the
     * cancel is sent with Yes on the confirmation.
     */
    private void cancel(CoachingScheduleActivity schedule) {
        View cancel = schedule.findViewById(R.id.fragment_coaching_time_cancel_button);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void calendarMarksCoachingDatesAndOpensOne() throws Exception {
        MainActivity main = openCoaching();
        // Colours follow the server's dates: today's cell is red, tomorrow's black, and day 4 is
        // neither, meaning it is not a marked date.
        assertEquals(Color.RED, colour(main, day(0)));
        assertEquals(Color.BLACK, colour(main, day(1)));
        assertFalse(colour(main, day(4)) == Color.BLACK || colour(main, day(4)) == Color.RED);

        CoachingScheduleActivity schedule = tap(main, day(1));
        // Tapping a date stores it in the static schedule_date.
        assertEquals(day(1), CoachingScheduleActivity.schedule_date);
        assertEquals("Maria", pager(schedule).getAdapter().getPageTitle(0));
        assertEquals("David", pager(schedule).getAdapter().getPageTitle(1));
    }

    @Test
    public void bookACall() throws Exception {
        CoachingScheduleActivity schedule = tap(openCoaching(), day(1));
        ListView times = schedule.findViewById(R.id.fragment_coach_time_list_view);
        // Tomorrow offers two times; the row showing 4:30 PM is the one whose booking is stored as
        // "16:30".
        assertEquals(2, times.getCount());
        assertEquals("4:30 PM", text(times.getChildAt(1), R.id.coaching_date_time_item_title));
        times.getChildAt(1).findViewById(R.id.coaching_date_time_item_cb).performClick();
        schedule.findViewById(R.id.fragment_coaching_time_save_button).performClick();

        CoachingAppointmentActivity appointment = next();
        // The phone number is already filled in when the appointment screen opens.
        assertEquals("5550100", text(appointment.getWindow().getDecorView(), R.id.fragment_coaching_appointment_et_phone_number));
        type(appointment, R.id.fragment_coaching_appointment_et_notes, "Staying on track");
        appointment.findViewById(R.id.fragment_coaching_appointment_btn_save).performClick();
        waitFor(appointment::isFinishing);
        assertTrue(calls().contains(day(1) + " 16:30\n"));

        // The old adapter is kept so that a new one after returning proves the schedule reloaded
        // on resume, which shows the fresh booking as checked and the cancel button.
        PagerAdapter before = pager(schedule).getAdapter();
        back();
        waitFor(() -> pager(schedule).getAdapter() != before);
        CheckBox booked = ((ListView) schedule.findViewById(R.id.fragment_coach_time_list_view)).getChildAt(1)
                .findViewById(R.id.coaching_date_time_item_cb);
        assertTrue(booked.isChecked());
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.fragment_coaching_time_cancel_button).getVisibility());
    }

    @Test
    public void cancelABookedCall() throws Exception {
        MainActivity main = openCoaching();
        // Day 3 starts red with a booked call; after a successful cancel the schedule screen
        // closes itself and the booking is gone from the server.
        assertEquals(Color.RED, colour(main, day(3)));
        CoachingScheduleActivity schedule = tap(main, day(3));
        cancel(schedule);
        waitFor(schedule::isFinishing);
        assertFalse(calls().contains(day(3)));

        back();
        // After returning, the calendar reloads and turns the day black.
        waitFor(() -> colour(main, day(3)) == Color.BLACK);
        // another drawer item replaces the coaching page and detaches its calendar
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_modules));
        // Idling lets the fragment swap complete within the test, so any failure while the
        // calendar detaches shows up here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedCancelShowsTheServersMessage() throws Exception {
        CoachingScheduleActivity schedule = tap(openCoaching(), day(0));
        cancel(schedule);
        // Polling for a positive button reading "Ok" tells the server's answer dialog apart from
        // the confirmation shown before it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().equals("Ok"));
        assertEquals("A call on today's date can no longer be cancelled.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The refused call must still be stored at its old time.
        assertTrue(calls().contains(day(0) + " 14:00\n"));
    }

    @Test
    public void leavingBeforeTheCancelIsAnsweredStillCancelsTheCall() throws Exception {
        CoachingScheduleActivity schedule = tap(openCoaching(), day(3));
        cancel(schedule);
        // Main-looper tasks run one at a time and stop as soon as the progress dialog appears, so
        // the request has been sent but its answer is not handled yet when the screen is finished
        // and left.
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the Yes tap, which sends the cancel
        }
        schedule.finish();
        leave(schedule);
        // The progress dialog closing shows the answer was handled even though its screen was
        // gone, and the call must then be cancelled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(calls().contains(day(3)));
    }

    @Test
    public void aScheduleRestoredInANewProcessOpensWithoutItsCoaches() throws Exception {
        tap(openCoaching(), day(1));
        // The state of the open schedule is saved as the system would before ending the process.
        Bundle saved = new Bundle();
        shown.peek().saveInstanceState(saved);
        CoachingScheduleActivity.schedule_date = ""; // statics start anew with the process
        // setup(saved) creates the activity and restores it from the bundle; with schedule_date
        // empty it has no date, so no coach pages are built and the pager keeps a null adapter.
        CoachingScheduleActivity restored = Robolectric.buildActivity(CoachingScheduleActivity.class).setup(saved).get();
        assertNull(pager(restored).getAdapter());
    }
}
