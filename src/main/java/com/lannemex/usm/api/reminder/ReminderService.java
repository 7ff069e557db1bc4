/*
 * Fetches one module's reminder data with a GET to /module-reminder/mid/ plus moduleId, sending
 * the caller's cookies. The reply is parsed as JSON and handed to responder. A parse error or a
 * failed request reaches it as a message string.
 */
package com.lannemex.usm.api.reminder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderService extends USMService {

    /**
     * Concatenated straight into the path; a null moduleId becomes the text "null" through Java
     * string concatenation.
     */
    public String moduleId;

    @Override
    public void execute(PersistentCookieStore store) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(store);
        // GET with no form body; the only input the server receives is moduleId in the path.
        client.get(baseUrl("https://www.coursesite.example/app-2") + "/module-reminder/mid/" + moduleId, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // A non-JSON body throws JSONException and is reported through onFailJSONData
                    // instead.
                    JSONObject obj = new JSONObject(new String(responseBody));
                    if(responder!=null){
                        responder.onReceiveJSONData(obj);
                    }
                } catch (JSONException e) {
                    if(responder!=null){
                        responder.onFailJSONData("Your json object has exception " + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                if(responder!=null){
                    responder.onFailJSONData("Your request failed with error:");
                }
            }
        });
    }
}
