/*
 * Draws the flattened mastery exercise list and sends checkbox changes to the server; header rows
 * and exercise rows share one layout. getView shows either the header or the content part of each
 * recycled row. It then picks a progress image and shows a checkbox or a log area, based on the
 * exercise's fields. A checkbox click calls saveMasteryExercise, whose reply leads to at most one
 * callback on the SaveExerciseItemListener set through onSaveExerciseItemHandler: feedback,
 * congrats or graduation. moduleId is sent with each save, so it must be set before any click.
 */
package com.lannemex.usm.modules.masteryexercise;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.masteryexercise.MasteryExerciseAddService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.MasteryExercise;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MasteryExerciseAdapter extends ArrayAdapter<MasteryExercise> {

	/**
	 * This is the same list passed to the ArrayAdapter, read here directly by position.
	 */
	private List<MasteryExercise> exerciseList;

	private LayoutInflater inflater;

	/**
	 * Public so the owner sets it after construction; it is sent with every save.
	 */
	public String moduleId;

	/**
	 * Null until onSaveExerciseItemHandler is called; until then, replies trigger no callback.
	 */
	private SaveExerciseItemListener itemSaveHandler = null;

	/**
	 * These are static, so all adapters share them, and each constructor reloads all six from the
	 * given context's resources.
	 */
	private static Drawable progressDrawableRed20;
	private static Drawable progressDrawableOrange40;
	private static Drawable progressDrawableOrange60;
	private static Drawable progressDrawableGreen80;
	private static Drawable progressDrawableGreen100;
	private static Drawable progressDrawableWhite;

	public MasteryExerciseAdapter(Context context, int resourceId,
			List<MasteryExercise> inExerciseList) {
		super(context, resourceId, inExerciseList);

		exerciseList = inExerciseList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		progressDrawableRed20 = context.getResources().getDrawable(
				R.drawable.progress_bar_red_20);
		progressDrawableGreen80 = context.getResources().getDrawable(
				R.drawable.progress_bar_green_80);
		progressDrawableGreen100 = context.getResources().getDrawable(
				R.drawable.progress_bar_green_100);
		progressDrawableOrange40 = context.getResources().getDrawable(
				R.drawable.progress_bar_orange_40);
		progressDrawableOrange60 = context.getResources().getDrawable(
				R.drawable.progress_bar_orange_60);
		progressDrawableWhite = context.getResources().getDrawable(
				R.drawable.progress_bar_white);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled, so the branches below set visibilities and texts again rather than
		// relying on the inflated defaults.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mastery_exercise_item,
					null);
		}
		final MasteryExercise masteryExercise = exerciseList.get(position);

		if (masteryExercise != null) {

			boolean isHeader = masteryExercise.isHeader;

			LinearLayout headerLayout = (LinearLayout) convertView
					.findViewById(R.id.mastery_exercise_item_ll_header);

			LinearLayout contentLayout = (LinearLayout) convertView
					.findViewById(R.id.mastery_exercise_item_ll_main_content);

			if (!isHeader) {

				headerLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);

				int progressInt = masteryExercise.progress;

				TextView titleTextView = (TextView) convertView
						.findViewById(R.id.mastery_exercise_item_tv_title);
				titleTextView.setText(masteryExercise.label);

				TextView progressTextView = (TextView) convertView
						.findViewById(R.id.mastery_exercise_item_tv_progress_text);
				progressTextView.setText(Integer.toString(progressInt) + "%");

				ImageView imageViewButton = (ImageView) convertView
						.findViewById(R.id.mastery_exercise_item_progress_image);

				// Only the exact values 20, 40, 60, 80 and 100 get a coloured image. Anything
				// else, such as 50 or 0, gets the white one, while the text still reads, for
				// example, 50%.
				if (progressInt == 20) {
					imageViewButton
							.setBackgroundDrawable(progressDrawableRed20);
				} else if (progressInt == 40) {
					imageViewButton
							.setBackgroundDrawable(progressDrawableOrange40);
				} else if (progressInt == 60) {
					imageViewButton
							.setBackgroundDrawable(progressDrawableOrange60);
				} else if (progressInt == 80) {
					imageViewButton
							.setBackgroundDrawable(progressDrawableGreen80);
				} else if (progressInt == 100) {
					imageViewButton
							.setBackgroundDrawable(progressDrawableGreen100);

				} else {
					imageViewButton
							.setBackgroundDrawable(progressDrawableWhite);
				}

				// The image only displays progress.
				imageViewButton.setEnabled(false);
				

				LinearLayout llCheckbox = (LinearLayout) convertView
						.findViewById(R.id.mastery_exercise_item_ll_cb);
				LinearLayout llLog = (LinearLayout) convertView
						.findViewById(R.id.mastery_exercise_item_ll_log);

				int datePickerFlag = masteryExercise.isDatePicker;

				if (datePickerFlag == 0) {

					

					llCheckbox.setVisibility(View.VISIBLE);
					llLog.setVisibility(View.GONE);

					int isChecked = masteryExercise.isChecked;

					final CheckBox checkBox = (CheckBox) convertView
							.findViewById(R.id.mastery_exercise_item_cb_complete);

					// 3 shows the checkbox as a new row has it (as 0 does), also on a reused row.
					if (isChecked == 0 || isChecked == 3) {

						checkBox.setChecked(false);
						checkBox.setText("Mark Complete");

					} else if (isChecked == 1) {

						checkBox.setChecked(true);
						checkBox.setText("Completed");
					}

					// The listener is set again on every bind, so it refers to this row's exercise
					// and not to one the recycled view showed before.
					checkBox.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							CheckBox cb = (CheckBox) v;

							// By the time onClick runs, the checkbox has already toggled. Checking
							// sends "1" with progress "100"; unchecking sends "0" with "0".
							String valueOfCheckbox = cb.isChecked() ? "1" : "0";

							String progress = cb.isChecked() ? "100" : "0";

							saveMasteryExercise(moduleId,
									masteryExercise.exerciseId, valueOfCheckbox,
									masteryExercise.progressParam, progress);
						}
					});

				}

				// Flag 1 rows show the log area instead; taps on them are handled by the
				// fragment's item click listener.
				if (datePickerFlag == 1) {

					llCheckbox.setVisibility(View.GONE);
					llLog.setVisibility(View.VISIBLE);
				}

			}

			else {

				headerLayout.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.GONE);

				TextView titleTextView = (TextView) convertView
						.findViewById(R.id.mastery_exercise_header_item_tv_title);

				titleTextView.setText(masteryExercise.headerTitle);
			}

		}

		return convertView;
	}

	public void onSaveExerciseItemHandler(
			SaveExerciseItemListener itemSaveHandler) {

		this.itemSaveHandler = itemSaveHandler;
	}

	private void saveMasteryExercise(String moduleId, String exerciseParam,
			String valueOfCheckbox, String progressParam, String progress) {

		// The exercise id is sent as exerciseParam, and the progress parameter comes from the
		// exercise's progress_par.
		MasteryExerciseAddService masteryExerciseAddService = new MasteryExerciseAddService();
		masteryExerciseAddService.moduleId = moduleId;
		masteryExerciseAddService.exerciseParam = exerciseParam;
		masteryExerciseAddService.valueOfCheckbox = valueOfCheckbox;
		masteryExerciseAddService.progressParam = progressParam;
		masteryExerciseAddService.progress = progress;
		masteryExerciseAddService.execute(
				AppModelLocator.getInstance().persistentCookieStore);
		masteryExerciseAddService.onResultHandler(new JSONProvider() {

			@Override
			public void onReceiveJSONData(JSONObject json) {

				try {
					int success = json.getInt("success");

					// An expired session logs out, as the screens' own calls do.
					if (success == 408) {

						((BaseBarActivity) getContext()).logOut();

					} else {

						boolean isModuleComplete = false;
						boolean isCongrats = false;
						int congratsId = 0;
						int complete = 0;
						int activate = 0;
						String activationDate = null;

						// Both keys are required even when only one is used. If either is missing,
						// the call throws, the error is logged and no callback runs.
						isModuleComplete = json.getBoolean("feedback");
						isCongrats = json.getBoolean("congrats");

						// Feedback takes precedence over congrats: a reply with both true calls
						// only saveSuccessWithFeedback. moduleInfo is read only when both are
						// false, and its activate, complete and activation date are passed on
						// unchanged.
						if (isModuleComplete) {
							congratsId = json.getInt("congrats_id");

							if (itemSaveHandler != null) {
								itemSaveHandler.saveSuccessWithFeedback(congratsId);
							}
						} else if (isCongrats) {
							congratsId = json.getInt("congrats_id");

							if (itemSaveHandler != null) {
								itemSaveHandler.saveSuccessWithCongrats(congratsId);
							}

						} else {

							JSONObject moduleObj = json.getJSONObject("moduleInfo");

							activate = moduleObj.getInt("activate");
							complete = moduleObj.getInt("complete");
							activationDate = moduleObj.getString("activation_date");

							Log.e("master adapter: ", moduleObj.toString());

							if (itemSaveHandler != null) {
								itemSaveHandler.saveSuccessWithGraduation(activate,
										complete, activationDate);
							}
						}

					}
				} catch (JSONException e) {
					
					Log.e("ms save>>> ", e.toString());
				}
			}

			@Override
			public void onFailJSONData(String errorMessage) {

				// The rows are drawn again from the unchanged list, so the checkbox shows the
				// saved state, and the user is told.
				Log.e("ms fail>>> ", errorMessage);
				notifyDataSetChanged();
				((BaseBarActivity) getContext()).showMessage("We could not save your exercise, please try again.");
			}
		});

	}

}
