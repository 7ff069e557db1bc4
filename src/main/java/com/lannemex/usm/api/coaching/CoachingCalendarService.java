/*
 * Posts to the /call-me path with no form parameters, carrying only the session cookies. The reply
 * is passed to responder as a JSON object, or as a failure message when it cannot be parsed or the
 * request fails.
 */
package com.lannemex.usm.api.coaching;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachingCalendarService extends USMService{
	
	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		String url = baseUrl("https://www.coaching-app.example/app-2") + "/call-me";
		AsyncHttpClient client = new AsyncHttpClient();
    	client.setCookieStore(pCookieStore);
		// No RequestParams are passed, so the request has no form body; CoachingCoachListService
		// uses the same path by GET with a date segment.
		client.post(url, new AsyncHttpResponseHandler() {
			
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
			public void onStart() {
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
