/*
 * Sends one reminder to the server as a form POST, either as a new entry or as an edit of an
 * existing one. Callers fill the public fields and then call execute with a cookie store. The six
 * form keys all share one bracketed index, so the server can group them as a single reminder. The
 * request runs asynchronously through AsyncHttpClient. The reply body is parsed as JSON and passed
 * to responder, or a failure message is sent to it instead.
 */
package com.lannemex.usm.api.reminder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderAddService extends USMService {

    /**reminder information set by callers*/
    public String deliverType;
    public String dateAndTime;
    public String hour;
    public String minute;
    public String AMPM;
    public String reminderText;
    /**
     * Unlike the other fields, mid is not a form value: it is appended to the URL path after
     * /reminders-save/mid/.
     */
    public String mid;
    /** if this flag is set, generated request should be update reminder request*/
    public boolean isUpdating=false;
    /** if isUpdating is set, this field have to containing id of updated reminder */
    public int reminderId;

    @Override
    public void execute(PersistentCookieStore store) {
        // new reminders are keyed by a random index, existing ones by their id
        int random = Math.abs(new Random().nextInt(9999));
        String prefixReminders = "reminders-new[" + random + "]";
        String prefixDate = "date-new[" + random + "]";
        String prefixHour = "hour-new[" + random + "]";
        String prefixMinute = "minute-new[" + random + "]";
        String prefixAMPM = "ampm-new[" + random + "]";
        String prefixDelivery = "delivery-new[" + random + "]";
        // When updating, every key switches to the id form, so reminderId 17 gives reminders[17],
        // hour[17] and so on, and the random number goes unused.
        if(isUpdating){
            prefixReminders=  "reminders[" + reminderId + "]";
            prefixDate = "date[" + reminderId + "]";
            prefixHour = "hour[" + reminderId + "]";
            prefixMinute = "minute[" + reminderId + "]";
            prefixAMPM = "ampm[" + reminderId + "]";
            prefixDelivery = "delivery[" + reminderId + "]";
        }
        RequestParams innerParams = new RequestParams();
        innerParams.put(prefixReminders, reminderText);
        innerParams.put(prefixDate, dateAndTime);
        innerParams.put(prefixHour, hour);
        innerParams.put(prefixMinute, minute);
        innerParams.put(prefixAMPM, AMPM);
        innerParams.put(prefixDelivery, deliverType);
        AsyncHttpClient client = new AsyncHttpClient();
        // Attaching the caller's cookie store sends its cookies with this request and keeps any
        // cookies the server sets in the reply.
        client.setCookieStore(store);
        client.post(baseUrl("https://www.coursesite.example/app-2") + "/reminders-save/mid/" + mid, innerParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The bytes are decoded with the platform default charset; a reply that is not
                    // JSON falls into the catch and reaches responder as a failure string.
                    JSONObject obj = new JSONObject(new String(responseBody));
                    if (responder != null) {
                        responder.onReceiveJSONData(obj);
                    }
                } catch (JSONException e) {
                    if (responder != null) {
                        responder.onFailJSONData("Your json object has exception " + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                // Status code, body and throwable are all dropped here, so the responder only
                // learns that the request failed.
                if (responder != null) {
                    responder.onFailJSONData("Your request failed with error:");
                }
            }
        });
    }
}
