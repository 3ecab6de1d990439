/*
 * Routes JavaScript bridge actions to a single VLCPlayer and runs every player call on the UI
 * thread. The show and close actions release whichever player is current or still being destroyed
 * before they build a new one or report a status. The showGeneration counter is bumped by show,
 * close and lifecycle teardown. Queued commands and late destroy callbacks compare it to the value
 * they captured and back off if it has moved. Most commands pass through runUiPlayer, which
 * rejects them when there is no player, when they were superseded, or when the player reports
 * itself unhealthy. The pause, reset and destroy lifecycle callbacks tear the player down, and
 * only destroy also releases the library.
 */
package com.ellaTro;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.galrezo.cordova.plugins.mkEXO.CallbackResponse;
import com.galrezo.cordova.plugins.mkEXO.Configuration;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class Plugin extends CordovaPlugin {
    /**
     * Log tag for sendError, which only writes when a Throwable accompanies the message.
     */
    private static final String TAG = "MaxPlayerVLC";
    /**
     * Main-looper handler used when close has no activity, and when lifecycle teardown is entered
     * off the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * The player that commands target. It is published before createPlayer runs and cleared again
     * if creation throws while it is still the current value.
     */
    private volatile VLCPlayer player;
    /**
     * A player whose destroy has started but not completed. A show, close or teardown that arrives
     * meanwhile picks it up again instead of seeing no player.
     */
    private volatile VLCPlayer closingPlayer;
    /**
     * Incremented by show, close and teardownForLifecycle. runUiPlayer captures it on the calling
     * thread and checks it again on the UI thread, so an intervening show or close marks queued
     * commands as superseded.
     */
    private final AtomicInteger showGeneration = new AtomicInteger();

    private void sendOk(CallbackContext callbackContext) {
        new CallbackResponse(callbackContext).send(PluginResult.Status.OK, false);
    }

    private void sendOk(CallbackContext callbackContext, JSONObject payload) {
        new CallbackResponse(callbackContext).send(PluginResult.Status.OK, payload, false);
    }

    /**
     * Both the message and the throwable detail pass through sanitizeBridgeText. Only the
     * sanitized message reaches JavaScript, while the exception class and detail go only to the
     * log.
     */
    private void sendError(CallbackContext callbackContext, String message, Throwable error) {
        String safeMessage = sanitizeBridgeText(message);
        if (error != null) {
            Log.e(TAG, safeMessage + " [" + error.getClass().getSimpleName() + "] " + sanitizeBridgeText(error.getMessage()));
        }
        callbackContext.error(safeMessage);
    }

    private String sanitizeBridgeText(String text) {
        // A null text, such as an exception with no message, becomes a fixed generic string;
        // anything else goes through VLCPlayer.sanitizeTelemetryDetail.
        if (text == null) return "VLC operation failed";
        return VLCPlayer.sanitizeTelemetryDetail(text);
    }

    /**
     * Work run on the UI thread against the live player. It may throw because runUiPlayer catches
     * any Throwable and reports it as "<action> failed".
     */
    private interface UiPlayerAction {
        void run(VLCPlayer player) throws Exception;
    }

    /**
     * The generation is read before the post, not inside it. For example, getState queued at
     * generation 3 followed by close (which makes it 4) fails with "superseded" instead of
     * querying a released player.
     */
    private void runUiPlayer(String action, CallbackContext callbackContext, UiPlayerAction playerAction) {
        Activity activity = cordova.getActivity();
        int generation = showGeneration.get();
        if (!isActivityUsable(activity)) {
            callbackContext.error("Activity is not available");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    VLCPlayer currentPlayer = player;
                    if (currentPlayer == null || generation != showGeneration.get()) {
                        callbackContext.error("VLC command was superseded");
                        return;
                    }
                    // Because && binds tighter than ||, each of hidePlayer and showPlayer is
                    // paired with its own queueing check. These two may proceed even when the
                    // player is not healthy for commands.
                    boolean queueableCommand = "hidePlayer".equals(action) && currentPlayer.canQueueHideCommand()
                            || "showPlayer".equals(action) && currentPlayer.canQueueShowCommand();
                    // The six status queries always run. Other commands on an unhealthy player get
                    // an ERROR carrying the teardown status if teardown is unsafe, and the busy
                    // status otherwise.
                    if (!currentPlayer.isHealthyForCommands() && !isStatusAction(action) && !queueableCommand) {
                        JSONObject status = currentPlayer.isTeardownUnsafe() ? currentPlayer.getTeardownStatus() : currentPlayer.getCommandBusyStatus();
                        new CallbackResponse(callbackContext).send(PluginResult.Status.ERROR, status, false);
                        return;
                    }
                    // Each action sends its own success response; only thrown errors are reported
                    // here.
                    playerAction.run(currentPlayer);
                } catch (Throwable error) {
                    sendError(callbackContext, action + " failed", error);
                }
            }
        });
    }

    /**
     * Read-only queries that are allowed through runUiPlayer regardless of player health.
     */
    private boolean isStatusAction(String action) {
        return "getState".equals(action) || "isPlaying".equals(action) || "getDuration".equals(action)
                || "getCurrentPosition".equals(action) || "getSubtitlesList".equals(action) || "getAudiosList".equals(action);
    }

    private boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A null player counts as success, so a show with no earlier player proceeds to creation.
     */
    private boolean cleanupViews(VLCPlayer releasedPlayer) {
        return releasedPlayer == null || releasedPlayer.cleanupViews();
    }

    /**
     * Runs on the UI thread, either directly from show or from the old player's destroy callback.
     * The generation check comes first so that a request overtaken by a newer show or close
     * answers NO_RESULT and builds nothing.
     */
    private void createPlayerAfterRelease(final int generation, final JSONArray data,
                                          final CallbackContext callbackContext,
                                          VLCPlayer releasedPlayer) {
        if (generation != showGeneration.get()) {
            new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, false);
            return;
        }
        // No new player is built while old views could not be removed or the engine is unhealthy.
        // The error status comes from the released player's teardown status, or is assembled when
        // there was none.
        if (!cleanupViews(releasedPlayer) || !VLCPlayer.isEngineHealthy()) {
            JSONObject status = releasedPlayer == null ? new JSONObject() : releasedPlayer.getTeardownStatus();
            // With no released player there is no teardown status, so the failure fields are
            // filled in by hand; put failures are ignored because a partial status is still sent.
            if (releasedPlayer == null) {
                try {
                    status.put("releaseHealthy", false);
                    status.put("engineHealthy", VLCPlayer.isEngineHealthy());
                    status.put("detachConfirmed", false);
                    status.put("failure", "vlc_engine_unhealthy");
                } catch (Exception ignored) { }
            }
            new CallbackResponse(callbackContext).send(PluginResult.Status.ERROR, status, false);
            return;
        }
        VLCPlayer nextPlayer = null;
        try {
            AppCompatActivity activity = cordova.getActivity();
            if (!isActivityUsable(activity)) {
                callbackContext.error("Activity is not available");
                return;
            }

            // The configuration comes from the object at argument index 0.
            Configuration config = new Configuration(data.optJSONObject(0));
            nextPlayer = new VLCPlayer(config, activity, callbackContext, webView);
            nextPlayer.setTracksCallback(callbackContext);
            // The field is set before createPlayer so the player is reachable as soon as it
            // starts. The catch block clears it only if no newer player has replaced it.
            player = nextPlayer;
            nextPlayer.createPlayer(webView);
            new CallbackResponse(callbackContext).send(PluginResult.Status.OK, true);
        } catch (Throwable error) {
            // If the constructor itself threw there is nothing to abort, so the error is sent at
            // once.
            if (nextPlayer == null) {
                sendError(callbackContext, "show failed", error);
                return;
            }
            if (player == nextPlayer) player = null;
            final VLCPlayer failedPlayer = nextPlayer;
            // For a partly built player, the error is sent only after abortInitialization calls
            // back and its views are cleaned up.
            nextPlayer.abortInitialization(new Runnable() {
                @Override
                public void run() {
                    cleanupViews(failedPlayer);
                    sendError(callbackContext, "show failed", error);
                }
            });
        }
    }

    /**
     * The generation is incremented on the calling thread, so commands already queued for the old
     * player are rejected as superseded even before the UI thread runs this.
     */
    private void show(final JSONArray data, final CallbackContext callbackContext) {
        final int generation = showGeneration.incrementAndGet();
        final Activity activity = cordova.getActivity();
        if (!isActivityUsable(activity)) {
            callbackContext.error("Activity is not available");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Falling back to closingPlayer makes a show that arrives mid-close wait for
                    // that player's destroy, rather than creating a second player alongside it.
                    final VLCPlayer releasedPlayer = player != null ? player : closingPlayer;
                    player = null;
                    if (releasedPlayer == null) {
                        createPlayerAfterRelease(generation, data, callbackContext, null);
                        return;
                    }
                    closingPlayer = releasedPlayer;
                    releasedPlayer.destroy(false, new Runnable() {
                        @Override
                        public void run() {
                            // Cleared only if it is still this player, since a later request may
                            // have put a different one there.
                            if (closingPlayer == releasedPlayer) closingPlayer = null;
                            createPlayerAfterRelease(generation, data, callbackContext, releasedPlayer);
                        }
                    });
                } catch (Throwable e) {
                    sendError(callbackContext, "show failed", e);
                }
            }
        });
    }

    /**
     * Always returns true, including for unknown actions, which are reported through the callback
     * as INVALID_ACTION. Any synchronous throw becomes "<action> failed".
     */
    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
        try {
            if ("show".equals(action)) {
                show(data, callbackContext);
                return true;
            }

            // A static setting applied without a player, so it bypasses runUiPlayer. It defaults
            // to "default".
            if ("setAudioOutputMode".equals(action)) {
                VLCPlayer.setAudioOutputMode(data.optString(0, "default"));
                sendOk(callbackContext);
                return true;
            }

            if ("setStream".equals(action)) {
                // The URL is trimmed and required, and a blank one is rejected before any UI work.
                // startAt defaults to 0, and the context is null unless index 2 holds an object.
                final String streamUrl = data.optString(0, "").trim();
                if (streamUrl.isEmpty()) {
                    callbackContext.error("Missing stream URL");
                    return true;
                }
                final long startAt = data.optLong(1, 0);
                final JSONObject context = data.optJSONObject(2);
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        player.setStream(Uri.parse(streamUrl), context, startAt);
                        sendOk(callbackContext);
                    }
                });
                return true;
            }

            if ("resize".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        // optDouble yields NaN for a missing index, so all four values should be
                        // supplied.
                        player.resizeDialog(data.optDouble(0), data.optDouble(1), data.optDouble(2), data.optDouble(3));
                        sendOk(callbackContext);
                    }
                });
                return true;
            }

            if ("createBg".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        player.createBg(data.optDouble(0), data.optDouble(1), data.optDouble(2), data.optDouble(3));
                        sendOk(callbackContext);
                    }
                });
                return true;
            }

            if ("hidePlayer".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(final VLCPlayer player) {
                        // Both outcomes are sent as OK with the teardown status, and the hidden
                        // flag tells them apart: true from the first callback and false from the
                        // second.
                        player.hidePlayerAsync(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject status = player.getTeardownStatus();
                                try { status.put("hidden", true); } catch (Exception ignored) { }
                                sendOk(callbackContext, status);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                JSONObject status = player.getTeardownStatus();
                                try { status.put("hidden", false); } catch (Exception ignored) { }
                                sendOk(callbackContext, status);
                            }
                        });
                    }
                });
                return true;
            }

            if ("showPlayer".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        // Unlike hidePlayer, a failed surface attach is reported as an error
                        // string.
                        player.showPlayerAsync(new Runnable() {
                            @Override
                            public void run() {
                                sendOk(callbackContext);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                callbackContext.error("VLC surface attach failed");
                            }
                        });
                    }
                });
                return true;
            }

            if ("aspectRatio".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        player.applyAspectRatio(data.optString(0));
                        sendOk(callbackContext);
                    }
                });
                return true;
            }

            if ("getDuration".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) throws Exception {
                        JSONObject response = new JSONObject();
                        // The value is wrapped under the "data" key; getCurrentPosition uses the
                        // same shape.
                        response.put("data", player.getDuration());
                        sendOk(callbackContext, response);
                    }
                });
                return true;
            }

            if ("getCurrentPosition".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) throws Exception {
                        JSONObject response = new JSONObject();
                        response.put("data", player.getCurrentPosition());
                        sendOk(callbackContext, response);
                    }
                });
                return true;
            }

            if ("stop".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(final VLCPlayer player) {
                        // Both completions answer OK, but only the second carries the teardown
                        // status.
                        player.stop(new Runnable() {
                            @Override
                            public void run() {
                                sendOk(callbackContext);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                sendOk(callbackContext, player.getTeardownStatus());
                            }
                        });
                    }
                });
                return true;
            }

            if ("seekTo".equals(action)) {
                // A missing or non-numeric position becomes 0.
                final long seek = data.optLong(0, 0);
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        player.seekTo(seek);
                        sendOk(callbackContext);
                    }
                });
                return true;
            }

            if ("getState".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        sendOk(callbackContext, player.getPlayerState());
                    }
                });
                return true;
            }

            if ("isPlaying".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) throws Exception {
                        JSONObject response = new JSONObject();
                        response.put("isPlaying", player.isPlaying());
                        sendOk(callbackContext, response);
                    }
                });
                return true;
            }

            if ("getSubtitlesList".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        sendOk(callbackContext, player.getSubtitles());
                    }
                });
                return true;
            }

            if ("getAudiosList".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        sendOk(callbackContext, player.getAudios());
                    }
                });
                return true;
            }

            if ("selectSubtitle".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        player.selectSubtitle(data.optString(0));
                        sendOk(callbackContext);
                    }
                });
                return true;
            }

            if ("selectAudio".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        player.selectAudio(data.optString(0));
                        sendOk(callbackContext);
                    }
                });
                return true;
            }

            if ("setSubtitleStyle".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        // The defaults are "white" and "26px" when the arguments are missing.
                        player.setSubtitleStyle(data.optString(0, "white"), data.optString(1, "26px"));
                        sendOk(callbackContext);
                    }
                });
                return true;
            }

            if ("play".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        player.play();
                        sendOk(callbackContext);
                    }
                });
                return true;
            }

            if ("pause".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        player.pause();
                        sendOk(callbackContext);
                    }
                });
                return true;
            }

            if ("playPause".equals(action)) {
                runUiPlayer(action, callbackContext, new UiPlayerAction() {
                    @Override
                    public void run(VLCPlayer player) {
                        player.playPause();
                        sendOk(callbackContext);
                    }
                });
                return true;
            }

            // Close bypasses runUiPlayer, so it works with no player or an unhealthy one. The
            // generation bump makes queued commands and pending show rebuilds stand down. When
            // there is no activity it falls back to the main handler instead of failing, unlike
            // show.
            if ("close".equals(action)) {
                final int generation = showGeneration.incrementAndGet();
                final Activity activity = cordova.getActivity();
                Runnable closeTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final VLCPlayer releasedPlayer = player != null ? player : closingPlayer;
                            player = null;
                            // With nothing to release, close still succeeds with a status
                            // assembled here, where releaseHealthy mirrors the current engine
                            // health.
                            if (releasedPlayer == null) {
                                JSONObject status = new JSONObject();
                                status.put("releaseHealthy", VLCPlayer.isEngineHealthy());
                                status.put("detachConfirmed", true);
                                status.put("viewRemoved", true);
                                status.put("engineHealthy", VLCPlayer.isEngineHealthy());
                                sendOk(callbackContext, status);
                                return;
                            }
                            closingPlayer = releasedPlayer;
                            releasedPlayer.destroy(false, new Runnable() {
                                @Override
                                public void run() {
                                    if (closingPlayer == releasedPlayer) closingPlayer = null;
                                    // Views are removed only if nothing newer has bumped the
                                    // generation since this close. Otherwise they are left alone
                                    // and viewRemoved reports false.
                                    boolean viewRemoved = generation == showGeneration.get() && cleanupViews(releasedPlayer);
                                    JSONObject status = releasedPlayer.getTeardownStatus();
                                    try { status.put("viewRemoved", viewRemoved); } catch (Exception ignored) { }
                                    sendOk(callbackContext, status);
                                }
                            });
                        } catch (Throwable e) {
                            sendError(callbackContext, "close failed", e);
                        }
                    }
                };
                if (activity != null) {
                    activity.runOnUiThread(closeTask);
                } else {
                    MAIN_HANDLER.post(closeTask);
                }
                return true;
            }

            new CallbackResponse(callbackContext).send(PluginResult.Status.INVALID_ACTION, false);
            return true;
        } catch (Throwable e) {
            sendError(callbackContext, action + " failed", e);
            return true;
        }
    }

    private void teardownForLifecycle(final boolean releaseLib) {
        // Called off the main looper, it reposts itself so that the field updates and destroy
        // always happen on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    teardownForLifecycle(releaseLib);
                }
            });
            return;
        }
        // The generation bump makes queued commands and pending show rebuilds stand down, exactly
        // as close does.
        final int generation = showGeneration.incrementAndGet();
        final VLCPlayer releasedPlayer = player != null ? player : closingPlayer;
        player = null;
        if (releasedPlayer == null) {
            // Only onDestroy passes releaseLib as true, and then the library is released even when
            // no player exists.
            if (releaseLib) VLCPlayer.releaseLibVLC();
            return;
        }
        closingPlayer = releasedPlayer;
        releasedPlayer.destroy(releaseLib, new Runnable() {
            @Override
            public void run() {
                if (closingPlayer == releasedPlayer) closingPlayer = null;
                // As in close, views are cleaned only if no newer request has bumped the
                // generation meanwhile.
                if (generation == showGeneration.get()) cleanupViews(releasedPlayer);
            }
        });
    }

    @Override
    public void onResume(boolean multitasking) {
        // Nothing to restore on resume.
    }

    @Override
    public void onPause(boolean multitasking) {
        // Pausing tears down the player but keeps the library. With no usable activity, teardown
        // is called directly, and it reposts itself if this is not the main thread.
        Activity activity = cordova.getActivity();
        if (isActivityUsable(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    teardownForLifecycle(false);
                }
            });
        } else {
            teardownForLifecycle(false);
        }
    }

    @Override
    public void onDestroy() {
        // Only a non-null activity is required here, so a finishing activity still gets the post.
        // The teardown also releases the library.
        Activity activity = cordova.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    teardownForLifecycle(true);
                }
            });
        } else {
            teardownForLifecycle(true);
        }
    }

    @Override
    public void onReset() {
        // Same as onPause, except it checks only for a null activity.
        Activity activity = cordova.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    teardownForLifecycle(false);
                }
            });
        } else {
            teardownForLifecycle(false);
        }
    }
}
