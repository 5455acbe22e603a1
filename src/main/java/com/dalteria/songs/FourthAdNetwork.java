package com.dalteria.songs;

/**
 * The fourth of the ad networks the app can show ads from; none is set up in this build.
 */
abstract class FourthAdNetwork extends AdProvider {
}
