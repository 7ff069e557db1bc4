package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Loads the journal entries of one module with a GET keyed by moduleId in the path.
 */
public class JournalService extends USMService {
	public String moduleId;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(baseUrl("https://www.app-backend.example/app-2") + "/module-journal/mid/" + moduleId, jsonHandler());
	}
}
