/*
 * Loads the full detail of one notification with a GET built from its type and id, and forwards
 * the parsed JSON object or a failure string to the inherited responder. Results arrive on the
 * HTTP client's callbacks after execute returns, so the caller must read them through the
 * responder, not from execute.
 */
package com.lannemex.usm.api.notifications;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsDetailService extends USMService {

	public String notificationType;
	public String notificationId;

	@Override
	public void execute(PersistentCookieStore cookieStore) {
		
		// For example, type "message" and id "42" give
		// /detailed-notification/notificationType/message/notificationId/42, which is appended to
		// the baseUrl result.
		String serviceUrl = "/detailed-notification/notificationType/" + notificationType + "/notificationId/" + notificationId;
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(cookieStore);
		client.get(baseUrl("https://www.members-portal.example/app-2") + serviceUrl, new AsyncHttpResponseHandler() {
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
		    	if (responder != null) {
			    	responder.onFailJSONData("Your request failed with error: ");
			    }
		    }
		});
	}

}
