/*
 * Asks the server to delete one weekly action by posting its id, and a module id when one is set,
 * to /weekly-delete/. The request is asynchronous. Its JSON reply, or a failure message, is later
 * delivered to responder if one is set.
 */
package com.lannemex.usm.api.weeklyactions;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyActionsDeleteService extends USMService {

    public String weeklyActionsId;
    public String moduleId;

    @Override
    public void execute(PersistentCookieStore store) {
        RequestParams innerParams = new RequestParams();
        // id is put on every call, while mid below is optional, so a delete can be sent without
        // any module id.
        innerParams.put("id", weeklyActionsId);

        if (moduleId != null){
            innerParams.put("mid",moduleId);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(store);
        // Unlike the reminder delete, this endpoint path ends at /weekly-delete/ and takes both
        // values from the form body.
        client.post(baseUrl("https://www.coursesite.example/app-2") + "/weekly-delete/", innerParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The reply is forwarded as parsed JSON without checking its contents;
                    // decoding uses the platform default charset.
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
                    // The error details are not forwarded; the responder gets only this fixed
                    // message.
                    responder.onFailJSONData("Your request failed with error:");
                }
            }
        });
    }
}
