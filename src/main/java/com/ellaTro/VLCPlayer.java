package com.ellaTro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.galrezo.cordova.plugins.mkEXO.CallbackResponse;
import com.galrezo.cordova.plugins.mkEXO.Configuration;
import com.galrezo.cordova.plugins.mkEXO.LayoutProvider;
import com.galrezo.cordova.plugins.mkEXO.Payload;
import com.galrezo.cordova.plugins.mkEXO.mkPlayer;
import com.google.android.exoplayer2.Player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Plays one stream with libVLC in a view laid beside the Cordova WebView, for com.ellaTro.Plugin.
 * Every instance method runs on the main thread; only the native release runs on a background
 * thread. The views come from mkEXO's LayoutProvider, and events reuse mkPlayer's payload keys, so
 * JavaScript reads both players the same way.
 */
public class VLCPlayer {
    private static final String TAG = "MaxPlayerVLC";
    /** How long a hide or show waits for libVLC's surface callback before it counts as failed. */
    private static final long SURFACE_TIMEOUT_MS = 3000L;
    /** How long (wall time) a native release may take before the engine counts as unsafe. */
    private static final long RELEASE_TIMEOUT_MS = 2000L;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Process-wide VLC health with the keys of mkPlayer.processEngineStatus. The flags only move
     * from true to false: once a release or detach is unconfirmed, no player is built until the
     * process restarts.
     */
    private static final Object ENGINE_HEALTH_LOCK = new Object();
    private static volatile boolean processEngineHealthy = true;
    private static volatile boolean processReleaseHealthy = true;
    private static volatile boolean processDetachConfirmed = true;
    private static volatile String processFailure;
    /** Audio output module for players created from now on; "default" leaves libVLC's choice. */
    private static volatile String audioOutputMode = "default";
    /** The LibVLC instance every player shares; read and written on the main thread only. */
    private static LibVLC sharedLibVLC;

    private final Configuration config;
    private final Activity activity;
    private final CordovaWebView webView;
    private final LayoutProvider layoutProvider = new LayoutProvider();
    private CallbackContext callbackContext;
    private CallbackContext tracksCallback;
    private LibVLC libVLC;
    private MediaPlayer mediaPlayer;
    private VLCVideoLayout videoLayout;
    private View background;
    private MediaPlayer.ScaleType videoScale = MediaPlayer.ScaleType.SURFACE_BEST_FIT;
    private String audioOutput = "default";
    private Uri streamUri;
    /** The start (ms) the current media was opened from; libVLC reports no time until it plays. */
    private long streamStartAt;
    private int subtitleColor = 0xFFFFFF;
    private int subtitleSize = 26;
    private int playbackState = Player.STATE_IDLE;
    private boolean playWhenReady = false;
    private boolean hidden = false;
    private boolean resumeOnShow = false;
    private String reportedTracks;
    /** attachViews is in effect: set when attaching, cleared when detaching. */
    private boolean viewsAttached = false;
    /** libVLC may still draw on this player's surface: from attach until onSurfacesDestroyed or a confirmed release. */
    private boolean surfaceInUse = false;

    /** Non-null while a hide or show waits for libVLC's surface callback; the player is busy then. */
    private Runnable surfaceTimeout;
    private Runnable surfaceConfirmed;
    private Runnable surfaceFailed;
    private boolean surfaceChangeAttach = false;
    /** Hide and show commands that arrived during a surface change, run in order once it ends. */
    private final ArrayDeque<Runnable> queuedSurfaceCommands = new ArrayDeque<>();

    private boolean destroyed = false;
    private boolean releaseFinished = false;
    private boolean releaseConfirmed = false;
    private final List<Runnable> destroyCallbacks = new ArrayList<>();

    /**
     * Events of the current media, turned into mkPlayer-style payloads on the show callback. Nothing
     * is sent once destroy has started.
     */
    private final MediaPlayer.EventListener eventListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            if (destroyed) return;
            switch (event.type) {
                case MediaPlayer.Event.Opening:
                    layoutProvider.showSpinner(activity);
                    changeState(Player.STATE_BUFFERING);
                    break;
                case MediaPlayer.Event.Buffering:
                    if (event.getBuffering() < 100f) {
                        layoutProvider.showSpinner(activity);
                    } else {
                        layoutProvider.hideSpinner();
                    }
                    break;
                case MediaPlayer.Event.Playing:
                    // A stream that opened while the player was hidden waits for showPlayer.
                    if (hidden) {
                        mediaPlayer.pause();
                        break;
                    }
                    layoutProvider.hideSpinner();
                    layoutProvider.hideError();
                    playWhenReady = true;
                    changeState(Player.STATE_READY);
                    reportTracks();
                    break;
                case MediaPlayer.Event.Paused:
                    playWhenReady = false;
                    changeState(Player.STATE_READY);
                    break;
                case MediaPlayer.Event.Stopped:
                    layoutProvider.hideSpinner();
                    changeState(Player.STATE_IDLE);
                    break;
                case MediaPlayer.Event.EndReached:
                    layoutProvider.hideSpinner();
                    playWhenReady = false;
                    changeState(Player.STATE_ENDED);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    onPlaybackError();
                    break;
                case MediaPlayer.Event.ESAdded:
                case MediaPlayer.Event.ESDeleted:
                    reportTracks();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * libVLC's confirmation that the video surfaces are ready or given up; it ends a pending show or
     * hide. Kept after destroy, since a late onSurfacesDestroyed still frees the views.
     */
    private final IVLCVout.Callback voutCallback = new IVLCVout.Callback() {
        @Override
        public void onSurfacesCreated(IVLCVout vlcVout) {
            if (surfaceTimeout != null && surfaceChangeAttach) finishSurfaceChange(surfaceConfirmed);
        }

        @Override
        public void onSurfacesDestroyed(IVLCVout vlcVout) {
            if (!viewsAttached) surfaceInUse = false;
            if (surfaceTimeout != null && !surfaceChangeAttach) finishSurfaceChange(surfaceConfirmed);
        }
    };

    /**
     * Refuses to build while the process engine is poisoned, as mkPlayer's constructor does, because
     * a release that never returned may still hold native resources.
     */
    public VLCPlayer(Configuration config, Activity activity, CallbackContext callbackContext, CordovaWebView webView) {
        if (!processEngineHealthy) {
            throw new IllegalStateException("VLC engine is disabled until process restart: " + processFailure);
        }
        this.config = config;
        this.activity = activity;
        this.callbackContext = callbackContext;
        this.webView = webView;
    }

    /** Track lists go to this callback once libVLC knows them (Plugin passes the show callback). */
    public void setTracksCallback(CallbackContext callbackContext) {
        this.tracksCallback = callbackContext;
    }

    /**
     * Builds the views (video only), a MediaPlayer on the shared LibVLC with the current audio
     * output, attaches the video layout, and opens the configured url from seekTo, playing it when
     * autoPlay is set.
     */
    public void createPlayer(CordovaWebView webView) {
        if (destroyed) throw new IllegalStateException("VLC player is destroyed");
        if (!config.isAudioOnly()) createViews(webView);
        libVLC = obtainLibVLC(activity);
        mediaPlayer = new MediaPlayer(libVLC);
        String mode = audioOutputMode;
        if (!"default".equals(mode)) {
            if (mediaPlayer.setAudioOutput(mode)) {
                audioOutput = mode;
            } else {
                Log.w(TAG, "Audio output not accepted by libVLC: " + mode);
            }
        }
        mediaPlayer.setEventListener(eventListener);
        mediaPlayer.getVLCVout().addCallback(voutCallback);
        if (videoLayout != null) attachSurface();
        Uri uri = config.getUri();
        if (uri != null) openMedia(uri, config.getSeekTo(), config.autoPlay());
        Log.i(TAG, "createPlayer: page=" + config.getPage() + " audioOutput=" + audioOutput);
    }

    /**
     * The overlay (LayoutProvider's main layout holding libVLC's video layout) goes beside the
     * WebView, placed as mkPlayer.createDialog places it; the WebView comes to front with a
     * transparent background so the page draws over the video.
     */
    private void createViews(CordovaWebView webView) {
        View webComponent = webView.getView();
        ViewParent parent = webComponent.getParent();
        if (!(parent instanceof ViewGroup)) {
            throw new IllegalStateException("Cordova WebView has no ViewGroup parent");
        }
        FrameLayout main = layoutProvider.getMainLayout(activity);
        videoLayout = new VLCVideoLayout(activity);
        videoLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        main.addView(videoLayout);
        // As in mkPlayer, only the home and TV channel pages take the configured dimensions.
        JSONObject dimensions = config.getDimensions();
        boolean scaledPage = config.getPage().equalsIgnoreCase("home") || config.getPage().equalsIgnoreCase("tvchannels");
        if (scaledPage && dimensions != null && dimensions.optDouble("width", 0) > 0 && dimensions.optDouble("height", 0) > 0) {
            resizeDialog(dimensions.optDouble("top", 0), dimensions.optDouble("left", 0),
                    dimensions.optDouble("width", 0), dimensions.optDouble("height", 0));
        } else {
            resizeDialog(0, 0, 0, 0);
        }
        ((ViewGroup) parent).addView(main);
        webComponent.setBackgroundColor(Color.TRANSPARENT);
        webComponent.bringToFront();
    }

    /**
     * Opens a new media on the player. Options carry the user agent, subtitle style and start time,
     * since libVLC reads them when the media opens. While hidden, playback waits for showPlayer.
     */
    private void openMedia(Uri uri, long startAt, boolean play) {
        Media media = new Media(libVLC, uri);
        media.addOption(":http-user-agent=" + config.getUserAgent());
        media.addOption(":freetype-color=" + subtitleColor);
        media.addOption(":freetype-fontsize=" + subtitleSize);
        if (config.isAudioOnly()) media.addOption(":no-video");
        if (startAt > 0) media.addOption(":start-time=" + (startAt / 1000.0));
        mediaPlayer.setMedia(media);
        // The player holds its own reference to the media.
        media.release();
        streamUri = uri;
        streamStartAt = startAt;
        reportedTracks = null;
        playbackState = Player.STATE_IDLE;
        playWhenReady = play && !hidden;
        resumeOnShow = play && hidden;
        layoutProvider.hideError();
        if (playWhenReady) mediaPlayer.play();
        Log.i(TAG, "openMedia: URI=" + sanitizeTelemetryDetail(uri.toString()) + " startAt=" + startAt + " play=" + play);
    }

    /**
     * Switches to a new stream from startAt (ms) and plays it. The context is accepted for the
     * same call shape as mkPlayer; libVLC needs nothing from it.
     */
    public void setStream(Uri uri, JSONObject context, long startAt) {
        if (destroyed || mediaPlayer == null) throw new IllegalStateException("VLC player is not ready");
        openMedia(uri, startAt, true);
    }

    /**
     * Scales 1920x1080 design units to the real screen size (system bars included), as mkPlayer's
     * scaleCoordinates does. Returns [top, left, width, height].
     */
    private double[] scaleCoordinates(double top, double left, double width, double height) {
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        double widthRatio = screen.x / 1920.0;
        double heightRatio = screen.y / 1080.0;
        return new double[]{top * heightRatio, left * widthRatio, width * widthRatio, height * heightRatio};
    }

    /** Places the video overlay as mkPlayer.resizeDialog does; width and height both 0 mean full size. */
    public void resizeDialog(double top, double left, double width, double height) {
        if (config.isAudioOnly()) return;
        double[] scaled = width == 0 && height == 0 ? new double[4] : scaleCoordinates(top, left, width, height);
        layoutProvider.resizeLayout(layoutProvider.getExistingMainLayout(), scaled[0], scaled[1], scaled[2], scaled[3]);
    }

    /**
     * An opaque black rectangle behind the video and the WebView, at the given design bounds scaled
     * like resizeDialog; created on the first call and moved by later ones.
     */
    public void createBg(double top, double left, double width, double height) {
        double[] scaled = scaleCoordinates(top, left, width, height);
        if (background == null) {
            ViewParent parent = webView.getView().getParent();
            if (!(parent instanceof ViewGroup)) {
                throw new IllegalStateException("Cordova WebView has no ViewGroup parent");
            }
            background = new View(activity);
            background.setBackgroundColor(Color.BLACK);
            background.setVisibility(hidden ? View.GONE : View.VISIBLE);
            ((ViewGroup) parent).addView(background, 0);
        }
        background.setLayoutParams(layoutProvider.getRect(scaled[0], scaled[1], scaled[2], scaled[3]));
    }

    /** Shows or hides this player's views (overlay and background) together. */
    private void setViewsVisibility(int visibility) {
        FrameLayout main = layoutProvider.getExistingMainLayout();
        if (main != null) main.setVisibility(visibility);
        if (background != null) background.setVisibility(visibility);
    }

    /** Gives libVLC the video layout again; a new attach starts from best fit, so the chosen scale is re-applied. */
    private void attachSurface() {
        viewsAttached = true;
        surfaceInUse = true;
        mediaPlayer.attachViews(videoLayout, null, true, false);
        mediaPlayer.setVideoScale(videoScale);
    }

    /**
     * Attaches or detaches the video output and waits for libVLC's surface callback. The player is
     * busy until onConfirmed or onTimeout has run.
     */
    private void startSurfaceChange(boolean attach, Runnable onConfirmed, final Runnable onTimeout, Runnable onFailed) {
        surfaceChangeAttach = attach;
        surfaceConfirmed = onConfirmed;
        surfaceFailed = onFailed;
        surfaceTimeout = new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "VLC surface " + (surfaceChangeAttach ? "attach" : "detach") + " not confirmed in time");
                finishSurfaceChange(onTimeout);
            }
        };
        MAIN_HANDLER.postDelayed(surfaceTimeout, SURFACE_TIMEOUT_MS);
        if (attach) {
            attachSurface();
        } else {
            viewsAttached = false;
            // The real engine may confirm inside this call, so the state above is set first.
            mediaPlayer.detachViews();
        }
    }

    /** Ends the pending surface change with the given outcome, then runs queued hide/show commands. */
    private void finishSurfaceChange(Runnable outcome) {
        MAIN_HANDLER.removeCallbacks(surfaceTimeout);
        surfaceTimeout = null;
        surfaceConfirmed = null;
        surfaceFailed = null;
        outcome.run();
        while (surfaceTimeout == null && !queuedSurfaceCommands.isEmpty()) {
            queuedSurfaceCommands.poll().run();
        }
    }

    /**
     * Pauses playback (remembering to resume it on show), detaches the video output, and once libVLC
     * confirms, hides the views and runs onHidden. Without confirmation in time the surface may still
     * be in use, so the engine is poisoned as mkPlayer does for a detach timeout, and onFailed runs.
     */
    public void hidePlayerAsync(final Runnable onHidden, final Runnable onFailed) {
        if (surfaceTimeout != null) {
            queuedSurfaceCommands.add(new Runnable() {
                @Override
                public void run() {
                    hidePlayerAsync(onHidden, onFailed);
                }
            });
            return;
        }
        if (destroyed || mediaPlayer == null) {
            onFailed.run();
            return;
        }
        boolean resume = resumeOnShow || playWhenReady;
        pause();
        resumeOnShow = resume;
        hidden = true;
        Runnable hideViews = new Runnable() {
            @Override
            public void run() {
                setViewsVisibility(View.GONE);
                onHidden.run();
            }
        };
        if (!viewsAttached) {
            hideViews.run();
            return;
        }
        startSurfaceChange(false, hideViews, new Runnable() {
            @Override
            public void run() {
                poisonProcessEngine("surface_detach_timeout", true, false);
                onFailed.run();
            }
        }, onFailed);
    }

    /**
     * Shows the views, attaches the video output, and once libVLC confirms, resumes what hide paused
     * and runs onShown. An attach not confirmed in time runs onFailed.
     */
    public void showPlayerAsync(final Runnable onShown, final Runnable onFailed) {
        if (surfaceTimeout != null) {
            queuedSurfaceCommands.add(new Runnable() {
                @Override
                public void run() {
                    showPlayerAsync(onShown, onFailed);
                }
            });
            return;
        }
        if (destroyed || mediaPlayer == null || !processEngineHealthy) {
            onFailed.run();
            return;
        }
        hidden = false;
        setViewsVisibility(View.VISIBLE);
        Runnable resume = new Runnable() {
            @Override
            public void run() {
                if (resumeOnShow) play();
                onShown.run();
            }
        };
        if (videoLayout == null || viewsAttached) {
            resume.run();
            return;
        }
        startSurfaceChange(true, resume, onFailed, onFailed);
    }

    /** Plugin commands run only on a healthy, live player with no surface change pending. */
    public boolean isHealthyForCommands() {
        return processEngineHealthy && !destroyed && surfaceTimeout == null;
    }

    /** A hide arriving now is queued behind the pending surface change. */
    public boolean canQueueHideCommand() {
        return surfaceTimeout != null && !destroyed && processEngineHealthy;
    }

    /** A show arriving now is queued behind the pending surface change. */
    public boolean canQueueShowCommand() {
        return surfaceTimeout != null && !destroyed && processEngineHealthy;
    }

    /** Why commands are refused now: state is "hiding", "showing", "destroyed" or "ready". */
    public JSONObject getCommandBusyStatus() {
        String state = surfaceTimeout != null ? (surfaceChangeAttach ? "showing" : "hiding") : destroyed ? "destroyed" : "ready";
        JSONObject status = withHealth(new JSONObject());
        try {
            status.put("state", state);
            status.put("busy", !isHealthyForCommands());
        } catch (JSONException ignored) {}
        return status;
    }

    /**
     * The process engine health (mkPlayer.processEngineStatus keys) for this player; detachConfirmed
     * also needs this player's surface to be free. state is "active", "releasing", "released" or
     * "release_unconfirmed".
     */
    public JSONObject getTeardownStatus() {
        String state = !destroyed ? "active" : !releaseFinished ? "releasing" : releaseConfirmed ? "released" : "release_unconfirmed";
        JSONObject status = withHealth(new JSONObject());
        try {
            status.put("state", state);
            status.put("detachConfirmed", processDetachConfirmed && !surfaceInUse);
        } catch (JSONException ignored) {}
        return status;
    }

    /** True while the engine is poisoned or this player's release has not been confirmed. */
    public boolean isTeardownUnsafe() {
        return !processEngineHealthy || (destroyed && !releaseConfirmed);
    }

    /**
     * Takes "fit", "fill", "zoom", "original" or a ratio libVLC's video helper knows ("16:9", "4:3",
     * "16:10", "5:4", "2.21:1", "2.35:1", "2.39:1"). libVLC re-applies the scale on every layout, so
     * only its scale types hold; anything else is refused.
     */
    public void applyAspectRatio(String ratio) {
        MediaPlayer.ScaleType scale;
        switch (ratio == null ? "" : ratio.trim().toLowerCase(Locale.US)) {
            case "":
            case "fit":
                scale = MediaPlayer.ScaleType.SURFACE_BEST_FIT;
                break;
            case "fill":
                scale = MediaPlayer.ScaleType.SURFACE_FILL;
                break;
            case "zoom":
                scale = MediaPlayer.ScaleType.SURFACE_FIT_SCREEN;
                break;
            case "original":
                scale = MediaPlayer.ScaleType.SURFACE_ORIGINAL;
                break;
            case "16:9":
                scale = MediaPlayer.ScaleType.SURFACE_16_9;
                break;
            case "4:3":
                scale = MediaPlayer.ScaleType.SURFACE_4_3;
                break;
            case "16:10":
                scale = MediaPlayer.ScaleType.SURFACE_16_10;
                break;
            case "5:4":
                scale = MediaPlayer.ScaleType.SURFACE_5_4;
                break;
            case "2.21:1":
                scale = MediaPlayer.ScaleType.SURFACE_221_1;
                break;
            case "2.35:1":
                scale = MediaPlayer.ScaleType.SURFACE_235_1;
                break;
            case "2.39:1":
                scale = MediaPlayer.ScaleType.SURFACE_239_1;
                break;
            default:
                throw new IllegalArgumentException("Unsupported aspect ratio: " + ratio);
        }
        videoScale = scale;
        // A detached player ignores the scale; attachSurface applies it later.
        if (mediaPlayer != null && viewsAttached) mediaPlayer.setVideoScale(scale);
    }

    /** Length in ms; 0 when unknown (live streams, nothing opened). */
    public long getDuration() {
        return mediaPlayer == null ? 0L : Math.max(0L, mediaPlayer.getLength());
    }

    /** Position in ms; 0 when nothing is opened. */
    public long getCurrentPosition() {
        return mediaPlayer == null ? 0L : Math.max(0L, mediaPlayer.getTime());
    }

    /** mkPlayer's state payload (Payload.stateEvent keys) filled from libVLC; ENDED when there is no player. */
    public JSONObject getPlayerState() {
        return withHealth(statePayload(Payload.stateEvent(null, mediaPlayer == null ? Player.STATE_ENDED : playbackState, false)));
    }

    /** Whether libVLC is playing now (not opening, paused, stopped or hidden). */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /** Stops playback (libVLC's stop returns once stopped); a later play opens the media again. */
    public void stop(Runnable onStopped, Runnable onFailed) {
        playWhenReady = false;
        resumeOnShow = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (RuntimeException error) {
                Log.e(TAG, "VLC stop failed: " + sanitizeTelemetryDetail(error.getMessage()));
                onFailed.run();
                return;
            }
        }
        layoutProvider.hideSpinner();
        onStopped.run();
    }

    /** Seeks to ms, clamped into [0, duration] when the duration is known, as mkPlayer clamps. */
    public void seekTo(long ms) {
        if (mediaPlayer == null) return;
        long length = mediaPlayer.getLength();
        mediaPlayer.setTime(Math.max(0L, length > 0 ? Math.min(ms, length) : ms));
    }

    /** Plays; while hidden it only records the wish, which showPlayer carries out. */
    public void play() {
        if (mediaPlayer == null || destroyed || !processEngineHealthy) return;
        layoutProvider.hideError();
        if (hidden) {
            resumeOnShow = true;
            return;
        }
        playWhenReady = true;
        resumeOnShow = false;
        mediaPlayer.play();
    }

    /** Pauses, and drops any resume that showPlayer would do. */
    public void pause() {
        playWhenReady = false;
        resumeOnShow = false;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    /** Pauses when playback is wanted (while hidden: on show), plays otherwise, as mkPlayer.playPause does. */
    public void playPause() {
        if (playWhenReady || (hidden && resumeOnShow)) {
            pause();
        } else {
            play();
        }
    }

    /** Subtitle tracks keyed by track id, each with id, name and lang. */
    public JSONObject getSubtitles() {
        return mediaPlayer == null || destroyed ? new JSONObject() : tracksJson(mediaPlayer.getSpuTracks());
    }

    /** Audio tracks keyed by track id, each with id, name and lang. */
    public JSONObject getAudios() {
        return mediaPlayer == null || destroyed ? new JSONObject() : tracksJson(mediaPlayer.getAudioTracks());
    }

    /**
     * libVLC's "Disable" entry (-1) is left out: "-1" is the off value of selectSubtitle. libVLC
     * gives names only, such as "Track 1 - [English]", so lang is the bracketed part, or "und".
     */
    private JSONObject tracksJson(MediaPlayer.TrackDescription[] tracks) {
        JSONObject list = new JSONObject();
        if (tracks == null) return list;
        for (MediaPlayer.TrackDescription track : tracks) {
            if (track.id < 0) continue;
            String name = track.name == null ? "" : track.name;
            int open = name.lastIndexOf('[');
            int close = name.lastIndexOf(']');
            JSONObject entry = new JSONObject();
            try {
                entry.put("id", String.valueOf(track.id));
                entry.put("name", name);
                entry.put("lang", open >= 0 && close > open + 1 ? name.substring(open + 1, close) : "und");
                list.put(String.valueOf(track.id), entry);
            } catch (JSONException ignored) {}
        }
        return list;
    }

    /** "-1" turns subtitles off; an id that is not listed throws, as mkPlayer's selection does. */
    public void selectSubtitle(String id) {
        if (mediaPlayer == null) return;
        if ("-1".equals(id)) {
            mediaPlayer.setSpuTrack(-1);
            return;
        }
        if (!getSubtitles().has(id) || !mediaPlayer.setSpuTrack(Integer.parseInt(id))) {
            throw new IllegalArgumentException("Invalid track id: " + id);
        }
    }

    /** An id that is not listed throws. */
    public void selectAudio(String id) {
        if (mediaPlayer == null) return;
        if (!getAudios().has(id) || !mediaPlayer.setAudioTrack(Integer.parseInt(id))) {
            throw new IllegalArgumentException("Invalid track id: " + id);
        }
    }

    /**
     * Colour names as mkPlayer's (white, yellow, green, red, blue, black; unknown is white) and its
     * sizes 16px, 26px, 32px (unknown is 26px). libVLC reads the style when a media opens, so the
     * current stream is reopened at its position, playing if it was.
     */
    public void setSubtitleStyle(String color, String size) {
        int rgb;
        try {
            rgb = Color.parseColor(color) & 0xFFFFFF;
        } catch (RuntimeException unknownColour) {
            rgb = 0xFFFFFF;
        }
        subtitleColor = rgb;
        subtitleSize = "16px".equals(size) ? 16 : "32px".equals(size) ? 32 : 26;
        if (mediaPlayer != null && streamUri != null && !destroyed) {
            openMedia(streamUri, mediaPlayer.getTime() < 0 ? streamStartAt : getCurrentPosition(), playWhenReady || resumeOnShow);
        }
    }

    /**
     * Stops, detaches and releases on the main thread's terms: the MediaPlayer (and the shared
     * LibVLC when releaseLib) is released on a background thread; onDone is posted to the main
     * thread when it returns or after RELEASE_TIMEOUT_MS. An unconfirmed release poisons the
     * process engine. A second call while the first runs waits for the same release.
     */
    public void destroy(boolean releaseLib, Runnable onDone) {
        if (onDone != null) destroyCallbacks.add(onDone);
        if (destroyed) {
            if (releaseLib) releaseLibVLC();
            if (releaseFinished) postDestroyCallbacks();
            return;
        }
        destroyed = true;
        if (surfaceTimeout != null) finishSurfaceChange(surfaceFailed);
        layoutProvider.hideSpinner();
        layoutProvider.hideError();
        // The show callback has been kept open for events; it gets its final result here.
        if (callbackContext != null) new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, false);
        callbackContext = null;
        tracksCallback = null;
        final MediaPlayer player = mediaPlayer;
        if (player != null) {
            try {
                player.setEventListener(null);
                player.stop();
                if (viewsAttached) {
                    viewsAttached = false;
                    player.detachViews();
                }
            } catch (RuntimeException error) {
                Log.e(TAG, "VLC stop before release failed: " + sanitizeTelemetryDetail(error.getMessage()));
            }
        }
        LibVLC lib = null;
        if (releaseLib) {
            lib = sharedLibVLC;
            sharedLibVLC = null;
        }
        releaseInBackground(player, lib, new ReleaseResult() {
            @Override
            public void onResult(boolean returned) {
                releaseFinished = true;
                releaseConfirmed = returned;
                if (returned) {
                    // A released player holds no surface.
                    surfaceInUse = false;
                } else {
                    poisonProcessEngine("native_release_unconfirmed", false, !surfaceInUse);
                }
                postDestroyCallbacks();
            }
        });
    }

    /** Posts every waiting onDone once to the main thread. */
    private void postDestroyCallbacks() {
        final List<Runnable> callbacks = new ArrayList<>(destroyCallbacks);
        destroyCallbacks.clear();
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (Runnable callback : callbacks) callback.run();
            }
        });
    }

    /** The same teardown for a player whose createPlayer failed; Plugin reports on the show callback itself. */
    public void abortInitialization(Runnable onDone) {
        callbackContext = null;
        tracksCallback = null;
        destroy(false, onDone);
    }

    /**
     * Removes this player's views and answers true; while libVLC may still draw on the surface
     * (detach and release both unconfirmed) the views are kept and it answers false.
     */
    public boolean cleanupViews() {
        if (surfaceInUse) {
            Log.w(TAG, "Keeping VLC views: surface may still be in use");
            return false;
        }
        if (background != null && background.getParent() instanceof ViewGroup) {
            ((ViewGroup) background.getParent()).removeView(background);
        }
        background = null;
        layoutProvider.terminate();
        videoLayout = null;
        return true;
    }

    /** Sends an event on the given callback, kept open, with the engine health keys added. */
    private void sendEvent(CallbackContext target, PluginResult.Status status, JSONObject payload) {
        if (target == null || destroyed) return;
        new CallbackResponse(target).send(status, withHealth(payload), true);
    }

    /** Records the new playback state and sends a STATE_CHANGED_EVENT. */
    private void changeState(int state) {
        playbackState = state;
        sendEvent(callbackContext, PluginResult.Status.OK, statePayload(Payload.stateEvent(null, state, false)));
    }

    /** Replaces Payload's defaults with libVLC's values; audioOutput tells which output this player uses. */
    private JSONObject statePayload(JSONObject payload) {
        try {
            payload.put("playWhenReady", playWhenReady);
            payload.put("position", getCurrentPosition());
            payload.put("duration", getDuration());
            payload.put("audioOutput", audioOutput);
        } catch (JSONException ignored) {}
        return payload;
    }

    /** The keys mkPlayer adds to every payload: engine and the process engine health. */
    private JSONObject withHealth(JSONObject payload) {
        try {
            payload.put("engine", "vlc");
            payload.put("engineHealthy", processEngineHealthy);
            payload.put("releaseHealthy", processReleaseHealthy);
            payload.put("detachConfirmed", processDetachConfirmed);
            payload.putOpt("failure", processFailure);
        } catch (JSONException ignored) {}
        return payload;
    }

    /** A media that fails to open: the error card, and a PLAYER_ERROR_EVENT with ERROR status as mkPlayer's fatal errors. */
    private void onPlaybackError() {
        String message = "VLC could not play " + sanitizeTelemetryDetail(String.valueOf(streamUri));
        Log.e(TAG, message);
        layoutProvider.hideSpinner();
        layoutProvider.showError(activity, "Stream unavailable");
        playWhenReady = false;
        playbackState = Player.STATE_IDLE;
        sendEvent(callbackContext, PluginResult.Status.ERROR, statePayload(Payload.playerErrorEvent(null, null, message)));
    }

    /**
     * Sends a TRACKS_EVENT (subtitles, audios, selectedSubtitle, selectedAudio as mkPlayer's track
     * report) when libVLC lists tracks that differ from the last report.
     */
    private void reportTracks() {
        JSONObject subtitles = getSubtitles();
        JSONObject audios = getAudios();
        if (subtitles.length() == 0 && audios.length() == 0) return;
        JSONObject payload = new JSONObject();
        try {
            payload.put("eventType", "TRACKS_EVENT");
            payload.put("subtitles", subtitles);
            payload.put("audios", audios);
            int spu = mediaPlayer.getSpuTrack();
            int audio = mediaPlayer.getAudioTrack();
            payload.put("selectedSubtitle", spu < 0 ? -1 : String.valueOf(spu));
            payload.put("selectedAudio", audio < 0 ? -1 : String.valueOf(audio));
        } catch (JSONException ignored) {}
        String text = payload.toString();
        if (text.equals(reportedTracks)) return;
        reportedTracks = text;
        sendEvent(tracksCallback, PluginResult.Status.OK, payload);
    }

    /** Whether the process engine may build players (false once a release or detach went unconfirmed). */
    public static boolean isEngineHealthy() {
        return processEngineHealthy;
    }

    /**
     * The libVLC audio output module ("opensles", "aaudio", "android_audiotrack", ...) for players
     * created from now on; "default", blank or null leave libVLC's own choice.
     */
    public static void setAudioOutputMode(String mode) {
        audioOutputMode = mode == null || mode.trim().isEmpty() ? "default" : mode.trim();
    }

    /**
     * Releases the shared LibVLC (app destroy); the next player creates a new one. A release that
     * does not return in time poisons the engine.
     */
    public static void releaseLibVLC() {
        LibVLC lib = sharedLibVLC;
        sharedLibVLC = null;
        if (lib == null) return;
        releaseInBackground(null, lib, new ReleaseResult() {
            @Override
            public void onResult(boolean returned) {
                if (!returned) poisonProcessEngine("libvlc_release_unconfirmed", false, true);
            }
        });
    }

    /** URLs in the text are cut to scheme://host by mkPlayer's sanitiser, so logs and replies carry no stream paths. */
    public static String sanitizeTelemetryDetail(String text) {
        return mkPlayer.sanitizeDiagnosticText(text);
    }

    /** The shared LibVLC, created on first use with the application context. */
    private static LibVLC obtainLibVLC(Context context) {
        if (sharedLibVLC == null) sharedLibVLC = new LibVLC(context.getApplicationContext());
        return sharedLibVLC;
    }

    /**
     * Latches the health flags as mkPlayer.poisonProcessEngine does: each flag is ANDed, and the
     * first failure reason is kept.
     */
    private static void poisonProcessEngine(String reason, boolean releaseHealthy, boolean detachConfirmed) {
        synchronized (ENGINE_HEALTH_LOCK) {
            processReleaseHealthy = processReleaseHealthy && releaseHealthy;
            processDetachConfirmed = processDetachConfirmed && detachConfirmed;
            if (processEngineHealthy) processFailure = reason;
            processEngineHealthy = false;
        }
        Log.e(TAG, "VLC process engine poisoned: " + reason);
    }

    private interface ReleaseResult {
        void onResult(boolean returned);
    }

    /**
     * libVLC's release can block on its decoder and output threads, so it runs on its own thread,
     * watched by a second one for RELEASE_TIMEOUT_MS of wall time. The result (true only if the
     * release returned without throwing) is posted to the main thread.
     */
    private static void releaseInBackground(final MediaPlayer player, final LibVLC lib, final ReleaseResult result) {
        final AtomicBoolean clean = new AtomicBoolean(true);
        final Thread releaser = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player != null) player.release();
                    if (lib != null) lib.release();
                } catch (Throwable error) {
                    clean.set(false);
                    Log.e(TAG, "VLC release failed: " + sanitizeTelemetryDetail(String.valueOf(error.getMessage())));
                }
            }
        }, "vlc-release");
        releaser.setDaemon(true);
        Thread watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean returned;
                try {
                    releaser.start();
                    releaser.join(RELEASE_TIMEOUT_MS);
                    returned = !releaser.isAlive() && clean.get();
                } catch (InterruptedException interrupted) {
                    returned = false;
                }
                final boolean confirmed = returned;
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        result.onResult(confirmed);
                    }
                });
            }
        }, "vlc-release-watch");
        watcher.setDaemon(true);
        watcher.start();
    }
}
