/*
 * Submits a coaching call booking. The caller fills the public fields, sets a responder and calls
 * execute, which POSTs the fields as form parameters to /schedule-coach-call/ with the session's
 * cookies. Each field is sent under its own name as the key. The call returns at once; the
 * server's JSON object later goes to onReceiveJSONData, and an unparseable body or a failed
 * request goes to onFailJSONData.
 */
package com.lannemex.usm.api.coaching;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachingSaveAppointmentService extends USMService{
	public String coach ;
    public String phone ;
    public String date ;
    public String time ;
    public String is_skype ;
    public String skype_name ;
    public String notes ;
	
	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		RequestParams params = new RequestParams();
		
		String url = baseUrl("https://www.coaching-app.example/app-2") + "/schedule-coach-call/";
		 
		params.put("coach", this.coach);
		params.put("phone", this.phone);
		params.put("date", this.date);
		params.put("time", this.time);
		// is_skype is sent as a string, so the caller must supply whatever text the server reads
		// as true or false.
		params.put("is_skype", this.is_skype);
		params.put("skype_name", this.skype_name);
		params.put("notes", this.notes);
		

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
						// This message carries no status code or error detail from the failed
						// request.
						if(responder!=null){
							responder.onFailJSONData("Your request failed with error: ");
						}
					}

				});
		
	}
}
