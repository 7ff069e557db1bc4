/*
 * Fetches the exercise list for one module with a GET and passes the reply, parsed as a JSON
 * object, to the inherited responder. If the request fails or the body is not a JSON object, the
 * responder gets a failure string instead. This work happens on the HTTP client's callbacks after
 * execute has returned.
 */
package com.lannemex.usm.api.masteryexercise;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MasteryExerciseService extends USMService {

	public String moduleId;

	@Override
	public void execute(PersistentCookieStore cookieStore) {
		
		// moduleId must be set before execute; a null value is concatenated into the path as the
		// text "null".
		String serviceUrl = "/module-exercises/mid/" + moduleId;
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
