/*
 * The same scripted scenarios run against the audio player modules OMAudioPlayerManager,
 * OMAudioPlayerManagerIjk and OMAudioPlayerManagerTc on Robolectric's shadow MediaPlayer, checking
 * the callbacks and events each one emits. Each private helper takes a module name and is invoked
 * by one test per module it applies to. In every call the last argument is the player id, as in
 * setVolume [0.5, 1], and player 1 is the first one created. "wait" steps let time pass so that
 * progress loops and scheduled errors can run.
 */
package com.draleno.omplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.draleno.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class AudioPlayersTest extends HostTest {
    /**
     * The ${DocumentDir} prefix is left for the host to expand, so the event checks below match
     * only the end of the path.
     */
    private static final String SONG = "${DocumentDir}/song.mp3";
    /**
     * Used to check that the music stream volume is left alone and to reach the listener from the
     * last audio focus request.
     */
    private final AudioManager mAm =
            (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

    /** Creates player 1 on the module with a 2.2 s source that the device has. */
    private void createWithSource(String module) {
        step("media " + SONG + " 2200", "call " + module + ".createAudioPlayer [0]",
                "call " + module + ".setSrc [\"" + SONG + "\", 1]");
    }

    /**
     * Calls play twice on a playing player and then waits long enough for the 2.2 s source to
     * finish.
     */
    private void playsToTheEnd(String module) throws Exception {
        createWithSource(module);
        step("wait 100");
        // At this point the source is set but play has not been called, so there must be no
        // progress yet.
        assertEquals(Arrays.asList(), linesStartingWith("event OMAudioProgress")); // waits for play
        // The 2500 ms wait is longer than the 2200 ms source, so OMAudioEnd arrives within it.
        step("call " + module + ".play [1]", "call " + module + ".play [1]", "wait 2500");

        // createAudioPlayer answers with a null error and the new id, 1.
        assertEquals("callback " + module + ".createAudioPlayer [null,1]", await("callback "));
        assertTrue(await("event OMAudioLoadStart ").endsWith("/song.mp3\"},\"id\":1}"));
        assertTrue(await("event OMAudioLoad ").startsWith("event OMAudioLoad {\"duration\":2.2"));
        await("event OMPlaybackResume {\"id\":1}");
        await("event OMAudioEnd {\"id\":1}");
        List<String> progress = linesStartingWith("event OMAudioProgress");
        // Expects at least three progress events over the 2.2 s of playback.
        assertTrue(progress.size() >= 3);
        // One progress loop for both plays (the second repeats at most one event), each with the id
        assertTrue(progress.toString(), new HashSet<>(progress).size() >= progress.size() - 1);
        for (String event : progress) {
            assertTrue(event, event.endsWith(",\"id\":1}"));
        }
        // A new source after the end reports its progress too
        step("call " + module + ".setSrc [\"" + SONG + "\", 1]", "call " + module + ".play [1]",
                "wait 600");
        // The count is compared with the list taken before the new source, so only progress after
        // the replay can raise it.
        assertTrue(linesStartingWith("event OMAudioProgress").size() > progress.size());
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

        // Pausing answers with exactly one line, the stalled event, and no callback.
        assertEquals(Arrays.asList("event OMPlaybackStalled {\"id\":1}"), run("call " + module + ".pause [1]"));
        // Seeks player 1 to 1 s; the event name differs per module, so only its prefix and id are
        // checked.
        List<String> seek = run("call " + module + ".seek [1, 1]");
        assertEquals(seek.toString(), 1, seek.size());
        assertTrue(seek.get(0), seek.get(0).startsWith("event " + seekEvent + " {\"currentTime\":")
                && seek.get(0).endsWith("\"id\":1}"));
        // stop reports the end of playback right away.
        assertEquals(Arrays.asList("event OMAudioEnd {\"id\":1}"), run("call " + module + ".stop [1]"));
        // A stopped player waits for a new source; another app then taking the focus is no crash
        assertEquals(Arrays.asList(), run("call " + module + ".play [1]"));
        // Simulates another app taking the focus the module requested; the test passes if no
        // exception is thrown.
        shadowOf(mAm).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    }

    @Test
    public void mediaPlayerPausesSeeksAndStops() throws Exception {
        pausesSeeksAndStops("OMAudioPlayerManager", "OMAudioSeek");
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

    /**
     * No media is registered for this path, so setSrc fails with an error tagged with id 1. Id 9
     * was never created, so play yields only OMPlayerError carrying that id.
     */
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

    /** A source whose playback fails 0.3 s in: the failed player is left alone. */
    private void stopsAtAPlaybackError(String module) throws Exception {
        // A 2200 ms duration with no preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2200, 0);
        // Fails 300 ms in with what 1 and extra 0, which matches the "what":1 that the error event
        // must carry.
        info.scheduleErrorAtOffset(300, 1, 0);
        String bad = RuntimeEnvironment.getApplication().getFilesDir() + "/bad.mp3";
        // Registered directly on the shadow instead of with a media step, because the error has to
        // be scheduled on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bad), info);
        step("call " + module + ".createAudioPlayer [0]", "call " + module + ".setSrc [\"" + bad + "\", 1]",
                "call " + module + ".play [1]", "wait 600");
        await("event OMAudioError {\"error\":{\"what\":1");
        int progress = linesStartingWith("event OMAudioProgress").size();
        // A play call on the failed player emits nothing.
        assertEquals(Arrays.asList(), run("call " + module + ".play [1]"));
        step("wait 500");
        // No progress event arrives during the next 500 ms, so the progress loop ended with the
        // error.
        assertEquals(progress, linesStartingWith("event OMAudioProgress").size());
    }

    @Test
    public void mediaPlayerStopsAtAPlaybackError() throws Exception {
        stopsAtAPlaybackError("OMAudioPlayerManager");
    }

    @Test
    public void ijkPlayerStopsAtAPlaybackError() throws Exception {
        stopsAtAPlaybackError("OMAudioPlayerManagerIjk");
    }

    /** Volume, muting and release reach the device's players; the device's music volume stays. */
    private void setsTheVolumeAndReleases(String module) throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on, including any the module
        // makes internally, so the release check covers all of them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        createWithSource(module);
        int music = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
        step("call " + module + ".setVolume [0.5, 1]");
        // The most recently created player is taken as the one holding the source.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(0.5f, player.getLeftVolume(), 0.01f);
        // While muted, setting 0.8 leaves the device player at 0, but the value is kept and
        // applied on unmute.
        step("call " + module + ".setMuted [true, 1]", "call " + module + ".setVolume [0.8, 1]");
        assertEquals(0f, player.getLeftVolume(), 0.01f);
        step("call " + module + ".setMuted [false, 1]");
        assertEquals(0.8f, player.getLeftVolume(), 0.01f);
        // Player volume is set per player; the device's music stream volume must not change.
        assertEquals(music, mAm.getStreamVolume(AudioManager.STREAM_MUSIC));
        step("call " + module + ".releaseAudioPlayer [1]");
        for (ShadowMediaPlayer each : players) {
            // Releasing player 1 must bring every collected device player to END.
            assertEquals(ShadowMediaPlayer.State.END, each.getState());
        }
    }

    @Test
    public void mediaPlayerSetsTheVolumeAndReleases() throws Exception {
        setsTheVolumeAndReleases("OMAudioPlayerManager");
    }

    @Test
    public void ijkPlayerSetsTheVolumeAndReleases() throws Exception {
        setsTheVolumeAndReleases("OMAudioPlayerManagerIjk");
    }

    @Test
    public void tcPlayerSetsTheVolumeAndReleases() throws Exception {
        setsTheVolumeAndReleases("OMAudioPlayerManagerTc");
    }
}
