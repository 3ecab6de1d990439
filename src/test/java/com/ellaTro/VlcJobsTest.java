/*
 * Drives each MaxPlayerVLC action through the example app's Cordova host and checks its answers,
 * the events sent on the show callback, the overlay views beside the WebView, and fields of the
 * plug-in's MediaPlayer. The tests use VlcHostCase's helpers. call() and show() run the looper for
 * 20 ms, and last() waits up to 30 s for an answer. restore() destroys the app and resets
 * process-wide state after every test. Each test starts from that class's fresh boot().
 */
package com.ellaTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.ellaTro.example.Host;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

/** Each MaxPlayerVLC job, called through the example app's Cordova host. */
@RunWith(RobolectricTestRunner.class)
public class VlcJobsTest extends VlcHostCase {

    @Test
    public void showAnswersOkKeptThenEvents() throws Exception {
        // show() sends only the url in its config, and its callback stays open, so later state
        // events arrive as further results on this same index.
        int show = show();
        // Gives the player time to report its state; without the wait the list may hold only the
        // first answer.
        host.waitMs(100);
        List<Host.Result> results = host.resultsOf(show);
        assertEquals("OK", results.get(0).status);
        assertTrue(results.get(0).keepCallback);
        // The newest result must be a state change reporting state 3 with playWhenReady true, kept
        // open like the first answer.
        Host.Result event = results.get(results.size() - 1);
        assertTrue(event.keepCallback);
        JSONObject state = new JSONObject(event.message);
        assertEquals("STATE_CHANGED_EVENT", state.getString("eventType"));
        assertEquals(3, state.getInt("playbackState"));
        assertTrue(state.getBoolean("playWhenReady"));
        assertNotNull(overlay());
        // A lower child index is drawn underneath, so the overlay must sit below the WebView and
        // the page stays on top.
        assertTrue(stage().indexOfChild(overlay()) < stage().indexOfChild(host.activity().getAppView().getView()));
    }

    @Test
    public void secondShowReplacesFirst() throws Exception {
        int first = show();
        // A second show while the first is still live; its seekTo of 4000 is checked later through
        // getCurrentPosition.
        int second = call("show", new JSONObject().put("url", "http://127.0.0.1:8000/other.wav").put("seekTo", 4000));
        // Waits for the second answer before checking the first, so the replacement has already
        // run.
        last(second);
        host.waitMs(100);
        // The first show's callback is ended with NO_RESULT and keepCallback false, so no more
        // events reach it.
        assertEquals("NO_RESULT", last(first).status);
        assertFalse(last(first).keepCallback);
        assertEquals("OK", host.resultsOf(second).get(0).status);
        assertEquals(3, answer(second).getInt("playbackState"));
        assertEquals(4000, answer(call("getCurrentPosition")).getLong("data"));
        // Only one overlay remains, so the replaced player's views were removed.
        assertEquals(1, overlays().size());
    }

    @Test
    public void setStreamSwitchesAndBlankUrlIsRefused() throws Exception {
        int show = show();
        host.waitMs(100);
        // Counting the show's results now lets the next check prove that setStream's events came
        // on the show callback.
        int before = host.resultsOf(show).size();
        // said() joins status and message; the message is a JSON-encoded string, hence the quotes.
        // 7000 is the start position, checked below.
        assertEquals("OK \"OK\"", said(call("setStream", "http://127.0.0.1:8000/b.wav", 7000)));
        host.waitMs(100);
        assertTrue(host.resultsOf(show).size() > before);
        assertEquals(7000, answer(call("getCurrentPosition")).getLong("data"));
        // A URL of only spaces is refused as missing.
        assertEquals("ERROR \"Missing stream URL\"", said(call("setStream", "  ", 0)));
    }

    @Test
    public void setAudioOutputModeThenShowUsesIt() throws Exception {
        // Set before any player exists; the mode is process-wide state that restore() puts back to
        // "default".
        assertEquals("OK", last(call("setAudioOutputMode", "opensles")).status);
        show();
        assertEquals("opensles", answer(call("getState")).getString("audioOutput"));
        // Reading the engine's field shows the mode reached the MediaPlayer, not only the status
        // answer.
        assertEquals("opensles", field(engine(), "audioOutput"));
    }

    /**
     * The qualifiers give a 960x1080 dp mdpi screen, so dp equal px. The asserted values fit a
     * 1920x1080 design space with arguments top, left, width, height: horizontal factor 960/1920 =
     * 0.5 and vertical factor 1. So resize(100, 200, 960, 540) gives 480 wide, 540 high, left
     * 200*0.5 = 100 and top 100.
     */
    @Test
    @Config(qualifiers = "w960dp-h1080dp-mdpi")
    public void resizeAndCreateBgPlaceTheViews() throws Exception {
        show();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, overlay().getLayoutParams().width);
        call("resize", 100, 200, 960, 540);
        FrameLayout.LayoutParams video = (FrameLayout.LayoutParams) overlay().getLayoutParams();
        assertEquals("480x540+100+100", video.width + "x" + video.height + "+" + video.leftMargin + "+" + video.topMargin);
        // All-zero bounds put the overlay back to full screen.
        call("resize", 0, 0, 0, 0);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, overlay().getLayoutParams().height);
        // createBg(10, 20, 300, 200) follows the same mapping: 300*0.5 = 150 wide, 200 high, left
        // 20*0.5 = 10, top 10.
        assertEquals("OK", last(call("createBg", 10, 20, 300, 200)).status);
        // The background is read at child index 0, behind the overlay and the WebView.
        View background = stage().getChildAt(0);
        FrameLayout.LayoutParams bg = (FrameLayout.LayoutParams) background.getLayoutParams();
        assertEquals("150x200+10+10", bg.width + "x" + bg.height + "+" + bg.leftMargin + "+" + bg.topMargin);
    }

    @Test
    public void hideAndShowPlayer() throws Exception {
        show();
        JSONObject hidden = answer(call("hidePlayer"));
        assertTrue(hidden.getBoolean("hidden"));
        assertTrue(hidden.getBoolean("engineHealthy"));
        // Hiding keeps the overlay but makes it GONE. It also detaches the video layout from the
        // engine and pauses playback.
        assertEquals(View.GONE, overlay().getVisibility());
        assertNull(field(engine(), "attachedLayout"));
        assertFalse(isPlaying());
        // showPlayer re-attaches the layout and resumes the playback that hidePlayer paused.
        assertEquals("OK", last(call("showPlayer")).status);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertNotNull(field(engine(), "attachedLayout"));
        assertTrue(isPlaying());
    }

    @Test
    public void aspectRatioSetsTheScale() throws Exception {
        show();
        assertEquals("OK", last(call("aspectRatio", "4:3")).status);
        // The text ratio "4:3" reaches the engine as libVLC's SURFACE_4_3 scale type.
        assertEquals(MediaPlayer.ScaleType.SURFACE_4_3, field(engine(), "videoScale"));
    }

    @Test
    public void statusQueriesAnswer() throws Exception {
        show();
        // The engine reports a duration of 0 here; query answers carry their value under "data".
        assertEquals(0, answer(call("getDuration")).getLong("data"));
        call("seekTo", 1500);
        assertEquals(1500, answer(call("getCurrentPosition")).getLong("data"));
        JSONObject state = answer(call("getState"));
        assertEquals(3, state.getInt("playbackState"));
        // getState reports the position the seek set, alongside the playback state.
        assertEquals(1500, state.getLong("position"));
        assertTrue(isPlaying());
    }

    @Test
    public void stopStopsPlayback() throws Exception {
        show();
        assertEquals("OK", last(call("stop")).status);
        assertFalse(isPlaying());
        // After stop the reported playback state is 1 and playback is off.
        assertEquals(1, answer(call("getState")).getInt("playbackState"));
    }

    @Test
    public void playPauseAndPlayPause() throws Exception {
        // autoPlay false opens the stream without starting it, so each toggle below starts from a
        // known paused state.
        show("autoPlay", false);
        assertFalse(isPlaying());
        call("play");
        assertTrue(isPlaying());
        call("pause");
        assertFalse(isPlaying());
        // playPause flips whatever it finds: it plays after a pause and pauses after a play.
        call("playPause");
        assertTrue(isPlaying());
        call("playPause");
        assertFalse(isPlaying());
    }

    @Test
    public void playPauseWhileHiddenDropsTheResume() throws Exception {
        show();
        call("hidePlayer");
        // A toggle while hidden cancels the resume that hidePlayer saved, so showPlayer leaves
        // playback paused.
        call("playPause");
        call("showPlayer");
        assertFalse(isPlaying());
    }

    @Test
    public void resumeDoneByShowIsNotRepeated() throws Exception {
        // The "url" key given here replaces the test URL in the config, so the stream "bad" fails
        // once opened. With autoPlay false, nothing opens it before play.
        int show = show("url", "bad", "autoPlay", false);
        call("hidePlayer");
        // A play while hidden is held and carried out by showPlayer; that run gives exactly one
        // error event.
        call("play");
        call("showPlayer");
        assertEquals(1, eventCount(show, "PLAYER_ERROR_EVENT"));
        // setSubtitleStyle reopens the media. The error count staying at 1 shows that the resume
        // showPlayer already ran is not run again.
        call("setSubtitleStyle", "yellow", "32px");
        assertEquals(1, eventCount(show, "PLAYER_ERROR_EVENT"));
    }

    @Test
    public void setSubtitleStyleBeforePlayKeepsTheStart() throws Exception {
        show("seekTo", 4000, "autoPlay", false);
        // Styling reopens the media before playback starts; play must still begin at the
        // configured 4000 ms.
        call("setSubtitleStyle", "yellow", "32px");
        call("play");
        assertEquals(4000, answer(call("getCurrentPosition")).getLong("data"));
    }

    @Test
    public void trackListsAndSelections() throws Exception {
        Map<Integer, String> audio = new TreeMap<>();
        audio.put(1, "Track 1 - [English]");
        audio.put(2, "Track 2 - [French]");
        Map<Integer, String> spu = new TreeMap<>();
        spu.put(5, "Subs - [German]");
        // Sets the tracks the engine reports for the next media: ids 1 and 2 for audio and 5 for
        // subtitles. restore() clears them.
        MediaPlayer.setTestTracks(audio, spu);
        int show = show();
        host.waitMs(100);
        // The track lists are announced once on the show callback.
        assertEquals(1, eventCount(show, "TRACKS_EVENT"));
        JSONObject audios = answer(call("getAudiosList"));
        assertEquals(2, audios.length());
        assertEquals("Track 1 - [English]", audios.getJSONObject("1").getString("name"));
        // The language is taken from inside the square brackets of the name, so "Track 2 -
        // [French]" gives "French".
        assertEquals("French", audios.getJSONObject("2").getString("lang"));
        assertEquals("German", answer(call("getSubtitlesList")).getJSONObject("5").getString("lang"));
        call("selectAudio", "2");
        call("selectSubtitle", "5");
        // Ids are passed as strings but reach the engine as numeric track ids.
        assertEquals(2, engine().getAudioTrack());
        assertEquals(5, engine().getSpuTrack());
        // Id "-1" turns subtitles off, leaving the engine's SPU track at -1.
        call("selectSubtitle", "-1");
        assertEquals(-1, engine().getSpuTrack());
    }

    @Test
    public void setSubtitleStyleReopensWithTheStyle() throws Exception {
        show();
        assertEquals("OK", last(call("setSubtitleStyle", "yellow", "32px")).status);
        // The options come from the engine's media. The color is concatenated in decimal, so
        // yellow 0xFFFF00 appears as 16776960, and "32px" is reduced to 32.
        @SuppressWarnings("unchecked")
        List<String> options = (List<String>) field(field(engine(), "media"), "options");
        assertTrue(options.contains(":freetype-color=" + 0xFFFF00));
        assertTrue(options.contains(":freetype-fontsize=32"));
        // Reopening with the new style keeps playback running.
        assertTrue(isPlaying());
    }

    @Test
    public void closeThenCommandIsSuperseded() throws Exception {
        int show = show();
        // close answers with a status object rather than a plain OK. It reports that the view was
        // removed and that release finished healthily.
        JSONObject status = answer(call("close"));
        assertTrue(status.getBoolean("viewRemoved"));
        assertEquals("released", status.getString("state"));
        assertTrue(status.getBoolean("releaseHealthy"));
        // Closing also ends the show callback.
        assertEquals("NO_RESULT", last(show).status);
        assertNull(overlay());
        // With no player left, a later command is rejected as superseded.
        assertEquals("ERROR \"VLC command was superseded\"", said(call("play")));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // "rewind" is not one of the plug-in's actions.
        assertEquals("INVALID_ACTION", last(call("rewind")).status);
    }

    @Test
    public void appPauseAndResetTearDown() throws Exception {
        int show = show();
        // An app pause tears the player down like close: the show callback ends, and the overlay
        // goes away only after a wait.
        host.lifecycle("pause");
        assertEquals("NO_RESULT", last(show).status);
        assertTrue(host.waitFor(30000, () -> overlay() == null));
        // Commands after the teardown are superseded until a new show.
        assertEquals("ERROR \"VLC command was superseded\"", said(call("getState")));
        host.lifecycle("resume");
        // After resume a new show works again, and reset then tears that player down the same way.
        show = show();
        host.lifecycle("reset");
        assertEquals("NO_RESULT", last(show).status);
        assertTrue(host.waitFor(30000, () -> overlay() == null));
    }

    @Test
    public void appDestroyReleasesLibVlc() throws Exception {
        show();
        // liveCount counts libVLC instances not yet released; the show has created at least one.
        assertTrue(LibVLC.liveCount() > 0);
        host.lifecycle("destroy");
        // Release runs on wall time, so the test polls for up to 30 s.
        assertTrue(host.waitFor(30000, () -> LibVLC.liveCount() == 0));
    }
}
