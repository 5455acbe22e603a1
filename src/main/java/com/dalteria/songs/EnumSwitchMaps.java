/*
 * Holds one int table each for PlaylistMode, PlaylistStatus, PlaybackState and RepeatMode, indexed
 * by ordinal, that gives each listed constant a case number starting at 1. Code can switch on
 * table[value.ordinal()] with fixed numbers, which stay valid even if the constants are reordered.
 * Constants that are not listed keep 0. The tables are filled once, in the static initializer,
 * when the class first loads.
 */
package com.dalteria.songs;

final class EnumSwitchMaps
{

    /**
     * Sized from values(), so every ordinal is a valid index.
     */
    static final int $SwitchMap$com$dalteria$songs$PlaylistMode[] = new int[PlaylistMode.values().length];
    static final int $SwitchMap$com$dalteria$songs$PlaylistStatus[];
    static final int $SwitchMap$com$dalteria$songs$PlaybackState[];
    static final int $SwitchMap$com$dalteria$songs$RepeatMode[];

    /**
     * Each store has its own try, so a NoSuchFieldError for a constant missing at run time skips
     * only that entry and the rest still fill. Example: if Paused had ordinal 3, index 3 of the
     * PlaybackState table would hold 4.
     */
    static
    {
        try
        {
            $SwitchMap$com$dalteria$songs$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dalteria$songs$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch(NoSuchFieldError nosuchfielderror) { }
        // Each later table is allocated just before its own entries are filled.
        $SwitchMap$com$dalteria$songs$PlaylistStatus = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$dalteria$songs$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dalteria$songs$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dalteria$songs$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch(NoSuchFieldError nosuchfielderror) { }
        $SwitchMap$com$dalteria$songs$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$dalteria$songs$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dalteria$songs$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dalteria$songs$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dalteria$songs$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch(NoSuchFieldError nosuchfielderror) { }
        $SwitchMap$com$dalteria$songs$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$dalteria$songs$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dalteria$songs$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dalteria$songs$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch(NoSuchFieldError nosuchfielderror) { }
    }
}
