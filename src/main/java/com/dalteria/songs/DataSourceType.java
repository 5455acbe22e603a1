/*
 * Kinds of source the wrapper records; NONE means none set.
 */
package com.dalteria.songs;

public enum DataSourceType {
    NONE,
    FILE_DESCRIPTOR,
    PATH_OR_URL,
    CONTENT_URI
}
