/*
 * Shows the getting-started screen, with a button that plays the introduction video and an
 * action-bar "next" action that reports the video as completed to the server. The activity reads
 * the video URL from its launch intent and hands it to its single PlaceholderFragment, which owns
 * the button handler and the completion request. On a normal reply the whole task is replaced by
 * ProfileActivity. A success value of 408 calls logOut() instead.
 */
package com.lannemex.usm.more;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.IntroVideoCompleteService;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.AppModelLocator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntroVideoActivity class is used to display introduction video.
 */
public class IntroVideoActivity extends BaseBarActivity {
	/**
	 * Intent extra key under which the caller passes the video URL string.
	 */
	public static final String EXT_INTRO_VIDEO_URL = "ext_intro_video_url";
	
	private PlaceholderFragment pf;
	private String videoURL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro_video);

		Bundle e = getIntent().getExtras();

		// Without extras videoURL stays null.
		if (e != null) {
			videoURL = e.getString(EXT_INTRO_VIDEO_URL);
		}
		
		// A restored activity already has the fragment re-added by the fragment manager, so adding
		// another would put two in the container.
		if (savedInstanceState == null) {
			pf = new PlaceholderFragment();
			
			getSupportFragmentManager().beginTransaction()
			.add(R.id.container, pf).commit();
		} else {
			pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		// Passed by field, to a new or a restored fragment. The fragment reads it only when the
		// video button is tapped.
		pf.videoURL = videoURL;

		getSupportActionBar().setTitle("Getting Started");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.intro_video, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The next action delegates to the fragment, which shows a progress dialog and waits for
		// the server reply.
		if (id == R.id.action_intro_video_next) {
			pf.completeIntroVideo();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends BaseFragment {
		/**
		 * Created fresh on each completeIntroVideo call and dismissed by either reply callback.
		 */
		private ProgressDialog pd;
		public String videoURL;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_intro_video, container, false);

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// Looked up through the activity because by this callback the fragment's view is
			// attached to it.
			LinearLayout btnVideo = (LinearLayout)getActivity().findViewById(R.id.fragment_intro_btn_video);
			
			btnVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A URL that fails Helper.isValidURL makes the tap do nothing.
					if(Helper.isValidURL(videoURL)){
						Helper.playMP4Video(videoURL, getActivity());
					}
				}
			});
		}
		
		public void completeIntroVideo(){
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Please wait...");
			pd.show();
			
			IntroVideoCompleteService ice = new IntroVideoCompleteService();
			ice.execute(AppModelLocator.getInstance().persistentCookieStore);
			ice.onResultHandler(new JSONProvider() {
				
				@Override
				public void onReceiveJSONData(JSONObject data) {
					pd.dismiss();
					
					// A JSONException, such as one for a missing "success" key, is swallowed,
					// leaving the user on this screen with the dialog already dismissed.
					try{
						if(data.getInt("success") == 408 ){
							logOut();
						}
						else{
							startProfileActivity();
						}
					}
					catch(JSONException e){}
				}
				
				@Override
				public void onFailJSONData(String msg) {
					// On failure the user stays here and can tap next again.
					pd.dismiss();
				}
			});

		}
		
		private void startProfileActivity(){
			getActivity().finish();
			// NEW_TASK together with CLEAR_TASK makes ProfileActivity the only activity in a fresh
			// task, so Back cannot return to the intro. NO_HISTORY also drops ProfileActivity from
			// the stack once the user leaves it.
			Intent i = new Intent(getActivity(), ProfileActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
		}
	}
}
