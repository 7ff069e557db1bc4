package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Loads the member list with a GET; isMemberDataNeed asks for each member's details too.
 */
public class ContactListService extends USMService {
	public boolean isMemberDataNeed;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(baseUrl("https://www.app-backend.example/app-2") + "/contact-list/member-data/" + (isMemberDataNeed ? "1" : "0"), jsonHandler());
	}
}
