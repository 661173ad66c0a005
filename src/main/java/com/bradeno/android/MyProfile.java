/*
 * Holds the current user's own profile in static fields that act as a lazy cache over stored
 * preferences: a getter reads its key the first time it finds its field unset and returns the
 * cached value after that. updateProfile writes a Profile into both the fields and the
 * preferences, then broadcasts a data-updated intent. refreshProfile fetches the profile from the
 * API and hands it to updateProfile on success. Configs follow the same fetch-then-save path but
 * are stored only in preferences.
 */
package com.bradeno.android;

import android.content.Intent;

import com.bradeno.android.api.ApiCallback;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.item.Profile;
import com.bradeno.android.item.UserConfigs;
import com.valravio.library.Prefs;
import com.valravio.library.util.BroadcastSender;

import java.util.Calendar;

import retrofit.client.Response;

/**
 * This is a collection of self's information
 */
public final class MyProfile {

    private static String memberId;

    /**
     * -1 means the birth date is not loaded yet, so getAge rereads the stored value on every call
     * while it stays -1.
     */
    private static long birthDate = -1;

    private static String imageId;
    private static String name;
    private static String status;
    private static String gender;

    /**
     * Returns -1 when no birth date is stored. Example: born 15 June 2000, today 10 June 2024:
     * 2024 - 2000 = 24, the months match and day 10 < 15, so the result is 23.
     */
    public static int getAge() {
        if (birthDate == -1) {
            birthDate = AppPreferences.getBackendLong("me_birth_date");
        }
        if (birthDate == -1) return -1;
        // Whole years lived: one less while this year's birthday is still to come.
        Calendar birth = Calendar.getInstance(), now = Calendar.getInstance();
        birth.setTimeInMillis(birthDate);
        int years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) years--;
        return years;
    }

    /**
     * The "n/a" fallback is cached as well, so a gender stored later is not seen until
     * updateProfile sets the field.
     */
    public static String getGender() {
        if (gender == null) {
            gender = AppPreferences.getString("me_gender");
        }
        if (gender == null) {
            gender = "n/a";
        }
        return gender;
    }

    public static boolean isRegistered() {
        return AppPreferences.getBoolean("me_is_registered", false);
    }

    public static void setRegistered(boolean isRegistered) {
        AppPreferences.putBoolean("me_is_registered", isRegistered);
    }

    /**
     * Like getName and getImageId, this returns null while nothing is stored and then rereads
     * preferences on every call.
     */
    public static String getStatus() {
        if (status == null) {
            status = AppPreferences.getString("me_status");
        }
        return status;
    }

    /**
     * The member id is kept in the Prefs store rather than AppPreferences; setMemberId updates the
     * field and that store together.
     */
    public static String getMemberId() {
        if (memberId == null) {
            memberId = Prefs.getString("member_id");
        }
        return memberId;
    }

    public static void setMemberId(String memberId) {
        MyProfile.memberId = memberId;
        Prefs.putString("member_id", memberId);
    }

    public static String getName() {
        if (name == null) {
            name = AppPreferences.getString("me_name");
        }
        return name;
    }

    public static String getImageId() {
        if (imageId == null) {
            imageId = AppPreferences.getString("me_image_id");
        }
        return imageId;
    }

    /**
     * Each assignment inside a put updates the cached field and the stored value at once, so
     * getters see the new values without rereading. The broadcast is sent only after every value
     * is written.
     */
    public static void updateProfile(Profile profile) {
        AppPreferences.putString("me_name", name = profile.name);
        AppPreferences.putString("me_image_id", imageId = profile.imageId);
        AppPreferences.putString("me_status", status = profile.status);
        AppPreferences.putString("me_gender", gender = profile.gender);
        AppPreferences.putBackendLong("me_birth_date", birthDate = profile.birthDate);

        BroadcastSender.send(new Intent("vor.ME_DATA_UPDATED"));
    }

    /**
     * The call is asynchronous and only success is overridden here, so a failed request leaves the
     * cached profile as it was.
     */
    public static void refreshProfile() {
        ApiClient.createService(Profile.RestAPI.class).getMyProfile(new ApiCallback() {
            @Override
            public final void success(Object o, Response response) {
                updateProfile((Profile) o);
            }
        });
    }

    /**
     * Only receiveFreecall is persisted from the configs.
     */
    public static void saveConfigs(UserConfigs configs) {
        AppPreferences.putBoolean("receive_freecall", configs.receiveFreecall);
    }

    /**
     * Follows the same pattern as refreshProfile: saveConfigs runs only on a successful response.
     */
    public static void refreshConfigs() {
        ApiClient.createService(UserConfigs.RestAPI.class).getConfigs(new ApiCallback() {
            @Override
            public final void success(Object o, Response response) {
                saveConfigs((UserConfigs) o);
            }
        });
    }
}
