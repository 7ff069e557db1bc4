/*
 * Retrofit declaration of the module endpoints, grouped into the active module, journal, mastery
 * exercises, congratulations and certificates, event logging, reminders and weekly actions. Reads
 * are GETs that put the module id or another key in the path. Writes are form-encoded POSTs whose
 * fields come from a map the caller builds. Every call returns the raw Gson JsonObject, so parsing
 * stays with the caller.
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

public interface ModuleService {

    // Module
    @GET("active-module/")
    Call<JsonObject> loadModule();

    // Module: Journal
    @GET("module-journal/mid/{moduleId}")
    Call<JsonObject> loadJournal(@Path("moduleId") String moduleId);

    /**
     * deleteJournal posts to the same path that loadJournal reads, so the server tells them apart
     * only by HTTP method and the submitted fields.
     */
    @FormUrlEncoded
    @POST("module-journal/mid/{moduleId}")
    Call<JsonObject> deleteJournal(
            @Path("moduleId") String moduleId,
            @FieldMap Map<String, String> data
    );

    @FormUrlEncoded
    @POST("journal-add/")
    Call<JsonObject> saveJournal(
            @FieldMap Map<String, String> data
    );

    // Module: Mastery
    @GET("module-exercises/mid/{moduleId}")
    Call<JsonObject> loadMasteryExercise(@Path("moduleId") String moduleId);

    @FormUrlEncoded
    @POST("exercise-save/")
    Call<JsonObject> saveMasteryExercise(
            @FieldMap Map<String, String> data
    );

    @GET("congrats/id/{congratsId}")
    Call<JsonObject> congrats(@Path("congratsId") String congratsId);

    @GET("generate-certificate/level/{level}")
    Call<JsonObject> generateCertificate(@Path("level") String level);

    // Module: log event
    @GET("log-event/type/{eventType}/mid/{moduleId}")
    Call<JsonObject> event (
            @Path("eventType") String eventType,
            @Path("moduleId") String moduleId);


    // Reminders
    @GET("module-reminder/mid/{moduleId}")
    Call<JsonObject> loadReminder(
            @Path("moduleId") String moduleId
    );

    /**
     * saveReminder names the module in the path and sends the reminder data as form fields, while
     * the other save calls carry everything in the map.
     */
    @FormUrlEncoded
    @POST("reminders-save/mid/{moduleId}")
    Call<JsonObject> saveReminder(
            @Path("moduleId") String moduleId,
            @FieldMap Map<String, String> data
    );

    @FormUrlEncoded
    @POST("reminders-delete/")
    Call<JsonObject> deleteReminder(
            @FieldMap Map<String, String> data
    );

    // Weekly action

    @GET("module-weekly/mid/{moduleId}")
    Call<JsonObject> loadWeeklyAction(
            @Path("moduleId") String moduleId
    );

    @FormUrlEncoded
    @POST("weekly-save/")
    Call<JsonObject> saveWeeklyAction(
            @FieldMap Map<String, String> data
    );

    @FormUrlEncoded
    @POST("weekly-delete/")
    Call<JsonObject> deleteWeeklyAction(
            @FieldMap Map<String, String> data
    );
}
