/*
 * Sends all four fields as form parameters of one POST to the journal-add path, on a new client
 * carrying the given cookie store, and leaves the reply to the inherited jsonHandler().
 */
package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

/**
 * Saves a journal entry with a POST; journalId "0" adds a new one.
 */
public class JournalSaveService extends USMService {
	public String journalId;
	public String moduleId;
	public String journalTitle;
	public String journalText;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		RequestParams params = new RequestParams();
		// The entry's id goes in the body here, not in the path as in the module-journal requests.
		params.put("journalId", journalId);
		params.put("moduleId", moduleId);
		params.put("journalTitle", journalTitle);
		params.put("journalText", journalText);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.post(baseUrl("https://www.app-backend.example/app-2") + "/journal-add/", params, jsonHandler());
	}
}
