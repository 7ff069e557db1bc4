/*
 * Shown after a module is graduated, this screen puts a congratulations layout up. When the user
 * picks the next menu item, it asks the module selection service for the module that is now
 * active. A good reply updates the shared AppModelLocator (user id, admin flag, active module) and
 * restarts MainActivity as a fresh task with that module. A reply with success 408 logs out
 * instead, and a failed call shows a retry message.
 */
package com.lannemex.usm.modules.masteryexercise;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.ModuleSelectionService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Module;
import com.lannemex.usm.modules.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GraduatingActivity extends BaseBarActivity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_graduating);

		// This runs only on first creation. After a restore the fragment manager brings the
		// fragment back itself, so adding it again here would stack a second copy in the
		// container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}

		getSupportActionBar().setTitle("Congratulations!");
		// With all three off, the action bar shows no up arrow or logo. The menu item is the way
		// on to the next module.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.graduating, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.action_graduating_next) {

			loadActiveModule();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadActiveModule() {

		// The dialog is held in a field so the reply callback can dismiss it. Both callbacks
		// dismiss it before doing anything else.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait...");
		progressDialog.show();

		ModuleSelectionService moduleSelectionService = new ModuleSelectionService();
		moduleSelectionService.execute(
				AppModelLocator.getInstance().persistentCookieStore);
		moduleSelectionService.onResultHandler(new JSONProvider() {

			@Override
			public void onReceiveJSONData(JSONObject json) {

				progressDialog.dismiss();
				try {
					int success = json.getInt("success");

					if (success == 408) {

						logOut();
					} else {

						AppModelLocator.getInstance().userId = json
								.getString("uid");
						// Only the exact string "1" makes the user an admin; "0", "true" or any
						// other value gives false.
						AppModelLocator.getInstance().isAdmin = "1"
								.equals(json.getString("is_admin"));

						// If any key used here is missing, a JSONException is thrown and swallowed
						// below. userId and isAdmin may already be stored, the dialog is gone and
						// the screen stays as it is, with no message.
						Module module = new Module();
						module.moduleId = json.getString("id");
						module.name = json.getString("module_name");
						module.audioURL = json.getString("audio");
						module.videoURL = json.getString("videoAndroid");
						module.videoPlaceHolderImage = json
								.getString("videoImage");
						module.workSheet = json.getString("pdf");
						module.eBook = json.getString("workbook");
						module.moduleNumber = json
								.getString("module_numbering");

						AppModelLocator.getInstance().activeModule = module;

						// NEW_TASK with CLEAR_TASK removes every activity in the task, so
						// MainActivity starts as the only screen. It gets the module both from the
						// "module_ext" extra and from AppModelLocator.
						finish();
						Intent openIntent = new Intent(
								getApplicationContext(), MainActivity.class);
						openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						openIntent
								.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						openIntent.putExtra("module_ext", module);
						startActivity(openIntent);

						return;
					}
				} catch (JSONException e) {

				}

			}

			@Override
			public void onFailJSONData(String errorMessage) {

				progressDialog.dismiss();

				showMessage("We could not load your next Module, please try again.");

			}
		});

	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends BaseFragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_graduating,
					container, false);
			return rootView;
		}
	}

}
