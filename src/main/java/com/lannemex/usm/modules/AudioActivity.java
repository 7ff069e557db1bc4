/*
 * Plays either a module's audio file or a teleseminar recording by sending BackgroundMusicService
 * intents with PLAY, PAUSE, STOP, SEEK and LOOP actions, while the service's progress broadcasts
 * move the seek bar. The activity takes the title, source URL and teleseminar flag from the launch
 * extras, from an asynchronous teleseminar fetch, or from preferences it saved on pause. Its
 * nested fragment owns the controls and asks the activity for the URL only when play is pressed.
 * The fragment saves its button and loop state to the same preferences file, so a recreated screen
 * restores them. Both read their saved values during creation, and then the fragment clears the
 * file.
 */
package com.lannemex.usm.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.ModuleEvent;
import com.lannemex.usm.api.ModuleEventService;
import com.lannemex.usm.api.TeleseminarController;
import com.lannemex.usm.helper.BackgroundMusicService;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.AppModelLocator;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioActivity extends BaseBarActivity {
	
	/**
	 * One preferences file is shared by the activity (act_ keys) and the fragment (ed_ keys). The
	 * fragment clears the whole file once both have read it, so saved values only carry over from
	 * one pause to the next creation.
	 */
	private static final String MY_PREFS_NAME = "com.lannemex.usm.shareper";

	/**
	 * Only the presence of EXT_URL decides the mode: callers for plain audio must put it, and
	 * teleseminar callers leave it out.
	 */
	public static final String EXT_MODULE_ID = "ext_module_id";
	public static final String EXT_URL = "ext_url";
	public static final String EXT_TITLE = "ext_title";
	/**
	 * Static and shared with the fragment's click handler. Set from each launch's extras (a
	 * teleseminar launch carries no URL), or restored from preferences without them.
	 */
	public static boolean isTeleseminar = true;
	/**
	 * Module id used by the teleseminar fetch and by module events. It is static so the fragment's
	 * sendEvent can read it directly. onCreate resets it to "", and it stays "" when the activity
	 * is launched without extras.
	 */
	public static String moduleIdForFragment;
	
	/**
	 * Source URL handed to the service on play. It comes from the extras, from the fetch callback,
	 * or from preferences, and for a teleseminar it is null until the fetch stores it.
	 */
	public String url;
	public String title;
	
	/**
	 * True only for launches that carry extras; it reaches the fragment only when onCreate builds
	 * a new one.
	 */
	private boolean newAudio = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  
		setContentView(R.layout.activity_audio);
				
		moduleIdForFragment = "";

        Bundle data = getIntent().getExtras();
        if (data != null) {
        	// A new audio request drops whatever an earlier session saved. A recreated screen
        	// keeps it, for its restored fragment.
        	if (savedInstanceState == null) {
        		SharedPreferences.Editor editor1 = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
			    editor1.clear(); 
			    editor1.apply();
        	}
            
            title = data.getString(EXT_TITLE);
    		getSupportActionBar().setTitle(title);
    		moduleIdForFragment = data.getString(EXT_MODULE_ID);
    		// For a teleseminar the URL is not in the extras, so the fetch starts here and its
    		// callback fills url later.
    		AudioActivity.isTeleseminar = !data.containsKey(EXT_URL);
    		if(AudioActivity.isTeleseminar){
    			loadTeleseminarAudio();
    		}
    		else{
    			url = data.getString(EXT_URL);
    		}
    		
    		// Every launch with extras counts as new audio, even a recreated one, but the flag is
    		// only handed to a fragment created below.
    		newAudio = true;
    		
    		if (savedInstanceState == null) {
    			SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
			    editor.clear(); 
			    editor.apply();
    		}
    		
        } else {
        	// A launch without extras relies on the act_ values written by onPause. Missing keys
        	// give a null title and url and non-teleseminar mode. These reads run before the
        	// fragment's onActivityCreated clears the file.
        	newAudio = false;
        	
        	SharedPreferences preferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        	title = preferences.getString("act_page_title", null);
        	getSupportActionBar().setTitle(title);
        	url = preferences.getString("act_audio_source", null);
        	AudioActivity.isTeleseminar = preferences.getBoolean("act_is_tele_seminar", false);
            
        }


		// The fragment is added only on first creation. The one the framework restores keeps
		// isUserWantsToPlayNewAudio false, so a rotation does not stop the audio.
		PlaceholderFragment fragment;
		if (savedInstanceState == null) {
			fragment = new PlaceholderFragment();
			fragment.isUserWantsToPlayNewAudio = newAudio;
			// commit() schedules the transaction instead of running it, so the isTeleseminar
			// assignment below is already in place when the new fragment's onActivityCreated reads
			// it.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment)
					.commit();
		} else {
			// The framework recreates the fragment through its empty constructor, so the restored
			// instance's fields start at false and need the assignment below.
			fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		fragment.isTeleseminar = AudioActivity.isTeleseminar;
		
		// The up and logo affordances are turned off; leaving goes through the fragment's buttons
		// or the menu.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {        
		
		// The refresh menu exists only in teleseminar mode. Returning true in both branches still
		// shows the menu, which is empty for plain audio.
		if(AudioActivity.isTeleseminar){
	        getMenuInflater().inflate(R.menu.audio, menu);
	        return true;
		}
		else{
			return true;
		}
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh re-runs the fetch, which replaces url when the reply arrives; audio already sent
        // to the service is not restarted.
        switch (item.getItemId()) {
        	case R.id.action_refresh_audio:
        		loadTeleseminarAudio();
        		return true;
        	// Any other item finishes the screen before the base class handles it.
        	default:
        		 finish();
                 return super.onOptionsItemSelected(item);
        	
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // These act_ keys are what onCreate's no-extras branch reads back. The fragment's own
        // onPause runs inside super.onPause and writes the ed_ keys first.
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
	    editor.putString("act_page_title", title); 
	    // A null URL, as for a teleseminar whose fetch hasn't returned, acts as a remove, so the
	    // later read also gets null.
	    editor.putString("act_audio_source", getURL()); 
	    editor.putBoolean("act_is_tele_seminar", AudioActivity.isTeleseminar);
	    editor.apply();	  
    }

	/**
	 * The fragment calls this at click time, so it sees whatever the fetch has stored by then.
	 */
	public String getURL(){
		return url;
	}

	/**
	 * Fetches the teleseminar recording URL for the current module.
	 */
	private void loadTeleseminarAudio(){
		// Each call builds a new controller and sets moduleId before execute. The singleton's
		// cookie store is passed along so the request carries the session's cookies.
		TeleseminarController apiFetcher = new TeleseminarController();
		apiFetcher.moduleId = moduleIdForFragment;
		apiFetcher.execute(AppModelLocator.getInstance().persistentCookieStore);
		apiFetcher.onResultHandler(new JSONProvider(){
			
			@Override
			public void onReceiveJSONData(JSONObject jsonO) {
				try {
					// A success value of 408 calls logOut. Any other value reads
					// teleseminar.recAndroid; for example
					// {"success":1,"teleseminar":{"recAndroid":"x"}} sets url to "x". A missing
					// success, teleseminar or recAndroid key throws, which shows the message and
					// leaves url unchanged.
					if(jsonO.getInt("success") == 408){
						logOut();
					}
					else{
						JSONObject teleseminar = jsonO.getJSONObject("teleseminar");
						url = teleseminar.getString("recAndroid");
					}
				} catch (JSONException e) {
					showMessage("Sorry! Audio file not found, please try again.");
				}
			}
			
			@Override
			public void onFailJSONData(String errorMessage) {
				// A failed request shows the same message and leaves url as it was.
				showMessage("Sorry! Audio file not found, please try again.");
			}
			
		});
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		
		private SeekBar seekBar = null;
        /**
         * Holds the last service intent built by any control. Pause, stop, seek and loop replace
         * it with a new one, while play reuses it if present and adds its own action and extras.
         */
        private Intent intent = null;
        private Button backButton = null;
        private Button closeButton = null;
        private ImageButton buttonPlay = null;
        private ImageButton buttonPause = null;
        private ImageView imgPlaceHolder = null;
        private CheckBox cbLoop = null;
        
        /**
         * Both are set on every play press, from the activity's URL and from this fragment's mode.
         */
        private String audioSource;
        private String audioTitle;

		/**
		 * Set by the activity, isTeleseminar on a restored fragment too; both default to false.
		 */
		public boolean isTeleseminar;
		/**
		 * True only on a fragment the activity just created for a launch with extras. It decides
		 * between stopping the service and restoring the saved control state.
		 */
		public boolean isUserWantsToPlayNewAudio;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Only inflates the layout; the views are looked up in onActivityCreated.
			View rootView = inflater.inflate(R.layout.fragment_audio, container, false);
			
			return rootView;
		}
		
		 @Override
		    public void onActivityCreated(Bundle savedInstanceState) {
		        super.onActivityCreated(savedInstanceState);
		        
		        // Views are found through the activity, which works because this fragment's view
		        // is attached to the container by then.
		        imgPlaceHolder =  (ImageView)getActivity().findViewById(R.id.fragment_audio_imgview);
		        // The picture follows the flag the activity set, but the restore branch below may
		        // replace it from saved state.
		        if(isTeleseminar){
		        	imgPlaceHolder.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.teleseminar_img));
		        }
		        else{
		        	imgPlaceHolder.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.audio_img));	
		        }

		        buttonPlay =  (ImageButton)getActivity().findViewById(R.id.fragment_audio_img_btn_play_audio);
		        // The event kind follows the static mode flag and is sent before play(), so it is
		        // reported even when play() finds no valid URL.
		        buttonPlay.setOnClickListener(
		                new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                    	if(AudioActivity.isTeleseminar){
		                    		 sendEvent(ModuleEvent.TELE_REC_PLAY);
		                    	}
		                    	else{
		                    		sendEvent(ModuleEvent.MOD_AUDIO_DNL);
		                    	}
		                        play();
		                    }
		                }
		        );
		        
		        buttonPause =  (ImageButton)getActivity().findViewById(R.id.fragment_audio_img_btn_pause_audio);
		        buttonPause.setOnClickListener(
		                new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                    	pauseAudio();
		                    }
		                }
		        );
		        // Starts in the stopped state; the restore branch below can swap the two buttons.
		        buttonPlay.setVisibility(ImageButton.VISIBLE);
		        buttonPause.setVisibility(ImageButton.GONE);
		        
		        
		        seekBar = (SeekBar) getActivity().findViewById(R.id.fragment_audio_seekbar);
		        seekBar.setProgress(0);
		        // Only the release of the thumb acts, so a drag sends a single SEEK.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){               
		            @Override           
		            public void onStopTrackingTouch(SeekBar bar) {
		                Bundle bundle = new Bundle();
		                // The progress uses the scale set by the latest broadcast: with a maximum
		                // of 200 and the thumb at half, 100 is sent. Before the first broadcast
		                // the bar keeps its default maximum.
		                bundle.putInt("audio_progress", bar.getProgress());
		                
		                intent = new Intent(getActivity(), BackgroundMusicService.class);
		                intent.setAction("com.lannemex.usm.action.SEEK");
		                intent.putExtras(bundle);
		                getActivity().startService(intent);
		            }
		           
		            @Override
		            public void onStartTrackingTouch(SeekBar seekBar) {
		            }
		            
		            @Override
		            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		            }
		         });
		        
		        backButton = (Button) getActivity().findViewById(R.id.fragment_audio_back_button);
		        // The back button stays hidden until the first progress broadcast shows it.
		        backButton.setVisibility(View.INVISIBLE);
		        backButton.setOnClickListener(new View.OnClickListener() {
					 @Override
		                public void onClick(View v) {
		            	 	goBackToMainActivity();
		                }
		            });
		        
		        closeButton = (Button) getActivity().findViewById(R.id.fragment_audio_stop_close_button);
		        // Sends STOP, then leaves for MainActivity.
		        closeButton.setOnClickListener(new View.OnClickListener() {
					 @Override
		                public void onClick(View v) {
		            	 	stopAudio();
		            	 	goBackToMainActivity();
		                }
		            });
		        
		        cbLoop = (CheckBox) getActivity().findViewById(R.id.fragment_audio_cb_loop_option);
		        // Every click sends LOOP with the box's new checked state.
		        cbLoop.setOnClickListener(new View.OnClickListener() {
					 @Override
		                public void onClick(View v) {
		            	 	CheckBox cb = (CheckBox) v;
		                    boolean checked = cb.isChecked();
		                    switchAudioLoop(checked);
		                }
		            });
		        
		        // For new audio the service is stopped, ending whatever an earlier screen started.
		        // The controls keep the defaults set above, and playback waits for a play press.
		        if(isUserWantsToPlayNewAudio){
		        	Intent serviceIntent = new Intent(getActivity(), BackgroundMusicService.class);
		        	getActivity().stopService(serviceIntent);
		        }
		        else{
		        	// Otherwise the ed_ values written by onPause before the recreation are
		        	// restored.
		        	SharedPreferences preferences = getActivity().getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
		        	boolean teleseminar = preferences.getBoolean("ed_teleseminar", false);
		        	if(teleseminar){
		        		imgPlaceHolder.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.teleseminar_img));
		        	}
		        	else{
		        		imgPlaceHolder.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.audio_img));	
		        	}

		        	// ed_play holds the play button's visibility. The default is VISIBLE, so a
		        	// missing value shows play.
		        	int play = preferences.getInt("ed_play", ImageButton.VISIBLE);
		        	// Only VISIBLE and GONE are acted on; any other stored value leaves the
		        	// defaults set above.
		        	if(play == ImageButton.VISIBLE){
		        		buttonPlay.setVisibility(ImageButton.VISIBLE);
		 		        buttonPause.setVisibility(ImageButton.GONE);
		        	}
		        	else if (play == ImageButton.GONE){
		        		buttonPlay.setVisibility(ImageButton.GONE);
		 		        buttonPause.setVisibility(ImageButton.VISIBLE);
		        	}
		        	
		        	boolean loop = preferences.getBoolean("ed_loop", false);
		        	cbLoop.setChecked(loop);
		        }
		        
		        // Clearing happens after both the activity's act_ reads and the ed_ reads above,
		        // and it wipes every key, so state lives only until the next pause writes it
		        // again.
		        SharedPreferences.Editor editor = getActivity().getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
			    editor.clear(); 
			    editor.apply();
		        
		    }
		 
		 @Override
		    public void onStart() {
		        super.onStart();
		    }
		 
		 @Override
		    public void onResume() {
		        super.onResume();
		        
		        // Registered here and unregistered in onPause, so progress updates reach the bar
		        // only while the fragment is resumed. The field is set when the fragment is
		        // constructed.
		        if(this.broadcastReceiver != null) {
		            getActivity().registerReceiver(this.broadcastReceiver, new IntentFilter("com.lannemex.usm.seekbarupdate"));
		        }     
		    }
		 
		 @Override
		    public void onDestroy() {
		        super.onDestroy();
		    }
		 
		 @Override
			public void onPause() {
				super.onPause();
				
				// The receiver is dropped before the state is saved; no updates arrive while
				// paused.
				if (broadcastReceiver != null) {
		            getActivity().unregisterReceiver(this.broadcastReceiver);
		        }
				
				SharedPreferences.Editor editor = getActivity().getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
			    // ed_play stores the play button's current visibility, VISIBLE or GONE, which
			    // onActivityCreated reads back.
			    editor.putBoolean("ed_teleseminar", isTeleseminar); 
			    editor.putInt("ed_play", buttonPlay.getVisibility());
			    editor.putBoolean("ed_loop", cbLoop.isChecked());
			    editor.apply();	  
			}
		 
		 /**
		  * Fire-and-forget: a successful reply is ignored and a failure is only logged. The module
		  * id comes from the activity's static field.
		  */
		 public void sendEvent(ModuleEvent event){	        	
	        	ModuleEventService apiFetcher = new ModuleEventService(event, AudioActivity.moduleIdForFragment);
	    		apiFetcher.execute(AppModelLocator.getInstance().persistentCookieStore);
	    		apiFetcher.onResultHandler(new JSONProvider(){
	    			
	    			@Override
	    			public void onReceiveJSONData(JSONObject jsonO) {
	    				
	    			}
	    			
	    			@Override
	    			public void onFailJSONData(String errorMessage) {
	    				Log.e("event service fail: ", errorMessage.toString());
	    			}
	    			
	    		});
	        }
		 
		 /**
		  * The buttons swap before PAUSE is sent, without checking that anything is playing.
		  */
		 private void pauseAudio(){
			 buttonPlay.setVisibility(ImageButton.VISIBLE);
		     buttonPause.setVisibility(ImageButton.GONE);
		        
		     intent = new Intent(getActivity(), BackgroundMusicService.class);
		     intent.setAction("com.lannemex.usm.action.PAUSE");
		     getActivity().startService(intent);
		 }
		 
		 /**
		  * The URL is read from the activity at click time, not when the fragment was created.
		  */
		 private void play(){
			audioSource = ((AudioActivity)getActivity()).getURL();
            
           if(isTeleseminar){
           	   audioTitle = "Teleseminar";
           }
           else{
        	   audioTitle = "Audio";
           }
           
           // Returning here, before the buttons change, leaves play showing when Helper.isValidURL
           // rejects the source, for example while a teleseminar URL is still being fetched.
           if(!Helper.isValidURL(audioSource)){
               return;
           }

           if(intent == null){
           	   intent = new Intent(getActivity(), BackgroundMusicService.class);
           }
           
           buttonPlay.setVisibility(ImageButton.GONE);
           buttonPause.setVisibility(ImageButton.VISIBLE);
           
           // The service gets audio_url and audio_title; the title is "Teleseminar" or "Audio"
           // depending on this fragment's flag.
           Bundle bundle = new Bundle();
           bundle.putString("audio_url", audioSource);
           bundle.putString("audio_title", audioTitle);
           intent.setAction("com.lannemex.usm.action.PLAY");
           intent.putExtras(bundle);
           getActivity().startService(intent);
		 }
		 
		 /**
		  * Sends STOP without touching the buttons, since the only caller leaves the screen right
		  * after.
		  */
		 private void stopAudio(){
			 intent = new Intent(getActivity(), BackgroundMusicService.class);
	         intent.setAction("com.lannemex.usm.action.STOP");
	         getActivity().startService(intent);
		 }
		 
		 /**
		  * The checked state travels as the loop_status extra.
		  */
		 private void switchAudioLoop(boolean isChecked){
			 Bundle bundle = new Bundle();
             bundle.putBoolean("loop_status", isChecked);
             
             intent = new Intent(getActivity(), BackgroundMusicService.class);
             intent.setAction("com.lannemex.usm.action.LOOP");
             intent.putExtras(bundle);
             getActivity().startService(intent);
		 }
		 
		 /**
		  * Finishes the host activity and starts MainActivity with the singleton's active module
		  * under module_ext.
		  */
		 private void goBackToMainActivity(){
			 	getActivity().finish();
				Intent i = new Intent(getActivity(), MainActivity.class);
				i.putExtra("module_ext", AppModelLocator.getInstance().activeModule);
				startActivity(i);
		 }
		 
		 /**
		  * Reads the total from the progress extra and the position from currentPosition, each 0
		  * when missing. For example, progress 300 with currentPosition 120 sets a maximum of 300
		  * and puts the bar at 120.
		  */
		 private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					
					if(seekBar == null){
						return;
					}
					
					int total = intent.getIntExtra("progress", 0);
		            int currentPosition = intent.getIntExtra("currentPosition", 0);
		            
		            seekBar.setMax(total);
		            seekBar.setProgress(currentPosition);
		            
		            int completion = intent.getIntExtra("completion", 0);
		            // A completion value of 1 leaves the screen for MainActivity.
		            if(completion == 1){
		            	goBackToMainActivity();
		            }
		            
		            // The back button becomes visible with the first update and stays visible.
		            backButton.setVisibility(View.VISIBLE);
				}
			};
		 
	}
}
