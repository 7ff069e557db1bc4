package com.lannemex.usm.coaching;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.coaching.CoachingCalendarService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.CoachDate;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Month calendar of the coaching dates. The dates from call-me go into
 * AppModelLocator.coachingAvailableDates, which the calendar's adapter colours the days from; a tap
 * on an available date opens the coaches and times of that date.
 */
public class CoachingFragment extends BaseFragment {

    private CaldroidSampleCustomFragment caldroidFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_coaching, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        caldroidFragment = new CaldroidSampleCustomFragment();
        caldroidFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // yyyy-MM-dd, as the adapter keys the days and as call-me/date/{date} takes it.
                String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
                if (AppModelLocator.getInstance().isDateAvailable(dateStr)) {
                    CoachingScheduleActivity.schedule_date = dateStr;
                    Intent intent = new Intent(getActivity(), CoachingScheduleActivity.class);
                    startActivity(intent);
                }
            }
        });
        // replace, not add: a calendar restored with this fragment's state is dropped for this one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_coaching_calendar, caldroidFragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so a call booked or cancelled in CoachingScheduleActivity shows.
        loadDates();
    }

    private void loadDates() {
        // A dialog per load: a resume during a load starts another, and each response must close
        // its own.
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait...");
        pd.show();

        CoachingCalendarService service = new CoachingCalendarService();
        service.execute(AppModelLocator.getInstance().persistentCookieStore);
        service.onResultHandler(new JSONProvider() {
            @Override
            public void onReceiveJSONData(JSONObject json) {

                pd.dismiss();

                try {
                    if (json.getInt("success") == 408) {
                        logOut();
                    } else {
                        ArrayList<CoachDate> dates = new ArrayList<>();
                        JSONArray datesArray = json.getJSONArray("dates");
                        int datesLength = datesArray.length();
                        for (int i = 0; i < datesLength; i++) {
                            JSONObject dateJSON = datesArray.getJSONObject(i);
                            CoachDate coachDate = new CoachDate();
                            coachDate.date = dateJSON.getString("date");
                            coachDate.is_scheduled = dateJSON.getString("is_scheduled");
                            dates.add(coachDate);
                        }
                        AppModelLocator.getInstance().coachingAvailableDates = dates;

                        if (getActivity() != null) {
                            caldroidFragment.refreshView();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("CoachingFragment: ", e.toString());
                }
            }

            @Override
            public void onFailJSONData(String msg) {
                pd.dismiss();
            }
        });
    }
}
