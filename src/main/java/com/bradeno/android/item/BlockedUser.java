/*
 * Describes one blocked user as returned by the blocked-users endpoint and declares calls to list,
 * block and unblock users. blockUser reports through a Retrofit Callback, while the other two
 * return Observables.
 */
package com.bradeno.android.item;

import rx.Observable;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public class BlockedUser implements Serializable {

    public String id;
    public String name;
    public long    time;

    /**
     * Treats time as epoch milliseconds, which DateFormat.format accepts as a Number, and renders
     * it with the shared pattern below in the default locale; k gives hours 1 to 24.
     */
    public String getTimeText() {
        return sdf.format(time);
    }

    public interface RestAPI {
        @GET("/v1/users/blocked_users")
        Observable<List<BlockedUser>> getBlockedUsers();

        @DELETE("/v1/users/blocked_users/{id}")
        Observable<JsonObject> unblockUser(@Path("id") String id);

        @POST("/v1/users/blocked_users")
        @FormUrlEncoded
        void blockUser(@Field("id") String id, Callback<JsonObject> cb);
    }

    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd / MMM / yyyy k:mm");

    @Override
    public String toString() {
        return "BlockedUser{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", time=" + time +
                '}';
    }
}
