/*
 * Robolectric tests of the cache service against a local HTTP server. They cover a download kept
 * in the map file and played by AudioService, a delete, failed and refused downloads, a cancelled
 * queued download, and the cache map's parcel round trip. Robolectric does not run started
 * services by itself. runStartedServices does that by sending each queued intent to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or the service under test. The main looper is
 * idled after each one. AsyncTasks run inline unless a test swaps the executor.
 */
package com.dalteria.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body served for /song.mp3; the download test compares the cached file with it byte for byte.
     */
    private static final byte[] SONG = "RIFF....WAVEfmt a short song".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void start() throws IOException {
        // Background work of each AsyncTask runs on the calling thread; results posted to the main
        // looper wait for the idle() calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
        // page.mp3 serves HTML under an mp3 name to trigger a refused type. Paths with no context,
        // such as /missing.mp3, get the server's 404.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html", "<html></html>".getBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadCachesTheTrackAndTheMapFileKeepsIt() throws Exception {
        // A named map file is selected first so that a second service instance can reload the same
        // cache later.
        service.selectAudio("Audio95366_cache.dat");
        String url = base + "/song.mp3";
        app.startService(command("DOWNLOAD", url));
        runStartedServices();
        assertTrue(service.isCached(url));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));

        // AudioService plays the cached file: the player knows no other source of the track
        DataSource cached = DataSource.toDataSource(service.getFilePath(url));
        // The fake player knows only the cached file's path and gives it a 1000 ms duration. Any
        // other source gets no media info, so playing the URL itself would not succeed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(cached) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
        // Binding to AudioCacheService hands over this instance's binder, so the player sees the
        // cache just filled.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // Idling delivers the bind callback before the playlist is set and play is sent.
        shadowOf(Looper.getMainLooper()).idle();
        player.setPlaylist(new PlaylistBuilder("id", "title").addTracks(new String[] {url}, new String[] {"Song"},
                new String[] {""}, new String[] {"URL"}).build());
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.dalteria.songs.extra.TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());

        // Destroying the service and running whatever it started lets a new instance reload the
        // same map file. That shows the entry outlives the first instance.
        service.onDestroy();
        runStartedServices();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectAudio("Audio95366_cache.dat");
        runStartedServices();
        assertTrue(service.isCached(url));
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/song.mp3";
        // The file is placed where the service would put it and registered by hand, so the test
        // does not depend on a download.
        File file = new File(service.createFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        service.setFilePath(url, file.getPath());
        service.setFlag(url, true);
        app.startService(command("DELETE", url));
        runStartedServices();
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // A deleted entry goes back to READY rather than disappearing or staying DOWNLOADED.
        assertEquals(CacheState.READY, service.getStatus(url));
        assertEquals(url, lastBroadcast("DELETED").getStringExtra("com.dalteria.songs.extra.FROM_URI"));
    }

    @Test
    public void aFailedOrRefusedDownloadEndsInError() {
        // Each case pairs a path with text the error message must contain: the 404 status, or the
        // refused content type.
        String[][] cases = {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}};
        for (String[] c : cases) {
            String url = base + c[0];
            app.startService(command("DOWNLOAD", url));
            runStartedServices();
            assertEquals(CacheState.ERROR, service.getStatus(url));
            assertFalse(service.isCached(url));
            // No file may be left where the download would have written.
            assertFalse(new File(service.createFilePath(url)).exists());
            Intent error = lastBroadcast("ERROR");
            assertEquals(url, error.getStringExtra("com.dalteria.songs.extra.FILE"));
            assertTrue(error.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE").contains(c[1]));
        }
    }

    @Test
    public void aQueuedDownloadThatIsCancelledNeverRuns() {
        List<Runnable> queued = new ArrayList<Runnable>();
        // Tasks are held in a list so the download is still QUEUED when it is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        String url = base + "/song.mp3";
        app.startService(command("DOWNLOAD", url));
        // The DOWNLOAD intent is delivered straight to the service; any intents it starts go to a
        // FileDownloader below.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals(CacheState.QUEUED, service.getStatus(url));
        service.cancelDownload(url);

        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            downloader.onStartCommand(intent, 0, 1);
        }
        // The held tasks run only now, after the cancel; the entry must end CANCELLED with no file
        // written.
        queued.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, service.getStatus(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void theCacheMapCrossesAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        String url = "http://127.0.0.1/a.mp3";
        map.setFilePath(url, "/cache/a.mp3");
        map.setFlag(url, true);
        // Position 1200 and PAUSED check that item state, not only path and flag, survives the
        // parcel.
        map.setItemState(url, 1200, CacheState.PAUSED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The read must start from position 0, where writing began.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isCached(url));
        assertEquals("/cache/a.mp3", copy.getFilePath(url));
        assertEquals(CacheState.PAUSED, copy.getStatus(url));
        assertEquals(1200, copy.getItem(url).position);
    }

    /** The intent a screen sends the cache service. */
    private Intent command(String action, String url) {
        // The action is the service's action prefix plus the command name. The target is
        // AudioCacheService explicitly, and the URL goes in FROM_URI.
        Intent intent = new Intent("com.dalteria.songs.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra("com.dalteria.songs.extra.FROM_URI", url);
        return intent;
    }

    /** The system's part: runs each service the app started, then delivers the broadcasts. */
    private void runStartedServices() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            // Intents are routed by target class name; anything unmatched goes to the service
            // under test.
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each intent lets posted results and broadcasts run. Any services they
            // start are then picked up by the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent lastBroadcast(String what) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The search starts from the newest broadcast, so the latest one wins when a test repeats
        // a URL's action, as the error loop does.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (("com.dalteria.songs.AudioCache.broadcast." + what).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no " + what + " broadcast");
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent as Content-Length, so the client reads just these bytes.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
