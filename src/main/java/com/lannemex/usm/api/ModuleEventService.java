package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Logs a module event (video watched, file downloaded, audio played) with a GET; the event and module id are path segments.
 */
public class ModuleEventService extends USMService {
	public ModuleEvent event;
	public String moduleId;

	public ModuleEventService(ModuleEvent event, String moduleId) {
		this.event = event;
		this.moduleId = moduleId;
	}

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(baseUrl("https://www.app-backend.example/app-2") + "/log-event/type/" + event.name() + "/mid/" + moduleId, jsonHandler());
	}
}
