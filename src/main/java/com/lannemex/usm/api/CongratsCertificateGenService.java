package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Generates the certificate of a level with a GET keyed by level in the path.
 */
public class CongratsCertificateGenService extends USMService {
	public int level;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(baseUrl("https://www.app-backend.example/app-2") + "/generate-certificate/level/" + level, jsonHandler());
	}
}
