package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

/**
 * Logs a member in with a POST of user and pass; the session cookie goes into the store.
 */
public class LoginService extends USMService {
	public String userName;
	public String pass;

	public LoginService(String userName, String pass) {
		this.userName = userName;
		this.pass = pass;
	}

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		RequestParams params = new RequestParams();
		params.put("user", userName);
		params.put("pass", pass);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.post(baseUrl("https://www.app-backend.example/app-2") + "/login", params, jsonHandler());
	}
}
