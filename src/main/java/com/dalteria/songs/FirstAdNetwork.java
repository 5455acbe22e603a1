package com.dalteria.songs;

/**
 * The first of the ad networks the app can show ads from; none is set up in this build.
 */
abstract class FirstAdNetwork extends AdProvider {
}
