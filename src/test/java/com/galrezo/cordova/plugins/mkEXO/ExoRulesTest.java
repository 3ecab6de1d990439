/*
 * Checks, under Robolectric, the rules behind the player plugin's jobs: which playback errors
 * trigger a reconnect, how far reconnects back off, how tracks are chosen, when a player is
 * reused, how a stream set while the surface is gone starts, the device tier and the layout
 * helpers. Plugin actions go through the exo/show helpers of ExoTestBase against its local HTTP
 * server. Private player fields and methods are read, set or called by reflection. Results are
 * judged from call answers, telemetry events in each call's results, and that private state.
 */
package com.galrezo.cordova.plugins.mkEXO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rules under the jobs: mkPlayer's error, reconnect, track, reuse and surface rules, DevicePerformance, LayoutProvider. */
@RunWith(RobolectricTestRunner.class)
public class ExoRulesTest extends ExoTestBase {

    /**
     * Reaches the private rule on the current player by reflection, so a show must come first; the
     * cast expects a boolean result.
     */
    private boolean recoverable(PlaybackException error) throws Exception {
        return (Boolean) invoke(player(), "isRecoverableNetworkError", error);
    }

    /**
     * Wraps the given HTTP status in an InvalidResponseCodeException under the bad-status error
     * code. Both 401 and 404 then share one error code, and only the status inside the cause tells
     * them apart.
     */
    private static ExoPlaybackException httpStatus(int code) {
        IOException cause = new HttpDataSource.InvalidResponseCodeException(code, null, null,
                Collections.emptyMap(), new DataSpec(Uri.parse("http://127.0.0.1/")), new byte[0]);
        return ExoPlaybackException.createForSource(cause, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
    }

    @Test
    public void onlySourceNetworkErrorsAreRecoverable() throws Exception {
        // autoPlay false leaves the player idle at READY, so nothing but the asserted errors
        // reaches the rule.
        show(config(base + "a.wav", "autoPlay", false));
        assertTrue(recoverable(ExoPlaybackException.createForSource(new IOException(),
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)));
        // Same error code, different status: 401 is refused while 404 is retried. A bad-status
        // error with no status in its cause is retried too.
        assertFalse(recoverable(httpStatus(401)));
        assertTrue(recoverable(httpStatus(404)));
        assertTrue(recoverable(ExoPlaybackException.createForSource(new IOException(),
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)));
        // A source error is not enough: a malformed container is never retried.
        assertFalse(recoverable(ExoPlaybackException.createForSource(new IOException(),
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)));
        // The network error code does not count when the error comes from a renderer rather than
        // the source.
        assertFalse(recoverable(ExoPlaybackException.createForRenderer(new IllegalStateException(), "audio", 1,
                null, C.FORMAT_HANDLED, false, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)));
        ExoPlaybackException behind = ExoPlaybackException.createForSource(new IOException(),
                PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW);
        // Falling behind the live window is retried only once the private isLiveStream flag is
        // set.
        assertFalse(recoverable(behind));
        set(player(), "isLiveStream", true);
        assertTrue(recoverable(behind));
    }

    @Test
    public void reconnectsBackOffFromTwoSecondsDoublingUpToThirtyAndReadyResetsThem() throws Exception {
        int show = show(config(base + "a.wav"));
        mkPlayer player = player();
        // Attempts 5 to 9 (7 here) are not reported.
        int[] before = {0, 1, 3, 6, 9};
        // Each round sets the counter to before[i], so the call schedules attempt before[i]+1 with
        // delay min(2000·2^before[i], 30000). 0 gives 2000, 1 gives 4000 and 3 gives 16000. For 9,
        // 2000·512 = 1024000 is capped at 30000. Attempt 7 adds no event, so the last detail still
        // reads attempt=4.
        String[] reported = {"attempt=1 delayMs=2000", "attempt=2 delayMs=4000", "attempt=4 delayMs=16000",
                "attempt=4 delayMs=16000", "attempt=10 delayMs=30000"};
        for (int i = 0; i < before.length; i++) {
            set(player, "reconnectAttempt", before[i]);
            // Clears the retry scheduled by the previous round before the next is scheduled.
            invoke(player, "cancelPendingReconnect");
            invoke(player, "reconnectStream");
            // A frame must pass: the spinner's layout request holds plain messages until then.
            host.waitMs(20);
            List<String> details = telemetry(show, "reconnect_scheduled", "detail");
            assertEquals(reported[i], details.get(details.size() - 1));
        }
        // Only attempts 1, 2, 4 and 10 left an event.
        assertEquals(4, telemetry(show, "reconnect_scheduled", "detail").size());

        set(player, "reconnectAttempt", 0);
        invoke(player, "cancelPendingReconnect");
        invoke(player, "reconnectStream");
        // At 1980 ms, 20 ms before the 2000 ms delay ends, the player still answers READY (3) and
        // the counter holds attempt 1. Thirty more milliseconds let the retry run; READY then
        // brings the counter back to 0.
        host.waitMs(1980);
        assertEquals(3, state().getInt("playbackState"));
        assertEquals(1, get(player, "reconnectAttempt"));
        host.waitMs(30);
        assertTrue(waitPlayback(3));
        assertEquals(0, get(player, "reconnectAttempt"));
    }

    @Test
    public void aStreamSetWhileTheLastOneBuffersStillTimesOut() throws Exception {
        // A server that accepts and never answers keeps both streams buffering.
        try (ServerSocket silent = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            // The read timeout is ten minutes, so it cannot be what ends the wait; waitState(show,
            // 2) waits for buffering.
            int show = exo("show", config(url + "a.m3u8", "readTimeout", 600000));
            waitState(show, 2);
            exo("setStream", url + "b.m3u8", 0, new JSONObject());
            // Over 15.1 s of main-looper time, exactly one reconnect must be scheduled, even
            // though setStream replaced the buffering stream.
            ShadowLooper.idleMainLooper(15100, TimeUnit.MILLISECONDS);
            assertEquals(1, telemetry(show, "reconnect_scheduled", "detail").size());
        }
    }

    /** The values of key in the show's telemetry events of the phase, in order. */
    private List<String> telemetry(int show, String phase, String key) {
        // optString gives an empty string for a missing key, so events without a phase are skipped
        // and a missing key is collected as an empty string.
        List<String> values = new ArrayList<>();
        for (JSONObject event : events(show)) {
            if (phase.equals(event.optString("phase"))) {
                values.add(event.optString(key));
            }
        }
        return values;
    }

    @Test
    public void telemetryNamesThePageASetStreamMovedTo() throws Exception {
        int show = show(config(base + "a.wav", "page", "Movies", "autoPlay", false));
        // The options object of setStream carries the new page; the 50 ms lets its telemetry event
        // be posted.
        exo("setStream", base + "b.wav", 0, new JSONObject().put("page", "home"));
        host.waitMs(50);
        List<String> pages = telemetry(show, "set_stream", "page");
        assertEquals("home", pages.get(pages.size() - 1));
    }

    @Test
    public void telemetryNamesTheHostOfAStreamWithATypeSuffix() throws Exception {
        // The part after the bar is a type suffix on the URL.
        int show = show(config(base + "a.wav|wav", "autoPlay", false));
        host.waitMs(50);
        List<String> uris = telemetry(show, "start", "uri");
        assertEquals(base.substring(0, base.length() - 1), uris.get(uris.size() - 1));
    }

    @Test
    public void tracksAreChosenByIdOrByPlaceAndOtherIdsAreRefused() throws Exception {
        show(config(base + "tracks.mkv", "autoPlay", false));
        // A bare number is taken as a place: "1" selects the track reported as 1:1:0.
        exo("selectAudio", "1");
        host.waitMs(100);
        assertEquals("1:1:0", invoke(player(), "selectedTrackIdOrOff", C.TRACK_TYPE_AUDIO));
        // A full id is trimmed of surrounding spaces and selected as given.
        exo("selectAudio", " 1:0:0 ");
        host.waitMs(100);
        assertEquals("1:0:0", invoke(player(), "selectedTrackIdOrOff", C.TRACK_TYPE_AUDIO));
        // Another type's track, a missing group, a place past the end, a part or a place not a number.
        for (String id : new String[] {"2:0:0", "1:2:0", "2", "1:x:0", "en"}) {
            int call = exo("selectAudio", id);
            // Refusals come back as ERROR; the message is a JSON string, hence the leading quote.
            assertEquals("ERROR", last(call).status);
            assertTrue(last(call).message.startsWith("\"Invalid track id: "));
        }
    }

    @Test
    public void aTrackChosenBeforeTheTracksAreKnownIsRefused() throws Exception {
        // Nothing listens on a free port, so the tracks never load, and the show is not waited on.
        exo("show", config("http://127.0.0.1:" + freePort() + "/tracks.mkv"));
        assertEquals("ERROR", last(exo("selectAudio", "1")).status);
        // Subtitles are refused the same way before tracks are known.
        assertEquals("ERROR", last(exo("selectSubtitle", "-1")).status);
    }

    @Test
    public void onlyAPlayerWithTheSameSettingsIsReused() throws Exception {
        // A player shown without a URL is not reused even for an identical empty config.
        exo("show", new JSONObject());
        assertFalse(player().canReuse(new Configuration(new JSONObject())));

        show(config(base + "a.wav", "page", "Movies", "autoPlay", false));
        mkPlayer player = player();
        // The page matches regardless of case, while the URL and seekTo may differ.
        assertTrue(player.canReuse(new Configuration(config(base + "b.wav", "page", "MOVIES", "seekTo", 5))));
        // Key and value pairs; each is changed alone against the Movies config, and every one must
        // block reuse.
        Object[] changes = {"audioOnly", true, "userAgent", "other", "connectTimeout", 1, "readTimeout", 1,
                "forwardTime", 1, "rewindTime", 1, "page", "home"};
        for (int i = 0; i < changes.length; i += 2) {
            JSONObject changed = config(base + "a.wav", "page", "Movies", changes[i], changes[i + 1]);
            assertFalse(changes[i].toString(), player.canReuse(new Configuration(changed)));
        }
        // A closed player is never reused, even with the same settings.
        exo("close");
        assertFalse(player.canReuse(new Configuration(config(base + "a.wav", "page", "Movies"))));
    }

    @Test
    public void aShowForAnotherPageThanASetStreamMovedToRebuildsThePlayer() throws Exception {
        show(config(base + "a.wav", "page", "Movies", "autoPlay", false));
        // setStream moved this player to the home page, so the next Movies show must build a new
        // player.
        exo("setStream", base + "b.wav", 0, new JSONObject().put("page", "home"));
        // Reused, the stream would run as the home page's live stream and start at 0.
        show(config(base + "a.wav", "page", "Movies", "seekTo", 3000, "autoPlay", false));
        // Only a rebuilt player honours seekTo 3000.
        assertEquals(3000, position());
    }

    @Test
    public void aStreamSetWhileHiddenWaitsForTheSurfaceAndStartsWhereAsked() throws Exception {
        show(config(base + "a.wav"));
        // After about a second of play, the position checked after hiding is at least 900.
        host.waitMs(1000);
        PlayerView view = layout().playerView;
        exo("hidePlayer");
        assertTrue(position() >= 900);
        // While hidden, setStream answers "deferred": the player sits idle (1) at the requested
        // 3000 ms with the view detached.
        int set = exo("setStream", base + "b.wav", 3000, new JSONObject());
        assertEquals("deferred", answer(set).getString("state"));
        assertEquals(1, state().getInt("playbackState"));
        assertEquals(3000, position());
        assertNull(view.getPlayer());

        exo("showPlayer");
        assertTrue(waitPlayback(3));
        JSONObject state = state();
        // b.wav is 5 s long, so the rebuilt stream reports 5000 and resumes from at least 3000
        // while set to play.
        assertEquals(5000, state.getLong("duration"));
        assertTrue(state.getLong("position") >= 3000);
        assertTrue(state.getBoolean("playWhenReady"));

        // A paused stream is not rebuilt when the surface returns.
        exo("pause");
        exo("hidePlayer");
        exo("showPlayer");
        host.waitMs(200);
        assertEquals(1, state().getInt("playbackState"));
        // The view is given back the same engine instance, not a new one.
        assertSame(view.getPlayer(), get(player(), "exoPlayer"));
    }

    @Test
    public void aSeekWhileStoppedForTheSurfaceIsWherePlaybackResumes() throws Exception {
        show(config(base + "a.wav", "autoPlay", false));
        // The lifecycle pause and resume stop the player for the surface; the seek made next must
        // still be where play resumes.
        host.lifecycle("pause");
        host.lifecycle("resume");
        exo("seekTo", 4000);
        exo("play");
        assertTrue(waitPlayback(3));
        assertTrue(position() >= 4000);

        // The deferred stream starts at 1000, while the engine still holds a.wav near 4000.
        exo("hidePlayer");
        exo("setStream", base + "b.wav", 1000, new JSONObject());
        // seekBy counts from the deferred start, 1000 + 500 = 1500, not from the engine's 4000.
        exo("seekBy", 500);
        assertEquals(1500, position());
        exo("showPlayer");
        assertTrue(waitPlayback(3));
        assertTrue(position() >= 1500);
    }

    @Test
    public void aSecondSuspensionKeepsWhereTheDeferredStreamStarts() throws Exception {
        show(config(base + "a.wav", "autoPlay", false));
        exo("seekTo", 4000);
        exo("hidePlayer");
        exo("setStream", base + "b.wav", 1000, new JSONObject());
        exo("pause");
        exo("showPlayer");
        // The engine still holds a.wav at 4000: a second suspension must not take that.
        exo("hidePlayer");
        exo("showPlayer");
        // After the second hide and show, the position stays at the deferred 1000 rather than
        // 4000.
        assertEquals(1000, position());
        exo("play");
        assertTrue(waitPlayback(3));
        // Playing from 1000 stays below 3000 within the wait; a start at 4000 would not.
        assertTrue(position() < 3000);
    }

    @Test
    public void aStreamDeferredToItsStartIsAtZeroNotWhereTheOldOneWas() throws Exception {
        show(config(base + "a.wav", "autoPlay", false));
        exo("seekTo", 4000);
        exo("hidePlayer");
        exo("setStream", base + "b.wav", 0, new JSONObject());
        // A deferred start of 0 is kept as 0, so seekBy 500 lands on 500, not 4500.
        assertEquals(0, position());
        assertEquals(500, answer(exo("seekBy", 500)).getLong("position"));
    }

    @Test
    public void deviceTierFollowsMemoryAndCoresAndIsCachedOnceKnown() throws Exception {
        // The static tier cache is reached by reflection and cleared, so each detect computes
        // anew.
        Field cached = DevicePerformance.class.getDeclaredField("cachedTier");
        cached.setAccessible(true);
        Context app = host.activity().getApplicationContext();
        cached.set(null, null);
        // With no ActivityManager, detect falls back to MEDIUM and leaves the cache empty.
        Context noManager = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return null;
            }
        };
        assertEquals(DevicePerformance.Tier.MEDIUM, DevicePerformance.detect(noManager));
        assertNull(cached.get(null));

        // The tier also depends on this machine's core count, so the expected values are derived
        // from it.
        int cores = Runtime.getRuntime().availableProcessors();
        assertEquals(DevicePerformance.Tier.LOW, tier(app, cached, 1200));
        // At 2499 MB, two or fewer cores give LOW; more give MEDIUM.
        assertEquals(cores <= 2 ? DevicePerformance.Tier.LOW : DevicePerformance.Tier.MEDIUM, tier(app, cached, 2499));
        // From 2500 MB up: LOW at two or fewer cores, MEDIUM at three to five, HIGH at six or
        // more.
        DevicePerformance.Tier big = cores <= 2 ? DevicePerformance.Tier.LOW
                : cores < 6 ? DevicePerformance.Tier.MEDIUM : DevicePerformance.Tier.HIGH;
        assertEquals(big, tier(app, cached, 2500));
        setMemory(app, 512);
        // Once a tier is cached, a later drop to 512 MB does not change it.
        assertEquals(big, DevicePerformance.detect(app));
        // Clears the cache so later detect calls start uncached.
        cached.set(null, null);
    }

    /**
     * Each call clears the cache first, so the memory just set decides the tier.
     */
    private DevicePerformance.Tier tier(Context app, Field cached, long megabytes) throws Exception {
        cached.set(null, null);
        setMemory(app, megabytes);
        return DevicePerformance.detect(app);
    }

    private void setMemory(Context app, long megabytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // The long parameter matters: 2500 MB is 2,621,440,000 bytes, past the int range.
        info.totalMem = megabytes * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void resizeGivesFullSizeOnlyForZeroByZeroAndTruncatesPixels() {
        // The arguments act as top, left, width and height. Only a 0 by 0 size gives MATCH_PARENT,
        // and then the margins are 0 even though 5, 5 is passed.
        FrameLayout.LayoutParams full = new LayoutProvider().resizePlayer(5, 5, 0, 0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.height);
        assertEquals(0, full.leftMargin);
        // A zero height alone is not full size. Pixels are truncated: 100.9 becomes 100, 20.5
        // becomes 20 and 10.9 becomes 10.
        FrameLayout.LayoutParams box = new LayoutProvider().resizePlayer(10.9, 20.5, 100.9, 0);
        assertEquals(100, box.width);
        assertEquals(0, box.height);
        assertEquals(20, box.leftMargin);
        assertEquals(10, box.topMargin);
    }

    @Test
    public void theSpinnerIsOneViewKeptInFrontOnceTheLayoutExists() {
        LayoutProvider provider = new LayoutProvider();
        // Before any main layout exists, showSpinner creates none.
        provider.showSpinner(host.activity());
        assertNull(provider.getExistingMainLayout());
        FrameLayout main = provider.getMainLayout(host.activity());
        provider.showSpinner(host.activity());
        main.addView(new View(host.activity()));
        provider.showSpinner(host.activity());
        // Repeated showSpinner calls keep a single spinner, moved in front of the view added after
        // it.
        assertEquals(2, main.getChildCount());
        ProgressBar spinner = (ProgressBar) main.getChildAt(1);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(36, spinner.getLayoutParams().width);
        provider.hideSpinner();
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void theErrorCardShowsTheLatestMessageForFourAndAHalfSeconds() {
        LayoutProvider provider = new LayoutProvider();
        FrameLayout main = provider.getMainLayout(host.activity());
        ((ViewGroup) host.activity().findViewById(android.R.id.content)).addView(main);
        provider.showError(host.activity(), "first");
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        provider.showError(host.activity(), "second");
        // The second message reuses the one card and replaces its text.
        assertEquals(1, main.getChildCount());
        FrameLayout card = (FrameLayout) main.getChildAt(0);
        assertEquals("second", ((TextView) card.getChildAt(0)).getText().toString());
        // The hide timer restarts with the second message: visible 4000 ms later, gone after 600
        // more, past 4500.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, card.getVisibility());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, card.getVisibility());
    }
}
