/*
 * Shows a form for booking a coaching appointment and sends it to the backend. The coach, date,
 * time slot and stored phone number arrive through static fields that must be set before the
 * activity starts. onCreate reads the phone number, and saving reads the other three. Saving puts
 * the phone, notes and optional Skype name into a save-appointment service and shows a progress
 * dialog. The screen then closes when a reply arrives, or logs the user out when the reply's
 * success code is 408.
 */
package com.lannemex.usm.coaching;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.coaching.CoachingSaveAppointmentService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Coach;
import com.lannemex.usm.model.CoachingTime;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachingAppointmentActivity extends BaseBarActivity {

    private EditText etCountryCode;
    private EditText etPhoneNumber;
    private Switch swSkype;
    private EditText etSkype;
    private EditText etNotes;
    /**
     * These fields are static and public, so they keep whatever the previous caller left. A null
     * coach or coachingTime makes saveAppointment throw.
     */
    public static Coach coach;
    public static String available_for;
    public static CoachingTime coachingTime;
    public static String phone_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coaching_appointment);
        getSupportActionBar().setTitle("Save Appointment");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // init
        etCountryCode = (EditText) findViewById(R.id.fragment_coaching_appointment_et_country_code);
        etPhoneNumber = (EditText) findViewById(R.id.fragment_coaching_appointment_et_phone_number);
        etSkype = (EditText) findViewById(R.id.fragment_coaching_appointment_et_skype);
        etNotes = (EditText) findViewById(R.id.fragment_coaching_appointment_et_notes);
        swSkype = (Switch) findViewById(R.id.fragment_coaching_appointment_sw_skype);
        // The Skype name field is visible only while the switch is on, and its text is sent only
        // if the switch is on at save time.
        swSkype.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    etSkype.setVisibility(View.VISIBLE);
                else
                    etSkype.setVisibility(View.GONE);
            }
        });

        Button btnSave = (Button) findViewById(R.id.fragment_coaching_appointment_btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAppointment();
            }
        });

        // The first character of the stored number becomes the country code and the rest the local
        // number, so 4412345 splits into 4 and 412345. A null phone_number throws here.
        if (phone_number.length() > 0)
            etCountryCode.setText(phone_number.substring(0, 1));
        if (phone_number.length() > 0)
            etPhoneNumber.setText(phone_number.substring(1));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * This method is used to save coaching appointment on the backend
     */
    private void saveAppointment() {
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait...");
        pd.show();

        CoachingSaveAppointmentService service = new CoachingSaveAppointmentService();
        service.coach = coach.coachID;
        service.date = available_for;
        service.time = coachingTime.key;
        // Country code and number are joined with no separator, and an empty field adds nothing,
        // so two empty fields send an empty phone.
        String phone = "";
        if (etCountryCode.getText().toString().length() > 0)
            phone = etCountryCode.getText().toString();
        if (etPhoneNumber.getText().toString().length() > 0)
            phone += etPhoneNumber.getText().toString();
        service.phone = phone;

        if (etNotes.getText().toString().length() > 0)
            service.notes = etNotes.getText().toString();

        if (swSkype.isChecked()) {
            service.is_skype = "1";
            if (etSkype.getText().toString().length() > 0)
                service.skype_name = etSkype.getText().toString();
        } else
            service.is_skype = "0";

        // The result handler is attached after the request starts. This works because the response
        // arrives through a later callback.
        service.execute(AppModelLocator.getInstance().persistentCookieStore);
        service.onResultHandler(new JSONProvider() {
            @Override
            public void onReceiveJSONData(JSONObject jsonObject) {
                pd.dismiss();
                try {
                    // A success code of 408 logs the user out, and any other value counts as
                    // saved. A reply without a success key is only logged, and the screen stays
                    // open.
                    if (jsonObject.getInt("success") == 408)
                        logOut();
                    else {
                        finish();
                    }
                } catch (JSONException e) {
                    Log.e("Appointment Save : ", e.toString());
                }
            }

            @Override
            public void onFailJSONData(String error) {
                // A failure only closes the dialog and leaves the form open for another try.
                pd.dismiss();
            }
        });
    }
}
