/*
 * Signs a member in and sends them on to the next screen. onCreate makes the keyboard's done
 * action in both fields call validateLogin, and refills the fields from values that earlier
 * attempts stored in shared preferences. validateLogin checks for a connection and non-empty
 * input, then stores the credentials. It starts LoginService with a fresh PersistentCookieStore
 * held in AppModelLocator and reads the JSON reply into AppModelLocator's user and module data.
 * After a successful reply, a background task fetches the Firebase token and posts it through
 * GCMRegistrationService with that same cookie store, so the login request has to come first.
 */
package com.lannemex.usm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.PersistentCookieStore;
import com.lannemex.usm.api.GCMRegistrationService;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.LoginService;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.helper.PersistenceManager;
import com.lannemex.usm.helper.Util;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Module;
import com.lannemex.usm.modules.MainActivity;
import com.lannemex.usm.more.IntroVideoActivity;
import com.lannemex.usm.more.ProfileActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private TextInputEditText username = null;
    private TextInputEditText password = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        username = (TextInputEditText) findViewById(R.id.et_username);
        // The listener returns true only for IME_ACTION_DONE, which consumes that action. Any
        // other action returns false and keeps the keyboard's default handling, such as moving
        // focus.
        username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateLogin();
                    return true;
                }
                return false;
            }
        });

        password = (TextInputEditText) findViewById(R.id.et_password);
        // Handled the same way as the username field, so pressing done in either field submits the
        // form.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateLogin();
                    return true;
                }
                return false;
            }
        });

        // validateLogin writes both keys before each request, so these hold the last attempted
        // credentials, which may not be ones that succeeded. equals is called on each result, so
        // the helper must return a non-null string for a missing key.
        String savedEmail = PersistenceManager.getDataByKeyFromSharePreference(this.getApplicationContext(), "has_email");
        String savedPassword = PersistenceManager.getDataByKeyFromSharePreference(this.getApplicationContext(), "has_pass");

        if (!savedEmail.equals("")) {
            username.setText(savedEmail);
            // Once an email is restored, the username field's action becomes done, so pressing it
            // submits at once instead of moving to the password field.
            username.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        if (!savedPassword.equals("")) {
            password.setText(savedPassword);
        }
    }

    public void onClickLoginButton(View view) {
        validateLogin();
    }

    public void validateLogin() {
        if (Helper.hasConnection(getApplicationContext())) {
            String userName = username.getText().toString().trim();
            // Only the username is trimmed; the password is kept as typed, so a password made only
            // of spaces still passes the length check below.
            String pass = password.getText().toString();
            if (userName.length() <= 0 || pass.length() <= 0) {
                Helper.showToast(getString(R.string.username_password_required), getApplicationContext());
                return;
            }

            // store the login information
            PersistenceManager.saveDataWithKeyFromSharePreference(getApplicationContext(), userName, "has_email");
            PersistenceManager.saveDataWithKeyFromSharePreference(getApplicationContext(), pass, "has_pass");

            // Each attempt creates a new cookie store and keeps it in AppModelLocator. The token
            // registration later reuses it, so it carries whatever cookies this login sets.
            AppModelLocator.getInstance().persistentCookieStore = new PersistentCookieStore(this);
            final LoginService loginService = new LoginService(userName, pass);
            loginService.execute(AppModelLocator.getInstance().persistentCookieStore);
            // The dialog is shown after the request starts and is dismissed in both callbacks.
            // dismiss can throw IllegalArgumentException when the window is no longer attached, so
            // that exception is caught.
            final ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage("Please wait...");
            pd.show();

            loginService.onResultHandler(new JSONProvider() {
                public void onReceiveJSONData(JSONObject jsonObject) {
                    //data received from server
                    try {
                        pd.dismiss();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }


                    try {
                        // getInt throws JSONException when "success" is missing or not numeric.
                        // That case, like any other required key missing below, ends in the
                        // generic error toast in the catch.
                        int mySuccess = jsonObject.getInt("success");
                        //when member is successfully logged in
                        if (mySuccess == 1) {
                            int action = jsonObject.getInt("action");
                            AppModelLocator au = AppModelLocator.getInstance();
                            au.userId = jsonObject.getString("uid");
                            au.userFirstName = jsonObject.getString("first_name");
                            // Only the string value "1" marks the user as admin; any other value
                            // clears the flag.
                            au.isAdmin = "1".equals(jsonObject.getString("is_admin"));
                            // now user is logged in, generate firebase token and send
                            // that to backend server.
                            receiveFirebaseTokenAndSendToServer();
                            //go to module screen
                            //get the necessary info

                            Module module = new Module();
                            module.moduleId = jsonObject.getString("id");
                            module.name = jsonObject.getString("module_name");
                            module.audioURL = jsonObject.getString("audio");
                            module.videoURL = jsonObject.getString("videoAndroid");
                            module.videoPlaceHolderImage = jsonObject.getString("videoImage");
                            module.workSheet = jsonObject.getString("pdf");
                            module.eBook = jsonObject.getString("workbook");
                            module.moduleNumber = jsonObject.getString("module_numbering");
                            // optJSONObject returns null when the key is absent or not an object,
                            // and in that case gettingStarted keeps whatever value it already
                            // held.
                            if(jsonObject.optJSONObject("getting_started")!=null)
                                AppModelLocator.getInstance().gettingStarted = jsonObject.getJSONObject("getting_started");

                            AppModelLocator.getInstance().activeModule = module;

                            // Action 100 opens the intro video, but only when getting_started is
                            // an object; otherwise nothing further happens and the login screen
                            // stays open. Any other action value takes the else branch.
                            if (action == 100) {
                                //go to intro video activity
                                if(jsonObject.optJSONObject("getting_started")!=null) {
                                    String introVideoUrl = jsonObject.getJSONObject("getting_started").getString("androidVideo");
                                    startIntroVideoActivity(introVideoUrl);
                                }
                            } else {
                                // The logged-in flag is written only on this path, never for
                                // action 100.
                                PersistenceManager.saveDataWithKeyFromSharePreference(getApplicationContext(), "1", "has_logged_in");
                                // Finishing first takes the login screen off the back stack, so
                                // pressing back in MainActivity does not return here.
                                finish();
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.putExtra("module_ext", module);
                                startActivity(intent);
                            }
                        } else {
                            //login failed, show the server's message
                            if (jsonObject.getString("message") != null) {
                                Helper.showToast(jsonObject.getString("message"), getApplicationContext());
                            }
                        }
                    } catch (JSONException jsnE) {
                        Helper.showToast(getString(R.string.something_went_wrong), getApplicationContext());
                    }
                }

                // Failure callback from LoginService: it dismisses the dialog and shows the same
                // generic toast as a malformed reply.
                public void onFailJSONData(String error) {
                    //something went wrong
                    try {
                        pd.dismiss();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    Helper.showToast(getString(R.string.something_went_wrong), getApplicationContext());
                }
            });
        } else {
            Helper.showToast(getString(R.string.no_internet_found), getApplicationContext());
        }
    }

    public void onClickNewUserLink(View view) {
        // openBrowser is inherited from BaseActivity; both links leave the app without changing
        // login state.
        openBrowser("https://shop.example/products/order.php?data4=app_login");
    }

    public void onClickForgotPasswordLink(View view) {
        openBrowser("https://members.example/forgotpassword");
    }

    private void startProfileActivity() {
        finish();
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * NEW_TASK together with CLEAR_TASK makes the video activity the only one in a new task, and
     * NO_HISTORY drops it once the user leaves it. The URL is passed under ext_intro_video_url.
     */
    private void startIntroVideoActivity(String introVideoUrl) {
        finish();
        Intent intent = new Intent(this, IntroVideoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("ext_intro_video_url", introVideoUrl);
        startActivity(intent);
    }

    /**
     * A null or empty token is ignored. Otherwise the token is posted with the login's cookie
     * store, and both outcomes are only logged.
     */
    private void sendRegistrationIdToBackend(String regId) {
        if (regId != null && !regId.equals("")) {
            final GCMRegistrationService gcmRegistrationService = new GCMRegistrationService();
            gcmRegistrationService.registrationId = regId;
            gcmRegistrationService.execute(AppModelLocator.getInstance().persistentCookieStore);
            gcmRegistrationService.onResultHandler(new JSONProvider() {
                public void onReceiveJSONData(JSONObject jsonObject) {
                    Log.e("token sending: ", jsonObject.toString());
                }

                public void onFailJSONData(String error) {
                    Log.e("token sending: ", error);
                }
            });
        }
    }

    /**
     * receiving token for firebase
     */
    private void receiveFirebaseTokenAndSendToServer() {
        registerInBackground();
    }

    private void registerInBackground() {
        // getToken returns null while no token is available yet, and then nothing is sent from
        // here. The send is started from this worker thread, msg stays empty, and onPostExecute
        // does nothing.
        Util.executeAsyncTask(new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                String token = FirebaseInstanceId.getInstance().getToken();
                // Send the token to the backend
                if (token != null && !token.equals("")) {
                    sendRegistrationIdToBackend(token);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        });
    }
}
