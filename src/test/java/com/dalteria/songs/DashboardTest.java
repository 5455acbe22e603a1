/*
 * Tests the dashboard activity under Robolectric: its title, one tile per configured screen,
 * starting the right screen from each tile, its options menu and the About dialog. A fresh
 * dashboard is built and made visible before each test. Menu checks read the menu the window keeps
 * through Host.optionsMenu, and the share check reaches the ActionBarSherlock chooser model by
 * reflection.
 */
package com.dalteria.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Dashboard_000 dashboard;

    @Before
    public void start() {
        // setup runs the lifecycle through resume, and visible shows the window so tile clicks and
        // menu items reach their views.
        dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().visible().get();
    }

    @Test
    public void opensWithTheAppTitleAndOneTilePerScreen() {
        assertEquals("Songs", dashboard.getSupportActionBar().getTitle());
        ViewGroup tiles = (ViewGroup) dashboard.findViewById(R.id.dashboard_layout);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        // The count is fixed at six while the loop follows the titles array, so the array order
        // must match the child order.
        assertEquals(6, tiles.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tiles.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void tappingATileStartsItsScreen() {
        ViewGroup tiles = (ViewGroup) dashboard.findViewById(R.id.dashboard_layout);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity its own tile started.
            tiles.getChildAt(i).performClick();
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            // The classes array holds names relative to the app's package.
            assertEquals("com.dalteria.songs." + classes[i], started.getComponent().getClassName());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    @Test
    public void shareItemHoldsTheAppShareIntent() throws Exception {
        assertNotNull(Host.optionsMenu(dashboard).findItem(R.id.share));
        // ActivityChooserModel is not public, so its static get(context, historyFile) and
        // getIntent are reached by reflection. The null receiver works because get is static, and
        // the model returned is the one kept for share_history.xml.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method getIntent = model.getDeclaredMethod("getIntent");
        getIntent.setAccessible(true);
        Intent intent = (Intent) getIntent.invoke(get.invoke(null, dashboard, "share_history.xml"));
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Songs", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void optionsMenuHasShareAndAboutButNoRefresh() throws Exception {
        Menu menu = Host.optionsMenu(dashboard);
        assertNotNull(menu.findItem(R.id.about));
        // The dashboard has no refresh item, while the player screens do.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void aboutShowsVersionDeveloperBuildAndCopyright() {
        // clickMenuItem returns true only when the activity handles the item.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.about));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version 1.0", text(dialog, R.id.app_version));
        assertEquals("Developed by Example Studio", text(dialog, R.id.app_developer));
        assertEquals("Build 4.6.2/336", text(dialog, R.id.build_version));
        assertEquals("Copyright © 2016", text(dialog, R.id.copyright));
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
