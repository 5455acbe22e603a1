package com.dalteria.songs;

/**
 * A listener for an ad's events.
 */
interface AdListener2 {
}
