package com.dalteria.songs;

/**
 * Reads items, building each with an {@link ItemBuilder}.
 */
final class ItemParser {
}
