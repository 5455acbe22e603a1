package com.dalteria.songs;

/**
 * The eighth of the ad networks the app can show ads from; none is set up in this build.
 */
abstract class EighthAdNetwork extends AdProvider {
}
