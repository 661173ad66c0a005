/*
 * Stores a Profile whose birth date lies a chosen span before now, then reads MyProfile.getAge
 * back; a null birth is stored as -1.
 */
package com.bradeno.android;

import com.bradeno.android.item.Profile;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class MyProfileTest extends AppTestBase {

    private static int ageBornAt(Calendar birth) {
        Profile profile = new Profile();
        profile.gender = "female";
        // -1 marks a missing birth date, and getAge answers -1 for it.
        profile.birthDate = birth == null ? -1 : birth.getTimeInMillis();
        MyProfile.updateProfile(profile);
        return MyProfile.getAge();
    }

    /** A date this many years, months and days before today. */
    private static Calendar ago(int years, int months, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.MONTH, -months);
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    @Test
    public void ageIsWholeYearsLived() {
        assertEquals(20, ageBornAt(ago(20, 7, 0)));
        // ago(21, 0, -1) goes 21 years back and then one day forward. The birthday is therefore
        // tomorrow, and the age is still 20.
        assertEquals(20, ageBornAt(ago(21, 0, -1)));
        assertEquals(21, ageBornAt(ago(21, 0, 0)));
        assertEquals(0, ageBornAt(ago(0, 3, 0)));
        assertEquals(-1, ageBornAt(null));
    }
}
