/*
 * Tests for SelectLocationPage and LocationViewerPage, run with Places in place of Geocoder.
 * Places answers point lookups and name lookups from two fixed addresses, and records the thread
 * of the latest name lookup in searchedOn. search expands the toolbar's search item and submits a
 * query. It then waits until a name lookup has run and no thread has a SelectLocationPage
 * inner-class frame left on its stack. Finally it drains the main looper, so the map move or the
 * toast that follows the lookup has happened before the test asserts.
 */
package com.bradeno.android.page;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = LocationPagesTest.Places.class)
public class LocationPagesTest extends AppTestBase {

    /**
     * A geocoder that knows a few places: a point names the place within ~100 m, a name finds the
     * place; a name it does not know gets null, as Android's geocoder may answer.
     */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static and filled once by the class initializer, so every test sees the same two places.
         */
        static final List<Address> KNOWN = new ArrayList<>();

        static {
            KNOWN.add(place("Hill Park", 25.1, 121.4, "Hill Park", "Taipei"));
            KNOWN.add(place("Harbour", 25.15, 121.75, "Harbour Road 1", "Keelung"));
        }

        static Address place(String name, double lat, double lng, String... lines) {
            // Address lines are set from index 0, and the pages' titles join them with spaces,
            // giving "Hill Park Taipei".
            Address a = new Address(Locale.ENGLISH);
            a.setFeatureName(name);
            a.setLatitude(lat);
            a.setLongitude(lng);
            for (int i = 0; i < lines.length; i++) a.setAddressLine(i, lines[i]);
            return a;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> out = new ArrayList<>();
            // A place matches when latitude difference plus longitude difference is under 0.001
            // degrees: 25.1, 121.4 hits Hill Park at distance 0, while Harbour is 0.05 + 0.35 =
            // 0.4 away.
            for (Address a : KNOWN) if (Math.abs(a.getLatitude() - lat) + Math.abs(a.getLongitude() - lng) < 0.001) out.add(a);
            return out;
        }

        /**
         * volatile because it is written on the lookup's own thread and read by the test thread.
         */
        static volatile Thread searchedOn;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            searchedOn = Thread.currentThread();
            List<Address> out = new ArrayList<>();
            // The name is trimmed and compared ignoring case, so "harbour" finds Harbour, while
            // "Atlantis" finds nothing and the method returns null.
            for (Address a : KNOWN) if (a.getFeatureName().equalsIgnoreCase(name.trim())) out.add(a);
            return out.isEmpty() ? null : out;
        }
    }

    /** True once no address or name lookup of SelectLocationPage runs (each runs on a thread of its own). */
    private static boolean lookupsDone() {
        // The check scans a snapshot of every live thread's stack for frames of classes named
        // SelectLocationPage$…, so it only tells that none was running at that moment.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack) if (e.getClassName().startsWith(SelectLocationPage.class.getName() + "$")) return false;
        return true;
    }

    private static LatLng target(GoogleMap map) {
        return map.getCameraPosition().target;
    }

    private static void search(SelectLocationPage page, String query) {
        // The toolbar is looked up by the appcompat action_bar id, and the search item is read
        // from its menu.
        Toolbar bar = (Toolbar) page.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(R.id.location_search);
        MenuItemCompat.expandActionView(item);
        // Cleared before submitting, so the wait sees this search's lookup and not one left over
        // from an earlier query.
        Places.searchedOn = null;
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, true);
        // Both conditions are needed: searchedOn shows the lookup started, and lookupsDone shows
        // its thread has finished.
        waitFor("the search", () -> Places.searchedOn != null && lookupsDone());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectLocationNamesThePointSearchesAndReturnsIt() {
        fix(LocationManager.GPS_PROVIDER, 25.1, 121.4, System.currentTimeMillis());
        MainPage main = signIn("amy@example.com", "secret1");
        click(main, R.id.fab_action_create_new_group);
        GroupFormPage form = next(main, GroupFormPage.class);
        form.findViewById(R.id.groupform_location).performClick();
        SelectLocationPage page = next(form, SelectLocationPage.class);
        // With no point given, the page starts at the GPS fix set above.
        assertEquals(new LatLng(25.1, 121.4), target(page.map));
        waitFor("the point's name", () -> lookupsDone() && "Hill Park Taipei".equals(page.resultTitle));

        search(page, "Atlantis");
        // The name lookup must run off the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), Places.searchedOn);
        assertEquals(page.getString(R.string.location_not_found), ShadowToast.getTextOfLatestToast());
        // An unknown name shows the not-found toast and leaves the map where it was.
        assertEquals(new LatLng(25.1, 121.4), target(page.map));

        search(page, "harbour");
        assertEquals(new LatLng(25.15, 121.75), target(page.map));
        // After the map moves to the found place, a point lookup names it again, so the title
        // follows the new point.
        waitFor("the found place's name", () -> lookupsDone() && "Harbour Road 1 Keelung".equals(page.resultTitle));

        shadowOf(page).clickMenuItem(R.id.menu_accept);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        // The accepted result carries the found place's coordinates and title as extras lat, lng
        // and title.
        assertEquals(25.15, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(121.75, result.getDoubleExtra("lng", 0), 1e-9);
        assertEquals("Harbour Road 1 Keelung", result.getStringExtra("title"));
    }

    @Test
    public void selectLocationStartsAtTheNewestFixUnlessGivenAPoint() {
        long now = System.currentTimeMillis();
        // The GPS fix is 60 seconds older than the network fix, so the page must choose by age,
        // not by provider, and start at 11, 21.
        fix(LocationManager.GPS_PROVIDER, 10, 20, now - 60000);
        fix(LocationManager.NETWORK_PROVIDER, 11, 21, now);
        signIn("amy@example.com", "secret1");
        SelectLocationPage newest = Robolectric.buildActivity(SelectLocationPage.class).setup().get();
        assertEquals(new LatLng(11, 21), target(newest.map));

        // Given lat and lng extras take priority over any device fix.
        Intent given = new Intent(app, SelectLocationPage.class).putExtra("lat", 25.15).putExtra("lng", 121.75);
        SelectLocationPage page = Robolectric.buildActivity(SelectLocationPage.class, given).setup().get();
        assertEquals(new LatLng(25.15, 121.75), target(page.map));
    }

    @Test
    public void locationViewerShowsThePointAndOpensItInAMapsApp() throws Exception {
        signIn("amy@example.com", "secret1");
        Intent open = new Intent(app, LocationViewerPage.class).putExtra("lat", 25.15).putExtra("lng", 121.75).putExtra("title", "Harbour");
        LocationViewerPage page = Robolectric.buildActivity(LocationViewerPage.class, open).setup().get();
        assertEquals("Harbour", page.getSupportActionBar().getTitle());
        GoogleMap map = ((SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(new LatLng(25.15, 121.75), target(map));
        // getMarkers is read reflectively with setAccessible, to check that the viewer drew
        // exactly one marker at the point.
        Method markers = GoogleMap.class.getDeclaredMethod("getMarkers");
        markers.setAccessible(true);
        List<?> shown = (List<?>) markers.invoke(map);
        assertEquals(1, shown.size());
        assertEquals(new LatLng(25.15, 121.75), ((Marker) shown.get(0)).getPosition());

        shadowOf(page).clickMenuItem(R.id.menu_open_map);
        Intent maps = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The geo URI repeats the point as its query, and both numbers are written with six
        // decimals.
        assertEquals("geo:25.150000,121.750000?q=25.150000,121.750000", maps.getDataString());
    }
}
