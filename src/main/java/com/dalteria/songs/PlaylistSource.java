package com.dalteria.songs;

/**
 * A source of items ranked by how often they were used.
 */
final class PlaylistSource {
}
