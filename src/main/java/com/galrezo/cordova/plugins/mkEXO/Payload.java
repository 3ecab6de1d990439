package com.galrezo.cordova.plugins.mkEXO;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the event objects mkPlayer sends on the show callback. Each carries its eventType and
 * the player's state (playbackState, playWhenReady, position, duration), so JavaScript can act on
 * any single event. A null player reports IDLE, not playing, at 0.
 */
public class Payload {

    private Payload() {
    }

    /**
     * An unknown duration, as with live streams, is sent as 0, the same as POSITION_EVENT.
     */
    private static JSONObject event(String eventType, ExoPlayer player) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("eventType", eventType);
            payload.put("playbackState", player != null ? player.getPlaybackState() : Player.STATE_IDLE);
            payload.put("playWhenReady", player != null && player.getPlayWhenReady());
            payload.put("position", player != null ? player.getCurrentPosition() : 0L);
            long duration = player != null ? player.getDuration() : C.TIME_UNSET;
            payload.put("duration", duration == C.TIME_UNSET ? 0L : duration);
        } catch (JSONException ignored) {}
        return payload;
    }

    /** Sent once a stream is prepared, with the audio focus request's result. */
    public static JSONObject startEvent(ExoPlayer player, String audioRequestResult) {
        JSONObject payload = event("START_EVENT", player);
        try {
            payload.putOpt("audioRequestResult", audioRequestResult);
        } catch (JSONException ignored) {}
        return payload;
    }

    /** The given playback state wins over the player's, so a null player can report ENDED. */
    public static JSONObject stateEvent(ExoPlayer player, int playbackState, boolean controllerVisible) {
        JSONObject payload = event("STATE_CHANGED_EVENT", player);
        try {
            payload.put("playbackState", playbackState);
            payload.put("controllerVisible", controllerVisible);
        } catch (JSONException ignored) {}
        return payload;
    }

    /**
     * errorMessage is the text given; customMessage names the failing part (source, renderer,
     * unexpected, remote) with its cause's message, or repeats the text when there is no
     * exception. Both may carry stream URLs, which mkPlayer sanitises.
     */
    public static JSONObject playerErrorEvent(ExoPlayer player, ExoPlaybackException error, String message) {
        JSONObject payload = event("PLAYER_ERROR_EVENT", player);
        String errorMessage = message != null ? message : "";
        String customMessage = errorMessage;
        if (error != null) {
            switch (error.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    customMessage = "Source error: " + error.getSourceException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    customMessage = "Renderer error: " + error.getRendererException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    customMessage = "Unexpected error: " + error.getUnexpectedException().getMessage();
                    break;
                default:
                    customMessage = "Remote error: " + error.getMessage();
                    break;
            }
        }
        try {
            payload.put("errorMessage", errorMessage);
            payload.put("customMessage", customMessage);
        } catch (JSONException ignored) {}
        return payload;
    }

    /** position is the seek target, which the player may not report yet. */
    public static JSONObject seekEvent(ExoPlayer player, long position) {
        JSONObject payload = event("SEEK_EVENT", player);
        try {
            payload.put("position", position);
        } catch (JSONException ignored) {}
        return payload;
    }

    /** state is the AudioManager focus change name, e.g. AUDIOFOCUS_LOSS. */
    public static JSONObject audioFocusEvent(ExoPlayer player, String state) {
        JSONObject payload = event("AUDIO_FOCUS_EVENT", player);
        try {
            payload.putOpt("audioFocus", state);
        } catch (JSONException ignored) {}
        return payload;
    }
}
