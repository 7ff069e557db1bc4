/*
 * Retrofit declaration of the account endpoints: login, profile load and save, and sending a
 * token.
 */
package com.lannemex.usm.api;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface UserService {
    /**
     * Credentials go as form fields named user and pass, and SwitchActivity calls this with the
     * stored email and password.
     */
    @FormUrlEncoded
    @POST("login")
    Call<JsonObject> login(@Field("user") String userName, @Field("pass") String password);

    @GET("profile/")
    Call<JsonObject> loadProfile();

    @FormUrlEncoded
    @POST("profile/")
    Call<JsonObject> saveProfile(@FieldMap Map<String, String> data);

    @FormUrlEncoded
    @POST("token-android/")
    Call<JsonObject> token(@Field("token") String token);
}
