/*
 * Tests three AsyncTasks that read track data. AssetInfoTask and StreamInfoTask pass a TrackInfo
 * to a TrackInfoCallback3, and MetadataFetchTask passes a stream's stats (TrackInfo2) or an error
 * code to a LoadCallback. Tags and read failures are fed in through ShadowMediaMetadataRetriever,
 * keyed by DataSource. A local HttpServer serves a status page whose body and HTTP status live in
 * fields that tests change between fetches. run executes a task, waits for it, idles the main
 * looper so the posted callback runs, and requires exactly one callback result.
 */
package com.dalteria.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String ASSET = "Audio95366/playlist_529789_503402_95366/track1.wav";

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads status and page while the test thread
     * sets them.
     */
    private volatile int status = 200;
    private volatile String page;
    /**
     * Callbacks append here on the main looper; run reads the list after idling the looper.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the system pick a free port, which tests read back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, while stream URLs use the path /;stream.mp3. Stats can therefore
        // arrive only if the task requests /7.html on the stream's host and port.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body is sent with its byte length as the content length and the exchange is
                // closed after writing.
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void tagsOfAnAssetTrackReachTheCallback() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // The DataSource is built from the same descriptor, offset and length the task reads, so
        // the shadow returns these tags for that read.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Songs");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        TrackInfo info = (TrackInfo) run(new AssetInfoTask(callback()), asset);

        assertEquals("The Band", info.getArtist());
        assertEquals("First Songs", info.getAlbum());
        assertEquals("1999", info.getYear());
    }

    @Test
    public void aFileThatCannotBeReadGivesEmptyTags() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // Failures are registered for both the asset and the URL. Each task must then hand its
        // callback the shared TrackInfo.empty() instance rather than fail.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                new IllegalArgumentException("not audio"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new RuntimeException("no answer"));

        assertSame(TrackInfo.empty(), run(new AssetInfoTask(callback()), asset));
        // the screens execute the remote file's task with the bare URL
        assertSame(TrackInfo.empty(), run(new StreamInfoTask(callback()), url));
    }

    @Test
    public void aLiveStreamsStatsAreFetchedFromItsServersStatusPage() throws Exception {
        // By the assertions below, the first six fields are current listeners 12, status 1, peak
        // 40, maximum 100, unique 25 and bitrate 128. Everything after the sixth comma is the song
        // title, commas included.
        page = "<html><body>12,1,40,100,25,128,Artist, The - Song, Part 2</body></html>";

        TrackInfo2 info = (TrackInfo2) fetch(streamUrl(server.getAddress().getPort()));

        assertEquals("Artist, The - Song, Part 2", info.getSongTitle());
        assertEquals(1, info.getStatus());
        assertEquals(12, info.getCurrentListeners());
        assertEquals(25, info.getUniqueListeners());
        assertEquals(40, info.getPeakListeners());
        assertEquals(100, info.getMaxListeners());
        assertEquals(128, info.getBitrate());
    }

    @Test
    public void aServerThatDoesNotAnswerGivesAnError() throws Exception {
        // The socket is opened and closed only to obtain a port number where nothing listens;
        // fetching from it must give code -2.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();

        assertEquals(streamUrl(closedPort) + " -2", fetch(streamUrl(closedPort)));
    }

    @Test
    public void aServerWithoutAReadableStatusPageGivesTheBadPageErrors() throws Exception {
        String url = streamUrl(server.getAddress().getPort());
        page = "Not found";
        status = 404;
        // A 404 page and a body with only four fields both give -1. A non-numeric field ("forty")
        // gives -3. An rtsp URL gives -1 without any request reaching the server.
        assertEquals(url + " -1", fetch(url));
        status = 200;
        page = "<html><body>12,1,40,100</body></html>";
        assertEquals(url + " -1", fetch(url));
        page = "<html><body>12,1,forty,100,25,128,Song</body></html>";
        assertEquals(url + " -3", fetch(url));
        assertEquals("rtsp://127.0.0.1/live -1", fetch("rtsp://127.0.0.1/live"));
    }

    private static String streamUrl(int port) {
        return "http://127.0.0.1:" + port + "/;stream.mp3";
    }

    /** Runs a task as the screens do and returns what reached its callback once the main looper ran. */
    @SafeVarargs
    private final <P> Object run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // Cleared so that the single-result check counts only this run's callback.
        results.clear();
        task.execute(params);
        // get() waits for the background work. The callback is posted to the main looper, so it
        // has not run until idle() processes it.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    /** The stream's stats, or "url code" when the task reports an error. */
    private Object fetch(String url) throws Exception {
        return run(new MetadataFetchTask(new LoadCallback() {
            @Override
            public void onLoaded(TrackInfo2 trackInfo) {
                results.add(trackInfo);
            }

            @Override
            public void onError(String errorUrl, int code) {
                results.add(errorUrl + " " + code);
            }
        }), url);
    }

    /**
     * Collects each TrackInfo delivered to the callback into results, where run picks it up.
     */
    private TrackInfoCallback3 callback() {
        return new TrackInfoCallback3() {
            @Override
            public void onTrackInfo(TrackInfo track) {
                results.add(track);
            }
        };
    }
}
