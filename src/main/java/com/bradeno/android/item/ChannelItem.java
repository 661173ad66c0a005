/*
 * Models a chat channel row that OrmLite stores with id as primary key and Retrofit fills from the
 * recent-channels endpoint, which also deletes a channel or sets its follow flag. A member
 * channel's id embeds both members' ids, and getMemberId strips the signed-in member's id back out
 * to leave the other side.
 */
package com.bradeno.android.item;

import rx.Observable;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.image.ImageUrls;

import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class ChannelItem {

    public static final int CHANNEL_TYPE_GROUP  = 0;
    public static final int CHANNEL_TYPE_MEMBER = 1;

    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public int type;

    @DatabaseField
    public String imageId;

    @DatabaseField
    public String name;

    @DatabaseField
    public String description;

    @DatabaseField
    public String password;

    @DatabaseField
    public int onlineCount;

    @DatabaseField
    public Date time;

    @DatabaseField
    public boolean follow;

    /**
     * Removes every occurrence of MyProfile.getMemberId() and every '#' from id. For the pattern
     * User.getChannelId builds, with me "a" and id "#a##b#", the result is "b". Ids that
     * themselves hold '#' would lose those characters, and String.replace throws on a null target.
     */
    public static String getMemberId(String id) {
        return id.replace(MyProfile.getMemberId(), "").replace("#", "");
    }

    public interface RestAPI {
        @GET("/v1/channels/recent_channels")
        Observable<List<ChannelItem>> getRecentChannels();

        @DELETE("/v1/channels/recent_channels")
        void deleteChannel(@Query("id") String id, Callback<JsonObject> cb);

        @POST("/v1/channels/recent_channels")
        @FormUrlEncoded
        void updateRecentChannel(@Field("id") String id, @Field("follow") boolean follow, Callback<JsonObject> cb);
    }

    public String getThumbnailUrl() {
        return ImageUrls.buildUrlFromResource(imageId, R.dimen.item_thumbnail);
    }

    public String getMemberId() {
        return getMemberId(id);
    }

    @Override
    public String toString() {
        return "ChannelItem{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", imageId='" + imageId + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", password='" + password + '\'' +
                ", onlineCount=" + onlineCount +
                ", time=" + time +
                ", follow=" + follow +
                '}';
    }
}
