package com.dalteria.songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Contains several network utility methods.
 */
public final class NetworkUtils {

    /**
     * Resolves the path against the base URL unless it already is an http, https or rtsp URL.
     *
     * @return The resolved URL, or an empty string if it cannot be resolved
     */
    public static String resolveUrl(final String path, final String baseUrl) {
        // A null path, a URISyntaxException or a result that fails URLUtil.isValidUrl all yield
        // "".
        String webResolved = "";
        if (path != null) {
            // Absolute http, https and rtsp paths are returned unchanged. The length tests keep
            // substring from throwing.
            if ((path.length() > 4 && "http:".equalsIgnoreCase(path.substring(0, 5)) ||
                 path.length() > 5 && "https:".equalsIgnoreCase(path.substring(0, 6)) ||
                 path.length() > 4 && "rtsp:".equalsIgnoreCase(path.substring(0, 5)))) {
                webResolved = path;
            } else {
                try {
                    // Standard URI resolution applies: a relative path replaces the last segment
                    // of baseUrl, and an absolute path is kept as it is before the validity check.
                    final URI resolvedUri = new URI(baseUrl).resolve(new URI(path));
                    if (resolvedUri != null) {
                        webResolved = resolvedUri.toString();
                        webResolved = (URLUtil.isValidUrl(webResolved) ? webResolved : "");
                    }
                } catch (final URISyntaxException e) {
                    e.printStackTrace();
                    webResolved = "";
                }
            }
        }
        return webResolved;
    }

    /**
     * Checks whether a connection is up that is not a non-roaming Wi-Fi or Ethernet connection.
     *
     * @return true if connected through any other kind of network
     */
    public static boolean isMeteredConnected(final Context context) {
        // True only when a connected active network exists and it is not non-roaming Wi-Fi or
        // Ethernet. No network gives false, and roaming Wi-Fi counts as metered.
        final NetworkInfo info = getActiveNetworkInfo(context);
        if (!(info != null && !info.isRoaming() &&
                (info.getType() == ConnectivityManager.TYPE_ETHERNET ||
                 info.getType() == ConnectivityManager.TYPE_WIFI))) {
            final NetworkInfo current = getActiveNetworkInfo(context);
            if (current != null ? current.isConnected() : false) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attempts a HEAD connection to the given resource and returns the result.
     *
     * @param path The web resource to test
     *
     * @return Boolean indicating the path is accessible
     */
    public static boolean isUrlReachable(final String path) {
        boolean accessible = false;
        // Blocks on network I/O, and Android forbids that on the main thread. Only HTTP 200
        // counts: redirects, other codes, null or empty paths and caught failures all give false.
        if (path != null && path.length() > 0) /* Attempt a http connection */ {
            try {
                /* Assume we've got a valid URI so parse it here */
                final HttpURLConnection urlConnection = (HttpURLConnection) (new URI(path)).toURL().openConnection();
                try {
                    /* Setup connection method and connect */
                    urlConnection.setRequestMethod("HEAD");
                    /* Get HTTP reply code. 200 = "OK".
                     */
                    accessible = (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK);
                } finally {
                    urlConnection.disconnect();
                }
            } catch (final URISyntaxException e) {
                e.printStackTrace();
            } catch (final MalformedURLException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return accessible;
    }

    /**
     * Returns the currently active network info.
     *
     * @param context The application or activity context
     *
     * @return The current active NetworkInfo
     */
    private static NetworkInfo getActiveNetworkInfo(final Context context) {
        return (((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
    }
}
