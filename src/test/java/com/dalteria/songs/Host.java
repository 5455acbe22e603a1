package com.dalteria.songs;

import android.app.Activity;
import android.view.Menu;
import android.view.Window;

import stationserver.StationServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.lang.reflect.Method;

/**
 * The device's part in the tests and the start: what the system does for the app and Robolectric leaves out.
 */
final class Host {
    private Host() {
    }

    /** Starts the stations' stand-in server that the track arrays name, once for all tests of this run. */
    static void startStations() throws IOException {
        try {
            new StationServer(StationServer.PORT, new File("stubs/stations")).start();
        } catch (BindException alreadyRunning) {
            // started by an earlier test of this run
        }
    }

    /** The options menu the window keeps for the activity (ActionBarSherlock's menu is not shadowed). */
    static Menu optionsMenu(Activity activity) throws Exception {
        Method getPanelState = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        getPanelState.setAccessible(true);
        Object panel = getPanelState.invoke(activity.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
        if (panel == null) {
            return null;
        }
        Field menu = panel.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        return (Menu) menu.get(panel);
    }
}
