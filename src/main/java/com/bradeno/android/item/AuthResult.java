/*
 * Holds the reply of the two login calls and declares them as Retrofit endpoints. One is an
 * anonymous login keyed by device type and device id, the other an email and password login; both
 * return an Observable that Gson fills into memberId, passKey and isRegistered.
 */
package com.bradeno.android.item;

import rx.Observable;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class AuthResult {

    public String memberId;
    public String passKey;
    public boolean isRegistered;

    public interface RestAPI {
        @FormUrlEncoded
        @POST("/v1/auth/anonymous")
        Observable<AuthResult> postAnonymousLogin(@Field("device_type") String deviceType, @Field("device_id") String deviceId);

        @FormUrlEncoded
        @POST("/v1/auth/authen")
        Observable<AuthResult> postLoginByEmail(@Field("device_type") String deviceType, @Field("email") String email, @Field("password") String password);
    }

    @Override
    public String toString() {
        return "AuthResult{" +
                "memberId='" + memberId + '\'' +
                ", passKey='" + passKey + '\'' +
                ", isRegistered=" + isRegistered +
                '}';
    }
}
