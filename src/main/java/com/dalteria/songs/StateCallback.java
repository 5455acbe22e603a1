/*
 * Declares no methods, so setState notifies nothing through it.
 */
package com.dalteria.songs;

public interface StateCallback {

}
