/*
 * Robolectric tests of the profile form. Jane's tests open it from the drawer inside the main
 * activity, edit it, save it and reopen it, then check both the reloaded screen and the stub
 * server's stored member. Sam's tests open it as a separate screen after the intro. All of them
 * share the save helper, which clicks Save and then waits for the toast text that answers the
 * click. The last test follows a first login through the intro, the profile check and the module
 * screen. It then logs in again to see which screen each later login reaches.
 */
package com.lannemex.usm.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.google.android.material.navigation.NavigationView;
import com.lannemex.usm.AppTest;
import com.lannemex.usm.LoginActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.model.Country;
import com.lannemex.usm.model.State;
import com.lannemex.usm.model.TimeZone;
import com.lannemex.usm.modules.MainActivity;
import com.lannemex.usm.more.IntroVideoActivity;
import com.lannemex.usm.more.ProfileActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {

    /** Opens Profile from the drawer and waits for the form and the country's states. */
    private Activity openProfile(MainActivity main) {
        // The drawer item is fired through the activity's own listener, so no drawer has to be
        // opened or tapped.
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_profile));
        // The && keeps getAdapter from being called on a null view before the fragment is
        // attached. The adapter check also keeps waiting while the spinner exists but its states
        // have not arrived.
        waitFor(() -> main.findViewById(R.id.fragment_profile_sp_state) != null
                && ((Spinner) main.findViewById(R.id.fragment_profile_sp_state)).getAdapter() != null);
        // The form lives inside the main activity, so the same activity is returned and callers
        // read the form's views from it.
        return main;
    }

    /**
     * Callers cast the selected item to the model type the spinner holds, such as TimeZone or
     * Country.
     */
    private static Object selected(Activity screen, int spinner) {
        return ((Spinner) screen.findViewById(spinner)).getSelectedItem();
    }

    private void save(Activity screen, String message) {
        screen.findViewById(R.id.fragment_profile_btn_save).performClick();
        // The condition is written as message.equals(...), so it stays false and keeps waiting
        // while no toast has been shown yet.
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editedProfileIsSavedAndShownOnReload() throws Exception {
        // Jane has already been through the intro, so this login lands on the main activity.
        MainActivity main = logIn("jane@example.com", "secret1");
        Activity form = openProfile(main);
        assertEquals("JaneD", text(form.getWindow().getDecorView(), R.id.fragment_profile_et_screen_name));
        assertEquals("7:30 pm", text(form.getWindow().getDecorView(), R.id.fragment_profile_btn_preferred_time));
        assertEquals("America/Los_Angeles", ((TimeZone) selected(form, R.id.fragment_profile_sp_timezone)).timezone_value);

        type(form, R.id.fragment_profile_et_screen_name, "JaneTheFocused");
        type(form, R.id.fragment_profile_et_city, "Salem");
        // CheckBox.performClick toggles it. The reload below expects it checked, so the seeded
        // profile starts with it unchecked.
        form.findViewById(R.id.fragment_profile_cb_city).performClick();
        ((Spinner) form.findViewById(R.id.fragment_profile_sp_timezone)).setSelection(0);
        form.findViewById(R.id.fragment_profile_btn_preferred_time).performClick();
        // The button only posts the dialog, so the looper is run before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker inside the platform time dialog has no app id, so it is looked up by the
        // platform's own "timePicker" id name.
        TimePicker time = picker.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        time.setHour(6);
        time.setMinute(3); // the fourth quarter hour
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog's result callback so the button shows the new time before Save reads it.
        shadowOf(Looper.getMainLooper()).idle();
        save(form, "Your profile has been saved.");

        // Reopening refills the form from the server, so each assertion below checks what the save
        // stored.
        openProfile(main);
        assertEquals("JaneTheFocused", text(main.getWindow().getDecorView(), R.id.fragment_profile_et_screen_name));
        assertEquals("Salem", text(main.getWindow().getDecorView(), R.id.fragment_profile_et_city));
        // Hour 6 with minute step 3 is expected back as 6:45, that is, 3 × 15 minutes.
        assertEquals("6:45 am", text(main.getWindow().getDecorView(), R.id.fragment_profile_btn_preferred_time));
        assertTrue(((CheckBox) main.findViewById(R.id.fragment_profile_cb_city)).isChecked());
        // Index 0 of the timezone list, chosen before saving, is expected to be America/New_York.
        assertEquals("America/New_York", ((TimeZone) selected(main, R.id.fragment_profile_sp_timezone)).timezone_value);
        // server.member looks Jane up by uid in the stub data, which shows the screen name is
        // stored as nick_name.
        assertEquals("JaneTheFocused", server.member("101").get("nick_name").getAsString());
    }

    @Test
    public void countryChangeReloadsItsStates() throws Exception {
        MainActivity main = logIn("jane@example.com", "secret1");
        Activity form = openProfile(main);
        Spinner states = form.findViewById(R.id.fragment_profile_sp_state);
        assertEquals("Oregon", ((State) states.getSelectedItem()).default_name);

        // The old adapter is kept so the wait below can tell when the states list has been
        // replaced.
        Object oldStates = states.getAdapter();
        ((Spinner) form.findViewById(R.id.fragment_profile_sp_country)).setSelection(3);
        // The identity check stops the wait from passing on the old Oregon list, whatever its
        // size.
        waitFor(() -> states.getAdapter() != oldStates && states.getAdapter().getCount() == 3);
        // Country index 3 is the United Kingdom, as the reload below checks, so its calling code
        // is shown.
        assertEquals("+44", text(form.getWindow().getDecorView(), R.id.fragment_profile_tv_calling_code));
        states.setSelection(1);
        assertEquals("Scotland", ((State) states.getSelectedItem()).default_name);
        save(form, "Your profile has been saved.");

        openProfile(main);
        Spinner reloaded = main.findViewById(R.id.fragment_profile_sp_state);
        // The reloaded form fills its states list after the country, so the count is awaited
        // before Scotland is read.
        waitFor(() -> reloaded.getAdapter().getCount() == 3);
        assertEquals("United Kingdom", ((Country) selected(main, R.id.fragment_profile_sp_country)).countryName);
        assertEquals("Scotland", ((State) reloaded.getSelectedItem()).default_name);
    }

    @Test
    public void aRotatedIntroStillPlaysTheVideoAndGoesOnToTheProfile() throws Exception {
        logIn("sam@example.com", "welcome1");
        // The intro is recreated, as on rotation, before its video button is used.
        Activity intro = recreate();
        intro.findViewById(R.id.fragment_intro_btn_video).performClick();
        // The video is handed to another activity through an intent typed video/mp4.
        assertEquals("video/mp4", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());
        shadowOf(intro).clickMenuItem(R.id.action_intro_video_next);
        assertTrue(next() instanceof ProfileActivity);
    }

    @Test
    public void firstLoginShowsTheIntroOnEachLoginUntilNextThenTheProfileThenTheModule() throws Exception {
        // Sam's intro is not completed yet, so his login opens the intro.
        assertTrue(logIn("sam@example.com", "welcome1") instanceof IntroVideoActivity);
        forgetAppState(); // left at the intro: the next start asks for the login again
        launch();
        // Without the kept state, the relaunched app starts at the login screen.
        assertTrue(next() instanceof LoginActivity);
        Activity intro = logIn("sam@example.com", "welcome1");
        shadowOf(intro).clickMenuItem(R.id.action_intro_video_next);
        Activity profile = next();
        // Tapping Next on the intro marks intro_completed on Sam's member record on the server.
        assertTrue(server.member("102").get("intro_completed").getAsBoolean());
        waitFor(() -> ((Spinner) profile.findViewById(R.id.fragment_profile_sp_state)).getAdapter() != null);

        // Typing only a screen name is enough for the next save, so the screen name is the one
        // required field Sam's data leaves empty.
        save(profile, "Please fill in your first name, last name, screen name and email.");
        // The failed save starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        type(profile, R.id.fragment_profile_et_screen_name, "Sammy");
        save(profile, "Your profile has been saved.");
        MainActivity main = next();
        waitFor(() -> main.findViewById(R.id.fragment_module_tv_module_title) != null);
        // A completed profile goes on to the module screen, which shows the first module.
        assertEquals("1. Clarity", text(main.getWindow().getDecorView(), R.id.fragment_module_tv_module_title));
        forgetAppState();
        // Once the profile is done, even a fresh login skips the intro and the profile.
        assertTrue(logIn("sam@example.com", "welcome1") instanceof MainActivity);
    }
}
