/*
 * Models a chat group as Gson reads it from the groups endpoints and declares those calls. They
 * cover the caller's groups, a filtered search whose options become query parameters, a short or
 * full profile, online members, multipart create and update, and a report. Thumbnail helpers turn
 * imageId into an image URL, either at the fixed item_thumbnail dimension or at a size the caller
 * passes.
 */
package com.bradeno.android.item;

import rx.Observable;

import com.google.gson.JsonObject;
import com.bradeno.android.R;
import com.bradeno.android.image.ImageUrls;

import java.util.List;
import java.util.Map;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.QueryMap;
import retrofit.mime.TypedOutput;

public class Group {

    public String id;
    public String name;
    public String description;
    public String imageId;
    public List<User> mods;
    public int onlineCount;
    public boolean isLocked;
    public String type;
    public double[] location;

    public interface RestAPI {
        @GET("/v1/me/my_groups")
        Observable<List<Group>> getMyGroups();

        @GET("/v1/groups")
        Observable<List<Group>> getGroups(@QueryMap Map<String, String> options);

        /**
         * The full=true query sits in the path template, so this call and getProfile hit the same
         * resource and differ only in that flag.
         */
        @GET("/v1/groups/{id}?full=true")
        Observable<Group> getFullProfile(@Path("id") String id);

        @GET("/v1/groups/{id}")
        Observable<Group> getProfile(@Path("id") String id);

        @GET("/v1/groups/{id}/online_users")
        Observable<List<User>> getOnlineUsers(@Path("id") String id);

        /**
         * Each map key becomes one multipart part name; createGroup and updateGroup share this
         * form, with update adding the group id to the path.
         */
        @Multipart
        @POST("/v1/groups")
        Observable<Group> createGroup(@PartMap Map<String, TypedOutput> partMap);

        @Multipart
        @POST("/v1/groups/{id}")
        Observable<Group> updateGroup(@Path("id") String groupId, @PartMap Map<String, TypedOutput> partMap);

        @POST("/v1/groups/{target}/report")
        @FormUrlEncoded
        Observable<JsonObject> report(@Path("target") String target, @Field("message") String message);
    }

    public String getThumbnailUrl() {
        return ImageUrls.buildUrlFromResource(imageId, R.dimen.item_thumbnail);
    }

    public String getThumbnailUrl(int size) {
        return ImageUrls.buildUrlDp(imageId, size);
    }

    @Override
    public String toString() {
        return "Group{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", imageId='" + imageId + '\'' +
                ", isLocked=" + isLocked +
                ", onlineCount=" + onlineCount +
                '}';
    }
}
