/*
 * Fills a profile form from one ProfileService reply and saves it back through
 * MyProfileSaveService. The reply sets the text fields, the privacy check boxes, the reminder time
 * and five option lists, each selected on the member's saved value. Installing the country list
 * selects a country, whose listener shows its calling code and fetches its states with
 * StateService, reselecting stateId. The time and save buttons are wired only from that reply; the
 * time picker rewrites the three notification fields, and saveProfile reads every view back. A
 * reply with success 408 goes to the host's logOut instead.
 */
package com.lannemex.usm.more;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.MyProfileSaveService;
import com.lannemex.usm.api.ProfileService;
import com.lannemex.usm.api.StateService;
import com.lannemex.usm.helper.PersistenceManager;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Country;
import com.lannemex.usm.model.CourseTopic;
import com.lannemex.usm.model.EmailFrequency;
import com.lannemex.usm.model.PreferredReminder;
import com.lannemex.usm.model.State;
import com.lannemex.usm.model.TimeZone;
import com.lannemex.usm.modules.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the member's profile in a form and saves it. Hosted by MainActivity, and by
 * ProfileActivity on the first login, where a save goes on to the main screen.
 */
public class ProfileFragment extends BaseFragment {

	/**
	 * Set by ProfileActivity on the first login.
	 */
	public boolean callingFromLoginActivity;

	/**
	 * Looked up in onActivityCreated through the activity, not this fragment's own view, so each
	 * id must be unique in the host's whole layout.
	 */
	private EditText etFirstName, etLastName, etScreenName, etCourseIntention, etAddress1, etAddress2,
			etCity, etZipCode, etEmail, etCellNumber;
	private TextView tvCallingCode;
	private Button btnPreferredTime, btnSave;
	private Spinner spCountry, spState, spTimeZone, spPreferredReminder, spEmailFrequency, spCourseTopic;
	private CheckBox cbFirstName, cbLastName, cbAddress1, cbAddress2, cbCity, cbEmail, cbState, cbZipCode,
			cbCellNumber;

	/**
	 * The member's saved state (region_id), selected again when a state list arrives.
	 */
	private String stateId;
	/**
	 * The reminder time as the server's text, e.g. "7", "30" and "pm"; loadProfile sets it, the
	 * picker replaces it, and saveProfile sends it back unchanged.
	 */
	private String notificationHour, notificationMin, notificationDayPeriod;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	/**
	 * Runs after onCreateView, so the inflated layout exists; the country listener is attached
	 * before loadProfile so that the country selected from the reply already reaches it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		etFirstName = (EditText) getActivity().findViewById(R.id.fragment_profile_et_first_name);
		etLastName = (EditText) getActivity().findViewById(R.id.fragment_profile_et_last_name);
		etScreenName = (EditText) getActivity().findViewById(R.id.fragment_profile_et_screen_name);
		etCourseIntention = (EditText) getActivity().findViewById(R.id.fragment_profile_et_course_intention);
		etAddress1 = (EditText) getActivity().findViewById(R.id.fragment_profile_et_address1);
		etAddress2 = (EditText) getActivity().findViewById(R.id.fragment_profile_et_address2);
		etCity = (EditText) getActivity().findViewById(R.id.fragment_profile_et_city);
		etZipCode = (EditText) getActivity().findViewById(R.id.fragment_profile_et_zip_code);
		etEmail = (EditText) getActivity().findViewById(R.id.fragment_profile_et_email);
		etCellNumber = (EditText) getActivity().findViewById(R.id.fragment_profile_et_cell_number);
		tvCallingCode = (TextView) getActivity().findViewById(R.id.fragment_profile_tv_calling_code);
		btnPreferredTime = (Button) getActivity().findViewById(R.id.fragment_profile_btn_preferred_time);
		btnSave = (Button) getActivity().findViewById(R.id.fragment_profile_btn_save);

		spCountry = (Spinner) getActivity().findViewById(R.id.fragment_profile_sp_country);
		spState = (Spinner) getActivity().findViewById(R.id.fragment_profile_sp_state);
		spTimeZone = (Spinner) getActivity().findViewById(R.id.fragment_profile_sp_timezone);
		spPreferredReminder = (Spinner) getActivity().findViewById(R.id.fragment_profile_sp_preferred_reminder);
		spEmailFrequency = (Spinner) getActivity().findViewById(R.id.fragment_profile_sp_email_frequency);
		spCourseTopic = (Spinner) getActivity().findViewById(R.id.fragment_profile_sp_course_topic);

		cbFirstName = (CheckBox) getActivity().findViewById(R.id.fragment_profile_cb_first_name);
		cbLastName = (CheckBox) getActivity().findViewById(R.id.fragment_profile_cb_last_name);
		cbAddress1 = (CheckBox) getActivity().findViewById(R.id.fragment_profile_cb_address1);
		cbAddress2 = (CheckBox) getActivity().findViewById(R.id.fragment_profile_cb_address2);
		cbCity = (CheckBox) getActivity().findViewById(R.id.fragment_profile_cb_city);
		cbEmail = (CheckBox) getActivity().findViewById(R.id.fragment_profile_cb_email);
		cbState = (CheckBox) getActivity().findViewById(R.id.fragment_profile_cb_state);
		cbZipCode = (CheckBox) getActivity().findViewById(R.id.fragment_profile_cb_zip_code);
		cbCellNumber = (CheckBox) getActivity().findViewById(R.id.fragment_profile_cb_cell_number);

		// Also fires for the country selected when the profile loads. The cell number's calling
		// code follows the country, and the state list is fetched for it.
		spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the CountryAdapter built in loadProfile; its callingCode
				// replaces the code label and its iso keys the state request.
				Country country = (Country) parent.getItemAtPosition(position);
				tvCallingCode.setText(country.callingCode);
				loadStates(country.iso);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Started last, once every view field is set, since the reply writes into them.
		loadProfile();
	}

	private void loadProfile() {
		// pd is the inherited field that saveProfile also assigns; each reply dismisses the dialog
		// pd holds when it arrives.
		pd = new ProgressDialog(getActivity());
		pd.setMessage("Please wait...");
		pd.show();

		ProfileService ps = new ProfileService();
		ps.execute(AppModelLocator.getInstance().persistentCookieStore);
		ps.onResultHandler(new JSONProvider() {

			@Override
			public void onReceiveJSONData(JSONObject data) {
				// Dismissed before parsing, so the dialog also closes on a 408 reply or when a
				// missing key throws JSONException below.
				pd.dismiss();

				try {
					// A success value of 408 logs the user out.
					if (data.getInt("success") == 408) {
						logOut();
					}
					// getActivity() is null if the fragment is no longer attached.
					else if (getActivity() != null) {
						// getString throws on a missing key, which stops the fill at that field
						// and leaves later fields and both buttons as they were; a JSON null shows
						// as the text "null".
						etFirstName.setText(data.getString("first_name"));
						etLastName.setText(data.getString("last_name"));
						etScreenName.setText(data.getString("nick_name"));
						etCourseIntention.setText(data.getString("course_intention"));
						etAddress1.setText(data.getString("address1"));
						etAddress2.setText(data.getString("address2"));
						etCity.setText(data.getString("city"));
						etZipCode.setText(data.getString("zip_code"));
						etEmail.setText(data.getString("email"));
						etCellNumber.setText(data.getString("phone_number"));
						// Set before the country list is installed below, because the state reply
						// that follows that selection matches its region_id entries against this
						// value.
						stateId = data.getString("state");

						notificationHour = data.getString("notification_start_hour");
						notificationMin = data.getString("notification_start_min");
						notificationDayPeriod = data.getString("day_period");
						// E.g. "7", "30" and "pm" give the label "7:30 pm"; the picker rebuilds it
						// the same way.
						btnPreferredTime.setText(notificationHour + ":" + notificationMin + " " + notificationDayPeriod);

						// Only exactly 1 checks a box; 0 or any other number leaves it clear, and
						// saveProfile sends back 1 or 0.
						cbFirstName.setChecked(data.getInt("first_name_privacy_settings") == 1);
						cbLastName.setChecked(data.getInt("last_name_privacy_settings") == 1);
						cbAddress1.setChecked(data.getInt("address1_privacy_settings") == 1);
						cbAddress2.setChecked(data.getInt("address2_privacy_settings") == 1);
						cbCity.setChecked(data.getInt("city_privacy_settings") == 1);
						cbEmail.setChecked(data.getInt("email_privacy_settings") == 1);
						cbState.setChecked(data.getInt("state_privacy_settings") == 1);
						cbZipCode.setChecked(data.getInt("zip_code_privacy_settings") == 1);
						cbCellNumber.setChecked(data.getInt("phone_number_privacy_settings") == 1);

						// Each option list selects the member's saved value, or its first entry.
						List<Country> countryList = new ArrayList<Country>();
						// Stays 0 when no entry matches, so the first country is selected; if
						// several entries match, the loop keeps the last.
						int countryPos = 0;
						JSONArray countries = data.getJSONArray("countries");
						for (int i = 0; i < countries.length(); i++) {
							JSONObject c = countries.getJSONObject(i);
							Country country = new Country();
							country.iso = c.getString("iso");
							country.countryName = c.getString("countryName");
							country.callingCode = c.getString("callingCode");
							countryList.add(country);
							// Matched on iso against the reply's country, e.g. "CA" selects the
							// entry whose iso is "CA".
							if (country.iso.equals(data.getString("country"))) {
								countryPos = i;
							}
						}
						spCountry.setAdapter(new CountryAdapter(getActivity(), R.layout.module_selection_item, countryList));
						spCountry.setSelection(countryPos);

						List<TimeZone> timeZoneList = new ArrayList<TimeZone>();
						int timeZonePos = 0;
						JSONArray timeZones = data.getJSONArray("timezones");
						for (int i = 0; i < timeZones.length(); i++) {
							JSONObject t = timeZones.getJSONObject(i);
							TimeZone timeZone = new TimeZone();
							timeZone.entity_id = t.getInt("entity_id");
							timeZone.timezone_value = t.getString("timezone_value");
							timeZoneList.add(timeZone);
							// entity_id is an int but the reply's timezone is text, so it is
							// compared as its decimal string: 5 matches "5" but not "05".
							if (String.valueOf(timeZone.entity_id).equals(data.getString("timezone"))) {
								timeZonePos = i;
							}
						}
						spTimeZone.setAdapter(new TimeZoneAdapter(getActivity(), R.layout.module_selection_item, timeZoneList));
						spTimeZone.setSelection(timeZonePos);

						List<PreferredReminder> preferredReminderList = new ArrayList<PreferredReminder>();
						int preferredReminderPos = 0;
						JSONArray preferredReminders = data.getJSONArray("preferred_reminders");
						for (int i = 0; i < preferredReminders.length(); i++) {
							JSONObject p = preferredReminders.getJSONObject(i);
							PreferredReminder preferredReminder = new PreferredReminder();
							preferredReminder.key = p.getString("key");
							preferredReminder.value = p.getString("value");
							preferredReminderList.add(preferredReminder);
							// The member's choice comes under a different name from the list's
							// key: preferred_reminder here, notification_period for the email
							// frequency, course_topic for the topic's eid.
							if (preferredReminder.key.equals(data.getString("preferred_reminder"))) {
								preferredReminderPos = i;
							}
						}
						spPreferredReminder.setAdapter(new PreferredReminderAdapter(getActivity(), R.layout.module_selection_item, preferredReminderList));
						spPreferredReminder.setSelection(preferredReminderPos);

						List<EmailFrequency> emailFrequencyList = new ArrayList<EmailFrequency>();
						int emailFrequencyPos = 0;
						JSONArray emailFrequencies = data.getJSONArray("email_frequencies");
						for (int i = 0; i < emailFrequencies.length(); i++) {
							JSONObject e = emailFrequencies.getJSONObject(i);
							EmailFrequency emailFrequency = new EmailFrequency();
							emailFrequency.key = e.getString("key");
							emailFrequency.period = e.getString("period");
							emailFrequencyList.add(emailFrequency);
							if (emailFrequency.key.equals(data.getString("notification_period"))) {
								emailFrequencyPos = i;
							}
						}
						spEmailFrequency.setAdapter(new EmailFrequencyAdapter(getActivity(), R.layout.module_selection_item, emailFrequencyList));
						spEmailFrequency.setSelection(emailFrequencyPos);

						List<CourseTopic> courseTopicList = new ArrayList<CourseTopic>();
						int courseTopicPos = 0;
						JSONArray courseTopics = data.getJSONArray("course_topics");
						for (int i = 0; i < courseTopics.length(); i++) {
							JSONObject t = courseTopics.getJSONObject(i);
							CourseTopic courseTopic = new CourseTopic();
							courseTopic.eid = t.getString("eid");
							courseTopic.course_topic = t.getString("course_topic");
							courseTopicList.add(courseTopic);
							if (courseTopic.eid.equals(data.getString("course_topic"))) {
								courseTopicPos = i;
							}
						}
						spCourseTopic.setAdapter(new CourseTopicAdapter(getActivity(), R.layout.module_selection_item, courseTopicList));
						spCourseTopic.setSelection(courseTopicPos);

						// The time and the save act on what was loaded, so they are wired only now.
						btnPreferredTime.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showPreferredTimePicker();
							}
						});

						// Reached only after every field and adapter above is set, so saveProfile
						// and the picker find the time and the list selections filled; a reply
						// that throws earlier leaves both buttons inert.
						btnSave.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								saveProfile();
							}
						});
					}
				} catch (JSONException e) {
					// Only logged: the dialog is already closed and the form keeps whatever was
					// filled before the failing key.
					Log.e("ProfileFragment: ", e.toString());
				}
			}

			@Override
			public void onFailJSONData(String msg) {
				// Only logged, with no message to the member; the buttons stay unwired, so nothing
				// can be saved from this form.
				Log.e("ProfileFragment: ", msg);
				pd.dismiss();
			}
		});
	}

	/**
	 * Replaces the state list with the states of the country with the given iso code.
	 */
	private void loadStates(String countryCode) {
		// Each country selection starts its own request; the state spinner ends up with whichever
		// reply arrives last.
		StateService ss = new StateService();
		ss.countryCode = countryCode;
		ss.execute(AppModelLocator.getInstance().persistentCookieStore);
		ss.onResultHandler(new JSONProvider() {

			@Override
			public void onReceiveJSONData(JSONObject data) {
				// No progress dialog belongs to this request, so no path here dismisses one.
				try {
					if (data.getInt("success") == 408) {
						logOut();
					}
					else if (getActivity() != null) {
						List<State> stateList = new ArrayList<State>();
						// Falls back to 0, the first state, when stateId is not in this country's
						// list, e.g. after the member picks another country; stateId itself is not
						// changed here.
						int statePos = 0;
						JSONArray states = data.getJSONArray("states");
						for (int i = 0; i < states.length(); i++) {
							JSONObject s = states.getJSONObject(i);
							State state = new State();
							state.region_id = s.getString("region_id");
							state.country_id = s.getString("country_id");
							state.default_name = s.getString("default_name");
							stateList.add(state);
							if (state.region_id.equals(stateId)) {
								statePos = i;
							}
						}
						spState.setAdapter(new StateAdapter(getActivity(), R.layout.module_selection_item, stateList));
						// An empty states array installs an empty list, which saveProfile turns
						// into an empty state.
						spState.setSelection(statePos);
					}
				} catch (JSONException e) {
					Log.e("ProfileFragment: ", e.toString());
				}
			}

			@Override
			public void onFailJSONData(String msg) {
				// Only logged; the state spinner keeps the list it had before.
				Log.e("ProfileFragment: ", msg);
			}
		});
	}

	private void showPreferredTimePicker() {
		// The picker takes the hour of the day: 12 am is 0, 12 pm is 12, 1 pm is 13.
		int hourOfDay = Integer.parseInt(notificationHour) % 12;
		if (notificationDayPeriod.equals("pm")) {
			hourOfDay += 12;
		}

		// Only onTimeSetWithAMPM updates the time; the plain onTimeSet is left empty, so its
		// integer values are ignored.
		new PreferredTimePickerDialog(getActivity(), new PreferredTimePickerDialog.PreferredTimeSetListener() {

			@Override
			public void onTimeSetWithAMPM(TimePicker view, String hour, String min, String ampm) {
				// Stored as the dialog's strings and shown at once; nothing reaches the server
				// until saveProfile.
				notificationHour = hour;
				notificationMin = min;
				notificationDayPeriod = ampm;
				btnPreferredTime.setText(notificationHour + ":" + notificationMin + " " + notificationDayPeriod);
			}

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {}
		}, hourOfDay, Integer.parseInt(notificationMin), false).show();
	}

	private void saveProfile() {
		MyProfileSaveService mps = new MyProfileSaveService();
		// Reads each view as it stands at tap time, edits included, not the values that were
		// loaded.
		mps.firstName = etFirstName.getText().toString();
		mps.lastName = etLastName.getText().toString();
		mps.screenName = etScreenName.getText().toString();
		mps.courseIntention = etCourseIntention.getText().toString();
		mps.address1 = etAddress1.getText().toString();
		mps.address2 = etAddress2.getText().toString();
		mps.city = etCity.getText().toString();
		mps.zipCode = etZipCode.getText().toString();
		mps.email = etEmail.getText().toString();
		mps.cellNumber = etCellNumber.getText().toString();

		// Final because the reply handler stores this country's name; the name saved is the one
		// selected at tap time, even if the spinner changes before the reply.
		final Country country = (Country) spCountry.getSelectedItem();
		mps.country = country.iso;
		mps.phone_number_ccode = country.callingCode;
		// A country without states has an empty state list.
		State state = (State) spState.getSelectedItem();
		mps.state = (state != null) ? state.region_id : "";
		// getSelectedItem is null on an empty list; these spinners are dereferenced directly, so
		// each of their lists must hold at least one entry.
		mps.timezone = String.valueOf(((TimeZone) spTimeZone.getSelectedItem()).entity_id);
		mps.preferredReminder = ((PreferredReminder) spPreferredReminder.getSelectedItem()).key;
		mps.emailFrequency = ((EmailFrequency) spEmailFrequency.getSelectedItem()).key;
		mps.courseTopic = ((CourseTopic) spCourseTopic.getSelectedItem()).eid;

		mps.notificationHour = notificationHour;
		mps.notificationMin = notificationMin;
		mps.notificationDayPeriod = notificationDayPeriod;

		// Mirrors the load: a checked box is sent as 1, a clear one as 0.
		mps.pvFirstName = cbFirstName.isChecked() ? 1 : 0;
		mps.pvLastName = cbLastName.isChecked() ? 1 : 0;
		mps.pvAddress1 = cbAddress1.isChecked() ? 1 : 0;
		mps.pvAddress2 = cbAddress2.isChecked() ? 1 : 0;
		mps.pvCity = cbCity.isChecked() ? 1 : 0;
		mps.pvEmail = cbEmail.isChecked() ? 1 : 0;
		mps.pvState = cbState.isChecked() ? 1 : 0;
		mps.pvZipCode = cbZipCode.isChecked() ? 1 : 0;
		mps.pvCellNumber = cbCellNumber.isChecked() ? 1 : 0;

		// Shown only after the fields are read, so a failure above leaves no dialog open.
		pd = new ProgressDialog(getActivity());
		pd.setMessage("Please wait...");
		pd.show();

		mps.execute(AppModelLocator.getInstance().persistentCookieStore);
		mps.onResultHandler(new JSONProvider() {

			@Override
			public void onReceiveJSONData(JSONObject data) {
				pd.dismiss();

				try {
					if (data.getInt("success") == 408) {
						logOut();
					}
					else if (getActivity() != null) {
						// The server's message is shown for each non-408 reply, whether the save
						// worked or not; only success 1 goes on.
						showMessage(data.getString("message"));

						if (data.getInt("success") == 1) {
							// Stores the country's display name, not its iso, under
							// PROFILE_COUNTRY.
							PersistenceManager.saveCountryNameKeyFromSharePreference(getActivity(), country.countryName, PersistenceManager.PROFILE_COUNTRY);

							// On the first login the saved profile leads on to the main screen, as a
							// login does.
							if (callingFromLoginActivity) {
								Intent intent = new Intent(getActivity(), MainActivity.class);
								intent.putExtra(MainActivity.EXT_MODULE, AppModelLocator.getInstance().activeModule);
								startActivity(intent);
								// finish closes the host activity, so Back from the main screen
								// does not return to this first-login form.
								getActivity().finish();
							}
						}
					}
				} catch (JSONException e) {
					Log.e("ProfileFragment: ", e.toString());
				}
			}

			@Override
			public void onFailJSONData(String msg) {
				// Unlike a failed load, a failed save tells the member through a short message.
				Log.e("ProfileFragment: ", msg);
				pd.dismiss();
				showMessage(getString(R.string.something_went_wrong));
			}
		});
	}
}
