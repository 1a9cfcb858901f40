/*
 * The video view managers RCTOMVideoView and RCTOMVideoViewTc are tested through host steps that
 * create numbered views, set props, click controls by id name, tap, swipe and press back, checking
 * the emitted events and where the player sits in the view tree. The playing helper readies view 7
 * with a 1.6 s clip and returns it once progress has started. The shared scenarios run for both
 * managers, while the Tc-only tests cover double tap, the rate picker, swipe gestures and cleanup
 * after the view is dropped.
 */
package com.draleno.omplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draleno.HostTest;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

public class VideoViewsTest extends HostTest {
    private static final String CLIP = "${DocumentDir}/clip.mp4";

    /** Makes view 7 of the manager play a 1.6 s clip that the device has. */
    private View playing(String manager) throws Exception {
        step("media " + CLIP + " 1600", "view 7 " + manager, "prop 7 fullscreen false",
                "prop 7 src \"" + CLIP + "\"", "prop 7 paused false");
        // Waiting for the first progress event ensures playback is running before the view is
        // handed back.
        await("event 7 onOMVideoProgress ");
        return host.getView(7);
    }

    private void playsASource(String manager) throws Exception {
        playing(manager);
        assertTrue(await("event 7 onOMVideoLoadStart ").endsWith("/clip.mp4\"}}"));
        // The load event reports a natural size of zero width and height.
        assertTrue(await("event 7 onOMVideoLoad ").contains(",\"naturalSize\":{\"width\":0,\"height\":0,"));
        await("event 7 onOMPlaybackResume {}");
        await("event 7 onOMVideoEnd null");

        // A play request made before the source arrives plays it.
        step("view 8 " + manager, "prop 8 paused false", "prop 8 src \"" + CLIP + "\"");
        await("event 8 onOMPlaybackResume {}");
    }

    @Test
    public void mediaPlayerViewPlaysASource() throws Exception {
        playsASource("RCTOMVideoView");
    }

    @Test
    public void tcViewPlaysASource() throws Exception {
        playsASource("RCTOMVideoViewTc");
    }

    private void playPauseAndFullscreen(String manager, String suffix) throws Exception {
        View view = playing(manager);
        // The Tc view's control ids end in "_tc", so the suffix selects the right button. The
        // first click pauses and emits only the stalled event.
        assertEquals(Arrays.asList("event 7 onOMPlaybackStalled {}"), run("click 7 play_pause" + suffix));
        // Only the first line of the resume click is checked.
        assertEquals("event 7 onOMPlaybackResume {}", run("click 7 play_pause" + suffix).get(0));
        // A quick pause and resume leaves one progress chain, not two.
        assertTrue(run("wait 400").stream().filter(l -> l.contains("Progress")).count() < 2);

        // The player is the view's first child; entering fullscreen moves it under another parent,
        // and back returns it.
        View player = ((ViewGroup) view).getChildAt(0);
        assertEquals(Arrays.asList("event 7 onOMVideoFullscreenPlayerWillPresent {}",
                "event 7 onOMVideoFullscreenPlayerDidPresent {}"), run("click 7 fullscreen" + suffix));
        assertNotSame(view, player.getParent());
        // containsAll is used because pressing back may emit lines besides the two dismiss events.
        assertTrue(run("back").containsAll(Arrays.asList("event 7 onOMVideoFullscreenPlayerWillDismiss {}",
                "event 7 onOMVideoFullscreenPlayerDidDismiss {}")));
        assertSame(view, player.getParent());

        // The module hides the fullscreen layer that the fullscreen prop registered.
        step("prop 7 fullscreen true");
        ViewGroup decor = (ViewGroup) host.getActivity().getWindow().getDecorView();
        // With the prop set, the player's new parent hangs directly off the window's decor view.
        assertSame(decor, ((View) player.getParent()).getParent());
        step("call OMVideoPlayerManager.hideFullScreenView []");
        // After hideFullScreenView, that layer is detached from the decor view.
        assertEquals(null, ((View) player.getParent()).getParent());
    }

    @Test
    public void mediaPlayerViewPausesAndGoesFullscreen() throws Exception {
        playPauseAndFullscreen("RCTOMVideoView", "");
    }

    @Test
    public void tcViewPausesAndGoesFullscreen() throws Exception {
        playPauseAndFullscreen("RCTOMVideoViewTc", "_tc");
    }

    @Test
    public void tcDoubleTapPausesAsTheButtonDoes() throws Exception {
        playing("RCTOMVideoViewTc");
        // The second tap comes 200 ms after the first, so the pair counts as a double tap and
        // pauses.
        step("tap 7 100 100", "wait 200");
        assertEquals(Arrays.asList("event 7 onOMPlaybackStalled {}"), run("tap 7 100 100"));
        assertEquals("event 7 onOMPlaybackResume {}", run("click 7 play_pause_tc").get(0));

        // Before a source, a double tap and fullscreen find no player to ask.
        step("view 8 RCTOMVideoViewTc", "tap 8 100 100", "wait 200", "tap 8 100 100", "prop 8 fullscreen true");
        // View 8 has no source, so these gestures must complete without producing any error line.
        assertEquals(Arrays.asList(), linesStartingWith("error"));
    }

    @Test
    public void tcViewSeeksBackAfterTheEndAndStopsWhenDropped() throws Exception {
        playing("RCTOMVideoViewTc");
        await("event 7 onOMVideoEnd null");
        // Seeks back to 0.5 s after the end, lets playback run for 1500 ms, then drops view 7.
        step("prop 7 currentTime 0.5", "wait 1500", "drop 7");
        assertEquals(Arrays.asList(), linesStartingWith("error"));
        // Nothing of the view is left running.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void tcRateComesFromThePropAndThePicker() throws Exception {
        View view = playing("RCTOMVideoViewTc");
        TextView label = view.findViewById(R.id.rate_tc);
        step("prop 7 rate 1.5");
        // The prop value is shown with an " X" suffix, as in "1.5 X".
        assertEquals("1.5 X", label.getText().toString());

        // Opens the rate list; row 2 is the 1.25 option.
        step("click 7 rate_tc");
        ListView rates = view.findViewById(R.id.rate_options_tc);
        View row = rates.getChildAt(2);
        int[] at = new int[2];
        int[] origin = new int[2];
        row.getLocationInWindow(at);
        view.getLocationInWindow(origin);
        // Clears earlier output so that the rate change comes only from the tap below.
        lines.clear();
        // Tap coordinates are relative to view 7, so the row's window position is offset by the
        // view's. The tap lands 10 px in from the row's left edge at its vertical middle; for
        // example, a row at window y 400 with height 40 in a view at y 100 gives y 320.
        step("tap 7 " + (at[0] - origin[0] + 10) + " " + (at[1] - origin[1] + row.getHeight() / 2), "wait 200");
        assertEquals(Arrays.asList("event 7 onOMPlaybackRateChange {\"rate\":1.25}"),
                linesStartingWith("event 7 onOMPlaybackRateChange"));
        assertEquals("1.25 X", label.getText().toString());
    }

    @Test
    public void tcMutingAndSwipesSetVolumeAndBrightness() throws Exception {
        View view = playing("RCTOMVideoViewTc");
        AudioManager audio = (AudioManager) host.getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Starts from volume 5 so that muting to 0 and restoring to 5 can be seen. Unlike the
        // audio players, the Tc view mutes through the music stream volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        step("prop 7 muted true");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        step("prop 7 muted false");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Volume is set to 0 so that a left-side swipe can be shown to leave it unchanged.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int width = view.getWidth();

        // An upward 40 px swipe in the left eighth of the view raises the window brightness above
        // 0.5 and leaves the volume alone.
        step("swipe 7 " + width / 8 + " 300 " + width / 8 + " 260");
        float brightness = host.getActivity().getWindow().getAttributes().screenBrightness;
        assertTrue("brightness " + brightness, brightness > 0.5f && brightness <= 1f);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The same swipe in the right eighth raises the volume and leaves brightness exactly as it
        // was.
        step("swipe 7 " + width * 7 / 8 + " 300 " + width * 7 / 8 + " 260");
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        assertEquals(brightness, host.getActivity().getWindow().getAttributes().screenBrightness, 0f);
    }
}
