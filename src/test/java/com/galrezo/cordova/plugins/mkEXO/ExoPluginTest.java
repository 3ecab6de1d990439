/*
 * Runs each ExoPlayerPlugin action through the example app's Cordova host. It checks answers,
 * events on the show callback, the player views beside the WebView and mkPlayer fields read by
 * reflection. Streams come from a local server at base. The duration assertions show a.wav is
 * 10000 ms long and b.wav 5000 ms. Positions advance in wall time, so several tests wait real
 * milliseconds before reading them.
 */
package com.galrezo.cordova.plugins.mkEXO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.PlayerView;

import com.ellaTro.example.Host;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job of ExoPlayerPlugin, each run through the example app's Cordova host. */
@RunWith(RobolectricTestRunner.class)
public class ExoPluginTest extends ExoTestBase {

    @Test
    public void showStartsTheStreamNextToTheWebViewAndKeepsTheCallbackOpen() throws Exception {
        // autoPlay false loads the stream without playing it. The events show a start, then state
        // 2, then state 3 carrying the 10000 ms duration.
        int show = show(config(base + "a.wav", "autoPlay", false));
        assertNotNull(event(show, "START_EVENT", -1));
        assertNotNull(event(show, "STATE_CHANGED_EVENT", 2));
        assertEquals(10000, event(show, "STATE_CHANGED_EVENT", 3).getLong("duration"));
        // The show callback stays open for further events.
        assertTrue(last(show).keepCallback);
        View web = host.activity().getAppView().getView();
        ViewGroup parent = (ViewGroup) web.getParent();
        assertTrue(parent.indexOfChild(layout().getExistingMainLayout()) >= 0);
        // The WebView is the last child, so the player layout in the same parent sits beneath the
        // page.
        assertEquals(parent.getChildCount() - 1, parent.indexOfChild(web));
    }

    @Test
    public void secondShowReusesTheSamePlayerAndAChangedOneRebuildsIt() throws Exception {
        int first = show(config(base + "a.wav", "autoPlay", false));
        mkPlayer player = player();
        PlayerView view = layout().playerView;
        ViewGroup parent = (ViewGroup) view.getParent().getParent();
        // The child count before the second show; each later show must leave it unchanged.
        int children = parent.getChildCount();

        // Only the URL differs, so the plug-in keeps the same mkPlayer and PlayerView.
        int second = show(config(base + "b.wav", "autoPlay", false));
        assertSame(player, player());
        assertSame(view, layout().playerView);
        assertEquals(children, parent.getChildCount());
        // The first show's callback ends with NO_RESULT and keepCallback false; the new stream's
        // events go to the second show.
        assertEquals("NO_RESULT", last(first).status);
        assertFalse(last(first).keepCallback);
        assertEquals(5000, event(second, "STATE_CHANGED_EVENT", 3).getLong("duration"));

        // A changed "page" key makes the config differ beyond the URL. The old player is released
        // and a new one built, and the replaced views are removed, since the child count stays the
        // same.
        int third = show(config(base + "a.wav", "page", "home"));
        assertNotSame(player, player());
        assertTrue(player.isReleased());
        assertNotSame(view, layout().playerView);
        assertEquals(children, parent.getChildCount());
        assertNotNull(event(third, "START_EVENT", -1));
    }

    @Test
    public void aShowWithoutUrlAfterAStreamRebuildsThePlayerWithoutError() throws Exception {
        show(config(base + "a.wav", "autoPlay", false));
        mkPlayer old = player();
        // An empty config releases the current player. The show is answered NO_RESULT with the
        // callback kept open, not with an error.
        int blank = exo("show", new JSONObject());
        assertEquals("NO_RESULT", last(blank).status);
        assertTrue(last(blank).keepCallback);
        assertTrue(old.isReleased());
    }

    @Test
    public void aReusingShowKeepsAutoPlayOff() throws Exception {
        show(config(base + "a.wav", "autoPlay", false));
        mkPlayer player = player();
        // The reusing show must honour autoPlay false, so playWhenReady stays off.
        show(config(base + "b.wav", "autoPlay", false));
        assertSame(player, player());
        assertFalse(state().getBoolean("playWhenReady"));
    }

    @Test
    public void aReusingShowShowsAHiddenPlayerAndStartsTheStream() throws Exception {
        show(config(base + "a.wav"));
        exo("hidePlayer");
        // With no autoPlay key, a reusing show makes the hidden layout visible again and starts
        // playback.
        show(config(base + "b.wav"));
        assertEquals(View.VISIBLE, layout().getExistingMainLayout().getVisibility());
        assertTrue(state().getBoolean("playWhenReady"));
    }

    @Test
    public void setStreamSwitchesTheStreamAndABlankUrlErrors() throws Exception {
        show(config(base + "a.wav", "autoPlay", false));
        // The arguments are the URL, a start of 2000 ms and an options object; the answer's state
        // is "setStream".
        int set = exo("setStream", base + "b.wav", 2000, new JSONObject());
        assertEquals("setStream", answer(set).getString("state"));
        assertTrue(waitPlayback(3));
        JSONObject state = state();
        assertEquals(5000, state.getLong("duration"));
        // The duration is b.wav's, and the position is at least the 2000 ms start.
        assertTrue(state.getLong("position") >= 2000);

        // A URL of one space counts as missing; the message is JSON-encoded, hence the quotes.
        int blank = exo("setStream", " ", 0);
        assertEquals("ERROR", last(blank).status);
        assertEquals("\"Missing stream URL\"", last(blank).message);
    }

    @Test
    public void queriesAnswerFromThePlayerAndSeeksMoveThePositionWithinTheDuration() throws Exception {
        show(config(base + "a.wav", "autoPlay", false));
        assertEquals(3, state().getInt("playbackState"));
        assertEquals(10000, answer(exo("getDuration")).getLong("data"));
        assertEquals(0, position());

        // Seek answers carry the new position: seekTo 4000 gives 4000, then seekBy 1500 gives
        // 5500.
        assertEquals(4000, answer(exo("seekTo", 4000)).getLong("position"));
        assertEquals(4000, position());
        assertEquals(5500, answer(exo("seekBy", 1500)).getLong("position"));
        assertEquals(5500, position());
        // Seeks clamp to the stream: 99999 is past the 10000 ms end and gives 10000, and -99999
        // gives 0.
        assertEquals(10000, answer(exo("seekTo", 99999)).getLong("position"));
        assertEquals(0, answer(exo("seekBy", -99999)).getLong("position"));
        assertEquals(0, position());
    }

    @Test
    public void playPauseAndStopDriveThePlayer() throws Exception {
        int show = show(config(base + "a.wav", "autoPlay", false));
        assertFalse(state().getBoolean("playWhenReady"));
        exo("play");
        assertTrue(state().getBoolean("playWhenReady"));
        // One second of wall time lets the position advance; at least 900 ms is required, which
        // leaves slack.
        host.waitMs(1000);
        exo("pause");
        assertFalse(state().getBoolean("playWhenReady"));
        host.waitMs(50);
        long paused = position();
        assertTrue(paused >= 900);
        // While paused, the position must not move over 500 ms.
        host.waitMs(500);
        assertEquals(paused, position());
        exo("playPause");
        assertTrue(state().getBoolean("playWhenReady"));
        exo("playPause");
        assertFalse(state().getBoolean("playWhenReady"));

        // After stop the state is 1. A later play reloads the stream to state 3, resumes at or
        // after the paused position and sends new events on the show callback.
        exo("stop");
        host.waitMs(50);
        assertEquals(1, state().getInt("playbackState"));
        int before = events(show).size();
        exo("play");
        assertTrue(waitPlayback(3));
        JSONObject state = state();
        assertTrue(state.getBoolean("playWhenReady"));
        assertTrue(state.getLong("position") >= paused);
        assertTrue(events(show).size() > before);
    }

    @Test
    public void stopWhileBufferingTakesTheSpinnerAway() throws Exception {
        // A server that accepts and never answers keeps the stream buffering.
        try (ServerSocket silent = new ServerSocket(0)) {
            int show = exo("show", config("http://127.0.0.1:" + silent.getLocalPort() + "/a.wav"));
            // The stream stays in state 2 because the server never answers, and the spinner is
            // visible meanwhile.
            waitState(show, 2);
            View spinner = (View) get(layout(), "spinner");
            assertEquals(View.VISIBLE, spinner.getVisibility());
            exo("stop");
            host.waitMs(50);
            // stop must hide the spinner even though the stream never loaded.
            assertEquals(View.GONE, spinner.getVisibility());
        }
    }

    @Test
    public void hidePlayerDetachesTheSurfaceAndShowPlayerReattachesIt() throws Exception {
        show(config(base + "a.wav"));
        // Half a second lets playback start before the hide.
        host.waitMs(500);
        PlayerView view = layout().playerView;
        Object exoPlayer = view.getPlayer();
        exo("hidePlayer");
        // hidePlayer detaches the player from the PlayerView, hides the main layout and leaves
        // state 1.
        assertNull(view.getPlayer());
        assertEquals(View.GONE, layout().getExistingMainLayout().getVisibility());
        assertEquals(1, state().getInt("playbackState"));

        exo("showPlayer");
        // showPlayer attaches the same ExoPlayer instance again, and playback returns to state 3
        // with playWhenReady true.
        assertSame(exoPlayer, view.getPlayer());
        assertEquals(View.VISIBLE, layout().getExistingMainLayout().getVisibility());
        host.waitMs(500);
        JSONObject state = state();
        assertEquals(3, state.getInt("playbackState"));
        assertTrue(state.getBoolean("playWhenReady"));
    }

    @Test
    public void aspectRatioAndResizeChangeTheViewBounds() throws Exception {
        show(config(base + "a.wav", "autoPlay", false));
        PlayerView view = layout().playerView;
        FrameLayout main = layout().getExistingMainLayout();
        // The default screen gives a 320x470 main layout.
        assertEquals(320, main.getWidth());
        assertEquals(470, main.getHeight());
        // The asserted heights follow from the width: mode 2 gives 320*3/4 = 240, and mode 3 gives
        // 320*9/16 = 180 with ZOOM.
        exo("aspectRatio", 2);
        assertEquals(320, view.getLayoutParams().width);
        assertEquals(240, view.getLayoutParams().height);
        exo("aspectRatio", 3);
        assertEquals(180, view.getLayoutParams().height);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        // Mode 0 restores FIT with full height; mode 1 uses ZOOM with full width.
        exo("aspectRatio", 0);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        exo("aspectRatio", 1);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);

        // 1920x1080 design units on the 320x470 screen.
        exo("resize", 108, 192, 960, 540);
        // The arguments are top, left, width, height. On this screen that gives 960*320/1920 = 160
        // wide, 540*470/1080 = 235 high, left 192*320/1920 = 32 and top 108*470/1080 = 47.
        FrameLayout.LayoutParams bounds = (FrameLayout.LayoutParams) main.getLayoutParams();
        assertEquals(160, bounds.width);
        assertEquals(235, bounds.height);
        assertEquals(32, bounds.leftMargin);
        assertEquals(47, bounds.topMargin);
        // All-zero bounds return the layout to full screen.
        exo("resize", 0, 0, 0, 0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, main.getLayoutParams().width);
    }

    @Test
    public void anAspectRightAfterAResizeFitsTheNewSizeNotTheOldOne() throws Exception {
        show(config(base + "a.wav", "autoPlay", false));
        // A 960x540 resize makes the layout 160 wide and 235 high on this screen.
        exo("resize", 0, 0, 960, 540);
        // The ratio must use the new width at once: 160*9/16 = 90, rather than the 320 width
        // before the resize.
        exo("aspectRatio", 3);
        ViewGroup.LayoutParams bounds = layout().playerView.getLayoutParams();
        assertEquals(160, bounds.width);
        assertEquals(90, bounds.height);
        exo("resize", 0, 0, 0, 0);
        // After returning to full screen, the same ratio is fitted to 320 again.
        exo("aspectRatio", 3);
        assertEquals(320, layout().playerView.getLayoutParams().width);
    }

    @Test
    public void tracksAreListedAndSelectedAndSubtitlesStyled() throws Exception {
        // The assertions show tracks.mkv has two audio and two subtitle tracks in English and
        // French, with English audio selected at first.
        show(config(base + "tracks.mkv", "autoPlay", false));
        JSONObject audios = answer(exo("getAudiosList"));
        JSONObject subtitles = answer(exo("getSubtitlesList"));
        assertEquals(2, audios.length());
        assertEquals(2, subtitles.length());
        String frenchAudio = idOf(audios, "fr");
        String frenchText = idOf(subtitles, "fr");
        assertEquals(idOf(audios, "en"), selected(C.TRACK_TYPE_AUDIO));

        // Ids from the list answers are passed back as strings; the 100 ms wait lets the player
        // apply the selection.
        exo("selectAudio", frenchAudio);
        exo("selectSubtitle", frenchText);
        host.waitMs(100);
        assertEquals(frenchAudio, selected(C.TRACK_TYPE_AUDIO));
        assertEquals(frenchText, selected(C.TRACK_TYPE_TEXT));
        // Id "-1" turns subtitles off, and selectedTrackIdOrOff then reports -1.
        exo("selectSubtitle", "-1");
        host.waitMs(100);
        assertEquals(-1, selected(C.TRACK_TYPE_TEXT));

        // "yellow" becomes Color.YELLOW and "32px" a 32 sp default text size, read from the
        // subtitle view's private fields.
        exo("setSubtitleStyle", "yellow", "32px");
        Object subtitleView = layout().playerView.getSubtitleView();
        assertEquals(Color.YELLOW, ((CaptionStyleCompat) get(subtitleView, "style")).foregroundColor);
        assertEquals(TypedValue.COMPLEX_UNIT_SP, get(subtitleView, "defaultTextSizeType"));
        assertEquals(32f, (Float) get(subtitleView, "defaultTextSize"), 0.1f);
    }

    /**
     * Returns the first track id whose lang equals the given code, or null when none matches.
     */
    private String idOf(JSONObject tracks, String lang) throws Exception {
        for (String id : tracks.keySet()) {
            if (lang.equals(tracks.getJSONObject(id).getString("lang"))) {
                return id;
            }
        }
        return null;
    }

    /**
     * Reads mkPlayer's current track for a C.TRACK_TYPE_* value through reflection.
     */
    private Object selected(int type) throws Exception {
        return invoke(player(), "selectedTrackIdOrOff", type);
    }

    @Test
    public void aForbiddenStreamIsFatalAndAStoppedServerIsRetriedUntilItIsBack() throws Exception {
        // The "403" path is answered with HTTP 403, and the error is reported as not recoverable.
        int fatal = exo("show", config(base + "403"));
        assertTrue(host.waitFor(8000, () -> event(fatal, "PLAYER_ERROR_EVENT", -1) != null));
        JSONObject error = event(fatal, "PLAYER_ERROR_EVENT", -1);
        // A fatal error arrives with status ERROR yet keeps the callback open.
        Host.Result result = errorResult(fatal);
        assertEquals("ERROR", result.status);
        assertTrue(result.keepCallback);
        assertFalse(error.getBoolean("recoverable"));
        assertEquals(403, error.getInt("httpResponseCode"));

        // A port with nothing listening makes the connection fail, which is reported as
        // recoverable.
        int port = freePort();
        int retried = exo("show", config("http://127.0.0.1:" + port + "/a.wav"));
        assertTrue(host.waitFor(8000, () -> event(retried, "PLAYER_ERROR_EVENT", -1) != null));
        error = event(retried, "PLAYER_ERROR_EVENT", -1);
        assertTrue(error.getBoolean("recoverable"));
        assertEquals("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", error.getString("errorCodeName"));
        // The recoverable error is sent with status OK.
        assertEquals("OK", errorResult(retried).status);
        // Serving on that port lets the same show reach state 3 without being sent again.
        revived = serve(port);
        waitState(retried, 3);
    }

    /**
     * Returns the first result of a call whose message holds a PLAYER_ERROR_EVENT, or null.
     */
    private Host.Result errorResult(int index) {
        for (Host.Result result : host.resultsOf(index)) {
            if (result.message.contains("PLAYER_ERROR_EVENT")) {
                return result;
            }
        }
        return null;
    }

    @Test
    public void appPauseSuspendsThePlayerAndResumeResumesIt() throws Exception {
        show(config(base + "a.wav"));
        host.waitMs(1000);
        PlayerView view = layout().playerView;
        // An app pause detaches the player from the view and puts it in state 1 with playWhenReady
        // off, keeping its position.
        host.lifecycle("pause");
        assertNull(view.getPlayer());
        JSONObject state = state();
        assertEquals(1, state.getInt("playbackState"));
        assertFalse(state.getBoolean("playWhenReady"));
        long suspended = position();
        assertTrue(suspended >= 900);

        // Resume reattaches the player, and playback returns to state 3 from the suspended
        // position on.
        host.lifecycle("resume");
        assertNotNull(view.getPlayer());
        host.waitMs(500);
        state = state();
        assertEquals(3, state.getInt("playbackState"));
        assertTrue(state.getBoolean("playWhenReady"));
        assertTrue(state.getLong("position") >= suspended);
    }

    @Test
    public void closeReleasesThePlayerAndLaterCommandsError() throws Exception {
        int show = show(config(base + "a.wav"));
        mkPlayer player = player();
        FrameLayout main = layout().getExistingMainLayout();
        int close = exo("close");
        // close answers with state "close", releases the player, removes the main layout from its
        // parent and ends the show callback.
        assertEquals("close", answer(close).getString("state"));
        assertTrue(player.isReleased());
        assertNull(main.getParent());
        assertEquals("NO_RESULT", last(show).status);
        assertFalse(last(show).keepCallback);
        int later = exo("getState");
        // Later actions error while no player exists, but an unknown action is still answered
        // INVALID_ACTION.
        assertEquals("ERROR", last(later).status);
        assertEquals("INVALID_ACTION", last(exo("rewind")).status);

        show(config(base + "a.wav"));
        player = player();
        // An app destroy also releases a player made by a new show.
        host.lifecycle("destroy");
        assertTrue(player.isReleased());
    }
}
