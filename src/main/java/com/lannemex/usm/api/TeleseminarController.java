/*
 * Loads teleseminar data for one module with a GET to /module-teleseminar/mid/ followed by
 * moduleId, sending the session cookies from the given store. Once the request completes, the
 * parsed JSON object or a failure message is delivered to responder.
 */
package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class TeleseminarController extends USMService{
	public String moduleId = null;

	@Override
	public void execute(PersistentCookieStore cookieStore) {
		// moduleId must be set before execute: string concatenation turns the null default into
		// the text "null", giving a path that ends in /mid/null.
		String url = baseUrl("https://www.coaching-app.example/app-2") + "/module-teleseminar/mid/" + this.moduleId;
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(cookieStore);
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					JSONObject json = new JSONObject(new String(response));
					if(responder!=null){
						responder.onReceiveJSONData(json);
					}
				} catch (JSONException e) {
					if(responder!=null){
						responder.onFailJSONData("Your json object has exception " + e.toString());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable e) {
				if(responder!=null){
					responder.onFailJSONData("Your request failed with error: ");
				}
			}

		});
	}
}
