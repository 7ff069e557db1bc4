/*
 * Lists members fetched from the server in a ListView and opens MessageSendActivity for the tapped
 * contact. loadMembers runs ContactListService with the shared cookie store, parses the "contacts"
 * array into Contact objects, drops entries with an empty nickname and swaps in a new
 * ContactAdapter. When isMemberDataNeed is set, a search bar filters the loaded contacts by
 * nickname prefix into searchedList. isSearching then tells the click handler which of the two
 * lists backs the ListView. The refresh menu item reloads, and both reloading and resuming clear
 * the search first.
 */
package com.lannemex.usm.more;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.ContactListService;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Contact;
import com.lannemex.usm.notification.MessageSendActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MemberFragment class is used to create contact list
 */
public class MemberFragment extends BaseFragment {
	
	private LinearLayout llProgressBar;
	private ListView lv;
	/**
	 * contactList holds the last fully parsed load. searchedList holds the current filter result
	 * and exists only when isMemberDataNeed is true.
	 */
	private List<Contact> contactList, searchedList;
	private ContactAdapter ca;
	private EditText etSearch;
	/**
	 * True while the ListView shows searchedList, so a click must index that list instead of
	 * contactList.
	 */
	private boolean isSearching = false;
	private int screenNameSet = 0;
	
	/**
	 * Must be set before onActivityCreated. It decides whether the search bar is built, and it is
	 * passed to ContactListService on every load.
	 */
	public boolean isMemberDataNeed;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.members_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		
		lv = ((ListView) getActivity().findViewById(
				R.id.fragment_members_lv));
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Contact contact;
				
				// The position refers to whichever list backs the current adapter. With contacts
				// Sam, Bo and Sal and "sa" typed, searchedList is [Sam, Sal], so position 1 opens
				// Sal.
				if(isSearching && isMemberDataNeed){
					contact = searchedList.get(position);
					hideKeyboard(etSearch);
				}
				else{
					contact = contactList.get(position);
				}
				
				Intent i = new Intent(getActivity(), MessageSendActivity.class);
				i.putExtra("ext_contact", contact);
				startActivity(i);

			}
		});

		// Empty until the first load succeeds, so a search typed earlier matches nothing.
		contactList = new ArrayList<Contact>();
		
		LinearLayout llSearch = (LinearLayout)getActivity().findViewById(R.id.fragment_members_ll_search);
				
		if(isMemberDataNeed){
			llSearch.setVisibility(View.VISIBLE);
			
			searchedList = new ArrayList<Contact>();
			
			etSearch = (EditText)getActivity().findViewById(R.id.fragment_members_et_search);
			Button btnCancel = (Button)getActivity().findViewById(R.id.fragment_members_btn_cancel);
		
			etSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					String username = etSearch.getText().toString();
					int sUsernameSize = username.length();
					
					searchedList.clear();
					isSearching = true;
					
					// keep contacts whose nick name starts with the typed text
					for (int i = 0; i < contactList.size(); i++) {
						Contact c = contactList.get(i);
						// The length check keeps substring in range, so typing "sam" skips the
						// nickname "Sa". Matching ignores case, and empty text matches every
						// contact.
						if((sUsernameSize <= c.nickName.length()) && username.equalsIgnoreCase(c.nickName.substring(0, sUsernameSize))){
							searchedList.add(c);
						}
					}
					
					// A new adapter over searchedList is set on each text change, so the ListView
					// follows the filter as the user types.
					ca = new ContactAdapter(getActivity(), R.layout.contact_profile_item,
							searchedList);
					lv.setAdapter(ca);
					
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ca.notifyDataSetChanged();
						}
					});
				}
			
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
			
				@Override
				public void afterTextChanged(Editable s) {}
			});
		
			btnCancel.setOnClickListener(new View.OnClickListener() {
								
				@Override
				public void onClick(View v) {
					clearSearch();
	            }
	        });
		}
		else{
			// With no search bar, etSearch and searchedList are never created. clearSearch and the
			// click handler check isMemberDataNeed before touching them.
			llSearch.setVisibility(View.GONE);
		}
		
		// loadMembers uses this field, so it must be found before the call below.
		llProgressBar = ((LinearLayout) getActivity()
				.findViewById(R.id.ll_progress_bar));
		llProgressBar.setVisibility(View.GONE);

		loadMembers();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Returning from the message screen starts with an empty search box.
		clearSearch();
	}
	
	/* Options menu with the refresh action */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.members, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// check for refresh button
		if (id == R.id.action_refresh_memeber) {
			loadMembers();
			return true;
		}

		// Returning false leaves menu items this fragment does not own to other handlers.
		return false;
	}
	
	private void clearSearch(){
		if(isMemberDataNeed){
			// Setting empty text runs the text watcher, which lists every contact. The lines after
			// it then end search mode.
			etSearch.setText("");
			isSearching = false;
			searchedList = new ArrayList<Contact>();
		
			hideKeyboard(etSearch);
		}
	}
	
	private void loadMembers() {
		clearSearch();
		
		llProgressBar.setVisibility(View.VISIBLE);
		
		ContactListService ls = new ContactListService();
		ls.isMemberDataNeed = isMemberDataNeed;
		// The cookie store from AppModelLocator goes with the request.
		ls.execute(AppModelLocator.getInstance().persistentCookieStore);
		ls.onResultHandler(new JSONProvider() {

			@Override
			public void onReceiveJSONData(JSONObject data) {
				
				llProgressBar.setVisibility(View.GONE);
				
				try {
					// A success value of 408 calls logOut() and leaves the list unchanged.
					if(data.getInt("success") == 408 ){
						logOut();
					}
					else{
						screenNameSet = data.getInt("screenNameSet");
						
						List<Contact> list = new ArrayList<Contact>();

						JSONArray contacts = data.getJSONArray("contacts");
						int sizeContact = contacts.length();

						for (int i = 0; i < sizeContact; i++) {
							// getString throws for a missing key, so a contact lacking any field
							// stops parsing of it and all later contacts, and the list shown stays.
							JSONObject c = contacts.getJSONObject(i);

							// skip contacts without a nick name
							if (c.getString("nick_name") == null	|| c.getString("nick_name").equals("")) {
								continue;
							}

							Contact cObj = new Contact();

							if (c.getString("contact_id") != null) {
								cObj.contactId = c.getString("contact_id");
							}

							if (c.getString("countryName") != null) {
								cObj.countryName = c.getString("countryName");
							}

							if (c.getString("course_intention") != null) {
								cObj.courseIntention = c.getString("course_intention");
							}

							if (c.getString("courseTopic") != null) {
								cObj.courseTopic = c.getString("courseTopic");
							}

							if (c.getString("nick_name") != null) {
								// Trimmed so that surrounding spaces do not break prefix search.
								// For example, " Sam" is stored as "Sam" and then matches "sa".
								cObj.nickName = c.getString("nick_name").trim();
							}

							if (c.getString("photo_thumb_url") != null) {
								cObj.imageURL = c.getString("photo_thumb_url");
							}
							// Added to a local list, so the shown contactList is replaced only
							// after the whole array parses.
							list.add(cObj);
						}
						
						// getActivity() can be null if the fragment is no longer attached
						if(getActivity() != null){
							contactList = list;
							// The adapter wraps the new contactList, which the click handler also
							// indexes while no search is active.
							ca = new ContactAdapter(getActivity(), R.layout.contact_profile_item, contactList);
							lv.setAdapter(ca);
							// The full list is shown now, whatever was typed while it loaded.
							isSearching = false;
						}
					}
				} catch (JSONException e) {
					// A parse error leaves the previous list on screen, with the progress bar
					// already hidden.
					e.toString();
				}
			}

			@Override
			public void onFailJSONData(String msg) {
				// A failure only logs and hides the progress bar. The previous list stays.
				Log.e("MemberFragment: ", msg);
				llProgressBar.setVisibility(View.GONE);
			}
		});
	}
}
