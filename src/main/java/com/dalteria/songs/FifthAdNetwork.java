package com.dalteria.songs;

/**
 * The fifth of the ad networks the app can show ads from; none is set up in this build.
 */
abstract class FifthAdNetwork extends AdProvider {
}
