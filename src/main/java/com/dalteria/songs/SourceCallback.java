/*
 * Declares no methods; the wrapper's checks on it notify nothing.
 */
package com.dalteria.songs;

public interface SourceCallback {

}
