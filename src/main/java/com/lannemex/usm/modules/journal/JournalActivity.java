/*
 * Lists the journal entries of one Module, received as a serializable extra. The activity passes
 * the module to PlaceholderFragment. The fragment fetches the entries with JournalService on every
 * resume and on the refresh item, turning the "items" array into Journal objects shown through
 * JournalAdapter. A tap opens AddUpdateJournalActivity in edit mode. A long press asks for
 * confirmation, sends JournalDeleteService and reloads. The add item opens the same activity in
 * add mode. Returning from it triggers onResume, which reloads the list.
 */
package com.lannemex.usm.modules.journal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.JournalDeleteService;
import com.lannemex.usm.api.JournalService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Journal;
import com.lannemex.usm.model.Module;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalActivity extends BaseBarActivity
{
	public static final String EXT_MODULE = "ext_module";

	public Module module;

	private PlaceholderFragment pf;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journal);
		getSupportActionBar().setTitle("Journal");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// The module stays null without extras; loadJournalList then returns without a
			// request.
			module = (Module) extras.getSerializable(EXT_MODULE);
		}
		// Same restore pattern as the add/update screen: add the fragment once, then find the
		// restored one after recreation.
		if (savedInstanceState == null)
		{
			pf = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, pf).commit();
		}
		else
		{
			pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		// Set on both new and restored fragments before their onResume loads the list.
		pf.module = module;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.journal, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_refresh_journal:
			pf.loadJournalList();
			break;
		case R.id.action_add_new_journal:
			addNewJournalFragment();
			break;
		default:
			// The up arrow and any other item close the screen.
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void addNewJournalFragment()
	{
		Intent intent = new Intent(this, AddUpdateJournalActivity.class);
		intent.putExtra(AddUpdateJournalActivity.ADDING, true);
		// This reads module.moduleId, so it needs the module extra to have been supplied.
		intent.putExtra(AddUpdateJournalActivity.MODULE_ID, module.moduleId);
		startActivity(intent);
	}

	/**
	 * Fragment listing the journals of the current module.
	 */
	public static class PlaceholderFragment extends BaseFragment
	{
		private ListView lv;
		/**
		 * One dialog field is shared by the list load and the delete. Each assigns a new dialog
		 * before showing it.
		 */
		private ProgressDialog pd;
		/**
		 * Replaced with a fresh list on every successful load. The click handlers index into
		 * whichever list is current.
		 */
		private List<Journal> journalList;
		private JournalAdapter ja;

		public Module module;

		public PlaceholderFragment()
		{
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_journal, container, false);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			lv = (ListView) getActivity().findViewById(R.id.fragment_journal_lv);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The position indexes journalList directly. This matches the rows because the
					// adapter is built from that same list.
					Journal item = journalList.get(position);
					Intent intent = new Intent(getActivity(), AddUpdateJournalActivity.class);
					intent.putExtra(AddUpdateJournalActivity.ADDING, false);
					intent.putExtra(AddUpdateJournalActivity.MODULE_ID, module.moduleId);
					intent.putExtra(AddUpdateJournalActivity.JOURNAL, item);
					startActivity(intent);
				}
			});
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Final so the dialog callback can still reach the chosen entry after this
					// method returns.
					final Journal journalDeleteItem = journalList.get(position);
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle("Warning");
					alert.setMessage("Are you sure you want to delete this journal?");
					// A null listener means "No" just closes the dialog.
					alert.setNegativeButton("No", null);
					alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							pd = new ProgressDialog(getActivity());
							pd.setMessage("Please wait...");
							pd.show();
							JournalDeleteService jds = new JournalDeleteService();
							// The delete request carries remove "1" together with the module and
							// journal ids.
							jds.remove = "1";
							jds.moduleId = module.moduleId;
							jds.journalId = journalDeleteItem.journalId;
							jds.execute(AppModelLocator.getInstance().persistentCookieStore);
							jds.onResultHandler(new JSONProvider()
							{
								@Override
								public void onReceiveJSONData(JSONObject json)
								{
									pd.dismiss();
									try
									{
										if (json.getInt("success") == 408)
										{
											logOut();
										}
										else
										{
											// After a delete the whole list is fetched again
											// rather than removing the row locally.
											loadJournalList();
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
								}
							});
						}
					});
					alert.show();
					return true;
				}
			});

		}

		/**
		 * This runs on first display and whenever the user comes back from adding or editing, so
		 * saved changes appear.
		 */
		@Override
		public void onResume()
		{
			super.onResume();
			loadJournalList();
		}

		public void loadJournalList()
		{
			// Without a module no request is made and the list keeps its earlier contents.
			if (module == null)
			{
				return;
			}
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Please wait...");
			pd.show();
			JournalService js = new JournalService();
			js.moduleId = module.moduleId;
			js.execute(AppModelLocator.getInstance().persistentCookieStore);
			js.onResultHandler(new JSONProvider()
			{
				@Override
				public void onReceiveJSONData(JSONObject json)
				{
					pd.dismiss();
					try
					{
						if (json.getInt("success") == 408)
						{
							logOut();
						}
						else
						{
							journalList = new ArrayList<Journal>();
							// Each item maps jeid, text, time and title onto the Journal fields.
							JSONArray items = json.getJSONArray("items");
							int count = items.length();
							for (int i = 0; i < count; i++)
							{
								JSONObject jo = items.getJSONObject(i);
								Journal journal = new Journal();

								if (jo.getString("jeid") != null)
								{
									journal.journalId = jo.getString("jeid");
								}

								if (jo.getString("text") != null)
								{
									journal.journalText = jo.getString("text");
								}
								if (jo.getString("time") != null)
								{
									journal.journalTime = jo.getString("time");
								}
								if (jo.getString("title") != null)
								{
									journal.journalTitle = jo.getString("title");
								}
								journalList.add(journal);
							}
							ja = new JournalAdapter(getActivity(), R.layout.journal_item, journalList);
							lv.setAdapter(ja);
							// An empty result still installs an empty adapter, then shows a hint
							// to use the add item.
							if (count == 0)
								showMessage("Click + sign to create your first Journal.");
						}
					}
					catch (JSONException e)
					{
					}
				}

				@Override
				public void onFailJSONData(String errorMessage)
				{
					// On failure the previous list and adapter stay in place.
					pd.dismiss();
				}
			});

		}
	}
}
