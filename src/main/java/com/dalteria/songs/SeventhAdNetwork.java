package com.dalteria.songs;

/**
 * The seventh of the ad networks the app can show ads from; none is set up in this build.
 */
abstract class SeventhAdNetwork extends AdProvider {
}
