/*
 * Saves the user's profile to the backend. A caller sets the public fields, attaches a
 * JSONProvider through the USMService constructor or onResultHandler, then calls execute with the
 * session's cookie store. execute copies the fields into form parameters, POSTs them to the
 * /profile/ path of baseUrl and returns at once. The reply reaches the responder later: a body
 * that parses as a JSON object goes to onReceiveJSONData, and a non-JSON body or a failed request
 * goes to onFailJSONData.
 */
package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileSaveService extends USMService{
	
	public String firstName;
	public String lastName;
	public String screenName;
	public String courseIntention;
	public String courseTopic;
	public String address1;
	public String address2;
	public String city;
	public String state;
	public String zipCode;
	public String email;
	public String cellNumber;
	public String country;
	public String notificationHour;
	public String notificationMin;
	public String notificationDayPeriod;
	public String timezone;
	public String preferredReminder;
	public String emailFrequency;
	
	/**
	 * Privacy setting for the matching profile field, posted under the *_privacy_settings keys; as
	 * ints they are 0 unless the caller sets them.
	 */
	public int pvFirstName;
	public int pvLastName;
	
	public int pvAddress1;
	public int pvAddress2;
	
	public int pvCity;
	public int pvEmail;
	public int pvState;
	public int pvZipCode;
	public int pvCellNumber;
	public String phone_number_ccode;
	
	@Override
	public void execute(PersistentCookieStore pCookieStore) {
	RequestParams params = new RequestParams();
		
		// baseUrl returns the usm.base_url system property when it is set and the literal
		// otherwise; /profile/ is appended in both cases.
		String url = baseUrl("https://www.coaching-app.example/app-2") + "/profile/";
		 
		params.put("first_name", this.firstName);
		params.put("last_name", this.lastName);
		// Some form keys differ from the field names: screenName goes as nick_name, cellNumber as
		// phone_number, notificationDayPeriod as day_period, and emailFrequency as
		// notification_period.
		params.put("nick_name", this.screenName);
		params.put("course_intention", this.courseIntention);
		params.put("address1", this.address1);
		params.put("address2", this.address2);
		params.put("city", this.city);
		params.put("state", this.state);
		params.put("zip_code", this.zipCode);
		params.put("email", this.email);
		params.put("phone_number", this.cellNumber);
		params.put("country", this.country);
		params.put("notification_start_hour", this.notificationHour);
		params.put("notification_start_min", this.notificationMin);
		params.put("day_period", this.notificationDayPeriod);
		params.put("timezone", this.timezone);
		
		params.put("first_name_privacy_settings", this.pvFirstName);
		params.put("last_name_privacy_settings", this.pvLastName);
		params.put("address1_privacy_settings", this.pvAddress1);
		params.put("address2_privacy_settings", this.pvAddress2);
		params.put("city_privacy_settings", this.pvCity);
		params.put("email_privacy_settings", this.pvEmail);
		params.put("state_privacy_settings", this.pvState);
		params.put("zip_code_privacy_settings", this.pvZipCode);
		params.put("phone_number_privacy_settings", this.pvCellNumber);
		
		params.put("preferred_reminder", this.preferredReminder);
		params.put("notification_period", this.emailFrequency);
		
		params.put("course_topic", this.courseTopic);
		params.put("phone_number_ccode", this.phone_number_ccode);
		

		AsyncHttpClient client = new AsyncHttpClient();
		// Sharing the caller's cookie store sends the existing session cookies with the POST and
		// keeps any cookies the server sets in its reply.
		client.setCookieStore(pCookieStore);
		client.post(url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						try {
							// The body is decoded with the platform default charset; an empty or
							// non-object body throws JSONException, which is reported through
							// onFailJSONData instead.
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
							// The status code, body and throwable are not passed on, so the
							// responder gets only this fixed text.
							responder.onFailJSONData("Your request failed with error: ");
						}
					}

				});
		
	}
}
