package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Loads the member's active module and the module levels with a GET.
 */
public class ModuleSelectionService extends USMService {
	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(baseUrl("https://www.app-backend.example/app-2") + "/active-module/", jsonHandler());
	}
}
