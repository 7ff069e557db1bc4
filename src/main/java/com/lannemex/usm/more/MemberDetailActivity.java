/*
 * Shows one member's profile, meaning the photo, nickname, country and course intention of a
 * Contact passed serialized in the launch intent. The activity unpacks the contact, titles the
 * action bar with the nickname and hands the contact to its PlaceholderFragment, which fills the
 * views once the activity is created. The send-message action opens MessageSendActivity for the
 * same contact only while the static screenNameSet equals 1. Otherwise it shows a cancelable
 * warning.
 */
package com.lannemex.usm.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.Contact;
import com.lannemex.usm.notification.MessageSendActivity;
import com.squareup.picasso.Picasso;

/**
 * MemberDetailActivity class is used to display contact details.
 */
public class MemberDetailActivity extends BaseBarActivity {

	/**
	 * Intent extra key for the serialized Contact.
	 */
	public final static String EXT_CONTACT = "contact_ext";
	/**
	 * Static, so shared by every instance. A value of 1 allows sending messages, and any other
	 * value shows the screen-name warning.
	 */
	public static int screenNameSet = 0;

	private PlaceholderFragment pf;
	public Contact contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_detail);

		Bundle e = getIntent().getExtras();
		if (e != null) {
			// The caller must have put the Contact under EXT_CONTACT as a Serializable.
			contact = (Contact) e.getSerializable(EXT_CONTACT);
			getSupportActionBar().setTitle(contact.nickName);
		}

		// Only on first creation; after recreation the restored fragment is kept and given the
		// contact again.
		if (savedInstanceState == null) {
			pf = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, pf).commit();
		} else {
			pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		pf.contact = contact;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.member_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than "send message" (e.g. Home/Up) closes the screen.
		int id = item.getItemId();
		if (id == R.id.action_send_message) {
			if (screenNameSet == 1) {
				Intent intent = new Intent(MemberDetailActivity.this,
						MessageSendActivity.class);
				// Passed under the "ext_contact" key, the same key MemberFragment uses when it
				// opens MessageSendActivity.
				intent.putExtra("ext_contact", contact);
				startActivity(intent);
			} else {
				this.showAlertCancelable(getString(R.string.warning_screenname_not_set));
			}

			return true;
		} else {
			finish();
		}
		// Reached only for items other than send message, after finish() has already been
		// requested.
		return super.onOptionsItemSelected(item);

	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * Must be set before onActivityCreated reads it. The activity sets it in its own onCreate,
		 * for both a new and a restored fragment.
		 */
		public Contact contact;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_member_detail,
					container, false);

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Views are found through the activity, whose hierarchy contains this fragment's view
			// by this callback.
			ImageView imgPhoto = (ImageView) getActivity().findViewById(
					R.id.fragment_mem_detail_img_profile);

			// checking if downloaded image url is pointing some image or not
			if (Helper.isValidURL(contact.imageURL)) {
				Picasso.with(getActivity()).load(contact.imageURL)
						.into(imgPhoto);
			} else {
				// Photo URLs rejected by Helper.isValidURL get a fixed placeholder image instead.
				Picasso.with(getActivity())
						.load("https://www.coursesite.example/images/no_photo.jpg")
						.into(imgPhoto);
			}

			TextView tv = (TextView) getActivity().findViewById(
					R.id.fragment_mem_detail_tv_course_intention);
			tv.setText(contact.courseIntention);

			tv = (TextView) getActivity().findViewById(
					R.id.fragment_mem_detail_tv_country);
			tv.setText(contact.countryName);

			tv = (TextView) getActivity().findViewById(
					R.id.fragment_mem_detail_tv_nickname);
			tv.setText(contact.nickName);
		}
	}
}
