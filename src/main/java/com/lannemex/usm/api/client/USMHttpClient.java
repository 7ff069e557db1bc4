/*
 * Builds the Retrofit client for the backend. Gson converts bodies, and the OkHttp client carries
 * both cookie interceptors on one preference key, so a session cookie saved from one response is
 * sent on later requests.
 */
package com.lannemex.usm.api.client;

import android.content.Context;

import com.lannemex.usm.api.USMService;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class USMHttpClient {
    /**
     * With a different key the client starts from an empty cookie set, because entries under other
     * keys are not read.
     */
    private static final String COOKIES_PREF_KEY = "USM_COOKIES_8";

    public static Retrofit getClient(Context context) {
        return new Retrofit.Builder()
                .baseUrl(USMService.baseUrl("https://www.app-backend.example/app-2") + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(getHttpClient(context))
                .build();
    }

    private static OkHttpClient getHttpClient(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.addInterceptor(new SavingCookiesInterceptor(context, COOKIES_PREF_KEY));
        builder.addInterceptor(new AddingCookiesInterceptor(context, COOKIES_PREF_KEY));

        return builder.build();
    }
}
