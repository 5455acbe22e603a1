/*
 * Contract for reordering apps by a usage history; the implementation sorts in place.
 */
package com.dalteria.songs;

import java.util.List;

public interface UsageRanker {

    void reorder(final List apps, final List usageHistory);

}
