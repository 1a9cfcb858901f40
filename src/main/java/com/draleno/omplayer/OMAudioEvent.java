/*
 * Holds the event names the player passes to its module's sendEvent; each event also carries the
 * player's "id".
 */
package com.draleno.omplayer;

public class OMAudioEvent {
    // events emitted by the player
    public static final String EVENT_AUDIO_END = "OMAudioEnd";
    public static final String EVENT_AUDIO_ERROR = "OMAudioError";
    public static final String EVENT_AUDIO_LOAD = "OMAudioLoad";
    public static final String EVENT_AUDIO_LOAD_START = "OMAudioLoadStart";
    public static final String EVENT_AUDIO_PLAYER_ERROR = "OMPlayerError";
    public static final String EVENT_AUDIO_PROGRESS = "OMAudioProgress";
    public static final String EVENT_AUDIO_SEEK = "OMAudioSeek";
    public static final String EVENT_AUDIO_STALLED = "OMPlaybackStalled";
    public static final String EVENT_AUDIO_RESUME = "OMPlaybackResume";
    public static final String EVENT_AUDIO_RATE_CHANGE = "OMPlaybackRateChange";
    public static final String EVENT_AUDIO_READY_FOR_PLAY = "OMReadyForPlay";
    /**
     * The two load names report buffering stopping and restarting, which comes from the info
     * callback, not from play and pause.
     */
    public static final String EVENT_LOAD_STALLED = "onOMVideoLoadStalled";
    public static final String EVENT_LOAD_RESUME = "onOMVideoLoadResume";
}
