/*
 * Attaches saved cookies to each request that passes through it. Every entry of the string set
 * stored in the default shared preferences, under the key given at construction, becomes its own
 * Cookie header before the rebuilt request proceeds. SavingCookiesInterceptor fills that set when
 * it is given the same key.
 */
package com.lannemex.usm.api.client;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddingCookiesInterceptor implements Interceptor {
    public static final String PREF_COOKIES = "USM_PREF_COOKIES";

    private Context context;
    private String prefKey;

    public AddingCookiesInterceptor(Context context, String prefKey) {
        super();
        this.context = context;
        this.prefKey = prefKey;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        // A missing key yields the empty default set, so the request goes out without Cookie
        // headers.
        HashSet<String> cookies = (HashSet<String>) PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(prefKey, new HashSet<>());

        for (String cookie : cookies) {
            builder.addHeader("Cookie", cookie);
        }

        return chain.proceed(builder.build());
    }
}
