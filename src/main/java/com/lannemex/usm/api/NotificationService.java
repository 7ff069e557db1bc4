/*
 * Retrofit declaration of notification endpoints that return a raw Gson JsonObject: a badge fetch,
 * lists and details filtered by a type path segment, deletion, and sending a message as form
 * fields.
 */
package com.lannemex.usm.api;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface NotificationService {

    @GET("notifications/")
    Call<JsonObject> badge();

    @GET("notifications/notificationType/{type}")
    Call<JsonObject> notification(@Path("type") String type);

    @GET("detailed-notification/notificationType/{type}/notificationId/{notificationId}")
    Call<JsonObject> detail(
            @Path("type") String type,
            @Path("notificationId") String notificationId
    );


    /**
     * Deletion is a GET, with the type and the id to delete both sent as path segments.
     */
    @GET("notifications/notificationType/{type}/deleteId/{notificationId}")
    Call<JsonObject> delete(
            @Path("type") String type,
            @Path("notificationId") String notificationId
    );

    @FormUrlEncoded
    @POST("send-message/")
    Call<JsonObject> create(@FieldMap Map<String, String> data);

}
