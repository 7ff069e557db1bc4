/*
 * Shows a pager with one page per coach, listing that coach's time slots for the date in
 * schedule_date. Each onResume asks the coach-list service for that date, parses the JSON into
 * Coach and CoachingTime objects held in static fields, and then builds a new pager adapter over
 * coachList. Each CoachWithTimes page reads those same static fields. On a page the user can pick
 * a slot and open CoachingAppointmentActivity, which receives its data through that activity's
 * static fields, or can cancel the existing call by scheduled_id. The slot adapter reports row
 * actions through ScheduleActionListener, which switches the page between its Save and Cancel
 * buttons.
 */
package com.lannemex.usm.coaching;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.coaching.CoachingCancelAppointmentService;
import com.lannemex.usm.api.coaching.CoachingCoachListService;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Coach;
import com.lannemex.usm.model.CoachingTime;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachingScheduleActivity extends BaseBarActivity {

    /**
     * Date sent to the coach-list service and copied unformatted to the appointment screen on
     * Save; while it is empty, onResume loads nothing and the pager is never attached.
     */
    public static String schedule_date = "";
    /**
     * Taken from the latest response; 1 shows the Cancel button on every page at start, and the
     * value is also passed to each page's slot adapter.
     */
    public static int has_scheduled_call = 0;
    /**
     * selected_date reformatted from "yyyy-MM-dd" to "EEE, MMM dd, yyyy" for display; stays empty
     * if the key is missing or does not parse.
     */
    private static String available_for = "";
    /**
     * Reset to empty before each parse, so a value from an earlier response never survives a
     * response that lacks the key.
     */
    private static String phone_number = "";
    /**
     * Needed by cancelAppointment; empty means a cancel request is never sent.
     */
    private static String scheduled_id = "";

    /**
     * Replaced by a new list on every response that is not 408; the adapter reads it by position,
     * so it is only attached after being filled.
     */
    private static ArrayList<Coach> coachList;

    /**
     * The {@link FragmentStatePagerAdapter} that will provide
     * a fragment for each coach.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * Looked up in addUI; its titles come from getPageTitle.
     */
    private PagerTitleStrip pagerTitleStrip;

    /**
     * Nothing is loaded here; loading happens in onResume, so the data is also refreshed when the
     * user comes back from another screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coaching_schedule);

        getSupportActionBar().setTitle("Select Coach and Time");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Refetches and rebuilds the whole pager every time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadCoachAndTimes();
    }

    /**
     * Any menu item closes the screen; the only one this class enables is the Up arrow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog, sends schedule_date with the shared cookie store, and on a good
     * response fills the static fields and calls addUI.
     */
    private void loadCoachAndTimes() {

        if(schedule_date.equals("")) return;

        pd = new ProgressDialog(this);
        pd.setMessage("Please wait...");
        pd.show();

        CoachingCoachListService coachListService = new CoachingCoachListService();
        coachListService.date = schedule_date;
        coachListService.execute(AppModelLocator.getInstance().persistentCookieStore);
        coachListService.onResultHandler(new JSONProvider() {
            @Override
            public void onReceiveJSONData(JSONObject jsonObject) {

                pd.dismiss();

                try {
                    // 408 logs out and skips all parsing; every other value, failure codes
                    // included, is parsed as data.
                    int success = jsonObject.getInt("success");
                    if(success == 408){
                        logOut();
                    }else{

                        // getInt throws if the key is absent, which ends the parse at the catch
                        // and skips addUI.
                        has_scheduled_call = jsonObject.getInt("has_scheduled_call");

                        available_for = "";
                        if(jsonObject.has("selected_date")) {
                            String dateStr = jsonObject.getString("selected_date");
                            // A parse failure leaves myDate null, so available_for stays empty
                            // rather than holding a wrong date.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            Date myDate = null;
                            try {
                                myDate = formatter.parse(dateStr);
                                System.out.println(myDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if(myDate != null) {
                                SimpleDateFormat newFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
                                available_for = newFormat.format(myDate);
                            }
                        }
                        phone_number = "";
                        if(jsonObject.has("phone_number")) {
                            phone_number = jsonObject.getString("phone_number");
                        }

                        scheduled_id = "";
                        if(jsonObject.has("scheduled_id")) {
                            scheduled_id = jsonObject.getString("scheduled_id");
                        }

                        // If coach_list is absent the list stays empty, and the pager is built
                        // with no pages.
                        coachList = new ArrayList<>();

                        if(jsonObject.has("coach_list")) {
                            JSONArray coachListJSON = jsonObject.getJSONArray("coach_list");
                            int jsonLen = coachListJSON.length();
                            for (int i = 0; i < jsonLen; i++) {

                                JSONObject coachJSON = coachListJSON.getJSONObject(i);
                                Coach coach = new Coach();
                                // A missing field on any coach throws JSONException, so no new
                                // pager is built for that response.
                                coach.first_name = coachJSON.getString("first_name");
                                coach.last_name = coachJSON.getString("last_name");
                                coach.photo = coachJSON.getString("photo");
                                coach.coachID = coachJSON.getString("coach");

                                // Without this key, availableTimes is left as the Coach default
                                // and that value is what the page hands to its adapter.
                                if(coachJSON.has("available_times")) {
                                    coach.availableTimes = new ArrayList<>();

                                    JSONArray coachingTimeListJSON = coachJSON.getJSONArray("available_times");
                                    int jsonTimeLen = coachingTimeListJSON.length();
                                    for (int j = 0; j < jsonTimeLen; j++) {

                                        JSONObject timeJSON = coachingTimeListJSON.getJSONObject(j);
                                        CoachingTime coachingTime = new CoachingTime();
                                        coachingTime.key = timeJSON.getString("key");
                                        coachingTime.value = timeJSON.getString("value");
                                        coachingTime.is_scheduled = timeJSON.getInt("is_scheduled");
                                        coach.availableTimes.add(coachingTime);
                                    }
                                }

                                coachList.add(coach);
                            }
                        }
                        // Runs only after every coach and slot parsed without an exception.
                        addUI();
                    }
                } catch (JSONException e) {
                    // The progress dialog is already dismissed, so a bad response only leaves a
                    // log entry and the previous pager.
                    Log.e("ScheduledActivity: ", e.toString());
                }
            }

            @Override
            public void onFailJSONData(String failMessage) {
                // On a failed request the screen keeps whatever pager it already had.
                pd.dismiss();
            }
        });
    }

    /**
     * A new adapter is made on each call, so every page is rebuilt from the current coachList.
     */
    private void addUI(){

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.pager_container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        pagerTitleStrip = findViewById(R.id.pager_title_strip);
    }
    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the coaches.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a fresh page for the coach at this position; the state pager adapter may destroy
         * pages and call this again as the user swipes.
         */
        @Override
        public ScheduleFragment getItem(int position) {
            return getCoachFragment(coachList.get(position));
        }

        @Override
        public int getCount() {
            return coachList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only the first name is used, so two coaches with the same first name get the same
            // title.
            return coachList.get(position).first_name;
        }

        public ScheduleFragment getCoachFragment(Coach coach){
            // Pages must come from newInstance, because that is the only place item is set.
            return CoachWithTimes.newInstance(coach);
        }
    }

    /**
     * One page per coach. The coach is stored in a field, not in the arguments bundle, so it is
     * only set when built through newInstance; a page restored after the app was stopped has none
     * and shows no times.
     */
    public static class CoachWithTimes extends ScheduleFragment{

        private ListView lv;
        private CoachingDateTimeAdapter coachingDateTimeAdapter;
        /**
         * Slot last chosen through onSave; cleared in onResume so a slot picked before leaving the
         * page is not booked on return.
         */
        private CoachingTime currentCoachingTime  = null;

        public static CoachWithTimes newInstance(Coach item) {
            CoachWithTimes coachWithTimes = new CoachWithTimes();
            coachWithTimes.item = item;
            return coachWithTimes;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Keeps this fragment object, and so its item field, across configuration changes such
            // as rotation.
            setRetainInstance(true);

            View rootView =  inflater.inflate(R.layout.coach_and_time, null, false);

            final TextView availableText = rootView.findViewById(R.id.fragment_coach_tv_avl_date);
            final ImageView imageView = rootView.findViewById(R.id.fragment_coach_time_profile_photo);
            lv = rootView.findViewById(R.id.fragment_coach_time_list_view);
            // With no coach, an empty list is passed so the adapter always gets a list to show.
            coachingDateTimeAdapter = new CoachingDateTimeAdapter(getActivity(), R.layout.coaching_date_time,
                                                                item != null ? item.availableTimes : new ArrayList<CoachingTime>(), has_scheduled_call);
            lv.setAdapter(coachingDateTimeAdapter);

            //save button
            final Button buttonSave = rootView.findViewById(R.id.fragment_coaching_time_save_button);
            // Both buttons start hidden; they are shown only by the adapter callbacks or by
            // has_scheduled_call below.
            buttonSave.setVisibility(View.GONE);
            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hand-off fields are cleared first, so if no coach or slot is set they
                    // stay empty and the appointment screen is not opened.
                    CoachingAppointmentActivity.available_for = "";
                    CoachingAppointmentActivity.coach = null;
                    CoachingAppointmentActivity.phone_number = "";
                    CoachingAppointmentActivity.coachingTime = null;

                    if(item != null && currentCoachingTime != null) {
                        // The raw schedule_date is passed here, not the formatted available_for
                        // shown on this page.
                        CoachingAppointmentActivity.available_for = schedule_date;
                        CoachingAppointmentActivity.coach = item;
                        CoachingAppointmentActivity.phone_number = phone_number;
                        CoachingAppointmentActivity.coachingTime = currentCoachingTime;

                        Intent intent = new Intent(getActivity(), CoachingAppointmentActivity.class);
                        startActivity(intent);
                    }
                }
            });

            //cancel button
            final Button buttonCancel = rootView.findViewById(R.id.fragment_coaching_time_cancel_button);
            buttonCancel.setVisibility(View.GONE);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cancel request is sent only after the user confirms with Yes.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle("Warning");
                    builder.setMessage("Are you sure you want to cancel this scheduled call?");

                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            cancelAppointment();
                        }
                    });

                    builder.show();
                }
            });

            // onSave stores the slot and swaps to Save; onCancel swaps to Cancel and leaves
            // currentCoachingTime as it was.
            coachingDateTimeAdapter.onScheduleActionListener(new ScheduleActionListener() {
                @Override
                public void onSave(CoachingTime dateTime) {
                    currentCoachingTime = dateTime;
                    buttonCancel.setVisibility(View.GONE);
                    buttonSave.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCancel(CoachingTime dateTime) {
                    buttonSave.setVisibility(View.GONE);
                    buttonCancel.setVisibility(View.VISIBLE);
                }
            });

            // With no scheduled call, both buttons stay hidden until the adapter reports a row
            // action.
            if(has_scheduled_call == 1){
                buttonCancel.setVisibility(View.VISIBLE);
            }else{
                buttonSave.setVisibility(View.GONE);
            }

            // The date text and photo are set only when the page has a coach.
            if(item != null) {
                availableText.setText("Availability for \n\n" +
                                             available_for);

                // A photo value that is not a valid URL falls back to a fixed placeholder image.
                if(Helper.isValidURL(item.photo)) {
                    Picasso.with(getActivity()).load(item.photo).into(imageView);
                }else{
                    Picasso.with(getActivity())
                        .load("https://app.example/images/no_photo.jpg")
                        .into(imageView);
                }
            }

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            currentCoachingTime = null;
            if(lv != null)
                lv.invalidateViews();
        }

        /**
         * Sends the cancel request for scheduled_id from the last coach-list response; with no id
         * it only logs and returns.
         */
        private void cancelAppointment(){

            if(scheduled_id.equals("")) {
                Log.e("Appointment Cancel: ", "Schedule ID not found");
                return;
            }

            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please wait...");
            pd.show();

            CoachingCancelAppointmentService coachingCancelAppointmentService = new CoachingCancelAppointmentService();
            coachingCancelAppointmentService.scheduledId = scheduled_id;
            coachingCancelAppointmentService.execute(AppModelLocator.getInstance().persistentCookieStore);
            coachingCancelAppointmentService.onResultHandler(new JSONProvider() {
                @Override
                public void onReceiveJSONData(JSONObject jsonObject) {

                    pd.dismiss();
                    // The answer can come after the user has left this screen.
                    if (getActivity() == null) return;

                    try {
                        int success = jsonObject.getInt("success");
                        // Result codes: 408 logs out; 0 with a message shows it, and Ok closes the
                        // screen; 0 without a message does nothing; any other value closes the
                        // screen at once.
                        if(success == 408){
                            logOut();
                        }else if(success == 0) {
                            if(jsonObject.has("message")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                builder.setTitle("Warning");
                                builder.setMessage(jsonObject.getString("message"));

                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getActivity().finish();
                                    }
                                });

                                builder.show();
                            }
                        }else{
                            getActivity().finish();
                        }
                    } catch (JSONException e) {
                        Log.e("Appointment Cancel: ", e.toString());
                    }
                }

                @Override
                public void onFailJSONData(String failMessage) {
                    // A failed request only dismisses the dialog; the screen and the booking stay
                    // as they were.
                    pd.dismiss();
                }
            });
        }
    }
}
