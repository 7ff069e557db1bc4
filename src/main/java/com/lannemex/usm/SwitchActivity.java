/*
 * Start-up router that chooses between the main screen and the login screen each time it resumes.
 * When stored preferences mark the user as logged in, it replays the saved email and password
 * through UserService.login. A response with success 1 fills the shared AppModelLocator with the
 * user, the active module, the getting-started data and a cookie store, then opens MainActivity
 * with that module. A missing flag, a rejected login or a network failure all go through
 * loginActivity instead. Once the outcome is known, every branch finishes this activity.
 */
package com.lannemex.usm;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.lannemex.usm.api.UserService;
import com.lannemex.usm.api.client.USMHttpClient;
import com.lannemex.usm.helper.PersistenceManager;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.modules.MainActivity;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SwitchActivity extends BaseBarActivity {


    @Override
    public void onResume(){
        super.onResume();

        if (PersistenceManager.getDataByKeyFromSharePreference(getApplicationContext(), "has_logged_in").equals("1")) {
            String userEmail = PersistenceManager.getDataByKeyFromSharePreference(getApplicationContext(), "has_email");
            String userPassword = PersistenceManager.getDataByKeyFromSharePreference(getApplicationContext(), "has_pass");

            UserService loginService = USMHttpClient.getClient(this).create(UserService.class);
            Call<JsonObject> call = loginService.login(userEmail, userPassword);

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    JsonObject result = response.body();

                    // Retrofit gives a null body for non-2xx responses, and those, like any
                    // success value other than 1, fall through to the login screen.
                    if(result != null && result.get("success").getAsInt() == 1) {
                        AppModelLocator.getInstance().userId = result.get("uid").getAsString();
                        AppModelLocator.getInstance().userFirstName = result.get("first_name").getAsString();
                        // isAdmin is true only when the server sends exactly the string "1".
                        AppModelLocator.getInstance().isAdmin = "1".equals(result.get("is_admin").getAsString());

                        com.lannemex.usm.model.Module activeModule = new com.lannemex.usm.model.Module();
                        activeModule.moduleId = result.get("id").getAsString();
                        activeModule.name = result.get("module_name").getAsString();
                        activeModule.audioURL = result.get("audio").getAsString();
                        activeModule.videoURL = result.get("videoAndroid").getAsString();
                        activeModule.videoPlaceHolderImage = result.get("videoImage").getAsString();
                        activeModule.workSheet = result.get("pdf").getAsString();

                        activeModule.eBook = result.get("workbook").getAsString();
                        activeModule.moduleNumber = result.get("module_numbering").getAsString();
                        // getAsJsonObject yields null when the key is absent, which leaves
                        // gettingStarted untouched. The Gson object is turned back into text to
                        // build an org.json JSONObject, and a parse failure is only logged.
                        if(result.getAsJsonObject("getting_started") != null) {
                            try {
                                AppModelLocator.getInstance().gettingStarted = new JSONObject(result.getAsJsonObject("getting_started").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        AppModelLocator.getInstance().activeModule = activeModule;

                        // The other services send the session cookie of this login from their own store.
                        PersistentCookieStore cookieStore = new PersistentCookieStore(getApplicationContext());
                        for (String header : response.headers().values("Set-Cookie")) {
                            // Only the name=value part before the first ';' is kept, and the limit
                            // 2 keeps any '=' inside the value: "sid=a=b; Path=/" gives name "sid"
                            // and value "a=b".
                            String[] cookie = header.split(";")[0].split("=", 2);
                            BasicClientCookie sessionCookie = new BasicClientCookie(cookie[0].trim(), cookie[1]);
                            // The domain is the host the login request went to, and path "/" makes
                            // the cookie apply to every path on that host.
                            sessionCookie.setDomain(response.raw().request().url().host());
                            sessionCookie.setPath("/");
                            cookieStore.addCookie(sessionCookie);
                        }
                        AppModelLocator.getInstance().persistentCookieStore = cookieStore;



                        // Finishing before starting MainActivity keeps this routing screen out of
                        // the back stack.
                        finish();


                        Intent _intent = new Intent(getApplicationContext(), MainActivity.class);
                        // This putExtra overload needs Module to be Serializable or Parcelable.
                        _intent.putExtra("module_ext", activeModule);
                        startActivity(_intent);


                    } else {
                        loginActivity();

                    }

                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    loginActivity();

                }
            });

        } else {
            loginActivity();
        }
    }


    /**
     * Shared exit for the three failing paths: it finishes this screen, then opens LoginActivity.
     */
    private void loginActivity(){
        finish();


        Intent _intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(_intent);
    }
}
