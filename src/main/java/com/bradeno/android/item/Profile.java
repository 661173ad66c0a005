/*
 * Maps the signed-in member's profile as read from the profile endpoint and declares the calls
 * that fetch it, update it and change the password. Reading returns a Profile, while updates go
 * out as a ProfileUpdate serialized into the request body, so changing a field usually touches
 * both classes.
 */
package com.bradeno.android.item;

import rx.Observable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.mime.TypedFile;

public class Profile {

    public String id;
    public boolean registered;
    public String name;
    public String firstName;
    public String lastName;
    public String status;
    public String imageId;
    public String telNo;
    public String gender;
    public long birthDate;
    public String email;

    /**
     * Request body for postUpdateProfile. Each SerializedName fixes the JSON key, so renaming a
     * Java field does not change what the server receives.
     */
    public static class ProfileUpdate  {
        @SerializedName("first_name")
        public String first_name;
        @SerializedName("last_name")
        public String last_name;
        @SerializedName("tel_no")
        public String tel_no;
        @SerializedName("status")
        public String status;
        @SerializedName("gender")
        public String gender;
        /**
         * A primitive long, so Gson always writes it, as 0 when unset.
         */
        @SerializedName("birth_date")
        public long birth_date;
        @SerializedName("image")
        public TypedFile image;

        @Override
        public String toString() {
            return "ProfileUpdate{" +
                    "firstName='" + first_name + '\'' +
                    ", lastName='" + last_name + '\'' +
                    ", status='" + status + '\'' +
                    ", telNo='" + tel_no + '\'' +
                    ", gender='" + gender + '\'' +
                    ", birthDate='" + birth_date + '\'' +
                    ", image=" + image +
                    '}';
        }
    }

    public interface RestAPI {
        /**
         * Callback and Observable forms of the same GET. Both run asynchronously, one delivering
         * to the Callback and one through RxJava.
         */
        @GET("/v1/me/profile")
        void getMyProfile(Callback<Profile> cb);

        @GET("/v1/me/profile")
        Observable<Profile> getMyProfile();

        @POST("/v1/me/profile")
        Observable<Profile> postUpdateProfile(@Body ProfileUpdate profile);

        /**
         * Form-encoded, so both passwords go as separate fields; the reply arrives as a raw
         * JsonObject.
         */
        @POST("/v1/me/change_password")
        @FormUrlEncoded
        void changePassword(@Field("current_password") String currentPassword, @Field("new_password") String newPassword, Callback<JsonObject> cb);
    }

    @Override
    public String toString() {
        return "Profile{" +
                "id='" + id + '\'' +
                ", registered=" + registered +
                ", name='" + name + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", status='" + status + '\'' +
                ", imageId='" + imageId + '\'' +
                ", telNo='" + telNo + '\'' +
                ", gender='" + gender + '\'' +
                ", birthDate=" + birthDate +
                ", email='" + email + '\'' +
                '}';
    }
}
