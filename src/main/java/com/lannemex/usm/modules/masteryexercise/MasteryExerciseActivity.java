/*
 * Lists a module's mastery exercises and lets the user mark them done. The activity takes the
 * Module from its intent and hands it to its fragment. On every resume or refresh, the fragment
 * asks MasteryExerciseService for the list, flattens the "exercises" and "super" arrays into one
 * list with a header row before each, and binds it to a MasteryExerciseAdapter. Rows with the date
 * picker flag open MasteryExerciseLogProgressActivity. Checkbox saves go through the adapter,
 * whose callbacks reload the list, show the next module's activation date, or broadcast
 * graduation, feedback and congrats events within the app.
 */
package com.lannemex.usm.modules.masteryexercise;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.masteryexercise.MasteryExerciseService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.MasteryExercise;
import com.lannemex.usm.model.Module;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasteryExerciseActivity extends BaseBarActivity {

	/**
	 * Read from the EXT_MODULE extra and passed on to the log progress screen. It stays null when
	 * the intent carries no extras.
	 */
	public Module module;

	public static final String EXT_MODULE = "ext_module";

	/**
	 * Kept so the refresh item can reach the fragment. After a restore it is the fragment the
	 * manager restored, not a new one.
	 */
	private PlaceholderFragment placeholderFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mastery_exercise);

		getSupportActionBar().setTitle("Mastery Exercises");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get passed data
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {

			module = (Module) bundle.getSerializable(EXT_MODULE);
		}

		if (savedInstanceState == null) {

			placeholderFragment = new PlaceholderFragment();

			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, placeholderFragment).commit();
		} else {
			// The restored fragment's module is a plain field that does not come back with it, so
			// the line below sets it on both paths.
			placeholderFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		// loadExercisesList reads module.moduleId from the fragment's onResume onward, which comes
		// after this onCreate returns.
		placeholderFragment.module = module;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mastery_exercise, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.action_refresh_mastery_exercise) {
			placeholderFragment.loadExercisesList();
		}

		else {
			// Every item other than refresh closes the screen, including the home-as-up arrow.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	public void loadCalendarFragment(MasteryExercise masteryExercise) {

		// The exercise travels under "ext_mastery_exercise". The module goes under EXT_MODULE, the
		// same key this activity reads.
		Intent openIntent = new Intent(getApplicationContext(),
				MasteryExerciseLogProgressActivity.class);
		openIntent.putExtra(EXT_MODULE, module);
		openIntent.putExtra("ext_mastery_exercise", masteryExercise);
		startActivity(openIntent);

	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends BaseFragment {

		public Module module;

		private ListView listView;

		private List<MasteryExercise> exerciseList;

		private MasteryExerciseAdapter masteryExerciseAdapter;

		private ProgressDialog progressDialog;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_mastery_exercise,
					container, false);

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Looked up in the activity's view tree, which by onActivityCreated holds this
			// fragment's inflated layout.
			listView = (ListView) getActivity().findViewById(
					R.id.fragment_mas_exe_lv);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					// The position indexes the same list the adapter was built with, because both
					// are set together when a reply is handled. Header rows and rows whose date
					// picker flag is not 1 do nothing on click.
					MasteryExercise masteryExercise = exerciseList
							.get(position);

					if (!masteryExercise.isHeader) {
						int flag = masteryExercise.isDatePicker;

						if (flag == 1) {
							((MasteryExerciseActivity) getActivity())
									.loadCalendarFragment(masteryExercise);

						}
					}

				}
			});
		}

		@Override
		public void onResume() {
			super.onResume();

			// Reloading on every resume refreshes the list after the user returns from the log
			// progress screen. Exceptions, such as the one from a null module, are printed rather
			// than crashing the screen.
			try {
				loadExercisesList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void loadExercisesList() {

			// A new dialog is made for each load and kept in the field so the reply can dismiss
			// it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Please wait...");
			progressDialog.show();

			MasteryExerciseService masteryExerciseService = new MasteryExerciseService();
			masteryExerciseService.moduleId = module.moduleId;
			masteryExerciseService.execute(
					AppModelLocator.getInstance().persistentCookieStore);
			masteryExerciseService.onResultHandler(new JSONProvider() {

				@Override
				public void onReceiveJSONData(JSONObject json) {

					progressDialog.dismiss();

					try {
						int success = json.getInt("success");

						// Success 408 means the session expired: the user is logged out and the
						// list is left unchanged.
						if (success == 408) {

							logOut();

						} else {

							String startDate = null;

							if (!json.getString("startExerciseDate").equalsIgnoreCase(null)) {

								startDate = json.getString("startExerciseDate");

								AppModelLocator.getInstance().exerciseStartDate = startDate;
							}

							// A new list each load. The click listener reads the field, which is
							// given the list with its new adapter, so a reply that fails half way
							// leaves both as they were.
							List<MasteryExercise> exerciseList = new ArrayList<MasteryExercise>();

							// Each array that is present adds one header row, then its items. For
							// example, 3 exercises and 2 super exercises give 7 rows: header, 3
							// items, header, 2 items. A missing or non-array key adds nothing, not
							// even the header.
							if (json.optJSONArray("exercises") != null) {

								MasteryExercise masteryExercise = new MasteryExercise();
								masteryExercise.headerTitle = "Mastery Exercises";
								masteryExercise.isHeader = true;

								exerciseList.add(masteryExercise);

								JSONArray jsonArray = json
										.getJSONArray("exercises");
								int numberOfExercises = jsonArray.length();

								for (int i = 0; i < numberOfExercises; i++) {

									JSONObject jsonObject = jsonArray
											.getJSONObject(i);

									MasteryExercise me = new MasteryExercise();

									// Every key read here is required. One missing in any item
									// throws, so the whole reply is dropped and the old list
									// stays.
									me.exerciseId = jsonObject.getString("id");
									me.isChecked = jsonObject
											.getInt("is_checked");
									me.label = jsonObject.getString("label");
									me.progress = jsonObject
											.getInt("progress_value");
									me.total = jsonObject.getInt("total");
									me.isDatePicker = jsonObject
											.getInt("is_datepicker");
									me.isHeader = false;

									if (!jsonObject.getString("total_par")
											.equals(null)) {
										me.totalParam = jsonObject
												.getString("total_par");
									}

									if (!jsonObject.getString("progress_par")
											.equals(null)) {
										me.progressParam = jsonObject
												.getString("progress_par");
									}

									exerciseList.add(me);

								}

							}

							// The super exercises are parsed the same way as the exercises above,
							// under their own header.
							if (json.optJSONArray("super") != null) {

								MasteryExercise masteryExercise = new MasteryExercise();
								masteryExercise.headerTitle = "Super Mastery Exercises";
								masteryExercise.isHeader = true;

								exerciseList.add(masteryExercise);

								JSONArray jsonArray = json
										.getJSONArray("super");
								int numberOfExercises = jsonArray.length();

								for (int i = 0; i < numberOfExercises; i++) {

									JSONObject jsonObject = jsonArray
											.getJSONObject(i);

									MasteryExercise me = new MasteryExercise();

									me.exerciseId = jsonObject.getString("id");
									me.isChecked = jsonObject
											.getInt("is_checked");
									me.label = jsonObject.getString("label");
									me.progress = jsonObject
											.getInt("progress_value");
									me.total = jsonObject.getInt("total");
									me.isDatePicker = jsonObject
											.getInt("is_datepicker");
									me.isHeader = false;

									if (!jsonObject.getString("total_par")
											.equals(null)) {
										me.totalParam = jsonObject
												.getString("total_par");
									}

									if (!jsonObject.getString("progress_par")
											.equals(null)) {
										me.progressParam = jsonObject
												.getString("progress_par");
									}

									exerciseList.add(me);

								}
							}

							PlaceholderFragment.this.exerciseList = exerciseList;
							masteryExerciseAdapter = new MasteryExerciseAdapter(
									getActivity(),
									R.layout.mastery_exercise_item,
									exerciseList);

							// The adapter sends this id with every checkbox save.
							masteryExerciseAdapter.moduleId = module.moduleId;

							masteryExerciseAdapter
									.onSaveExerciseItemHandler(new SaveExerciseItemListener() {

										@Override
										public void saveSuccessWithGraduation(
												int hasActivate, int hasComplete, String activationDate) {

											// Activate 0 with complete 1 shows the activation date
											// and reloads. Activate 1 with complete 1 broadcasts
											// graduation_complete and does not reload. Any other
											// pair only reloads, so the saved tick and progress
											// show.
											if (hasActivate == 0 && hasComplete == 1) {

												AlertDialog.Builder builder = new AlertDialog.Builder(
														getActivity());
												builder.setTitle("");
												builder.setMessage("Your next module will be activated on "
														+ activationDate);
												builder.setPositiveButton(
														"Ok",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
															}

														});

												builder.show();

												// The reload starts at once, without waiting for the
												// user to close the dialog.
												loadExercisesList();
											} else if (hasActivate == 1 && hasComplete == 1) {

												Log.e("master act: ", "Show graduation");

												Intent graduationIntent = new Intent("graduation_complete");
												// Local broadcasts reach only receivers registered
												// in this app's process.
												LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(graduationIntent);
											} else {

												loadExercisesList();

											}
										}

										@Override
										public void saveSuccessWithFeedback(
												int congratsId) {

											// show congrats and feedback
											// message.

											Intent feedbackIntent = new Intent(
													"module_level_completed_feedback");
											// The id goes under "feedback_congrats_id", while the
											// congrats event below uses "congrats_congrats_id", so
											// the two actions carry it under separate keys.
											feedbackIntent.putExtra(
															"feedback_congrats_id",
															congratsId);
											LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(feedbackIntent);

										}

										@Override
										public void saveSuccessWithCongrats(
												int congratsId) {
											// show congrats message.

											Intent congratsIntent = new Intent(
													"module_level_completed_congrats");
											congratsIntent
													.putExtra(
															"congrats_congrats_id",
															congratsId);
											LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(congratsIntent);

										}
									});

							listView.setAdapter(masteryExerciseAdapter);

						}
					} catch (JSONException e) {
						// A parse error is only logged. The dialog is already dismissed and the
						// old list stays on screen.
						Log.e("load exercis>>>> ", e.toString());
					}

				}

				@Override
				public void onFailJSONData(String errorMessage) {

					// A failed call only closes the dialog; no message is shown and the old list
					// stays.
					progressDialog.dismiss();

				}
			});

		}
	}

}
