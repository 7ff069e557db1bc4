/*
 * Retrofit declaration of the weekly-call endpoints: current call info and the archive list as
 * GETs, and a form-encoded POST that changes completion status from a caller-built map.
 */
package com.lannemex.usm.api;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface MonthlyCallService {

    @GET("weekly-call/")
    Call<JsonObject> info();

    @GET("weekly-call-archive/")
    Call<JsonObject> archiveList();

    @FormUrlEncoded
    @POST("weekly-call-set-completion-status/")
    Call<JsonObject> changeStatus(
            @FieldMap Map<String, String> data
    );
}
