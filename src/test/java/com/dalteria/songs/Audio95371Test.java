package com.dalteria.songs;

/**
 * Runs the inherited PlayerScreenTest cases with tile() returning 5 and adds none.
 */
public class Audio95371Test extends PlayerScreenTest {
    @Override
    int tile() {
        return 5;
    }
}
