package com.dalteria.songs;

/**
 * Formats a playback time for the player screens: minutes and seconds, "m:ss".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int ms) {
        int seconds = ms / 1000;
        // 65432 ms gives 65 s, "1:05"; minutes have no cap: 3700000 ms gives "61:40"; -1 gives
        // "0:00".
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
