/*
 * Asks the server to delete one reminder by posting its id and module id as form fields, with the
 * caller's cookies attached. execute returns at once. The server's JSON reply, or a failure
 * message, later reaches responder if one is set.
 */
package com.lannemex.usm.api.reminder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderDeleteService extends USMService {
    /**
     * Both ids are strings and are posted as given, unlike the int reminderId that
     * ReminderAddService puts into its keys.
     */
    public String reminderId;
    public String moduleId;

    @Override
    public void execute(PersistentCookieStore store) {
        RequestParams innerParams = new RequestParams();
        innerParams.put("id", reminderId);
        innerParams.put("mid",  moduleId);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(store);
        // Unlike the save request, the module id travels in the form body here rather than in the
        // URL path.
        client.post(baseUrl("https://www.coursesite.example/app-2") + "/reminders-delete/", innerParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Any reply that parses as JSON is passed on unchanged; this handler does not
                    // look inside it for a success flag.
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
