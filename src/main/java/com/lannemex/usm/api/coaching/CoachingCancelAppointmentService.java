/*
 * Sends a GET to /remove-coach-call/id/ followed by scheduledId, with session cookies from the
 * given store. It hands the JSON reply, or a failure message, to responder. The id travels in the
 * path, not as a parameter.
 */
package com.lannemex.usm.api.coaching;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachingCancelAppointmentService extends USMService{
	
	public String scheduledId;
	
	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		// scheduledId is concatenated without encoding, so it must be set and path-safe; if it is
		// left null, the path ends in /id/null.
		String urlParam = "/remove-coach-call/id/" + this.scheduledId ;
		String url = baseUrl("https://www.coaching-app.example/app-2") + urlParam;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					JSONObject json = new JSONObject(new String(response));
					if(responder!=null){
						// With no responder set, both the parsed reply and any failure are dropped
						// silently.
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
