/*
 * The single method drives Robolectric step by step. It starts the first recorded service request
 * by hand, builds each activity the current page starts, and stops when a page starts none. It
 * then prints the visible text depth first and renders the last page's decor view into a bitmap.
 */
package com.bradeno.android;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradeno.android.page.MainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.ChatServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test (surefire's default run leaves it out): `mvn -B test -Dtest=StartApp`.
 * Robolectric is the host: it starts the stand-in server, lets Robolectric create VorApp from the
 * manifest, launches the launcher page MainPage, follows the pages the app opens, and prints and
 * saves (target/screen.png) the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ChatServer.start();
        // Android starts the service the app asked for (VorService); Robolectric only records the request.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Only the first recorded request is started. Its intent must name a component, because
        // the class is loaded from that name.
        if (service != null) Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                .asSubclass(Service.class), service).create().startCommand(0, 1);
        Activity page = Robolectric.buildActivity(MainPage.class).setup().get();
        Intent next;
        // getNextStartedActivity consumes each recorded start, so the loop ends at the last page
        // opened. The idle after each build runs that page's posted work before the next check.
        while ((next = shadowOf(page).getNextStartedActivity()) != null) {
            page = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs work the final page posted, so the printed views and the drawing reflect it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Showing: " + page.getClass().getSimpleName() + " \"" + page.getTitle() + "\"");
        View root = page.getWindow().getDecorView();
        print(root);
        // Uses the decor view's laid-out size. A zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the project's base
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A hidden view returns before its children are visited, so whole hidden subtrees are skipped.
     * A TextView with text prints that text, an empty one with a hint prints the hint in
     * parentheses, and other views print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + text.getText()
                    + (text.getHint() != null && text.getText().length() == 0 ? text.getHint() : ""));
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] (" + ((TextView) view).getHint() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
