/*
 * Sends a message to another user by POSTing the receiver id, title and body to the send-message
 * endpoint, then forwards the parsed JSON reply or a failure string to the inherited responder.
 * Callers fill the public fields before execute; threadId is optional.
 */
package com.lannemex.usm.api.notifications;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSendService extends USMService {

	public String receiverId;
	public String threadId;
	public String messageTitle;
	public String message;

	@Override
	public void execute(PersistentCookieStore cookieStore) {
		
		RequestParams params = new RequestParams();
		params.put("uid", receiverId);
		params.put("message_title", messageTitle);
		params.put("message_detail", message);
		// The thread id is added only when it is set, so a null threadId posts the message without
		// a tid key.
		if (threadId != null) {
			params.put("tid", threadId);
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(cookieStore);
		client.post(baseUrl("https://www.members-portal.example/app-2") + "/send-message/", params, new AsyncHttpResponseHandler() {
		    @Override
			public void onStart () {

		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        try {
					JSONObject json = new JSONObject(new String(responseBody));
					if (responder != null) {
						responder.onReceiveJSONData(json);
					}
				} catch (JSONException e) {
					if (responder != null) {
						responder.onFailJSONData("Your json object has exception " + e.toString());
					}
				}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		    	// This log line keeps the error's text, while the responder only gets a fixed
		    	// string with no status code.
		    	Log.e(">>>>>>>>>>>>>>>>E> ", error.toString());
		    	if (responder != null) {
			    	responder.onFailJSONData("Your request failed with error: ");
			    }
		    }
		});
	}

}
