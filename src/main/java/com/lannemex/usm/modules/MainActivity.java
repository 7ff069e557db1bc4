/*
 * Hosts the main screen: a navigation drawer whose items swap a fragment into one content frame
 * and set the action-bar title, or open a browser page or a logout prompt. A module passed in the
 * launching intent is shown first and kept so the modules item can show it again. While the
 * activity is resumed, an alarm keeps starting the notification service, and the count handler set
 * in onCreate shows a dialog when the unread count rises above the stored one. Three local
 * broadcast receivers, registered in onCreate and removed in onDestroy, end this activity and open
 * the graduation, feedback or congratulations screen.
 */
package com.lannemex.usm.modules;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.coaching.CoachingFragment;
import com.lannemex.usm.forums.ForumFragment;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.helper.PersistenceManager;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Module;
import com.lannemex.usm.modules.congrats.CongratsActivity;
import com.lannemex.usm.modules.feedback.FeedBackActivity;
import com.lannemex.usm.modules.masteryexercise.GraduatingActivity;
import com.lannemex.usm.more.MemberFragment;
import com.lannemex.usm.more.ProfileFragment;
import com.lannemex.usm.notification.NotificationCountHandler;
import com.lannemex.usm.notification.NotificationFragment;
import com.lannemex.usm.notification.NotificationIntentService;
import com.lannemex.usm.weeklycall.WeeklyCall;

public class MainActivity extends BaseBarActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Read from the launching intent's extras and reused when the modules drawer item is picked;
	 * it stays null when the intent had no extras, and that null is passed on to the fragment.
	 */
	public Module module;
	/**
	 * Extra key under which the launching intent carries the serialized Module read in onCreate.
	 */
	public static final String EXT_MODULE = "module_ext";
	/**
	 * Both this and the pending intent are built in onResume so onPause can cancel that same
	 * alarm.
	 */
	private AlarmManager alarmManager;
	private PendingIntent pendingIntentNotService;
	private TextView tvWelcome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle ties the toolbar's drawer button to the drawer; syncState makes the icon
		// match whether the drawer is open or closed.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		// The welcome text lives in the first drawer header view; it is replaced only when the
		// stored first name is non-empty, so otherwise the layout's own text stays.
		View headerLayout = navigationView.getHeaderView(0);
		TextView welcomeView = headerLayout.findViewById(R.id.nav_header_welcome_tv);
		if (!TextUtils.isEmpty(AppModelLocator.getInstance().userFirstName)) {
			welcomeView.setText("Welcome " + AppModelLocator.getInstance().userFirstName + "!");
		}

		// With extras the module is read and its fragment shown at once; without extras the
		// content frame stays empty until a drawer item is chosen.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			module = (Module) extras.getSerializable(EXT_MODULE);
			addModuleFragment(module);
		}
		// Register to receive local broadcasts.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				graduatingReceiver,
				new IntentFilter("graduation_complete")
		);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				feedBackReceiver,
				new IntentFilter("module_level_completed_feedback")
		);
		// congrats
		LocalBroadcastManager.getInstance(this).registerReceiver(
				congratsReceiver,
				new IntentFilter("module_level_completed_congrats")
		);

		// Handle notification counts reported by NotificationIntentService.
		NotificationIntentService.onReceiveNotificationNumber(new NotificationCountHandler() {
			// Called with two counts from NotificationIntentService; decides whether the user is
			// told about new notifications.
			@Override
			public void notificationReadUnreadNumber(
					int unreadMessages, int unreadForumAlerts) {
				// Picks the unread count if it is above zero, else the second count (the new forum
				// alerts) if above zero, else 0. For example 0 and 3 gives 3, while 2 and 5 gives 2.
				int dialogCount = 0;
				if(unreadMessages<=0){
					if(unreadForumAlerts>0){
						dialogCount = unreadForumAlerts;
					}
				}else{
					dialogCount = unreadMessages;
				}
				// A zero count resets the stored number, so that later unread items, even fewer
				// than before, are again larger than it and raise a dialog.
				if(dialogCount==0){
					PersistenceManager.setNumberOfUnreadNotification(getApplicationContext(), dialogCount);
				}
				// The dialog appears only when the count rose above the stored number, which is
				// then updated so the same count does not pop up on every service run. For example
				// stored 2 and count 3 shows a dialog and stores 3; a later 3 or 2 shows nothing.
				if(dialogCount>PersistenceManager.getNumberOfUnreadNotification(getApplicationContext())){
					PersistenceManager.setNumberOfUnreadNotification(getApplicationContext(), dialogCount);
					showMessageDialog(dialogCount);
				}
			}
		});

	}


	@Override
	public void onResume() {
		super.onResume();
		// The same service intent with request code 0 matches any earlier pending intent, so
		// cancel removes an alarm left from a previous resume before a new one is set. The alarm
		// fires now and then repeats at a requested 5000 ms interval, waking the device and
		// starting NotificationIntentService each time.
		pendingIntentNotService = PendingIntent.getService(this, 0, new Intent(this, NotificationIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntentNotService);
		// Schedule the notification service using the alarmManager
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5000, pendingIntentNotService);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here keeps the notification polling tied to the time this screen is in the
		// foreground.
		if (alarmManager != null && pendingIntentNotService != null) {
			this.alarmManager.cancel(pendingIntentNotService);
		}
	}
	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; only with the drawer closed does it fall through to
		// the default behaviour.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		// Each item replaces the content fragment, opens a browser page or asks to log out; the
		// drawer is closed afterwards in every case and true marks the item as handled.
		if (id == R.id.nav_modules) {
			addModuleFragment(module);
		} else if (id == R.id.nav_weekly_call) {
			addWeeklyCallFragment();
		} else if (id == R.id.nav_forums) {
			addForumFragment();
		} else if (id == R.id.nav_member) {
			addMembersFragment();
		} else if (id == R.id.nav_notifications) {
			addNotificationsFragment();
		} else if (id == R.id.nav_coaching) {
			addPrivateCoachingFragment();
		} else if (id == R.id.nav_bonus) {
			addBonus();
		} else if (id == R.id.nav_profile) {
			addProfileFragment();
		} else if (id == R.id.nav_logout) {
			showLogOutAlert();
		}

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;

	}

	/**
	 * Receivers are removed before super.onDestroy so none of them outlives the activity; each
	 * receiver itself calls finish, which leads here.
	 */
	@Override
	public void onDestroy() {
		// Unregister since the activity is about to be closed.
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(graduatingReceiver);
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(feedBackReceiver);
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(congratsReceiver);
		super.onDestroy();
	}

	/**
	 * Every add method here follows one pattern: replace whatever sits in content_frame and set
	 * the title. No back-stack entry is added, so back leaves the activity instead of returning to
	 * the earlier fragment.
	 */
	public void addModuleFragment(Module selectedModule) {

		ModuleFragment moduleFragment = new ModuleFragment();
		// The fragment reads the module from this public field; it may be null when the activity
		// started without extras.
		moduleFragment.module = selectedModule;

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, moduleFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("MODULES");
	}

	public void addProfileFragment() {

		ProfileFragment profileFragment = new ProfileFragment();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, profileFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("PROFILE");

	}

	public void addMembersFragment() {

		MemberFragment memberFragment = new MemberFragment();
		memberFragment.isMemberDataNeed = true;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, memberFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("MEMBERS");

	}

	public void addForumFragment() {

		ForumFragment forumFragment = new ForumFragment();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, forumFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("FORUM");
	}

	public void addNotificationsFragment() {

		NotificationFragment notificationFragment = new NotificationFragment();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, notificationFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("NOTIFICATIONS");

	}

	public void addPrivateCoachingFragment() {

		CoachingFragment privateCoaching = new CoachingFragment();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, privateCoaching);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("PERSONAL CONCIERGE SERVICE");
	}

	/**
	 * Opens an external bonuses page in a browser through Helper instead of swapping a fragment,
	 * so the content frame and title stay as they were.
	 */
	private void addBonus() {

		Helper.openBrowser(this, "https://www.vendor.example/extrabonuses.php");

	}

	/**
	 * The negative button has no listener, so No just dismisses the dialog; only Yes calls logOut.
	 */
	private void showLogOutAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Warning");
		alert.setMessage("Are you sure you want to log out?");
		alert.setNegativeButton("No", null);
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				logOut();
			}
		});
		alert.show();
	}

	// mastering exercise graduation options
	private BroadcastReceiver graduatingReceiver = new BroadcastReceiver() {
		// Runs on the local broadcast with action graduation_complete.
		@Override
		public void onReceive(Context context, Intent intent) {

			// open graduation page
			startGraduatingActivity();
		}
	};
	//feedBackReceiver
	private BroadcastReceiver feedBackReceiver = new BroadcastReceiver() {
		// Runs on the module_level_completed_feedback broadcast; the intent is passed on so its id
		// extra can be read.
		@Override
		public void onReceive(Context context, Intent intent) {

			// open feedback page
			startFeedBackActivity(intent);
		}
	};
	//congratsReceiver
	private BroadcastReceiver congratsReceiver = new BroadcastReceiver() {
		// Runs on the module_level_completed_congrats broadcast, passing the intent on for its id
		// extra.
		@Override
		public void onReceive(Context context, Intent intent) {

			// open congrats page
			startCongratsActivity(intent);
		}
	};

	private void startGraduatingActivity() {

		// finish is called before the new screen starts; NEW_TASK with CLEAR_TASK clears the task
		// so the started activity is its only one, and NO_HISTORY drops it once the user leaves
		// it.
		finish();
		Intent intent = new Intent(MainActivity.this, GraduatingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		Log.e("master adapter: ", "open graduation from main activity");

	}

	private void startFeedBackActivity(Intent fbIntent) {

		finish();
		// The id reaches FeedBackActivity through its static field, not the intent. The broadcast
		// must carry extras; a missing feedback_congrats_id key reads as 0.
		FeedBackActivity.congratsId = fbIntent.getExtras().getInt("feedback_congrats_id");
		Intent intentFB = new Intent(MainActivity.this, FeedBackActivity.class);
		intentFB.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentFB.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intentFB.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intentFB);

	}

	private void startCongratsActivity(Intent congratsIntent) {

		finish();
		// Both static fields are set before startActivity so they hold their values when
		// CongratsActivity is created; a missing congrats_congrats_id key reads as 0.
		CongratsActivity.congratsId = congratsIntent.getExtras().getInt("congrats_congrats_id");
		CongratsActivity.fromMainFeedBackActivity= true;
		Intent intentCongrats = new Intent(MainActivity.this, CongratsActivity.class);
		intentCongrats.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentCongrats.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intentCongrats.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intentCongrats);

	}

	public void addWeeklyCallFragment() {

		WeeklyCall weeklyCallFragment = new WeeklyCall();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, weeklyCallFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("WEEKLY CALL");
	}

	/**
	 * Called from the count handler with the chosen count; a count of 3 reads "You have 3 new
	 * message(s) in your notification."
	 */
	private void showMessageDialog(int newMessage) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Alert!");
		alert.setMessage("You have " + Integer.toString(newMessage) + " new message(s) in your notification.");
		alert.setPositiveButton("Ok", null);
		alert.show();
	}
	private void showForumMessageDialog(int newForumMessage) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Alert!");
		alert.setMessage("You have " + Integer.toString(newForumMessage) + " new forum message(s) in your notification.");
		alert.setPositiveButton("Ok", null);
		alert.show();

	}

}
