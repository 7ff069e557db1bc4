/*
 * Fetches the list of states for one country. execute POSTs countryCode as a form parameter to the
 * /state-list/ path and returns immediately. The reply reaches the responder as a JSON object
 * through onReceiveJSONData, or as a message through onFailJSONData.
 */
package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class StateService extends USMService{
	public String countryCode;
	
	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		RequestParams params = new RequestParams();
		
		String url = baseUrl("https://www.coaching-app.example/app-2") + "/state-list/";
		 
		// The key is camel-case countryCode, unlike the snake_case keys of the profile and
		// appointment posts.
		params.put("countryCode", this.countryCode);
		

		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.post(url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						try {
							// A reply that is not a JSON object, including an empty one, ends up
							// in onFailJSONData with the parse error's text.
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
