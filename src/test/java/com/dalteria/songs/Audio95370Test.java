package com.dalteria.songs;

/**
 * Runs the inherited PlayerScreenTest cases with tile() returning 4 and adds none.
 */
public class Audio95370Test extends PlayerScreenTest {
    @Override
    int tile() {
        return 4;
    }
}
