package com.dalteria.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stationserver.StationServer;

/**
 * The device's part in the tests and the start: what the system does for the app and Robolectric leaves out.
 * It runs the services the app binds and starts, plays every source as a track of 30 seconds, has its
 * external storage mounted and keeps a media store.
 */
final class Host {
    /**
     * Every source prepares as a track of 30 seconds.
     */
    static final int TRACK_MS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    final List<ContentValues> mediaStore = new ArrayList<ContentValues>();
    /** Every intent the app started a service with, in order. */
    final List<Intent> started = new ArrayList<Intent>();
    private final List<Service> services = new ArrayList<Service>();

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // AsyncTasks run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider(mediaStore));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Bound first, because AudioService binds the cache service when it is created.
        cacheService = bind(AudioCacheService.class);
        audioService = bind(AudioService.class);
        run();
    }

    private <T extends Service> T bind(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        // From here on, bindService for this component returns this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /** Starts the stations' stand-in server that the track arrays name, once for all tests of this run. */
    static void startStations() throws IOException {
        try {
            // Serves files under stubs/stations, relative to the working directory.
            new StationServer(StationServer.PORT, new File("stubs/stations")).start();
        } catch (BindException alreadyRunning) {
            // started by an earlier test of this run
        }
    }

    /** Delivers what the app posted, broadcast and started, until nothing is left to do. */
    @SuppressWarnings("unchecked")
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until nothing is queued; starts issued while handling one are picked up too.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            started.add(intent);
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class) {
                    // started.size() serves as the start id, so ids count up from 1 across the
                    // run.
                    audioService.onStartCommand(intent, 0, started.size());
                } else if (type == AudioCacheService.class) {
                    cacheService.onStartCommand(intent, 0, started.size());
                } else if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
                } else {
                    // Other services get a new instance on each start and are kept in services.
                    Service service = Robolectric.buildService(type, intent).create().get();
                    services.add(service);
                    service.onStartCommand(intent, 0, started.size());
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the dashboard, taps the tile and opens the screen it starts, as the system would. */
    ActivityController<? extends Activity> openFromDashboard(int tile) throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        ((ViewGroup) dashboard.findViewById(R.id.dashboard_layout)).getChildAt(tile).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup().visible();
        // Handles what the screen started while it opened.
        run();
        return screen;
    }

    /** The options menu the window keeps for the activity (ActionBarSherlock's menu is not shadowed). */
    static Menu optionsMenu(Activity activity) throws Exception {
        Method getPanelState = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        getPanelState.setAccessible(true);
        Object panel = getPanelState.invoke(activity.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
        // No panel means the options menu was never made.
        if (panel == null) {
            return null;
        }
        Field menu = panel.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        return (Menu) menu.get(panel);
    }

    /** The media store of an Android 4.4 device, as the app targets: it takes the row of a file by its path. */
    static final class MediaStoreProvider extends ContentProvider {
        private final List<ContentValues> rows;

        MediaStoreProvider(List<ContentValues> rows) {
            this.rows = rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids are 1-based row numbers; this provider never removes rows.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries find nothing; only inserts are kept.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
