/*
 * Robolectric tests of the login session: signing in on the login screen, a new start that signs
 * in again by itself, a start whose sign-in fails, logging out, a lost session cookie, and links
 * that open the browser. Each test drives the app through helpers inherited from AppTest (logIn,
 * launch, next, type, text, waitFor, forgetAppState) against the test server in the `server`
 * field, whose data a test may edit before acting. Tests that call forgetAppState and then launch
 * again check what a fresh start makes of the state the app kept. Server answers arrive
 * asynchronously, so results are polled with waitFor rather than asserted at once.
 */
package com.lannemex.usm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.modules.MainActivity;
import com.lannemex.usm.modules.ModuleSelectionActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

public class SessionTest extends AppTest {

    /**
     * Hands the menu item straight to the activity's drawer listener, which has the same effect as
     * tapping the entry but needs no drawer to open or animate.
     */
    private static void select(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so two calls in a row see two started
     * activities in order; anything other than a VIEW intent fails the test here, before its URL
     * is read.
     */
    private static Intent browsed() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void logInOpensTheActiveModule() throws Exception {
        // A completed login must land on the active module's page and greet the member by first
        // name in the drawer header, which is header view 0.
        MainActivity main = logIn("jane@example.com", "secret1");
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Welcome Jane!", text(nav.getHeaderView(0), R.id.nav_header_welcome_tv));
        assertEquals("4. Focus", text(main.getWindow().getDecorView(), R.id.fragment_module_tv_module_title));
        // The push token reaches the server after the screen is already shown, so the test polls
        // the member record under "101" until push_token appears.
        waitFor(() -> server.member("101").has("push_token"));
    }

    @Test
    public void emptyFieldsNeedBothAndWrongPasswordShowsTheServersMessage() throws Exception {
        launch();
        LoginActivity login = next();
        TextView password = login.findViewById(R.id.et_password);
        // With both fields empty, Done on the password field must be refused locally with the
        // toast, and no request is sent.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(login.getString(R.string.username_password_required), ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_username, "jane@example.com");
        type(login, R.id.et_password, "wrong");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The wrong-password text comes from the server's answer, so it is polled for; the login
        // screen must stay open afterwards.
        waitFor(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!login.isFinishing());
    }

    @Test
    public void aNewStartLogsInByItselfWithASessionForTheOtherCalls() throws Exception {
        logIn("jane@example.com", "secret1");
        // The app state is dropped after a successful login, so the following launch has to
        // rebuild the session from what the app stored.
        forgetAppState();
        launch();
        MainActivity main = next();
        assertEquals("4. Focus", text(main.getWindow().getDecorView(), R.id.fragment_module_tv_module_title));

        // The module list comes from a call that needs the session, so a list of more than one row
        // shows that the automatic login also set up the session for later calls.
        shadowOf(main).clickMenuItem(R.id.action_select_module);
        ModuleSelectionActivity modules = next();
        waitFor(() -> modules.findViewById(R.id.fragment_module_selection_list_view) != null
                && ((android.widget.ListView) modules.findViewById(R.id.fragment_module_selection_list_view)).getCount() > 1);
    }

    @Test
    public void aNewStartWhoseLoginCallFailsShowsTheLoginScreen() throws Exception {
        logIn("jane@example.com", "secret1");
        forgetAppState();
        // Port 0 takes any free local port; the handler answers 503 with a response length of -1,
        // meaning no body, for every path.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        broken.start();
        // The base URL property is pointed at the failing server, keeping the "/app-2" path, so
        // the automatic login on this start gets the 503.
        System.setProperty("usm.base_url", "http://127.0.0.1:" + broken.getAddress().getPort() + "/app-2");
        try {
            launch();
            assertTrue(next() instanceof LoginActivity);
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            broken.stop(0);
        }
    }

    @Test
    public void aLoginAnswerWithoutTheGettingStartedPartStillOpensTheModule() throws Exception {
        // Removing the "getting_started" part from the login answer checks that the app still
        // opens the active module without it.
        server.data.remove("getting_started");
        MainActivity main = logIn("jane@example.com", "secret1");
        assertEquals("4. Focus", text(main.getWindow().getDecorView(), R.id.fragment_module_tv_module_title));
    }

    @Test
    public void logOutAsksThenShowsTheLoginScreenAndTheNextStartToo() throws Exception {
        MainActivity main = logIn("jane@example.com", "secret1");
        select(main, R.id.nav_logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the confirmation must only close the dialog and leave the member signed in.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertTrue(!main.isFinishing());

        select(main, R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming finishes the main screen, after which the login screen is started.
        waitFor(main::isFinishing);
        assertTrue(next() instanceof LoginActivity);
        // The logout must also be remembered, so a fresh start shows the login screen instead of
        // signing in by itself.
        forgetAppState();
        launch();
        assertTrue(next() instanceof LoginActivity);
    }

    @Test
    public void anExpiredSessionLogsOut() throws Exception {
        MainActivity main = logIn("jane@example.com", "secret1");
        // Clearing the cookie store drops the session cookie while the app still treats the member
        // as signed in.
        AppModelLocator.getInstance().persistentCookieStore.clear();
        shadowOf(main).clickMenuItem(R.id.action_select_module);
        // The first screen started is the module picker; its call is refused for lack of a
        // session, and the login screen follows it.
        next();
        assertTrue(next() instanceof LoginActivity);
    }

    @Test
    public void linksOpenTheBrowser() throws Exception {
        launch();
        LoginActivity login = next();
        // Both links on the login screen open the browser without signing in first.
        login.findViewById(R.id.login_tv_new_user).performClick();
        assertEquals("https://shop.example/products/order.php?data4=app_login", browsed().getDataString());
        login.findViewById(R.id.login_tv_forgot_password).performClick();
        assertEquals("https://members.example/forgotpassword", browsed().getDataString());

        type(login, R.id.et_username, "jane@example.com");
        type(login, R.id.et_password, "secret1");
        // The bonus link sits in the drawer, so it can only be reached after the login completes.
        login.findViewById(R.id.login_btn_login).performClick();
        MainActivity main = next();
        select(main, R.id.nav_bonus);
        assertEquals("https://www.vendor.example/extrabonuses.php", browsed().getDataString());
    }
}
