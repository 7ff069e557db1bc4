/*
 * Collects a feedback score and an optional comment, then moves the user on to the congrats
 * screen. The score comes from the label of the checked radio button. The score and comment are
 * sent with FeedbackSaveService using the shared cookie store. A normal reply opens
 * CongratsActivity with the congrats_id from the reply. The skip menu item opens the same screen
 * with the static congratsId instead. congratsActivity passes its data through CongratsActivity's
 * static fields, not through intent extras.
 */
package com.lannemex.usm.modules.feedback;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.api.FeedbackSaveService;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.modules.congrats.CongratsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseBarActivity
{
	public static final String CONGRATS_ID = "feedback_congrats_id";
	/**
	 * Id used by the skip action. It is static, so it holds whatever was last assigned to the
	 * class, starting at 0.
	 */
	public static int congratsId = 0;

	private RadioGroup radioGroup;
	private EditText etComments;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		getSupportActionBar().setTitle("Feedback");
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		etComments = (EditText) findViewById(R.id.activity_feedback_et_comment);
		radioGroup = (RadioGroup) findViewById(R.id.activity_feedback_rg);

		Button btnSave = (Button) findViewById(R.id.activity_feedback_button_save);
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveFeedback();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.feedback, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Skipping opens the congrats screen without sending anything, and the super call still
		// runs afterwards.
		if (item.getItemId() == R.id.action_feedback_skip)
		{
			congratsActivity(congratsId);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a progress dialog, builds the request from the form, sends it and registers a handler.
	 * The handler closes the dialog on both outcomes.
	 */
	private void saveFeedback()
	{
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("Please wait...");
		pd.show();
		RadioButton rbScope = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
		FeedbackSaveService fbs = new FeedbackSaveService();
		// The button's label text is parsed as the score, so a button labelled "9" gives nps_scope
		// 9. A label that is not an integer would make Integer.valueOf throw
		// NumberFormatException.
		fbs.nps_scope = Integer.valueOf(rbScope.getText().toString());
		// An empty comment leaves user_recommendation unset rather than sending an empty string.
		if (etComments.getText().toString().length() > 0)
		{
			fbs.user_recommendation = etComments.getText().toString();
		}
		fbs.execute(AppModelLocator.getInstance().persistentCookieStore);
		fbs.onResultHandler(new JSONProvider()
		{
			@Override
			public void onReceiveJSONData(JSONObject json)
			{
				pd.dismiss();
				try
				{
					// A success value of 408 logs the user out. Any other value leads to the
					// congrats screen with the id the server returned.
					if (json.getInt("success") == 408)
					{
						logOut();
					}
					else
					{
						int n = json.getInt("congrats_id");
						congratsActivity(n);
					}
				}
				catch (JSONException e)
				{
				}
			}

			@Override
			public void onFailJSONData(String errorMessage)
			{
				pd.dismiss();
				// On failure the user stays on this screen with their input intact and can press
				// save again.
				showMessage("We could not save your Feedback, please try again.");
			}
		});
	}

	/**
	 * Finishes this screen first, then stores the id and the origin flag in CongratsActivity's
	 * static fields. NEW_TASK with CLEAR_TASK starts it as the root of a fresh task, so the old
	 * back stack is gone.
	 */
	private void congratsActivity(int congratsId)
	{
		this.finish();
		CongratsActivity.congratsId = congratsId;
		CongratsActivity.fromMainFeedBackActivity = true;
		Intent intent = new Intent(this, CongratsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
}
