/*
 * Puts nps_scope and user_recommendation into form parameters and POSTs them to the feedback path
 * on a new client that carries the given cookie store; the inherited jsonHandler() takes the
 * reply.
 */
package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

/**
 * Saves a level's feedback (score and comment) with a POST.
 */
public class FeedbackSaveService extends USMService {
	public int nps_scope;
	public String user_recommendation;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		RequestParams params = new RequestParams();
		params.put("nps_scope", nps_scope);
		params.put("user_recommendation", user_recommendation);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.post(baseUrl("https://www.app-backend.example/app-2") + "/feedback/", params, jsonHandler());
	}
}
