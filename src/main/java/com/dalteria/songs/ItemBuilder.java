/*
 * Holds one item's fields while ItemParser builds it; the four strings start empty and entries
 * starts as an empty list, so none of them is null.
 */
package com.dalteria.songs;

import java.util.ArrayList;
import java.util.List;

final class ItemBuilder {
    final ItemParser owner;
    String label;
    String subtitle;
    String detail;
    String source;
    List entries;

    private ItemBuilder(ItemParser itemParser) {
        this.owner = itemParser;
        label = "";
        subtitle = "";
        detail = "";
        source = "";
        entries = new ArrayList();
    }

    ItemBuilder(ItemParser itemParser, byte unused) {
        this(itemParser);
    }
}
