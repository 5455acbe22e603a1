package com.dalteria.songs;

/**
 * The options an ad network loads an ad with.
 */
final class AdLoadOptions {
}
