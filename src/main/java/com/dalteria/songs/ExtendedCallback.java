/*
 * Adds no members of its own; it only extends AdListener2.
 */
package com.dalteria.songs;

public interface ExtendedCallback extends AdListener2 {

}
