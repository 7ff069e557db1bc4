/*
 * Hosts a single fragment where the user picks a module and types a question, then sends it to the
 * server in the background and closes the screen when a reply arrives. The screen is set up
 * through static fields assigned before launch. isEditing switches the title and prefills the text
 * from question, ftid is handed to the fragment, and fqid is sent only when editing. The module
 * choice comes back from ModuleSelectionActivity as a local broadcast carrying a Module, and
 * postQuestion sends nothing until that broadcast has arrived with a name. The send item in the
 * options menu calls postQuestion, and any other item closes the activity.
 */
package com.lannemex.usm.forums.asknatalie;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.forum.AskNatalieSendService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Module;
import com.lannemex.usm.modules.ModuleSelectionActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AskNatalieNewQuestionActivity extends BaseBarActivity {
	private PlaceholderFragment fragment;
	/**
	 * Static, so it stays set across launches until some code changes it. It is read both here for
	 * the title and by the fragment for the prefill and for whether fqid is sent.
	 */
	public static boolean isEditing = false;
	/**
	 * Topic id, copied into the fragment in onCreate and sent with every post.
	 */
	public static String ftid;
	/**
	 * Question id, sent to the service only when isEditing is true.
	 */
	public static String fqid;
	/**
	 * Text placed in the editor when isEditing is true.
	 */
	public static String question;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_natalie_new_question);
		// The fragment is added on a first launch. After the activity is recreated from saved
		// state, the restored one is looked up.
		if (savedInstanceState == null) {
			fragment = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment).commit();
		} else {
			fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		// ftid is copied at each creation, so later changes to the static value do not reach
		// the fragment.
		fragment.ftid = ftid;
		
		if(isEditing){
			getSupportActionBar().setTitle("Edit Question");
		}else{
			getSupportActionBar().setTitle("New Question");
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ask_natalie_new_question, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The send item posts the question. Every other item finishes the activity, including the
		// up arrow enabled in onCreate.
		if (id == R.id.action_ask_natalie_post_send) {
			// send event to post new question
			fragment.postQuestion();
		}else{
			finish();
		}

		// Reached after either branch, so the base class still sees every item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends BaseFragment {
		/**
		 * Tapping this row opens the module picker; the picked module's name then replaces the
		 * text in title.
		 */
		private LinearLayout moduleLayout;
		private TextView title;
		private EditText editText;
		private String moduleId;
		/**
		 * Set only when a broadcast arrives with a non-empty module name. postQuestion refuses to
		 * send while it is false.
		 */
		private boolean isModuleSelected;
		private ProgressDialog progressDialog;
		/**
		 * Copied from the activity's static ftid and passed to the send service.
		 */
		public String ftid;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_ask_natalie_new_question, container, false);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Registered here and unregistered in onDestroy, so selections made while
			// ModuleSelectionActivity is on top still reach this fragment.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(moduleReceiver,
					new IntentFilter("selected_module_object"));

			// Views are looked up through the activity's view tree rather than rootView, so these
			// ids must be unique within the activity layout.
			moduleLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_ask_natalie_new_question_ll);
			moduleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ModuleSelectionActivity.class);
					getActivity().startActivity(intent);
				}
			});
			
			title = (TextView) getActivity().findViewById(R.id.fragment_ask_natalie_new_question_tv);
			editText = (EditText) getActivity().findViewById(R.id.fragment_ask_natalie_new_question_et);
			// Prefills from the static question only when editing; a new question starts with
			// whatever text the layout gives the field.
			if(isEditing){
				editText.setText(question);
			}
		}

		private BroadcastReceiver moduleReceiver = new BroadcastReceiver() {
		    public void onReceive(Context context, Intent intent) {
		    	Bundle extras = intent.getExtras(); 
		        Module mod = (Module)extras.getSerializable("selected_module_object");
		        // moduleId is stored even when the name is empty, but in that case
		        // isModuleSelected keeps its old value and the title is left unchanged.
		        moduleId = mod.moduleId;
		        if(mod.name != null && !mod.name.equals("")){
		        	isModuleSelected = true;
		        	title.setText(mod.name);	
		        }
		    }
		};
		
		 @Override
		  public void onDestroy() {
		  	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(moduleReceiver);
		    super.onDestroy();
		  }
		 
		 @Override
		 public void onResume() {
			super.onResume();
			
		 }
		 
		 /**
		  * Checks run in order, module first and then the text. Each failure shows a message and
		  * returns before the progress dialog opens.
		  */
		 public void postQuestion(){
			 if(!isModuleSelected){
				 showMessage("Please select module.");
				 return;
			 }
			 
			 String msg = editText.getText().toString();
			 // Only an empty string is rejected, so a question made only of spaces still passes.
			 if(msg.length() < 1){
				 showMessage("Question is required.");
				 return;
			 }
			 
			 progressDialog = new ProgressDialog(getActivity());
			 progressDialog.setMessage("Please wait...");
			 progressDialog.show();
			 
			 // A new service object is built for each post. fqid is set only when editing, so a
			 // new question leaves it at the service's own default.
			 AskNatalieSendService asksendservice = new AskNatalieSendService();
			 asksendservice.ftid = ftid;
			 asksendservice.mid = moduleId;
			 asksendservice.question = msg;
			 if(isEditing){
			 	asksendservice.fqid = fqid;
			 }
			 asksendservice.execute(AppModelLocator.getInstance().persistentCookieStore);
			 
			 asksendservice.onResultHandler(new JSONProvider() {
				@Override
				public void onReceiveJSONData(JSONObject jObj) {
					// Dismissing first, in both callbacks, keeps the dialog from staying up after
					// any reply or failure.
					progressDialog.dismiss();
					try {
						int code = jObj.getInt("success");
						// A success value of 408 logs the user out. Any other value closes the
						// screen, unless the user has left it already. A reply without "success"
						// is ignored after the dialog is dismissed, and the screen stays open.
						if(code == 408){
							logOut();
						}else if (getActivity() != null){
							getActivity().finish();
						}
					} catch (JSONException e) {
					}
				}
				@Override
				public void onFailJSONData(String statusCode) {
					progressDialog.dismiss();
					// The screen stays open on failure, so the user can send the same text again.
					showMessage("we could not post your question, please try again.");
				}
			});
		 }
	}
}
