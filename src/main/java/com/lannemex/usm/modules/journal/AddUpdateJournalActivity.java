/*
 * Adds a new journal entry or edits an existing one inside a module, in a screen hosting
 * PlaceholderFragment with title and message fields. The ADDING extra chooses the mode. In edit
 * mode the Journal extra fills the fields read-only, until the edit menu item makes them editable
 * and swaps itself for the save item. saveJournal checks that both fields are filled, sends
 * JournalSaveService with the module id and the entry id, and finishes when the reply arrives.
 * JournalActivity then reloads its list in onResume.
 */
package com.lannemex.usm.modules.journal;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.JournalSaveService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Journal;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUpdateJournalActivity extends BaseBarActivity
{
	/**
	 * Stays false when no extras arrive, which puts the screen in edit mode with no journal.
	 */
	public boolean adding = false;
	public static final String ADDING = "add_or_update";
	public static final String MODULE_ID = "module_id";
	public static final String JOURNAL = "journal";
	private ProgressDialog pd;
	/**
	 * Replaced by the MODULE_ID extra when extras exist. That extra may be absent, and then
	 * getString returns null.
	 */
	public String moduleId = "";
	private Menu menu;
	/**
	 * Remains null in add mode. Edit mode reads it from the serialized JOURNAL extra.
	 */
	public Journal journal = null;
	private PlaceholderFragment pf;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_update_journal);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			this.moduleId = extras.getString(MODULE_ID);
			adding = extras.getBoolean(ADDING);
			if (adding)
			{
				getSupportActionBar().setTitle("Add New Journal");
			}
			else
			{
				getSupportActionBar().setTitle("Update Journal");
				journal = (Journal) extras.getSerializable(JOURNAL);
			}
		}
		// A fragment is added only on first creation. After recreation the fragment manager has
		// restored it, so it is looked up instead of adding a second one.
		if (savedInstanceState == null)
		{
			pf = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, pf).commit();
		}
		else
		{
			pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		// A new or restored fragment gets its fields here, before its onActivityCreated reads
		// them.
		pf.journal = journal;
		pf.adding = adding;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu resource depends on the mode. The menu is kept so the edit action can switch
		// item visibility later.
		if (adding)
		{
			getMenuInflater().inflate(R.menu.add_journal, menu);
		}
		else
		{
			getMenuInflater().inflate(R.menu.update_journal, menu);
		}
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_save_journal:
			saveJournal(adding);
			break;
		case R.id.action_edit_journal:
			// Hides edit and shows save. setFocusableInTouchMode(true) also makes each field
			// focusable again, undoing the setFocusable(false) done in the fragment.
			menu.findItem(R.id.action_edit_journal).setVisible(false);
			menu.findItem(R.id.action_save_journal).setVisible(true);
			pf.etTitle.setFocusableInTouchMode(true);
			pf.etMessage.setFocusableInTouchMode(true);
			pf.etTitle.setFocusable(true);
			break;
		default:
			// Any other item, such as the up arrow, closes the screen without saving.
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the two fields. The activity sets adding and journal through public fields, not
	 * arguments.
	 */
	public static class PlaceholderFragment extends Fragment
	{
		public boolean adding = false;
		public Journal journal;
		public EditText etTitle;
		public EditText etMessage;

		public PlaceholderFragment()
		{
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_add_update_journal, container, false);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			// The views are found through the activity, which only works once the fragment's
			// layout is attached. That is why this runs in onActivityCreated and not in
			// onCreateView.
			etTitle = (EditText) getActivity().findViewById(R.id.fragment_add_journal_et_title);
			etMessage = (EditText) getActivity().findViewById(R.id.fragment_add_journal_et_message);
			// Edit mode fills the fields from the journal and locks them against focus until the
			// edit action.
			if (!adding)
			{
				try
				{
					etTitle.setText(journal.journalTitle);
					etTitle.setFocusable(false);
					etMessage.setText(journal.journalText);
					etMessage.setFocusable(false);
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The parameter shadows the field. The only caller passes the field's own value.
	 */
	private void saveJournal(boolean adding)
	{
		// The title is checked before the message, so only the first missing field is reported.
		if (pf.etTitle.getText().toString().length() < 1)
		{
			showMessage("Journal title is required.");
			return;
		}
		else if (pf.etMessage.getText().toString().length() < 1)
		{
			showMessage("Journal message is required.");
			return;
		}
		pd = new ProgressDialog(this);
		pd.setMessage("Please wait...");
		pd.show();
		JournalSaveService js = new JournalSaveService();

		if (adding)
		{
			// A new entry is sent with id "0". An update sends the id of the journal being edited.
			js.journalId = "0";
		}
		else
		{
			js.journalId = journal.journalId;
		}
		js.moduleId = this.moduleId;
		js.journalTitle = pf.etTitle.getText().toString();
		js.journalText = pf.etMessage.getText().toString();
		js.onResultHandler(new JSONProvider()
		{
			@Override
			public void onReceiveJSONData(JSONObject json)
			{
				pd.dismiss();
				try
				{
					// A success value of 408 logs the user out. Any other value closes the screen,
					// returning to the list, which reloads on resume.
					if (json.getInt("success") == 408)
					{
						logOut();
					}
					else
					{
						finish();
					}
				}
				catch (JSONException e)
				{
				}
			}

			@Override
			public void onFailJSONData(String errorMessage)
			{
				// A failure only closes the dialog, leaving the text in place for another save.
				pd.dismiss();
			}
		});
		js.execute(AppModelLocator.getInstance().persistentCookieStore);

	}
}
