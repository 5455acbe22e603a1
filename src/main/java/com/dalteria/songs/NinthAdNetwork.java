package com.dalteria.songs;

/**
 * The ninth of the ad networks the app can show ads from; none is set up in this build.
 */
abstract class NinthAdNetwork extends AdProvider {
}
