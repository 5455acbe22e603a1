/*
 * Runs the inherited PlayerScreenTest cases with tile() returning 0 and adds none.
 */
package com.dalteria.songs;

public class Audio95366Test extends PlayerScreenTest {
    @Override
    int tile() {
        return 0;
    }
}
