package com.dalteria.songs;

/**
 * The sixth of the ad networks the app can show ads from; none is set up in this build.
 */
abstract class SixthAdNetwork extends AdProvider {
}
