package com.galrezo.cordova.plugins.mkEXO;

import android.net.Uri;

import org.json.JSONObject;

/**
 * Reads the config object of a show call. A missing object counts as empty, so every getter
 * answers with its default and the players never see null config.
 */
public class Configuration {
    private static final String DEFAULT_USER_AGENT = "ExoPlayerPlugin";
    private static final int DEFAULT_TIMEOUT_MS = 8000;
    private static final long DEFAULT_SEEK_STEP_MS = 10000L;

    private final JSONObject config;
    private final JSONObject controller;

    public Configuration(JSONObject config) {
        this.config = config != null ? config : new JSONObject();
        JSONObject controllerObject = this.config.optJSONObject("controller");
        this.controller = controllerObject != null ? controllerObject : new JSONObject();
    }

    /**
     * JSON null and a missing key both give the fallback, so "null" never reaches a caller as text.
     */
    private String optText(String key, String fallback) {
        if (config.isNull(key)) return fallback;
        return config.optString(key, fallback);
    }

    /**
     * ExoPlayer rejects seek steps that are not positive, and a zero timeout would wait forever,
     * so values that are not positive give the default.
     */
    private long optPositive(String key, long fallback) {
        long value = config.optLong(key, fallback);
        return value > 0 ? value : fallback;
    }

    /** The stream to play, or null when the url is missing or blank. */
    public Uri getUri() {
        String url = optText("url", "").trim();
        return url.isEmpty() ? null : Uri.parse(url);
    }

    /** The page the player is shown on ("home", "tvchannels", ...); never null, "" when missing. */
    public String getPage() {
        return optText("page", "");
    }

    /** The controller object (mediaType, codec hints, sessionId, ...); never null. */
    public JSONObject getController() {
        return controller;
    }

    /** top, left, width and height in 1920x1080 design units, or null when not given. */
    public JSONObject getDimensions() {
        return config.optJSONObject("dimensions");
    }

    /** Start position in ms; -1 (the default) means no seek. */
    public long getSeekTo() {
        return config.optLong("seekTo", -1L);
    }

    /** Whether playback starts once prepared; true by default. */
    public boolean autoPlay() {
        return config.optBoolean("autoPlay", true);
    }

    /** Audio-only streams get no video views; false by default. */
    public boolean isAudioOnly() {
        return config.optBoolean("audioOnly", false);
    }

    /** The application name for the HTTP user agent; never null, blank gives the default. */
    public String getUserAgent() {
        String userAgent = optText("userAgent", DEFAULT_USER_AGENT);
        return userAgent.trim().isEmpty() ? DEFAULT_USER_AGENT : userAgent;
    }

    /** HTTP connect timeout in ms; 8000 by default. */
    public int getConnectTimeout() {
        return (int) optPositive("connectTimeout", DEFAULT_TIMEOUT_MS);
    }

    /** HTTP read timeout in ms; 8000 by default. */
    public int getReadTimeout() {
        return (int) optPositive("readTimeout", DEFAULT_TIMEOUT_MS);
    }

    /** Seek-forward step in ms; 10000 by default. */
    public long getForwardTimeMs() {
        return optPositive("forwardTime", DEFAULT_SEEK_STEP_MS);
    }

    /** Seek-back step in ms; 10000 by default. */
    public long getRewindTimeMs() {
        return optPositive("rewindTime", DEFAULT_SEEK_STEP_MS);
    }

    /** Whether video uses tunneled playback; false by default. */
    public boolean getTunnelingEnabled() {
        return config.optBoolean("tunneling", false);
    }
}
