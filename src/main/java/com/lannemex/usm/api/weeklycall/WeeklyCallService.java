/*
 * Loads the list of weekly call videos with an asynchronous GET that carries the caller's
 * persistent cookie store, then forwards the parsed JSON object to the responder held by the base
 * class. Parsing errors and request failures both reach that responder as error strings, and each
 * callback first checks that a responder is registered.
 */
package com.lannemex.usm.api.weeklycall;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service class that used to load all weekly call videos
 * Method :  GET
 */
public class WeeklyCallService extends USMService {

    public WeeklyCallService() {

    }

    @Override
    public void execute(PersistentCookieStore cookie) {
        final String METHOD_URI = baseUrl("https://www.coaching-app.example/app-2") + "/weekly-call/";

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(cookie);
        client.get(METHOD_URI, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // A reply that is not a JSON object, such as a top-level array or an HTML
                    // error page, throws here and is reported as a failure even though the HTTP
                    // call succeeded.
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    if (responder != null)
                        responder.onReceiveJSONData(jsonObject);
                } catch (JSONException e) {
                    if (responder != null)
                        responder.onFailJSONData("Your json object has exception " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responder != null)
                    responder.onFailJSONData("Your request failed with error:");
            }

            @Override
            public void onStart() {
                // called before request is started
            }
        });
    }
}
