/*
 * Retrofit declaration of the forum endpoints, each returning the raw Gson JsonObject for the
 * caller to read. The list, posts, fixed topic and thread detail calls are GETs. Post creation,
 * questions and reaction updates send caller-built maps as form-encoded POST fields.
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

public interface ForumService {

    @GET("forum/")
    Call<JsonObject> list();

    /**
     * encoded = true inserts url unescaped, so a value containing slashes forms several path
     * segments.
     */
    @GET("{url}/")
    Call<JsonObject> posts(
            @Path(value = "url", encoded = true) String url
    );

    @FormUrlEncoded
    @POST("forum-post/")
    Call<JsonObject> create(
            @FieldMap Map<String, String> data
    );

    @GET("forum-topic/id/2")
    Call<JsonObject> areaOfLifeGoal();

    @GET("forum-thread/id/{postId}")
    Call<JsonObject> loadPostDetail(
            @Path("postId") String postId
    );

    @FormUrlEncoded
    @POST("forum-new-question")
    Call<JsonObject> askQuestionToNatalie(
            @FieldMap Map<String, String> data
    );

    @FormUrlEncoded
    @POST("update-reaction/")
    Call<JsonObject> updateReaction(
            @FieldMap Map<String, String> data
    );

}
