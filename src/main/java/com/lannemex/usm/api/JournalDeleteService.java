package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

/**
 * Deletes one journal entry: a POST to the module's journal path with remove and the entry's id.
 */
public class JournalDeleteService extends USMService {
	public String remove;
	public String moduleId;
	public String journalId;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		RequestParams params = new RequestParams();
		params.put("remove", remove);
		params.put("journalId", journalId);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.post(baseUrl("https://www.app-backend.example/app-2") + "/module-journal/mid/" + moduleId, params, jsonHandler());
	}
}
