package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ExoPlayerPlugin service: builds mkPlayer on show and hands every later command and app
 * lifecycle change to it on the UI thread, where mkPlayer keeps all its state.
 */
public class Plugin extends CordovaPlugin {
    private static final String TAG = mkPlayer.TAG;
    /**
     * Used for lifecycle calls when there is no activity to post through.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * The actions that need a player. Anything else but show answers INVALID_ACTION, with or
     * without a player.
     */
    private static final List<String> COMMANDS = Arrays.asList("setStream", "resize", "aspectRatio",
            "hidePlayer", "showPlayer", "play", "pause", "playPause", "stop", "seekTo", "seekBy", "getState",
            "getDuration", "getCurrentPosition", "getSubtitlesList", "getAudiosList", "selectSubtitle",
            "selectAudio", "setSubtitleStyle", "close");
    private volatile mkPlayer player;

    private void sendOk(CallbackContext callbackContext, JSONObject payload) {
        new CallbackResponse(callbackContext).send(PluginResult.Status.OK, payload, false);
    }

    private void sendError(CallbackContext callbackContext, String action, Throwable error) {
        // The text sent to JavaScript and the log line both pass through mkPlayer's sanitiser, so
        // stream URLs in exception messages are reduced to their host.
        String safeMessage = sanitizeBridgeText(error.getMessage(), action);
        Log.e(TAG, action + " failed: " + safeMessage + " [" + error.getClass().getSimpleName() + "]");
        callbackContext.error(safeMessage);
    }

    /**
     * A null message maps to "<action> failed", so callers always get a non-null message.
     */
    private String sanitizeBridgeText(String text, String action) {
        if (text == null) return action + " failed";
        return mkPlayer.sanitizeDiagnosticText(text);
    }

    private interface UiPlayerAction {
        void run(mkPlayer player) throws Exception;
    }

    /**
     * Runs the action on the UI thread against the current player. No player, or one that is
     * released, answers an error; a throwing action answers its sanitised message.
     */
    private void runUiPlayer(final String action, final CallbackContext callbackContext, final UiPlayerAction playerAction) {
        Activity activity = cordova.getActivity();
        if (!isActivityUsable(activity)) {
            callbackContext.error("Activity is not available");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mkPlayer currentPlayer = player;
                    if (currentPlayer == null || currentPlayer.isReleased()) {
                        callbackContext.error("Exo player is not available");
                        return;
                    }
                    playerAction.run(currentPlayer);
                } catch (Throwable error) {
                    sendError(callbackContext, action, error);
                }
            }
        });
    }

    /**
     * A finishing or destroyed activity cannot host the player views, so commands and show fail
     * immediately.
     */
    private boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A reusable player given a url takes the new callback and stream, is shown again and keeps
     * autoPlay; otherwise the old one is closed and a new one built. mkPlayer answers the show
     * callback itself: the START event, then NO_RESULT with keepCallback from openEventChannel, so
     * nothing more is sent here on success.
     */
    private void show(final JSONArray data, final CallbackContext callbackContext) {
        final Activity activity = cordova.getActivity();
        if (!isActivityUsable(activity)) {
            callbackContext.error("Activity is not available");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mkPlayer nextPlayer = null;
                try {
                    // A poisoned engine stays poisoned until the process restarts; its status says why.
                    if (!mkPlayer.isProcessEngineHealthy()) {
                        new CallbackResponse(callbackContext).send(PluginResult.Status.ERROR,
                                mkPlayer.processEngineStatus("show_refused"), false);
                        return;
                    }
                    Configuration config = new Configuration(data.optJSONObject(0));
                    mkPlayer currentPlayer = player;
                    if (currentPlayer != null && config.getUri() != null && currentPlayer.canReuse(config) && currentPlayer.ownsActivity(activity)) {
                        currentPlayer.replaceEventCallback(callbackContext);
                        currentPlayer.openEventChannel();
                        currentPlayer.setStream(config.getUri(), config.getController(), config.getSeekTo());
                        currentPlayer.showPlayer(webView);
                        if (!config.autoPlay()) currentPlayer.playerPause();
                        return;
                    }
                    player = null;
                    if (currentPlayer != null) currentPlayer.close();
                    nextPlayer = new mkPlayer(config, activity, callbackContext, webView);
                    player = nextPlayer;
                    nextPlayer.createPlayer(webView);
                    nextPlayer.openEventChannel();
                } catch (Throwable error) {
                    // A partly built player is withdrawn and released without a final NO_RESULT,
                    // so the error below is the answer the show callback gets.
                    if (nextPlayer != null) {
                        if (player == nextPlayer) player = null;
                        nextPlayer.abandonEventCallback();
                        nextPlayer.close();
                    }
                    sendError(callbackContext, "show", error);
                }
            }
        });
    }

    private JSONObject dataAnswer(long value) {
        JSONObject response = new JSONObject();
        try { response.put("data", value); } catch (JSONException ignored) {}
        return response;
    }

    /**
     * Runs one command on the UI thread and returns its answer: the player's data for queries and
     * seeks, otherwise commandAck with the action name (or "deferred" for a stream that waits for
     * its surface).
     */
    private JSONObject command(String action, JSONArray data, mkPlayer current) {
        switch (action) {
            case "setStream":
                current.setStream(Uri.parse(data.optString(0).trim()), data.optJSONObject(2), data.optLong(1, 0));
                return current.commandAck(current.isStreamDeferred() ? "deferred" : action);
            case "resize":
                // optDouble yields NaN for a missing index, and NaN is passed through as is.
                current.resizeDialog(data.optDouble(0), data.optDouble(1), data.optDouble(2), data.optDouble(3));
                break;
            case "aspectRatio":
                current.selectAspect(data.optInt(0));
                break;
            case "hidePlayer":
                current.hidePlayer(webView);
                break;
            case "showPlayer":
                current.showPlayer(webView);
                break;
            case "play":
                current.playerPlay();
                break;
            case "pause":
                current.playerPause();
                break;
            case "playPause":
                current.playPause();
                break;
            case "stop":
                current.stop();
                break;
            case "seekTo":
                return current.seekTo(data.optLong(0, 0));
            case "seekBy":
                return current.seekBy(data.optLong(0, 0));
            case "getState":
                return current.getPlayerState();
            case "getDuration":
                return dataAnswer(current.getDuration());
            case "getCurrentPosition":
                return dataAnswer(current.getCurrentPosition());
            case "getSubtitlesList":
                return current.getSubtitlesList();
            case "getAudiosList":
                return current.getAudiosList();
            case "selectSubtitle":
                // mkPlayer turns subtitles off for "-1".
                current.selectSubtitle(data.optString(0));
                break;
            case "selectAudio":
                current.selectAudio(data.optString(0));
                break;
            case "setSubtitleStyle":
                // Defaults apply when the colour or size argument is missing.
                current.setSubtitleStyle(data.optString(0, "white"), data.optString(1, "26px"));
                break;
            case "close":
                // Unpublished first, so every later command answers that there is no player.
                player = null;
                current.close();
                break;
            default:
                throw new IllegalArgumentException("Unknown action " + action);
        }
        return current.commandAck(action);
    }

    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
        try {
            if ("show".equals(action)) {
                show(data, callbackContext);
                return true;
            }
            if (!COMMANDS.contains(action)) {
                new CallbackResponse(callbackContext).send(PluginResult.Status.INVALID_ACTION, false);
                return true;
            }
            // A blank URL is rejected before any player is looked up.
            if ("setStream".equals(action) && data.optString(0, "").trim().isEmpty()) {
                callbackContext.error("Missing stream URL");
                return true;
            }
            runUiPlayer(action, callbackContext, new UiPlayerAction() {
                @Override
                public void run(mkPlayer current) {
                    sendOk(callbackContext, command(action, data, current));
                }
            });
            return true;
        } catch (Throwable e) {
            sendError(callbackContext, action, e);
            return true;
        }
    }

    /**
     * Runs a lifecycle step on the UI thread when there is a player. A failure is only logged:
     * there is no callback to answer.
     */
    private void runLifecycle(final String name, final UiPlayerAction step) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                mkPlayer currentPlayer = player;
                if (currentPlayer == null) return;
                try {
                    step.run(currentPlayer);
                } catch (Throwable error) {
                    Log.e(TAG, name + " failed: " + sanitizeBridgeText(error.getMessage(), name));
                }
            }
        };
        Activity activity = cordova.getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        } else {
            MAIN_HANDLER.post(task);
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        runLifecycle("onPause", new UiPlayerAction() {
            @Override
            public void run(mkPlayer current) {
                current.onPause();
            }
        });
    }

    @Override
    public void onResume(boolean multitasking) {
        runLifecycle("onResume", new UiPlayerAction() {
            @Override
            public void run(mkPlayer current) {
                current.onResume();
            }
        });
    }

    /**
     * The page is reloading, so its callback is gone: the player is dropped without a final
     * answer.
     */
    @Override
    public void onReset() {
        runLifecycle("onReset", new UiPlayerAction() {
            @Override
            public void run(mkPlayer current) {
                player = null;
                current.abandonEventCallback();
                current.close();
            }
        });
    }

    @Override
    public void onDestroy() {
        runLifecycle("onDestroy", new UiPlayerAction() {
            @Override
            public void run(mkPlayer current) {
                player = null;
                current.close();
            }
        });
    }
}
