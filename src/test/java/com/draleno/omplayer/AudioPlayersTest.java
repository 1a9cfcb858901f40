package com.draleno.omplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draleno.HostTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class AudioPlayersTest extends HostTest {
    private static final String SONG = "${DocumentDir}/song.mp3";

    /** Creates player 1 on the module with a 2.2 s source that the device has. */
    private void createWithSource(String module) {
        step("media " + SONG + " 2200", "call " + module + ".createAudioPlayer [0]",
                "call " + module + ".setSrc [\"" + SONG + "\", 1]");
    }

    private void playsToTheEnd(String module) throws Exception {
        createWithSource(module);
        step("wait 100", "call " + module + ".play [1]", "wait 2500");

        assertEquals("callback " + module + ".createAudioPlayer [null,1]", await("callback "));
        assertTrue(await("event OMAudioLoadStart ").endsWith("/song.mp3\"},\"id\":1}"));
        assertTrue(await("event OMAudioLoad ").startsWith("event OMAudioLoad {\"duration\":2.2"));
        await("event OMPlaybackResume {\"id\":1}");
        assertTrue(linesStartingWith("event OMAudioProgress").size() >= 3);
        await("event OMAudioEnd {\"id\":1}");
    }

    @Test
    public void mediaPlayerPlaysASourceToTheEnd() throws Exception {
        playsToTheEnd("OMAudioPlayerManager");
    }

    @Test
    public void ijkPlayerPlaysASourceToTheEnd() throws Exception {
        playsToTheEnd("OMAudioPlayerManagerIjk");
    }

    @Test
    public void tcPlayerPlaysASourceToTheEnd() throws Exception {
        playsToTheEnd("OMAudioPlayerManagerTc");
    }

    private void pausesSeeksAndStops(String module, String seekEvent) throws Exception {
        createWithSource(module);
        step("wait 100", "call " + module + ".play [1]", "wait 300");

        assertEquals(Arrays.asList("event OMPlaybackStalled {\"id\":1}"), run("call " + module + ".pause [1]"));
        List<String> seek = run("call " + module + ".seek [1, 1]");
        assertEquals(seek.toString(), 1, seek.size());
        assertTrue(seek.get(0), seek.get(0).startsWith("event " + seekEvent + " {\"currentTime\":")
                && seek.get(0).endsWith("\"id\":1}"));
        assertEquals(Arrays.asList("event OMAudioEnd {\"id\":1}"), run("call " + module + ".stop [1]"));
    }

    @Test
    public void ijkPlayerPausesSeeksAndStops() throws Exception {
        pausesSeeksAndStops("OMAudioPlayerManagerIjk", "OMAudioSeek");
    }

    @Test
    public void tcPlayerPausesSeeksAndStops() throws Exception {
        // The Tc player reports a seek as progress, with the target as its current time.
        pausesSeeksAndStops("OMAudioPlayerManagerTc", "OMAudioProgress");
    }

    private void missingSourceAndUnknownIdAreErrors(String module) throws Exception {
        step("call " + module + ".createAudioPlayer [0]", "call " + module + ".setSrc [\"/sdcard/none.mp3\", 1]");
        assertTrue(await("event OMAudioError ").contains("\"id\":1"));
        assertEquals(Arrays.asList("event OMPlayerError {\"id\":9}"), run("call " + module + ".play [9]"));
    }

    @Test
    public void ijkPlayerReportsAMissingSourceAndAnUnknownId() throws Exception {
        missingSourceAndUnknownIdAreErrors("OMAudioPlayerManagerIjk");
    }

    @Test
    public void tcPlayerReportsAMissingSourceAndAnUnknownId() throws Exception {
        missingSourceAndUnknownIdAreErrors("OMAudioPlayerManagerTc");
    }
}
