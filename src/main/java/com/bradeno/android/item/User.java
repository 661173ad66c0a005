/*
 * Models another member as returned by the users endpoints and supplies helpers built on member
 * ids. getThumbnailUrl(userId, size) resolves an image id through an in-memory map, then
 * preferences, then a default plus a background profile fetch. That fetch fills both caches
 * through updateImageIdToCache. getChannelId builds the one-to-one channel id that
 * ChannelItem.getMemberId takes apart.
 */
package com.bradeno.android.item;

import rx.Observable;

import com.google.gson.JsonObject;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.api.ApiCallback;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.image.ImageUrls;
import com.valravio.library.util.ListAdapterHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class User implements Serializable {

    public static final String DEFAULT_IMAGE_ID = "53738e148d4bc91114a715c3";

    public String id;
    public String imageId;
    public String name;
    public String status;
    public float distance;
    public String gender;
    public int age;

    /**
     * Process-wide cache of user id to image id, mirrored in preferences so lookups survive
     * restarts; updateImageIdToCache writes to both.
     */
    private static final HashMap<String, String> userImageIdMap = new HashMap<>();

    /**
     * The first lookup of an unknown user returns the default image and fires a fetch; calls after
     * that fetch succeeds return the user's own image. The size is passed to buildUrlFromResource,
     * the same method that receives R.dimen.item_thumbnail elsewhere.
     */
    public static String getThumbnailUrl(String userId, int size) {
        String imageId;
        if (userImageIdMap.get(userId) != null) {
            imageId = userImageIdMap.get(userId);
        } else if (AppPreferences.getString("user_" + userId + "_image_id") != null) {
            imageId = AppPreferences.getString("user_" + userId + "_image_id");
            userImageIdMap.put(userId, imageId);
        } else {
            imageId = DEFAULT_IMAGE_ID;

            ApiClient.createService(RestAPI.class).getProfile(userId, new ApiCallback<User>() {
                @Override
                public final void success(User user, Response response) {
                    user.updateImageIdToCache();
                }
            });
        }

        return ImageUrls.buildUrlFromResource(imageId, size);
    }

    public interface RestAPI {
        @GET("/v1/users")
        Observable<List<User>> getUsers(@QueryMap Map<String, String> options);

        @GET("/v1/users/{id}")
        Observable<User> getProfile(@Path("id") String id);

        @GET("/v1/users/{id}")
        void getProfile(@Path("id") String id, Callback<User> cb);

        @POST("/v1/users/{target}/report")
        @FormUrlEncoded
        Observable<JsonObject> report(@Path("target") String target, @Field("message") String message);

        @POST("/v1/auth/binding")
        @FormUrlEncoded
        void bindingWithEmail(@Field("email") String email, @Field("password") String password, Callback<JsonObject> cb);
    }

    public String getThumbnailUrl() {
        return ImageUrls.buildUrlFromResource(imageId, R.dimen.item_thumbnail);
    }

    public String getThumbnailUrl(int size) {
        return ImageUrls.buildUrlDp(imageId, size);
    }

    private static final String userChannelPattern = "#%s##%s#";

    public void updateImageIdToCache() {
        userImageIdMap.put(id, imageId);
        AppPreferences.putString("user_" + id + "_image_id", imageId);
    }

    public String getChannelId() {
        return getChannelId(id);
    }

    /**
     * For example, with me "b" and id "a", compareTo is positive, so the result is "#a##b#". With
     * me "a" the else branch swaps the two and gives the same string. Equal ids take the else
     * branch and repeat the id.
     */
    public static String getChannelId(String id) {
        String me = MyProfile.getMemberId();
        String them;

        if (me.compareTo(id) > 0) {
            them = id;
        } else {
            them = me;
            me = id;
        }

        // The smaller id goes first so both members build the same channel id.
        return String.format(Locale.getDefault(), userChannelPattern, them, me);
    }

    /**
     * Above 0.2 the raw float is shown, so 1.5 becomes "1.5 km". A distance of 0.2 or below,
     * including 0 for an unset distance, shows the near string.
     */
    public String getDistanceText() {
        return distance > 0.2f ? (distance + " km") : ListAdapterHelper.getString(R.string.near);
    }

    @Override
    public String toString() {
        return "User{" +
                "id='" + id + '\'' +
                ", imageId='" + imageId + '\'' +
                ", name='" + name + '\'' +
                ", status='" + status + '\'' +
                ", distance=" + distance +
                ", gender='" + gender + '\'' +
                ", age=" + age +
                '}';
    }
}
