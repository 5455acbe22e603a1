/*
 * Runs the app as a printed walkthrough and makes no assertions. It launches the launcher
 * activity, then works through the tap texts in order. Each text is looked up first among the
 * screen's text views, depth first, and then among the options menu titles. The match is tapped,
 * Host runs the work that follows, and the next started activity is launched if it names a
 * component. After each step, show prints the screen's texts, menu titles and latest toast, and
 * writes a PNG named after the step number.
 */
package com.dalteria.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches the manifest's launcher activity as a device would (Host plays the device's
 * part: the services the app starts and binds), prints what is on screen and saves a screenshot under target/. With -Dtap="Title" (comma-separated for several) it taps the views
 * showing those texts in turn and follows each screen that opens.
 * A text in a list taps its row; the title of an options menu item picks that item.
 *   mvn -q test -Dtest=StartApp [-Dtap="Playlist 1,Track One"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startStations();
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent, host);
        show(activity, 0);
        // With no property the string is empty, split yields one empty entry that the loop skips,
        // and only the first screen is shown.
        String taps = System.getProperty("tap", "");
        int step = 1;
        for (String text : taps.split(",")) {
            if (text.trim().isEmpty()) {
                continue;
            }
            View view = find(activity.getWindow().getDecorView(), text.trim());
            // Views are searched before menu items, so a text that appears both on screen and as a
            // menu title taps the view.
            MenuItem item = view == null ? menuItem(activity, text.trim()) : null;
            if (view == null && item == null) {
                System.out.println("Nothing shows \"" + text.trim() + "\"");
                // The walk stops at the first text that matches nothing, and later taps are not
                // tried.
                break;
            }
            System.out.println("== tap \"" + text.trim() + "\"");
            if (item != null) {
                shadowOf(activity).clickMenuItem(item.getItemId());
            } else if (view.getParent().getParent() instanceof ListView) {
                ListView list = (ListView) view.getParent().getParent();
                list.performItemClick((View) view.getParent(), list.indexOfChild((View) view.getParent()), 0);
            } else {
                view.performClick();
            }
            // Host runs after the tap so that work started by the tap completes before the test
            // looks for a newly started activity.
            host.run();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only intents with an explicit component are followed; otherwise the current activity
            // stays and is shown again.
            if (next != null && next.getComponent() != null) {
                activity = launch(next, host);
            }
            show(activity, step++);
        }
    }

    private static Activity launch(Intent intent, Host host) throws Exception {
        // The class comes from the intent's component name. setup() drives the activity through
        // creation to resumed, and visible() attaches its window so views get a size for the
        // screenshot.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        host.run();
        return activity;
    }

    private static void show(Activity activity, int step) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        Menu menu = Host.optionsMenu(activity);
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("  [menu] " + menu.getItem(i).getTitle());
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            // Resetting clears the toast so the next step prints it only if a new one is shown.
            ShadowToast.reset();
        }
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a root that was never laid out
        // still gets a 1 by 1 image.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // Each file name starts with the step number, so two steps on the same activity class
        // write separate files.
        File file = new File("target/screenshot-" + step + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children; empty texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static MenuItem menuItem(Activity activity, String title) throws Exception {
        Menu menu = Host.optionsMenu(activity);
        for (int i = 0; menu != null && i < menu.size(); i++) {
            // contentEquals compares characters against the CharSequence title, so a styled title
            // still matches its plain text.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Returns the first TextView whose text equals the given string exactly, searching depth first
     * in child order; visibility is not checked here.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
