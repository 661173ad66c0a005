/*
 * Checks that values written through Prefs' backend setters reach the database behind
 * ConfigDbManager by reading them back from a second manager built on the same application. Before
 * each test, setUp clears the manager's static helper by reflection and only then binds Prefs to a
 * new manager.
 */
package com.valravio.library.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valravio.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigDbManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // ConfigDbManager keeps one helper per process; each test has its own application and
        // database, so the helper of an earlier test is dropped.
        Field helper = ConfigDbManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Prefs is bound after the reset, so its manager opens the database of this test's
        // application.
        Prefs.init(app, new ConfigDbManager(app));
    }

    @Test
    public void valuesPutThroughPrefsComeBackFromAFreshManager() {
        Prefs.putBackendString("pass_key", "abc");
        Prefs.putBackendLong("last_time", 1234567890123L);
        Prefs.putBackendBoolean("is_support_version", true);
        Prefs.putBackendInt("count", 7);

        ConfigDbManager fresh = new ConfigDbManager(app);
        assertEquals("abc", fresh.getString("pass_key"));
        // 1234567890123 is above the int maximum of 2147483647, so this shows longs are stored
        // without truncation.
        assertEquals(1234567890123L, fresh.getLong("last_time"));
        // The default passed is false, so only a stored true makes this pass.
        assertTrue(fresh.getBoolean("is_support_version", false));
        assertEquals(7, fresh.getInt("count", 0));
    }
}
