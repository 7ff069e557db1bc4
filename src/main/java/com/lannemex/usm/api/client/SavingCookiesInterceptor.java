/*
 * Captures the session cookie from responses. Once the request has proceeded, Set-Cookie headers
 * that mention PHPSESSID replace the string set saved in the default shared preferences under the
 * constructor's key, and AddingCookiesInterceptor sends that set back later. The response is
 * returned as received.
 */
package com.lannemex.usm.api.client;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.Response;

public class SavingCookiesInterceptor implements Interceptor {
    private Context context;
    private String prefKey;

    public SavingCookiesInterceptor(Context context, String prefKey) {
        super();
        this.context = context;
        this.prefKey = prefKey;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());

        // A response without any Set-Cookie header leaves the stored set untouched.
        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
            // The search is a case-insensitive find, so PHPSESSID may match anywhere in the
            // header, in its name or in its value.
            Pattern pattern = Pattern.compile("PHPSESSID", Pattern.CASE_INSENSITIVE);

            // Collect all old PHPSESSIDs.
            HashSet<String> oldCookies = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context)
                    .getStringSet(prefKey, new HashSet<>()));

            // Process all new cookies. We need to find PHPSESSID to add it.
            for (String header : originalResponse.headers("Set-Cookie")) {
                Matcher matcher = pattern.matcher(header);

                if (matcher.find()) {
                    // The loop runs over a copy because removing from the set being iterated would
                    // throw ConcurrentModificationException. Entries other than this very header
                    // object are dropped, so after the loop the set holds only the last matching
                    // header.
                    for (String oldCookie : new HashSet<>(oldCookies)) {
                        if (oldCookie != header) {
                            oldCookies.remove(oldCookie);
                        }
                    }

                    oldCookies.add(header);
                }
            }

            // Use the shared preferences to save PHPSESSID.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // apply() writes in the background and the following commit() writes again
            // synchronously; the set is saved even when no header matched.
            editor.putStringSet(prefKey, oldCookies).apply();
            editor.commit();
        }

        return originalResponse;
    }
}
