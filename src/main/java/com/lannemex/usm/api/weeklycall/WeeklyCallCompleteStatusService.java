/*
 * Tells the server whether one weekly call has been completed, sending the call id and a
 * completion flag as form parameters of an asynchronous POST. Set both fields before calling
 * execute, because they are copied into the request parameters there. The reply is parsed into a
 * JSON object and passed to the responder, and parse or request failures arrive as error strings.
 */
package com.lannemex.usm.api.weeklycall;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service class that used to set the current weeklycall video is already completed or not.
 * Method : POST
 * Parameters:
 * - weekly_call_id
 * - completed : 1 or 0  (int)
 */
public class WeeklyCallCompleteStatusService extends USMService {
    public String weeklyCallId;
    /**
     * Sent as the completed parameter and defaults to 0, so a caller that sets only the id reports
     * the call as not completed.
     */
    public int completed = 0;

    @Override
    public void execute(PersistentCookieStore cookie) {
        final String METHOD_URI = baseUrl("https://www.coaching-app.example/app-2") + "/weekly-call-set-completion-status/";

        RequestParams params = new RequestParams();
        params.put("weekly_call_id", weeklyCallId);
        params.put("completed", completed);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(cookie);
        client.post(METHOD_URI, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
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
                // The status code and error are not passed on, so the responder sees only this
                // fixed message.
                if (responder != null)
                    responder.onFailJSONData("Your request failed with error: ");
            }

            @Override
            public void onStart() {
                // called before request is started
            }
        });
    }
}
