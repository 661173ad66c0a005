/*
 * Holds the member's server-side settings, only receiveFreecall here. It declares calls that read
 * them through a callback or an Observable, and one that sets a single key at a time as string key
 * and value form fields.
 */
package com.bradeno.android.item;

import rx.Observable;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

public class UserConfigs {

    public boolean receiveFreecall;

    public interface RestAPI {
        @GET("/v1/me/configs")
        void getConfigs(Callback<UserConfigs> cb);

        @GET("/v1/me/configs")
        Observable<UserConfigs> getConfigs();

        @POST("/v1/me/configs")
        @FormUrlEncoded
        void setConfig(@Field("key") String key, @Field("value") String value, Callback<JsonObject> cb);
    }

    @Override
    public String toString() {
        return "UserConfigs{" +
                "receiveFreecall=" + receiveFreecall +
                '}';
    }
}
