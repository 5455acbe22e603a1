package com.dalteria.songs;

/**
 * The second of the ad networks the app can show ads from; none is set up in this build.
 */
abstract class SecondAdNetwork extends AdProvider {
}
