/*
 * Saves one weekly action and its rating with a form POST to /weekly-save/. The caller supplies
 * both the form keys and their values, plus an optional module id. The raw reply is logged, then
 * parsed as JSON and passed to responder. Parse errors and failed requests reach responder as
 * message strings.
 */
package com.lannemex.usm.api.weeklyactions;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyActionsAddService extends USMService {

    /**
     * actionParam and ratingParam are the form keys themselves, so the caller decides how the
     * server files the values; this class imposes no naming scheme.
     */
    public String actionParam;
    public String actionText;
    public String ratingParam;
    public String ratingNumber;
    public String moduleId;
    public int weeklyActionsId;

    @Override
    public void execute(PersistentCookieStore store) {

        RequestParams innerParams = new RequestParams();
        innerParams.put(actionParam, actionText);
        innerParams.put(ratingParam, ratingNumber);

        // mid is posted only when moduleId is non-null, so the request can go out with no mid key
        // at all.
        if (moduleId != null){
            innerParams.put("mid",moduleId);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(store);
        client.post(baseUrl("https://www.coursesite.example/app-2") + "/weekly-save/", innerParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // On every success the raw reply is written to the Android log at error level,
                // before parsing.
                Log.e("weekly action save: ",new String(responseBody));
                try {
                    // A body that is not valid JSON lands in the catch below.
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
