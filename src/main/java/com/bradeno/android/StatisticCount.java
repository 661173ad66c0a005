/*
 * Reports a view count for a key to the support statistics endpoint through a Retrofit service.
 */
package com.bradeno.android;

import com.google.gson.JsonObject;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.api.EmptyCallback;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public final class StatisticCount {
    public interface RestApi {
        @FormUrlEncoded
        @POST("/v1/support/view_click")
        void sendStat(@Field("key") String key, Callback<JsonObject> callback);
    }

    public static void countView(String key) {
        RestApi restApi = ApiClient.createService(RestApi.class);
        if (key != null) {
            // The key is prefixed before sending, so "home" posts key=vor_view_home; a null key
            // sends nothing.
            restApi.sendStat("vor_view_" + key, new EmptyCallback());
        }
    }
}
