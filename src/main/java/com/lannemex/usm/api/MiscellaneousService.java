/*
 * Retrofit declaration of assorted endpoints that return a raw Gson JsonObject: intro completion,
 * a caller-chosen contact page, the state list for a country, feedback submission and a module's
 * teleseminar data.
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
import retrofit2.http.Path;

public interface MiscellaneousService {

    @GET("complete-intro/")
    Call<JsonObject> completeIntro();

    /**
     * encoded = true lets url carry slashes as real path separators instead of escaped characters.
     */
    @GET("{url}/")
    Call<JsonObject> contact(
            @Path(value = "url", encoded = true) String url
    );

    @FormUrlEncoded
    @POST("state-list/")
    Call<JsonObject> loadState(@Field("countryCode") String countryCode);


    @FormUrlEncoded
    @POST("feedback/")
    Call<JsonObject> submitFeedback(
            @FieldMap Map<String, String> data
    );

    @GET("module-teleseminar/mid/{moduleId}")
    Call<JsonObject> teleseminar (
            @Path("moduleId") String id
    );
}
