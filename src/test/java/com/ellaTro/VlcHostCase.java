package com.ellaTro;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ellaTro.example.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Shared set-up of the MaxPlayerVLC tests: boots the example app, calls actions through its Cordova
 * host, and afterwards destroys the app and puts back what tests change process-wide (the stand-in's
 * hooks, VLCPlayer's engine health and audio output), since Robolectric keeps static state between tests.
 */
public abstract class VlcHostCase {
    static final String SERVICE = "MaxPlayerVLC";
    static final String URL = "http://127.0.0.1:8000/tone.wav";
    Host host;

    @Before
    public void boot() {
        host = new Host(false);
        host.boot();
    }

    @After
    public void restore() throws Exception {
        MediaPlayer.setTestTracks(null, null);
        MediaPlayer.blockReleaseUntil(null);
        MediaPlayer.setSurfaceCallbacksEnabled(true);
        // Releases this test's player and libVLC, so none fires events into the next test.
        if (!host.activity().isDestroyed()) host.lifecycle("destroy");
        host.waitFor(30000, () -> LibVLC.liveCount() == 0);
        for (String flag : new String[]{"processEngineHealthy", "processReleaseHealthy", "processDetachConfirmed"}) {
            setStatic(flag, true);
        }
        setStatic("processFailure", null);
        setStatic("audioOutputMode", "default");
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = VLCPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Calls an action with the given arguments and runs the main looper briefly; returns the call's index. */
    int call(String action, Object... args) throws Exception {
        int index = host.call(SERVICE, action, new JSONArray(args));
        host.waitMs(20);
        return index;
    }

    /** Shows the test stream with extra config keys given as "key", value pairs. */
    int show(Object... keysAndValues) throws Exception {
        JSONObject config = new JSONObject().put("url", URL);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return call("show", config);
    }

    /** The last result of a call, waiting for the first one (release runs on wall time). */
    Host.Result last(final int index) throws Exception {
        assertTrue("no answer to call " + index, host.waitFor(30000, () -> !host.resultsOf(index).isEmpty()));
        List<Host.Result> results = host.resultsOf(index);
        return results.get(results.size() - 1);
    }

    JSONObject answer(int index) throws Exception {
        return new JSONObject(last(index).message);
    }

    /** The answer's status and message as one string, such as "ERROR \"Missing stream URL\"". */
    String said(int index) throws Exception {
        Host.Result result = last(index);
        return result.status + " " + result.message;
    }

    /** How many answers of one call carry the given eventType. */
    int eventCount(int index, String type) throws Exception {
        int count = 0;
        for (Host.Result result : host.resultsOf(index)) {
            if (result.message.contains("\"eventType\":\"" + type + "\"")) count++;
        }
        return count;
    }

    boolean isPlaying() throws Exception {
        return answer(call("isPlaying")).getBoolean("isPlaying");
    }

    /** The parent that holds the WebView and the player's views. */
    ViewGroup stage() {
        return (ViewGroup) host.activity().getAppView().getView().getParent();
    }

    /** The players' overlays (layouts holding libVLC's video layout) beside the WebView. */
    List<View> overlays() {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < stage().getChildCount(); i++) {
            View child = stage().getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0
                    && ((ViewGroup) child).getChildAt(0) instanceof VLCVideoLayout) {
                found.add(child);
            }
        }
        return found;
    }

    /** The first overlay, or null. */
    View overlay() {
        return overlays().isEmpty() ? null : overlays().get(0);
    }

    /** The stand-in MediaPlayer of the plug-in's current player. */
    MediaPlayer engine() throws Exception {
        return (MediaPlayer) field(field(host.plugin(SERVICE), "player"), "mediaPlayer");
    }
}
