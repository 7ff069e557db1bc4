/*
 * Requests the notifications summary with a plain GET, sending the cookies from the store passed
 * to execute, and reports the result to the inherited responder. It takes no input fields.
 */
package com.lannemex.usm.api.notifications;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsBadgeService extends USMService {

	@Override
	public void execute(PersistentCookieStore cookieStore) {
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(cookieStore);
		client.get(baseUrl("https://www.members-portal.example/app-2") + "/notifications/", new AsyncHttpResponseHandler() {
		    @Override
			public void onStart () {

		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        // Any body that does not parse as a JSON object, including an empty one, goes to
		        // onFailJSONData with the exception text instead of onReceiveJSONData.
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
		    	if (responder != null) {
			    	responder.onFailJSONData("Your request failed with error: ");
			    }
		    }
		});
	}

}
