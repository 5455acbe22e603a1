/*
 * Stand-in for the stations' server that the playlists' remote entries name, which can't be had here.
 * A small working HTTP server on this machine: it serves the playlist files (.pls, .m3u) and audio files of a
 * folder, a live stream (/stream: silent audio sent at its bitrate until the listener leaves), and the stream's
 * SHOUTcast-style status page (/7.html) with the figures it keeps itself: listeners connected now, unique
 * listeners, peak, the maximum it allows, its bitrate and the title it is streaming.
 *
 *   java -cp target/classes stationserver.StationServer [port] [folder]     (defaults: 8765, stubs/stations)
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StationServer {
    public static final int PORT = 8765;
    public static final int MAX_LISTENERS = 100;
    static final int BITRATE = 64;
    public static final String STREAM_TITLE = "Songs Radio - Silence";

    private final HttpServer server;
    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int listeners;
    private int peakListeners;

    public StationServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            String body;
            synchronized (this) {
                // The status figure is always 1 here; SHOUTcast gives 0 while no source is
                // connected.
                body = "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                        + uniqueListeners.size() + "," + BITRATE + "," + STREAM_TITLE + "</body></html>";
            }
            send(exchange, "text/html", body.getBytes("UTF-8"));
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else {
            File file = new File(folder, path);
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String type = path.endsWith(".pls") ? "audio/x-scpls" : path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/wav";
            send(exchange, type, Files.readAllBytes(file.toPath()));
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] second = new byte[BITRATE * 1000 / 8];
            // Ends after 600 one-second blocks of 8000 bytes (64 kbit/s), about ten minutes; a
            // live SHOUTcast stream runs until the listener leaves.
            for (int i = 0; i < 600; i++) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/stations");
        new StationServer(port, folder).start();
        System.out.println("Station server on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }
}
