/*
 * Gives each Robolectric test a fresh ChatServer and the running application, starts the service
 * the application asked for, and afterwards tears down static singletons so the next test begins
 * clean. The helpers drive the app as a user would: they run the main looper, wait on conditions
 * while background threads work, click views and rows, open the page another page started, rebuild
 * a page from saved state and feed in locations. Most helpers end by idling the main looper,
 * because click handlers and posted work take effect only once it runs.
 */
package com.bradeno.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bradeno.android.api.ApiClient;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.page.FirstPage;
import com.bradeno.android.page.MainPage;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.valravio.core.CoreApplication;
import com.valravio.core.database.StickerDbManager;
import com.valravio.library.db.ConfigDbManager;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the program joins it (VorApp from the manifest, its service and pages) against
 * the stand-in chat server started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ChatServer server;
    protected VorApp app;
    protected ServiceController<? extends Service> service;

    @Before
    public void startServer() throws Exception {
        server = ChatServer.start();
        server.reset();
        // Setting the system property test.log sends Robolectric's log output to standard out.
        if (Boolean.getBoolean("test.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        // The cast requires the application instance to be a VorApp.
        app = (VorApp) CoreApplication.getInstance();
        // Android starts the service the app asks for (VorService); Robolectric only records the request.
        Intent started = shadowOf(app).getNextStartedService();
        // With no start request recorded, the test runs without a service and service stays null,
        // which forgetSingletons checks.
        if (started == null) return;
        // The service class is looked up by name from the recorded intent, then created and given
        // one start command with flags 0 and start id 1.
        service = Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                .asSubclass(Service.class), started).create().startCommand(0, 1);
        // Its first connect (signed out, so closed at once) is not marked in connecting, which
        // forgetSingletons waits on; it ends here, before the test signs in.
        waitFor("the service's first socket to close", () -> server.socketsOpened() == 1 && server.socketsOpen() == 0);
    }

    /**
     * The app's singletons outlive a test in the same JVM (as they outlive an Activity): the next
     * test's application and database folder are new.
     */
    @After
    public void forgetSingletons() {
        // Destroying the service runs its onDestroy before the wait on connecting below.
        if (service != null) service.destroy();
        // A connect the service started ends (taken or failed) before the connection is closed: one
        // that outlives the test would sign in with this test's pass key, which the next test's
        // server no longer knows, and its ERROR would wipe the next test's sign-in.
        waitFor("the service's connect to end", () -> !app.connecting);
        app.disconnect();
        try {
            // ApiClient's two REST adapter fields are cleared by name; a missing or renamed field
            // throws NoSuchFieldException, which the catch turns into an AssertionError.
            for (String name : new String[]{"restAdapter", "multipartRestAdapter"}) {
                Field adapter = ApiClient.class.getDeclaredField(name);
                adapter.setAccessible(true);
                adapter.set(null, null);
            }
            // Each class must declare its own static field named helper; once StickerDbManager's
            // helper is null, its createHelper makes a new DbOpenHelper on the next test's
            // context.
            for (Class<?> c : new Class<?>[]{ConfigDbManager.class, StickerDbManager.class}) {
                Field helper = c.getDeclaredField("helper");
                helper.setAccessible(true);
                helper.set(null, null);
            }
            // ButterKnife takes one click per pass of the main looper; the pass that allows the next
            // click may not have run before the test ended.
            Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
            clicks.setAccessible(true);
            // Setting it to true lets the next test's first click through.
            clicks.set(null, true);
            Field picasso = Picasso.class.getDeclaredField("singleton");
            picasso.setAccessible(true);
            // Picasso's singleton keeps the context it was built with, so it is dropped and built
            // again for the next application.
            picasso.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            // Clearing mInstance makes LocalBroadcastManager.getInstance build a new manager, so
            // receivers registered in one test do not see the next test's broadcasts.
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field is a setup error and is reported as a failed test.
            throw new AssertionError(e);
        }
    }

    /** Lets the fake clock follow real time, so delayed work on other threads (Picasso's batches) comes due. */
    protected static boolean passes() {
        // Each call advances the paused main looper by 20 ms and runs what came due; it always
        // returns true so it can sit inside a waitFor condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    /** Runs the steps with an error that no one handles on the main thread failing the test, as it stops the app on Android. */
    protected static void failOnUncaught(Runnable steps) {
        // The handler turns an uncaught error into an AssertionError for the current thread only,
        // and it is removed afterwards even if steps throw.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { throw new AssertionError(e); });
        try {
            steps.run();
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
    }

    /** Runs the main looper until the condition holds, while the network and service threads work. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 20000, condition);
    }

    protected static void waitFor(String what, long ms, BooleanSupplier condition) {
        // The deadline uses wall-clock time, since the condition depends on real threads and not
        // on the fake clock.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Each round runs everything already due on the main looper, then checks the
            // condition, and only then the deadline, so a condition met in the last round still
            // passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // Sleeping 20 ms between rounds gives the background threads real time to make
                // progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the page the given page started (as Android would), or fails after a wait. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // A one-element array lets the lambda hand back the intent it took from the queue, since a
        // lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName() + " to open",
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Compares the class name of the first started activity, so an unexpected page fails here
        // rather than being skipped.
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // setup takes the new page through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The launcher start, signed out: MainPage hands over to FirstPage. */
    protected static FirstPage launch() {
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        return next(main, FirstPage.class);
    }

    /** Signs in through FirstPage's e-mail form and returns the MainPage it opens. */
    protected static MainPage signIn(String email, String password) {
        FirstPage first = launch();
        click(first, R.id.header);
        ((EditText) first.findViewById(R.id.field_email)).setText(email);
        ((EditText) first.findViewById(R.id.field_password)).setText(password);
        click(first, R.id.login_button);
        // Fails if sign-in does not lead to MainPage within the default 20000 ms wait.
        return next(first, MainPage.class);
    }

    /** Taps a view as a user would; ButterKnife's listeners take one click per pass of the main looper. */
    protected static void click(Activity page, int id) {
        assertTrue(page.findViewById(id).performClick());
        // Idling after the tap runs the work the listener posted and the pass that lets
        // ButterKnife accept the next click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's first fragment of that class (MainPage's tabs are all made at once). */
    protected static <T extends Fragment> T fragment(FragmentActivity page, Class<T> type) {
        // Searches only the fragments the support manager holds directly, so a child fragment
        // nested in another is not found.
        for (Fragment f : page.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Picks MainPage's tab at that position. */
    protected static void tab(MainPage main, int position) {
        ((TabLayout) main.findViewById(R.id.mainpage_tab_layout)).getTabAt(position).select();
    }

    /** Types into the SearchView of the page's toolbar menu. */
    protected static void search(Activity page, String query) {
        // Requires the toolbar's menu to have been inflated already.
        MenuItem item = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, false);
    }

    /** Taps the list's row at that position once the list shows it. */
    protected static void clickRow(ListView list, int position) {
        // Waits until the row is laid out, because getChildAt counts only the rows on screen; a
        // position beyond the visible rows times out.
        waitFor("row " + position, () -> list.getChildCount() > position);
        View row = list.getChildAt(position);
        // performItemClick calls the list's OnItemClickListener directly with the row's view,
        // position and id.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of the page the given page started, once it has started one. */
    protected static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent[] started = new Intent[1];
        // Unlike next, it only returns the intent and does not build the activity.
        waitFor(expected.getSimpleName() + " to start", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Taps a view of a dialog as a user would. */
    protected static void click(View view) {
        // The assertion fails when the view has no click listener, since performClick then returns
        // false.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean shown(Activity page, int id) {
        View view = page.findViewById(id);
        // isShown also needs every ancestor to be visible and the view to be attached; a missing
        // id gives false.
        return view != null && view.isShown();
    }

    /** A location fix from the device's provider, now. */
    protected static void fix(String provider, double lat, double lng, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(time);
        // Stamping the elapsed-realtime clock marks the location as taken now, while time sets
        // only its wall-clock timestamp.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation records the location as the provider's last known one and delivers it
        // to listeners registered with the application's LocationManager.
        shadowOf((LocationManager) CoreApplication.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Stops the page as Android does on a rotation, its saved state written to a Parcel as Android
     * hands it on, and opens the page again from that state.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T recreated(ActivityController<T> page) {
        Bundle state = new Bundle();
        // State is saved after pause and before stop, and the old page is destroyed before the new
        // one is built.
        page.pause().saveInstanceState(state).stop().destroy();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // Rewinding to position 0 is needed before readBundle, which reads from the current
        // position.
        parcel.setDataPosition(0);
        // Passing the Bundle through a Parcel makes every value go through writing and reading, as
        // on a device; the new page gets the old intent and the Bundle read with the page's class
        // loader.
        return Robolectric.buildActivity((Class<T>) page.get().getClass(), page.getIntent()).setup(parcel.readBundle(page.get().getClassLoader())).get();
    }

    /** Taps the row of the page's list dialog; returns the request code of the page the row starts. */
    protected static int pickFromList(FragmentActivity page, int row) {
        // The dialog must have been shown with the tag list_dialog; otherwise list is null and the
        // next line throws.
        DialogFragment list = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("list_dialog");
        shadowOf((AlertDialog) list.getDialog()).clickOnItem(row);
        // Throws NullPointerException if the row started no activity for result.
        return shadowOf(page).getNextStartedActivityForResult().requestCode;
    }

    /** A group the member joined earlier, kept in the local channel table as the join button stores it. */
    protected static void joined(String groupId, String name) {
        JsonObject group = new JsonObject();
        group.addProperty("id", groupId);
        // Every group stored by this helper gets type 0, a fixed image id and an empty
        // description; only the id and name vary.
        group.addProperty("type", 0);
        group.addProperty("name", name);
        group.addProperty("image_id", "53738e148d4bc91114a715c3");
        group.addProperty("description", "");
        // A new ChannelDbManager on the application context writes the row directly, without going
        // through the server.
        new ChannelDbManager(CoreApplication.getInstance()).insertChannel(group);
    }
}
