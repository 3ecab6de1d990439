/*
 * Checks two paths that MaxPlayerVLC's jobs depend on. In the first, a native release that never
 * completes marks the engine unhealthy for later shows. In the second, a surface attach that never
 * confirms leaves commands answered as busy or queued until it fails.
 */
package com.ellaTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.MediaPlayer;

/** The paths MaxPlayerVLC's jobs rest on: release timeout, busy player, queued hide. */
@RunWith(RobolectricTestRunner.class)
public class VlcPathsTest extends VlcHostCase {

    @Test
    public void releaseTimeoutPoisonsEngineAndNextShowAnswersStatus() throws Exception {
        show();
        CountDownLatch stuck = new CountDownLatch(1);
        // Release now blocks until the latch counts down, so close cannot confirm it.
        MediaPlayer.blockReleaseUntil(stuck);
        try {
            JSONObject status = answer(call("close"));
            assertEquals("release_unconfirmed", status.getString("state"));
            assertFalse(status.getBoolean("releaseHealthy"));
            assertFalse(status.getBoolean("engineHealthy"));
            assertEquals("native_release_unconfirmed", status.getString("failure"));
            // A show after the failed release is refused with an error reporting engineHealthy
            // false.
            int next = show();
            assertEquals("ERROR", last(next).status);
            assertFalse(answer(next).getBoolean("engineHealthy"));
        } finally {
            // Frees the blocked release so that restore() can see libVLC's live count reach zero.
            stuck.countDown();
        }
    }

    @Test
    public void surfaceChangeMakesPlayerBusyAndQueuesHide() throws Exception {
        show();
        call("hidePlayer");
        // With surface callbacks off, showPlayer's attach never confirms and the player stays in
        // the "showing" state.
        MediaPlayer.setSurfaceCallbacksEnabled(false);
        int showPlayer = call("showPlayer");
        JSONObject busy = answer(call("play"));
        assertEquals("showing", busy.getString("state"));
        assertTrue(busy.getBoolean("busy"));
        assertEquals("OK", last(call("getState")).status);
        // A hide sent while the player is busy is queued, so it has no answer yet.
        int hide = call("hidePlayer");
        assertTrue(host.resultsOf(hide).isEmpty());
        MediaPlayer.setSurfaceCallbacksEnabled(true);
        // Over 3 s of wall time passes the attach deadline: showPlayer fails first and the queued
        // hide runs after it.
        host.waitMs(3100);
        assertEquals("ERROR \"VLC surface attach failed\"", said(showPlayer));
        assertTrue(answer(hide).getBoolean("hidden"));
        assertTrue(host.results.indexOf(last(showPlayer)) < host.results.indexOf(last(hide)));
    }
}
