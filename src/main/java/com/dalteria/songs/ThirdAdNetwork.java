package com.dalteria.songs;

/**
 * The third of the ad networks the app can show ads from; none is set up in this build.
 */
abstract class ThirdAdNetwork extends AdProvider {
}
