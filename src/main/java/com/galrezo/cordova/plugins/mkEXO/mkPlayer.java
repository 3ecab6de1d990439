package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoTimeoutException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URI;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one player per Activity and Configuration; its Handlers all run on the main looper, so
 * timers, listeners and commands share state without locks, while telemetry and decoder probes run
 * on the two static executors.
 */
public class mkPlayer {
    public static final String TAG = "ExoPlayerPlugin";
    /**
     * Timeouts are chosen by source type in scheduleBufferingTimeout and
     * scheduleFirstFrameTimeout: an HLS, DASH or SmoothStreaming URL gets 15 s of buffering and 12
     * s to the first frame, anything else (progressive files) gets 25 s and 30 s.
     */
    private static final int BUFFERING_TIMEOUT_ADAPTIVE_MS = 15000;
    private static final int BUFFERING_TIMEOUT_PROGRESSIVE_MS = 25000;
    private static final int FIRST_FRAME_TIMEOUT_ADAPTIVE_MS = 12000;
    private static final int FIRST_FRAME_TIMEOUT_PROGRESSIVE_MS = 30000;
    /** Reconnect backoff: 2s, 4s, 8s, 16s, then cap at 30s (stops hammering dead endpoints). */
    private static final int INITIAL_RECONNECT_DELAY_MS = 2000;
    /**
     * Upper bound of the backoff; the exponent cap of 4 would give 2000 × 16 = 32000 ms, which
     * this clamps to 30000.
     */
    private static final int MAX_RECONNECT_DELAY_MS = 30000;
    /**
     * Per stream, a live first-frame timeout reconnects at most twice before becoming fatal; the
     * counter is reset by a rendered frame, preparePlayer, setStream and play's rebuild.
     */
    private static final int MAX_RENDER_TIMEOUT_RECONNECTS = 2;
    /**
     * A release taking 750 ms or more is logged and reported as release_slow telemetry, whether it
     * succeeded or not.
     */
    private static final long RELEASE_SLOW_THRESHOLD_MS = 750;
    /** Stall detector: check every 4s. */
    private static final int STALL_CHECK_INTERVAL_MS = 4000;
    /** Consecutive stalled checks before reconnecting. */
    private static final int STALL_THRESHOLD = 2;
    /**
     * Process-wide flags shared by every instance; poisonProcessEngine only ever clears them and
     * nothing here sets them back, so once cleared the constructor, setStream, play and onResume
     * refuse until the process restarts. volatile lets readers outside the lock see the latest
     * write.
     */
    private static volatile boolean processDetachConfirmed = true;
    private static volatile boolean processEngineHealthy = true;
    /**
     * Holds the first poisoning reason only; later poisonings are logged but keep this value and
     * its timestamp.
     */
    private static volatile String processFailure;
    private static volatile long processFailureTimestampMs;
    private static volatile boolean processReleaseHealthy = true;

    /**
     * Serialises the read-modify-write of the health flags so two concurrent poisonings record
     * exactly one failure reason and timestamp.
     */
    private static final Object ENGINE_HEALTH_LOCK = new Object();
    /**
     * Single-thread executors keep Firebase calls and MediaCodecList scans off the main thread and
     * run their tasks in submission order.
     */
    private static final ExecutorService TELEMETRY_EXECUTOR = Executors.newSingleThreadExecutor(namedThreadFactory("exo-telemetry"));
    private static final ExecutorService CAPABILITY_EXECUTOR = Executors.newSingleThreadExecutor(namedThreadFactory("exo-capability"));

    /**
     * Threads are daemon threads, so the idle executors do not keep the JVM alive at exit.
     */
    private static ThreadFactory namedThreadFactory(String threadName) {
        return r -> {
            Thread thread = new Thread(r, threadName);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Per-instance, sticky record of release and surface-detach timeouts; once a flag is set
     * nothing clears it for this player.
     */
    static final class LifecycleHealth {
        boolean detachTimedOut;
        boolean releaseTimedOut;

        /**
         * Walks the cause chain at most 32 levels deep and stops at the first ExoTimeoutException
         * for release or surface detach, setting its flag and returning its operation; other
         * timeouts are passed over and -1 means none was found. Example: a PlaybackException
         * caused by a release timeout sets releaseTimedOut and returns TIMEOUT_OPERATION_RELEASE.
         */
        int recordTimeout(Throwable throwable) {
            Throwable current = throwable;
            for (int depth = 0; current != null && depth < 32; depth++) {
                if (current instanceof ExoTimeoutException) {
                    int operation = ((ExoTimeoutException) current).timeoutOperation;
                    if (operation == ExoTimeoutException.TIMEOUT_OPERATION_RELEASE) {
                        releaseTimedOut = true;
                        return operation;
                    }
                    if (operation == ExoTimeoutException.TIMEOUT_OPERATION_DETACH_SURFACE) {
                        detachTimedOut = true;
                        return operation;
                    }
                }
                Throwable next = current.getCause();
                // A throwable that is its own cause would loop forever; the depth limit covers
                // longer cycles.
                if (next == current) break;
                current = next;
            }
            return -1;
        }

        /**
         * Detach counts as confirmed only if no detach timeout was ever recorded and the calling
         * thread is not interrupted.
         */
        boolean canConfirmDetach(boolean threadInterrupted) {
            return !detachTimedOut && !threadInterrupted;
        }

        /**
         * Release counts as confirmed only when release() returned normally, no release timeout
         * was recorded, and the thread is not interrupted.
         */
        boolean canConfirmRelease(boolean releaseReturned, boolean threadInterrupted) {
            return releaseReturned && !releaseTimedOut && !threadInterrupted;
        }
    }

    private final LifecycleHealth lifecycleHealth = new LifecycleHealth();
    /**
     * Added once per ExoPlayer and never swapped with the generation, unlike playerEventListener,
     * so timeout errors are still recorded while the generation listener is detached or stale.
     */
    private final Player.Listener lifecycleHealthListener = new Player.Listener() {
        @Override
        public void onPlayerError(PlaybackException error) {
            observeLifecycleError(error);
        }
    };

    /**
     * Turns a recorded timeout into process poisoning; for a release timeout the detach flag stays
     * true only when the surface was already detached. A null throwable or a non-timeout error
     * changes nothing.
     */
    private void observeLifecycleError(Throwable throwable) {
        int timedOutOperation = lifecycleHealth.recordTimeout(throwable);
        if (timedOutOperation == ExoTimeoutException.TIMEOUT_OPERATION_RELEASE) {
            poisonProcessEngine("native_release_timeout", false, !videoSurfaceAttached, throwable);
        } else if (timedOutOperation == ExoTimeoutException.TIMEOUT_OPERATION_DETACH_SURFACE) {
            poisonProcessEngine("surface_detach_timeout", false, false, throwable);
        }
    }

    /**
     * Called straight after playerView.setPlayer(null): ExoPlayer surfaces a detach timeout as its
     * current player error, so reading getPlayerError here catches it. Poisoning happens before
     * the throw, and the callers' catch blocks treat the throw as an unsafe shell.
     */
    private void verifySurfaceDetach() {
        observeLifecycleError(exoPlayer.getPlayerError());
        if (!lifecycleHealth.canConfirmDetach(Thread.currentThread().isInterrupted())) {
            IllegalStateException error = new IllegalStateException("Exo video surface detach was not confirmed");
            poisonProcessEngine("surface_detach_unconfirmed", false, false, error);
            throw error;
        }
    }

    public static boolean isProcessEngineHealthy() { return processEngineHealthy; }

    /**
     * Snapshot of the static health flags for the host; a null state becomes "engine_status", and
     * failure fields appear only after a poisoning.
     */
    public static JSONObject processEngineStatus(String state) {
        JSONObject status = new JSONObject();
        try {
            status.put("engine", "exo");
            status.put("state", state != null ? state : "engine_status");
            status.put("engineHealthy", processEngineHealthy);
            status.put("releaseHealthy", processReleaseHealthy);
            status.put("detachConfirmed", processDetachConfirmed);
            if (processFailure != null) status.put("failure", processFailure);
            if (processFailureTimestampMs > 0) status.put("failureTimestampMs", processFailureTimestampMs);
        } catch (JSONException ignored) {}
        return status;
    }

    /**
     * Flags are ANDed, so passing true cannot restore one already false. Example: a detach timeout
     * passes (false, false) and clears both; a later release call cannot bring either back.
     */
    private static void poisonProcessEngine(String reason, boolean releaseHealthy, boolean detachConfirmed, Throwable throwable) {
        synchronized (ENGINE_HEALTH_LOCK) {
            processReleaseHealthy = processReleaseHealthy && releaseHealthy;
            processDetachConfirmed = processDetachConfirmed && detachConfirmed;
            if (processEngineHealthy) {
                processFailure = reason != null ? reason : "unsafe_exo_transaction";
                processFailureTimestampMs = System.currentTimeMillis();
            }
            processEngineHealthy = false;
        }
        logDiagnosticException(Log.ERROR, "Exo process engine poisoned: " + reason, throwable);
    }

    /**
     * released is set once by close and never reset; nativeReleaseConfirmed keeps close's verdict
     * so repeated close calls return the same answer.
     */
    private boolean released = false;
    private boolean nativeReleaseConfirmed = false;
    public boolean isReleased() { return released; }
    /**
     * Reuse requires the same audio mode, user agent, timeouts, seek increments and page
     * (case-insensitive; the page a setStream moved the player to, if any). A released or unbuilt
     * player is never reused.
     */
    public boolean canReuse(Configuration requested) {
        // activePage is currentPage when a setStream moved the player, so a player moved from
        // "home" to another page no longer matches a request for "home".
        return !released && requested != null && exoPlayer != null
                && config.isAudioOnly() == requested.isAudioOnly()
                && config.getUserAgent().equals(requested.getUserAgent())
                && config.getConnectTimeout() == requested.getConnectTimeout()
                && config.getReadTimeout() == requested.getReadTimeout()
                && config.getForwardTimeMs() == requested.getForwardTimeMs()
                && config.getRewindTimeMs() == requested.getRewindTimeMs()
                && activePage().equalsIgnoreCase(requested.getPage());
    }
    /**
     * Ownership is by instance identity, and a destroyed Activity never counts.
     */
    public boolean ownsActivity(Activity requested) {
        return activity == requested && requested != null && !requested.isDestroyed();
    }
    /**
     * Drops the callback without sending a final result, unlike finalizeEventChannel; later events
     * are silently discarded.
     */
    public void abandonEventCallback() {
        eventChannelClosed = true;
        callbackContext = null;
    }
    /**
     * Passing the current callback again is a no-op; otherwise the old JS callback first receives
     * its closing NO_RESULT, then the new one becomes live and open.
     */
    public void replaceEventCallback(CallbackContext next) {
        if (callbackContext == next) return;
        finalizeEventChannel();
        callbackContext = next;
        eventChannelClosed = false;
    }
    /**
     * Sends NO_RESULT with the same true flag that sendEvent uses, where finalizeEventChannel
     * sends false.
     */
    public void openEventChannel() {
        CallbackContext callback = callbackContext;
        if (callback != null && !eventChannelClosed) {
            new CallbackResponse(callback).send(PluginResult.Status.NO_RESULT, true);
        }
    }
    /**
     * Safe to call repeatedly: once closed or null, only the reference is cleared and nothing is
     * sent.
     */
    private void finalizeEventChannel() {
        CallbackContext callback = callbackContext;
        if (callback != null && !eventChannelClosed) {
            eventChannelClosed = true;
            new CallbackResponse(callback).send(PluginResult.Status.NO_RESULT, false);
        }
        callbackContext = null;
    }
    /**
     * The staleness test used by every generation-bound listener and timer; after close it is
     * false for every generation because released is set.
     */
    private boolean isGenerationCurrent(int requestedGeneration) {
        return !released && requestedGeneration == streamGeneration;
    }
    /**
     * All conditions must hold. Example: a visible, foregrounded video player with focus and play
     * intent but a detached surface gives false, so applyDesiredPlayState sets playWhenReady to
     * false.
     */
    private boolean canAutoPlay() {
        return processEngineHealthy && !released && appForeground && hasAudioFocus && desiredPlayWhenReady && !userPaused
                && !playerHidden && (config.isAudioOnly() || videoSurfaceAttached);
    }
    /**
     * The one place that sets playWhenReady; callers change the flags above and then call this so
     * the player follows them.
     */
    private void applyDesiredPlayState() {
        if (released || exoPlayer == null) return;
        exoPlayer.setPlayWhenReady(canAutoPlay());
    }
    /**
     * The camelCase key is used only when present, else the snake_case one; absent or JSON null
     * leaves the previous ID, so IDs carry across streams until replaced. Example:
     * {"session_id":"a"} sets the session to "a".
     */
    private void updateExternalIdentifiers(JSONObject context) {
        if (context == null) return;
        Object nextSession = context.has("sessionId") ? context.opt("sessionId") : context.opt("session_id");
        Object nextOperation = context.has("operationId") ? context.opt("operationId") : context.opt("operation_id");
        if (nextSession != null && nextSession != JSONObject.NULL) externalSessionId = nextSession;
        if (nextOperation != null && nextOperation != JSONObject.NULL) externalOperationId = nextOperation;
    }
    /**
     * Mutates and returns the given object (a null one is replaced by a new object);
     * sessionGeneration is the caller's generation, not necessarily the current one.
     */
    private JSONObject decoratePayload(JSONObject payload, int generation) {
        JSONObject result = payload != null ? payload : new JSONObject();
        try {
            result.put("engine", "exo");
            result.put("sessionGeneration", generation);
            result.put("engineHealthy", processEngineHealthy);
            result.put("releaseHealthy", processReleaseHealthy);
            result.put("detachConfirmed", processDetachConfirmed);
            if (processFailure != null) result.put("failure", processFailure);
            if (externalSessionId != null) result.put("sessionId", externalSessionId);
            if (externalOperationId != null) result.put("operationId", externalOperationId);
        } catch (JSONException ignored) {}
        return result;
    }
    /**
     * Events from a stale generation, a closed channel or a missing callback are dropped silently.
     */
    private void sendEvent(PluginResult.Status status, JSONObject payload, int generation) {
        if (!isGenerationCurrent(generation) || eventChannelClosed || callbackContext == null) return;
        new CallbackResponse(callbackContext).send(status, decoratePayload(payload, generation), true);
    }
    /**
     * Not gated on generation or release, so acks still work after close and carry the current
     * generation.
     */
    public JSONObject commandAck(String state) {
        JSONObject ack = new JSONObject();
        try { ack.put("state", state); } catch (JSONException ignored) {}
        return decoratePayload(ack, streamGeneration);
    }

    /**
     * True only while the source is stopped for surface safety and a blocking condition (hidden,
     * background, or no video surface) still holds.
     */
    public boolean isStreamDeferred() {
        return stoppedForSurfaceDetach && (playerHidden || !appForeground || (!config.isAudioOnly() && !videoSurfaceAttached));
    }

    /**
     * Modes 0 and 1 fill the parent with fit or zoom scaling; 2 and 3 shrink the view to a centred
     * 4:3 or 16:9 box.
     */
    public void selectAspect(int mode) {
        PlayerView playerView = layoutProvider.playerView;
        if (playerView == null) return;

        FrameLayout mainLayout = layoutProvider.getMainLayout(activity);

        switch (mode) {
            case 0:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                resetPlayerViewSize(playerView);
                break;
            case 1:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                resetPlayerViewSize(playerView);
                break;
            case 2:
                // Modes outside 0–3 change nothing.
                constrainPlayerViewToAspect(playerView, mainLayout, 4.0 / 3.0);
                break;
            case 3:
                constrainPlayerViewToAspect(playerView, mainLayout, 16.0 / 9.0);  // 16:9
                break;
        }
    }

    /**
     * Undoes a box set by modes 2 or 3.
     */
    private void resetPlayerViewSize(PlayerView playerView) {
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Fits the largest box of the target ratio inside the parent. In a 1920×1080 parent (ratio
     * 1.78), 4:3 gives 1440×1080. In a 1280×1024 parent (ratio 1.25), 16:9 gives 1280×720. The
     * parent's size is the one its layout params ask for (a full-size parent fills its container),
     * so a resize not yet laid out counts. Before the container is laid out its size is 0 and
     * nothing changes.
     */
    private void constrainPlayerViewToAspect(PlayerView playerView, FrameLayout parent, double targetRatio) {
        ViewGroup.LayoutParams requested = parent.getLayoutParams();
        // Falls back to the layout itself when its parent is not a View.
        View container = parent.getParent() instanceof View ? (View) parent.getParent() : parent;
        int parentWidth = requested != null && requested.width >= 0 ? requested.width : container.getWidth();
        int parentHeight = requested != null && requested.height >= 0 ? requested.height : container.getHeight();
        // Unlaid-out sizes of 0 leave the view as it is rather than dividing by zero.
        if (parentWidth <= 0 || parentHeight <= 0) return;

        int targetWidth, targetHeight;
        double parentRatio = (double) parentWidth / parentHeight;

        if (targetRatio > parentRatio) {
            targetWidth = parentWidth;
            // The int cast truncates: in a 1000-wide parent taller than 16:9, 1000 / 1.777 = 562.5
            // gives 562.
            targetHeight = (int) (targetWidth / targetRatio);
        } else {
            targetHeight = parentHeight;
            targetWidth = (int) (targetHeight * targetRatio);
        }

        // ZOOM inside an exactly sized box fills the box, cropping when the video's ratio differs.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        playerView.setLayoutParams(new FrameLayout.LayoutParams(targetWidth, targetHeight, Gravity.CENTER));
    }

    /**
     * Assumed held until setupAudio reports otherwise.
     */
    private boolean hasAudioFocus = true;
    /**
     * Recomputed by preparePlayer and setStream; it decides live-edge seeks, ENDED handling and
     * whether BEHIND_LIVE_WINDOW is retried.
     */
    private boolean isLiveStream = false;
    private final LayoutProvider layoutProvider = new LayoutProvider();
    private final Configuration config;
    private final Activity activity;
    /**
     * Detected once in the constructor; other methods detect again only if it is null.
     */
    private DevicePerformance.Tier deviceTier = null;

    /**
     * Each stream generation gets a fresh listener; every callback returns at once when its
     * generation is stale, so a listener left attached is inert.
     */
    private Player.Listener createPlayerEventListener(final int eventGeneration) {
        return new Player.Listener() {

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                if (!isGenerationCurrent(eventGeneration)) return;
                Log.d(TAG, "onIsLoadingChanged: " + isLoading);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                if (!isGenerationCurrent(eventGeneration)) return;
                Log.i(TAG, "Playback parameters changed");
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (!isGenerationCurrent(eventGeneration)) return;
                // Messages are sanitized because ExoPlayer errors can embed the full stream URL.
                Log.e(TAG, "Player error: code=" + error.errorCode + " msg=" + sanitizeTelemetryDetail(error.getMessage(), streamUri));
                Throwable cause = error.getCause();
                if (cause != null) {
                    Log.e(TAG, "Player error cause: " + cause.getClass().getName() + ": " + sanitizeTelemetryDetail(cause.getMessage(), streamUri));
                }
                String errorText = "Stream unavailable (error " + error.errorCode + ")";

                // The player stops on error, so a pending seek listener and first-frame timer
                // would act on a dead stream.
                removeSeekOnReadyListener();
                cancelRenderTimeout();

                boolean recoverableNetwork = isRecoverableNetworkError(error);
                ExoPlaybackException playbackError = error instanceof ExoPlaybackException ? (ExoPlaybackException) error : null;
                // The payload is built from the raw message and its customMessage and errorMessage
                // fields are sanitized afterwards.
                JSONObject errorObject = Payload.playerErrorEvent(exoPlayer, playbackError, error.getMessage());
                try {
                    errorObject.putOpt("errorCode", error.errorCode);
                    errorObject.putOpt("errorCodeName", error.getErrorCodeName());
                    errorObject.putOpt("recoverable", recoverableNetwork);
                    if (cause != null) {
                        errorObject.putOpt("causeClass", cause.getClass().getName());
                        errorObject.putOpt("causeMessage", sanitizeTelemetryDetail(cause.getMessage(), streamUri));
                        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                            errorObject.putOpt("httpResponseCode", ((HttpDataSource.InvalidResponseCodeException) cause).responseCode);
                        }
                    }
                    sanitizePayloadString(errorObject, "customMessage", streamUri);
                    sanitizePayloadString(errorObject, "errorMessage", streamUri);
                } catch (JSONException ignored) {}

                // Non-source errors and codes not listed in isRecoverableNetworkError end here:
                // play intent is cleared so later reconnect and timer paths refuse, all timers
                // stop, and JS gets ERROR status.
                if (!recoverableNetwork) {
                    // Genuinely unrecoverable (decoder/format/source/URL class) - retrying
                    // forever would hammer a dead endpoint and pin the screen on a spinner.
                    Log.e(TAG, "Non-recoverable player error, not reconnecting");
                    desiredPlayWhenReady = false;
                    // The raw message is fine here because logTelemetry sanitizes the detail
                    // itself.
                    logTelemetry("error_fatal", streamUri, "code=" + error.errorCode + " message=" + error.getMessage());

                    cancelPendingReconnect();
                    stopStallDetection();
                    if (bufferingTimeoutRunnable != null) {
                        bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
                        bufferingTimeoutRunnable = null;
                    }
                    layoutProvider.hideSpinner();
                    layoutProvider.showError(activity, errorText);

                    sendEvent(PluginResult.Status.ERROR, errorObject, eventGeneration);
                    return;
                }

                Log.i(TAG, "Recoverable network error, initiating reconnect");
                // The overlay stays until READY, a rendered frame or playback hides it.
                layoutProvider.showError(activity, "Stream unavailable - retrying...");

                // Throttle: send event + telemetry on first attempts, then every 10th to avoid JS flooding.
                if (shouldReportReconnectCycle(reconnectAttempt)) {
                    // reconnectAttempt is still the count before this reconnect, so the first
                    // error reports attempt=0.
                    logTelemetry("error_recoverable", streamUri, "code=" + error.errorCode + " message=" + error.getMessage() + " attempt=" + reconnectAttempt);
                    sendEvent(PluginResult.Status.OK, errorObject, eventGeneration);
                }

                // Does nothing when a reconnect is already scheduled or autoplay is blocked, so a
                // burst of errors schedules only one retry.
                reconnectStream();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (!isGenerationCurrent(eventGeneration)) return;
                Log.i(TAG, "onPlaybackStateChanged: " + playbackState + " (IDLE=1, BUFFERING=2, READY=3, ENDED=4)");

                // Cancel buffering timeout on any state change
                if (bufferingTimeoutRunnable != null) {
                    bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
                    bufferingTimeoutRunnable = null;
                }

                // Position does not move while buffering, so stall checks stop and the buffering
                // timeout takes over.
                if (playbackState == Player.STATE_BUFFERING) {
                    layoutProvider.showSpinner(activity);
                    stopStallDetection();
                    // Start buffering timeout
                    scheduleBufferingTimeout(eventGeneration);
                }

                // Resetting the attempt count makes the next failure back off from 2 s again; the
                // first-frame timer returns at once when a frame was already rendered or no video
                // track is selected.
                if (playbackState == Player.STATE_READY) {
                    Log.i(TAG, "Playback READY - hiding spinner, resetting reconnect counter");
                    cancelPendingReconnect();
                    reconnectAttempt = 0;
                    layoutProvider.hideSpinner();
                    layoutProvider.hideError();
                    reportTracksIfReady();
                    scheduleFirstFrameTimeout(eventGeneration);
                }

                if (playbackState == Player.STATE_ENDED) {
                    // An ENDED live stream with autoplay allowed reconnects; a live stream that
                    // cannot autoplay is treated like a finished VOD.
                    if (isLiveStream && canAutoPlay()) {
                        // Unexpected end for live stream - reconnect
                        Log.w(TAG, "Live stream STATE_ENDED - attempting reconnect");
                        reconnectStream();
                    } else {
                        // VOD playback genuinely ended
                        Log.i(TAG, "VOD playback ended");
                        stopStallDetection();
                        layoutProvider.hideSpinner();
                    }
                }

                if (playbackState == Player.STATE_IDLE) {
                    // Player was reset - clear any seek listener and the first-frame timer
                    removeSeekOnReadyListener();
                    cancelRenderTimeout();
                }

                // Sent for every state after the side effects above, ENDED included.
                sendEvent(PluginResult.Status.OK, Payload.stateEvent(exoPlayer, playbackState, controllerVisibility == View.VISIBLE), eventGeneration);
            }

            @Override
            public void onRenderedFirstFrame() {
                if (!isGenerationCurrent(eventGeneration)) return;
                // Blocks further first-frame timers until a re-prepare resets it.
                firstFrameRendered = true;
                renderTimeoutReconnects = 0;
                cancelRenderTimeout();
                layoutProvider.hideSpinner();
                layoutProvider.hideError();
                long positionAtFirstFrame = exoPlayer == null ? -1L : exoPlayer.getCurrentPosition();
                Log.i(TAG, "First video frame rendered at position=" + positionAtFirstFrame + "ms");
                logTelemetry("first_frame", streamUri, "position=" + positionAtFirstFrame);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (!isGenerationCurrent(eventGeneration)) return;
                Log.i(TAG, "onIsPlayingChanged: " + isPlaying);
                // Stall detection and position pushes run only while playing in the foreground;
                // any other transition stops both.
                if (isPlaying && appForeground) {
                    // Clear spinner/error when the player is actually playing
                    layoutProvider.hideSpinner();
                    layoutProvider.hideError();
                    // Start stall detection
                    startStallDetection();
                    startPositionPush();
                } else {
                    stopStallDetection();
                    stopPositionPush();
                }
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) { if (!isGenerationCurrent(eventGeneration)) return; }

            @Override
            public void onTracksChanged(Tracks tracks) {
                if (!isGenerationCurrent(eventGeneration)) return;
                // tracksReported limits the track report to once per stream.
                reportTracksIfReady();
                // Tracks (including the video format) just became known while READY was already
                // reported - restart the first-frame timer with correct video-track knowledge.
                if (exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {
                    scheduleFirstFrameTimeout(eventGeneration);
                }
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }
        };
    }

    /**
     * Set by resizeDialog from the scaled size; zero when the player was collapsed.
     */
    public int scaledWidth = 0;
    public int scaledHeight = 0;
    /**
     * Created in preparePlayer and set to null only when close confirms the native release; after
     * an unconfirmed release the reference stays.
     */
    private ExoPlayer exoPlayer;
    private DefaultTrackSelector trackSelector;
    private CordovaWebView webView;
    private CallbackContext callbackContext;
    private Dialog dialog;
    private AudioManager audioManager;
    /**
     * The listener for the current generation, or null while the source is stopped for surface
     * safety or a deferred setStream.
     */
    private Player.Listener playerEventListener = null;
    /**
     * Increased by preparePlayer, setStream, play's rebuild, stop, surface suspension, surface
     * restore and close.
     */
    private int streamGeneration = 0;
    private Object externalSessionId = null;
    private Object externalOperationId = null;
    /**
     * Lowercase and trimmed; set from the controller at construction and replaced, possibly by
     * null, on each setStream.
     */
    private String videoCodecHint = null;

    /** Audio focus. Pauses on loss, keeps playing when ducking, resumes on gain, and signals the host. */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            // Work is posted to the main handler so it runs with the other state changes; close
            // drops any pending post through mainHandler.removeCallbacksAndMessages.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (released) {
                        return;
                    }
                    String state = "UNKNOWN";
                    switch (focusChange) {
                        // Only focus is lost; play intent survives, so AUDIOFOCUS_GAIN resumes
                        // playback.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            state = "AUDIOFOCUS_LOSS_TRANSIENT";
                            hasAudioFocus = false;
                            applyDesiredPlayState();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // keep playing (Android ducks), just signal
                            state = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                            break;
                        // A permanent loss also marks the user paused, so a later GAIN restores
                        // focus but canAutoPlay stays false until play is asked for.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            state = "AUDIOFOCUS_LOSS";
                            hasAudioFocus = false;
                            desiredPlayWhenReady = false;
                            userPaused = true;
                            applyDesiredPlayState();
                            break;
                        // Timer runnables return without action while canAutoPlay is false, so any
                        // that fired during the loss did nothing; the matching one is armed again
                        // for the current state, and an IDLE player with a stream is reconnected.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            state = "AUDIOFOCUS_GAIN";
                            hasAudioFocus = true;
                            applyDesiredPlayState();
                            if (exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {
                                scheduleFirstFrameTimeout(streamGeneration);
                            } else if (exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                                scheduleBufferingTimeout(streamGeneration);
                            } else if (exoPlayer != null && streamUri != null
                                    && exoPlayer.getPlaybackState() == Player.STATE_IDLE
                                    && canAutoPlay()) {
                                Log.w(TAG, "AUDIOFOCUS_GAIN with IDLE player and pending stream - re-arming reconnect");
                                reconnectStream();
                            }
                            break;
                        // Other focus codes send no event.
                        default:
                            return;
                    }

                    sendEvent(PluginResult.Status.OK, Payload.audioFocusEvent(exoPlayer, state), streamGeneration);
                }
            });
        }
    };

    /**
     * Reported as the controller-visible flag in state events.
     */
    private int controllerVisibility = View.GONE;

    // Reconnect state
    public Uri streamUri;
    private String currentPage = null;  // page passed in controller JSON (e.g., "home", "playlist")

    /** The page a setStream moved the player to, else the configured one. */
    private String activePage() {
        return currentPage != null ? currentPage : config.getPage();
    }
    /**
     * reconnectAttempt sets the backoff; renderTimeoutReconnects counts live first-frame retries.
     */
    private int reconnectAttempt = 0;
    private int renderTimeoutReconnects = 0;
    private Handler reconnectHandler = new Handler(Looper.getMainLooper());
    private Runnable reconnectRunnable;
    /**
     * Set while a reconnect runnable is pending so repeated triggers do not stack retries.
     */
    private boolean reconnectScheduled = false;

    // Stall detection
    private Handler stallHandler = new Handler(Looper.getMainLooper());
    private Runnable stallCheckRunnable;
    /**
     * -1 means the stall checker has no baseline yet.
     */
    private long lastPlaybackPosition = -1;
    private int stallCount = 0;

    // Position push to JS code
    private Handler positionPushHandler = new Handler(Looper.getMainLooper());
    private Runnable positionPushRunnable;

    // Pending seek-on-ready listener
    private Player.Listener seekOnReadyListener = null;

    // Dedupe: only report tracks once per stream
    private boolean tracksReported = false;
    /**
     * Reset at each re-prepare; while true no first-frame timer is armed.
     */
    private boolean firstFrameRendered = false;

    // Buffering timeout
    private Handler bufferingTimeoutHandler = new Handler(Looper.getMainLooper());
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable bufferingTimeoutRunnable;
    private Handler renderTimeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable renderTimeoutRunnable;
    /**
     * appForeground, userPaused, desiredPlayWhenReady, playerHidden and videoSurfaceAttached all
     * feed canAutoPlay; appForeground is cleared by onPause and close.
     */
    private boolean appForeground = true;
    private boolean userPaused = false;
    private boolean desiredPlayWhenReady = false;
    private boolean eventChannelClosed = false;
    private boolean playerHidden = false;
    private boolean videoSurfaceAttached = false;
    /**
     * stoppedForSurfaceDetach marks a source stopped for surface safety or deferred by setStream;
     * resumeAfterSurfaceRestore says whether restoring should re-prepare; surfaceResumePositionMs
     * is the VOD position to seek to then.
     */
    private boolean stoppedForSurfaceDetach = false;
    private boolean resumeAfterSurfaceRestore = false;
    private long surfaceResumePositionMs = 0L;

    // Tunneling
    private boolean tunnelingEnabled = false;
    /**
     * Once true, setStream never enables tunneling again on this player.
     */
    private boolean tunnelingFailed = false;  // set true if tunneling was tried but failed

    /**
     * Reports attempts 0 to 4, then every tenth: 3 and 20 report, 7 does not.
     */
    private static boolean shouldReportReconnectCycle(int attempt) {
        return attempt < 5 || (attempt % 10 == 0);
    }

    /**
     * An explicit mediaType wins; otherwise only the pages home and tvChannels count as live.
     * Example: mediaType "VOD" on home is not live, while no mediaType on "HOME" is.
     */
    private boolean isLivePlayback(JSONObject controller, String page) {
        String mediaType = controller != null ? controller.optString("mediaType", "") : "";
        if ("live".equalsIgnoreCase(mediaType)) return true;
        if ("movie".equalsIgnoreCase(mediaType) || "serie".equalsIgnoreCase(mediaType)
                || "series".equalsIgnoreCase(mediaType) || "vod".equalsIgnoreCase(mediaType)
                || "timeshift".equalsIgnoreCase(mediaType)) {
            return false;
        }
        return page != null && (page.equalsIgnoreCase("home") || page.equalsIgnoreCase("tvChannels"));
    }

    /**
     * Renderer and unexpected ExoPlaybackExceptions are never retried; of source errors, generic
     * I/O, connection failures and timeouts and read-range errors are. A bad HTTP status is
     * retried unless the response code is 401 or 403, including when the cause carries no code.
     */
    private boolean isRecoverableNetworkError(PlaybackException error) {
        if (error == null) {
            return false;
        }
        if (error instanceof ExoPlaybackException
                && ((ExoPlaybackException) error).type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }

        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
            case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE:
                return true;
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS: {
                Throwable cause = error.getCause();
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    int responseCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                    return responseCode != 401 && responseCode != 403;
                }
                return true;
            }
            case PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW:
                // Recoverable for live streams only.
                return isLiveStream;
            default:
                return false;
        }
    }

    public mkPlayer(
            Configuration config,
            final Activity activity,
            CallbackContext callbackContext,
            final CordovaWebView webView
    ) {
        // A poisoned process refuses new players until restart.
        if (!processEngineHealthy) {
            throw new IllegalStateException("Exo engine is disabled until process restart: " + processFailure);
        }
        this.config = config;
        this.activity = activity;
        this.callbackContext = callbackContext;
        this.webView = webView;
        // Black until createDialog makes it transparent over the overlay.
        webView.getView().setBackgroundColor(Color.BLACK);
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // Must run before inspectCapabilitiesAsync and telemetry read the hint.
        videoCodecHint = extractVideoCodecHint(config.getController());

        // Detect device performance tier once at creation
        deviceTier = DevicePerformance.detect(activity);

        // Tunneling is used for video only; a first-frame timeout turns it off again.
        tunnelingEnabled = !config.isAudioOnly() && config.getTunnelingEnabled();

        // Session and operation IDs from the controller seed the event decoration before any
        // setStream.
        updateExternalIdentifiers(config.getController());
    }

    /**
     * getRealSize includes the system bars, so scaling uses the full display.
     */
    private Point getScreenSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Audio-only players have no view to size. Example on a 1280×720 screen: top 270, left 480,
     * width 960, height 540 scale by 2/3 to 180, 320, 640, 360.
     */
    public void resizeDialog(double top, double left, double width, double height) {
        if (config.isAudioOnly()) return;

        // Clears any 4:3 or 16:9 box from selectAspect so the view fills the resized layout.
        if (layoutProvider.playerView != null) {
            layoutProvider.playerView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }

        // A zero width and height collapse the layout to nothing.
        if (width == 0 && height == 0) {
            scaledWidth = 0;
            scaledHeight = 0;
            layoutProvider.resizeLayout(layoutProvider.getMainLayout(activity), 0, 0, 0, 0);
        } else {
            double[] scaled = scaleCoordinates(top, left, width, height);
            scaledWidth = (int) scaled[2];
            scaledHeight = (int) scaled[3];
            layoutProvider.resizeLayout(layoutProvider.getMainLayout(activity), scaled[0], scaled[1], scaled[2], scaled[3]);
        }
    }

    /**
     * The dialog comes first so the PlayerView exists when preparePlayer attaches the player; an
     * empty URI leaves exoPlayer null until a later call builds it.
     */
    public void createPlayer(CordovaWebView webView) {
        if (released) throw new IllegalStateException("Exo player is released");
        if (!config.isAudioOnly()) {
            createDialog(webView);
        }
        Uri uri = config.getUri();
        if (uri != null && !uri.toString().trim().isEmpty()) {
            preparePlayer(uri);
        }
    }

    public void createDialog(CordovaWebView webView) {
        Log.i(TAG, "createDialog: page=" + config.getPage());
        // A layout left by an earlier player is reopened and reordered rather than rebuilt.
        if (layoutProvider.getExistingMainLayout() != null) {
            Log.d(TAG, "createDialog: reusing existing layout");
            layoutProvider.open();
            layoutProvider.getMainLayout(activity).bringToFront();
            webView.getView().setBackgroundColor(Color.TRANSPARENT);
            webView.getView().bringToFront();
            return;
        }

        // The PlayerView is added once, on the first build of the layout.
        layoutProvider.getMainLayout(activity).addView(layoutProvider.getExoPlayerView(activity, config));

        // Only home and tvchannels use the design-reference dimensions; missing or non-positive
        // sizes fall back to resizePlayer(0, 0, 0, 0).
        if (config.getPage().equalsIgnoreCase("home") || config.getPage().equalsIgnoreCase("tvchannels")) {
            // Home / TV channels - scale from design reference to device dimensions
            JSONObject dimensions = config.getDimensions();
            if (dimensions != null) {
                double top = dimensions.optDouble("top", 0);
                double left = dimensions.optDouble("left", 0);
                double width = dimensions.optDouble("width", 0);
                double height = dimensions.optDouble("height", 0);

                if (width > 0 && height > 0) {
                    double[] scaled = scaleCoordinates(top, left, width, height);
                    layoutProvider.getMainLayout(activity).setLayoutParams(
                            layoutProvider.resizePlayer(scaled[0], scaled[1], scaled[2], scaled[3])
                    );
                } else {
                    layoutProvider.getMainLayout(activity).setLayoutParams(layoutProvider.resizePlayer(0, 0, 0, 0));
                }
            } else {
                layoutProvider.getMainLayout(activity).setLayoutParams(layoutProvider.resizePlayer(0, 0, 0, 0));
            }
        } else {
            // Other pages - default size
            layoutProvider.getMainLayout(activity).setLayoutParams(layoutProvider.resizePlayer(0, 0, 0, 0));
        }

        layoutProvider.getMainLayout(activity).setVisibility(View.VISIBLE);
        layoutProvider.getMainLayout(activity).bringToFront();
        // The WebView is brought to the front last, so it stays above the overlay and its
        // transparent background lets the video show through.
        webView.getView().setBackgroundColor(Color.TRANSPARENT);
        View webComponent = webView.getView();
        ViewParent webViewParent = webComponent.getParent();
        // The overlay must be a sibling of the WebView, so a WebView without a ViewGroup parent
        // aborts the build.
        if (!(webViewParent instanceof ViewGroup)) {
            throw new IllegalStateException("Cordova WebView has no ViewGroup parent");
        }
        FrameLayout overlayLayout = layoutProvider.getMainLayout(activity);
        // Moves the overlay from any other parent so it sits beside the WebView.
        if (overlayLayout.getParent() != webViewParent) {
            if (overlayLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
            }
            ((ViewGroup) webViewParent).addView(overlayLayout);
        }
        webView.getView().bringToFront();
    }

    /**
     * With no AudioManager, focus is treated as granted; otherwise any result but FAILED counts as
     * holding focus.
     */
    private int setupAudio() {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (audioManager == null) {
            hasAudioFocus = true;
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        int result = audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        );
        hasAudioFocus = result != AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        return result;
    }

    /**
     * Decoder capability telemetry. These probes only report what the device advertises;
     * they never alter playback or force a particular renderer.
     */
    private static class DecoderInfo {
        String name;
        boolean hardware;
        MediaCodecInfo.CodecCapabilities capabilities;
    }

    /**
     * Static caches keep one result per MIME type for the process, whether a decoder was found or
     * not.
     */
    private static final Map<String, DecoderInfo> DECODER_CACHE = new ConcurrentHashMap<>();
    private static final Set<String> MISSING_DECODER_CACHE = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Matches a scheme followed by a colon, or a leading //, plus everything up to whitespace,
     * quotes or angle brackets; "error: x" does not match because a space follows the colon.
     */
    private static final Pattern DIAGNOSTIC_URL =
            Pattern.compile("(?i)(?:\\b[a-z][a-z0-9+.-]*:|//)[^\\s<>\"']+");

    /**
     * The first usable key wins, in listed order; optString with a null default gives null for
     * missing keys.
     */
    private String extractVideoCodecHint(JSONObject controller) {
        if (controller == null) return null;
        String hint = firstNonEmpty(
                controller.optString("codec", null),
                controller.optString("videoCodec", null),
                controller.optString("video_codec", null),
                controller.optString("mimeType", null),
                controller.optString("mime_type", null),
                controller.optString("videoMimeType", null),
                controller.optString("video_mime_type", null)
        );
        return hint == null ? null : hint.trim().toLowerCase();
    }

    private String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) continue;
            // Literal "null" and "undefined" strings, as JS may serialise missing values, are
            // skipped.
            if (value.equalsIgnoreCase("null") || value.equalsIgnoreCase("undefined")) continue;
            return value;
        }
        return null;
    }

    private String inferVideoMime(Uri uri) {
        return inferVideoMime(uri, videoCodecHint);
    }

    private String inferVideoMime(Uri uri, String codec) {
        String lowerCodec = codec == null ? "" : codec.toLowerCase();
        String lowerUri = uri == null ? "" : uri.toString().toLowerCase();
        // Substring search over the hint and URL together, checked in the order AV1, HEVC, AVC.
        // Example: a hint "av01.0.08M" gives video/av01; a URL containing "_h265" with no hint
        // gives video/hevc.
        String combined = lowerCodec + " " + lowerUri;
        if (combined.contains("av01") || combined.contains("av1") || combined.contains("video/av01")) {
            return "video/av01";
        }
        if (combined.contains("hevc") || combined.contains("h265") || combined.contains("h.265") || combined.contains("x265") || combined.contains("video/hevc")) {
            return "video/hevc";
        }
        if (combined.contains("avc") || combined.contains("h264") || combined.contains("h.264") || combined.contains("x264") || combined.contains("video/avc")) {
            return "video/avc";
        }
        return null;
    }

    private DecoderInfo findDecoderForMime(String mime) {
        if (mime == null) return null;
        // A cached decoder or a cached miss skips the codec scan.
        DecoderInfo cached = DECODER_CACHE.get(mime);
        if (cached != null) return cached;
        if (MISSING_DECODER_CACHE.contains(mime)) return null;

        // The first software decoder is kept only in case no hardware decoder follows.
        DecoderInfo softwareFallback = null;
        try {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : codecList.getCodecInfos()) {
                if (info == null || info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (!mime.equalsIgnoreCase(type)) continue;
                    DecoderInfo decoder = new DecoderInfo();
                    decoder.name = info.getName();
                    decoder.hardware = isHardwareDecoder(info);
                    try {
                        decoder.capabilities = info.getCapabilitiesForType(mime);
                    } catch (Exception ignored) {}
                    // The first hardware decoder wins at once and is cached.
                    if (decoder.hardware) {
                        DECODER_CACHE.put(mime, decoder);
                        return decoder;
                    }
                    if (softwareFallback == null) softwareFallback = decoder;
                    // Once this codec matched, its other types need no checking.
                    break;
                }
            }
        } catch (Exception error) {
            logDiagnosticException(Log.ERROR, "Error checking decoder support for " + mime, error);
        }

        // A scan that threw also lands here with no fallback, so the MIME is cached as missing.
        if (softwareFallback != null) {
            DECODER_CACHE.put(mime, softwareFallback);
        } else {
            MISSING_DECODER_CACHE.add(mime);
        }
        return softwareFallback;
    }

    private boolean isHardwareDecoder(MediaCodecInfo info) {
        if (info == null) return false;
        // API 29 and later report hardware acceleration directly; older releases rely on name
        // patterns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated();
        }
        return !isKnownSoftwareDecoder(info.getName());
    }

    private boolean isKnownSoftwareDecoder(String name) {
        if (name == null) return false;
        String lowerName = name.toLowerCase();
        // Example: "OMX.google.h264.decoder" and "c2.android.hevc.decoder" count as software.
        return lowerName.startsWith("omx.google.")
                || lowerName.startsWith("c2.android.")
                || lowerName.contains(".sw.")
                || lowerName.contains("software");
    }

    /**
     * Keys are tried in order and the first positive value wins; zero, negative or non-numeric
     * values move on, and -1 means none was found.
     */
    private int firstPositiveInt(JSONObject controller, String... names) {
        if (controller == null || names == null) return -1;
        for (String name : names) {
            if (!controller.has(name)) continue;
            int value = controller.optInt(name, -1);
            if (value > 0) return value;
        }
        return -1;
    }

    /**
     * Telemetry only: the probe never affects playback. Without a MIME it reports
     * capability_unknown at once on the calling thread; otherwise the scan runs on the capability
     * executor.
     */
    private void inspectCapabilitiesAsync(final Uri uri, JSONObject controller, final int generation) {
        final String mime = inferVideoMime(uri, extractVideoCodecHint(controller));
        final int width = firstPositiveInt(controller, "width", "videoWidth", "video_width");
        final int height = firstPositiveInt(controller, "height", "videoHeight", "video_height");
        final int bitrate = firstPositiveInt(controller, "bitrate", "videoBitrate", "video_bitrate");
        if (mime == null) {
            logTelemetry("capability_unknown", uri, "codecHintMissing", generation);
            return;
        }
        CAPABILITY_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DecoderInfo decoder = findDecoderForMime(mime);
                    String phase = "capability_ok";
                    String detail;
                    if (decoder == null) {
                        phase = "capability_unavailable";
                        detail = "noDecoder mime=" + mime;
                    } else {
                        detail = "mime=" + mime + " decoder=" + decoder.name + " hardware=" + decoder.hardware + " size=" + width + "x" + height + " bitrate=" + bitrate;
                        // AV1 or HEVC without a hardware decoder is flagged and the size and
                        // bitrate checks are skipped; they run for hardware decoders and for AVC.
                        if (("video/av01".equals(mime) || "video/hevc".equals(mime)) && !decoder.hardware) {
                            detail += " softwareOnly=true";
                            phase = "capability_warning";
                        } else if (decoder.capabilities != null) {
                            MediaCodecInfo.VideoCapabilities video = decoder.capabilities.getVideoCapabilities();
                            if (video != null && width > 0 && height > 0 && !video.isSizeSupported(width, height)) {
                                detail += " unsupportedSize=true";
                                phase = "capability_warning";
                            }
                            if (video != null && bitrate > 0 && !video.getBitrateRange().contains(bitrate)) {
                                detail += " unsupportedBitrate=true";
                                phase = "capability_warning";
                            }
                        }
                    }
                    // From the background thread this call reposts to the main thread and is
                    // dropped if the stream changed meanwhile.
                    logTelemetry(phase, uri, detail, generation);
                } catch (RuntimeException error) {
                    logDiagnosticException(Log.WARN, "Capability telemetry failed for " + mime, error);
                }
            }
        });
    }

    static String sanitizeDiagnosticUri(String raw) {
        if (raw == null) return null;
        try {
            URI parsed = new URI(raw);
            String scheme = parsed.getScheme();
            String host = parsed.getHost();
            if (scheme != null && host != null && !host.isEmpty()) {
                return scheme.toLowerCase(Locale.US)
                        + "://"
                        + host
                        + (parsed.getPort() >= 0 ? ":" + parsed.getPort() : "");
            }
        } catch (Exception ignored) {
            // Not a URI; still returned redacted below.
        }
        return "[redacted-url]";
    }

    public static String sanitizeDiagnosticText(String value) {
        if (value == null) return null;
        Matcher matcher = DIAGNOSTIC_URL.matcher(value);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps any $ or \ in the replacement from being read as group
            // references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(
                    sanitizeDiagnosticUri(matcher.group())));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * The stack trace is appended before sanitizing, so URLs inside exception messages are
     * redacted as well.
     */
    private static void logDiagnosticException(int priority, String message, Throwable error) {
        String detail = error == null ? "" : "\n" + Log.getStackTraceString(error);
        Log.println(priority, TAG, sanitizeDiagnosticText(message + detail));
    }

    /**
     * Drops the "|extension" suffix first, so the redacted form is built from the real URL.
     */
    private String sanitizeTelemetryUri(Uri uri) {
        return uri == null ? null : sanitizeDiagnosticUri(buildSourceInfo(uri).uri.toString());
    }

    /**
     * Truncates the string form to at most maxLength characters.
     */
    private String limitFirebaseValue(Object value, int maxLength) {
        if (value == null) return null;
        String text = String.valueOf(value);
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /**
     * Empty and null values are left out of the bundle rather than sent blank.
     */
    private void putFirebaseString(Bundle bundle, String key, Object value, int maxLength) {
        String limited = limitFirebaseValue(value, maxLength);
        if (limited != null && limited.length() > 0) bundle.putString(key, limited);
    }

    private String crashlyticsValue(Object value, int maxLength) {
        String limited = limitFirebaseValue(value, maxLength);
        return limited == null ? "" : limited;
    }

    /**
     * Only fatal errors, fatal render timeouts and release errors become Crashlytics non-fatals;
     * every other phase is just logged.
     */
    private boolean shouldRecordNonFatal(String phase) {
        if (phase == null) return false;
        String normalized = phase.toLowerCase();
        return "error_fatal".equals(normalized)
                || "render_timeout_fatal".equals(normalized)
                || "release_error".equals(normalized);
    }

    private String sanitizeTelemetryDetail(String detail, Uri uri) {
        if (detail == null) return null;
        String sanitized = detail;
        // The exact stream URL is swapped for its redacted form first, then any remaining URL-like
        // text is redacted by pattern.
        if (uri != null && !uri.toString().isEmpty()) {
            sanitized = sanitized.replace(uri.toString(), sanitizeTelemetryUri(uri));
        }
        return sanitizeDiagnosticText(sanitized);
    }

    /**
     * Absent and JSON-null fields are left untouched.
     */
    private void sanitizePayloadString(JSONObject payload, String key, Uri uri) throws JSONException {
        if (payload == null || !payload.has(key) || payload.isNull(key)) return;
        payload.put(key, sanitizeTelemetryDetail(payload.optString(key, null), uri));
    }

    /** Firebase telemetry stays best-effort so playback is never coupled to analytics availability. */
    private void sendFirebaseTelemetry(String player, String phase, Uri uri, String detail, String tier) {
        // Page, codec, IDs, generation and tunneling are copied on the calling thread, so the
        // background task reports the values of this moment even if the fields change before it
        // runs.
        if (activity == null) return;
        Context applicationContext = activity.getApplicationContext();
        String safeUri = sanitizeTelemetryUri(uri);
        final String page = activePage();
        final String codec = videoCodecHint;
        final String session = externalSessionId == null ? null : String.valueOf(externalSessionId);
        final String operation = externalOperationId == null ? null : String.valueOf(externalOperationId);
        final int generation = streamGeneration;
        final boolean tunneling = tunnelingEnabled;
        // Any Throwable from Firebase is caught and logged, so a failing analytics setup cannot
        // break playback.
        TELEMETRY_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle eventParams = new Bundle();
                    putFirebaseString(eventParams, "player", player, 20);
                    putFirebaseString(eventParams, "phase", phase, 40);
                    putFirebaseString(eventParams, "tier", tier, 20);
                    putFirebaseString(eventParams, "manufacturer", Build.MANUFACTURER, 40);
                    putFirebaseString(eventParams, "model", Build.MODEL, 60);
                    putFirebaseString(eventParams, "hardware", Build.HARDWARE, 60);
                    putFirebaseString(eventParams, "page", page, 40);
                    putFirebaseString(eventParams, "codec_hint", codec, 40);
                    putFirebaseString(eventParams, "session_id", session, 80);
                    putFirebaseString(eventParams, "operation_id", operation, 80);
                    putFirebaseString(eventParams, "stream_uri", safeUri, 100);
                    putFirebaseString(eventParams, "detail", detail, 100);
                    eventParams.putLong("generation", generation);
                    eventParams.putLong("tunneling", tunneling ? 1L : 0L);
                    eventParams.putLong("timestamp_ms", System.currentTimeMillis());
                    FirebaseAnalytics.getInstance(applicationContext).logEvent("player_telemetry", eventParams);
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("player", player);
                    crashlytics.setCustomKey("player_phase", crashlyticsValue(phase, 80));
                    crashlytics.setCustomKey("player_tier", crashlyticsValue(tier, 40));
                    crashlytics.setCustomKey("player_page", crashlyticsValue(page, 80));
                    crashlytics.setCustomKey("player_codec_hint", crashlyticsValue(codec, 80));
                    crashlytics.setCustomKey("player_session_id", crashlyticsValue(session, 120));
                    crashlytics.setCustomKey("player_operation_id", crashlyticsValue(operation, 120));
                    crashlytics.setCustomKey("player_generation", generation);
                    crashlytics.setCustomKey("player_tunneling", tunneling);
                    crashlytics.setCustomKey("player_stream_uri", crashlyticsValue(safeUri, 300));
                    crashlytics.log("player_telemetry player=" + player + " phase=" + phase
                            + " tier=" + tier + " codec=" + codec + " detail=" + detail);
                    // Only the phases listed in shouldRecordNonFatal raise a recorded exception.
                    if (shouldRecordNonFatal(phase)) {
                        crashlytics.recordException(new IllegalStateException(
                                "Player telemetry " + player + "/" + phase + ": " + detail));
                    }
                } catch (Throwable error) {
                    logDiagnosticException(Log.WARN, "Firebase telemetry failed", error);
                }
            }
        });
    }

    private void logTelemetry(String phase, Uri uri, String detail) {
        logTelemetry(phase, uri, detail, streamGeneration);
    }

    private void logTelemetry(final String phase, final Uri uri, final String detail, final int generation) {
        // Calls from background threads are reposted to the main thread and dropped if their
        // generation went stale before they ran.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isGenerationCurrent(generation)) return;
                    logTelemetry(phase, uri, detail, generation);
                }
            });
            return;
        }
        // close bumps the generation and sets released before it logs, so release_ phases must
        // skip the generation check or they would never be reported.
        final boolean releaseTelemetry = phase != null && phase.startsWith("release_");
        if (!releaseTelemetry && !isGenerationCurrent(generation)) return;
        final String tier = deviceTier == null ? "unknown" : deviceTier.name();
        final String safeUri = sanitizeTelemetryUri(uri);
        final String safeDetail = sanitizeTelemetryDetail(detail, uri);
        final String page = activePage();
        Log.i(TAG, "telemetry player=exo phase=" + phase
                + " tier=" + tier
                + " manufacturer=" + Build.MANUFACTURER
                + " model=" + Build.MODEL
                + " hardware=" + Build.HARDWARE
                + " page=" + page
                + " codecHint=" + videoCodecHint
                + " uri=" + safeUri
                + " detail=" + safeDetail);
        // Firebase receives the raw URI and sanitizes it itself.
        sendFirebaseTelemetry("exo", phase, uri, safeDetail, tier);

        // Release telemetry never reaches JS, since the channel is being closed.
        if (releaseTelemetry) return;

        // Also push to JS code for remote diagnostics.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                // The JS push runs after the current main-thread work, so the generation is
                // checked again at that time.
                if (!isGenerationCurrent(generation)) return;
                JSONObject eventObj = new JSONObject();
                try {
                eventObj.putOpt("eventType", "PLAYER_TELEMETRY_EVENT");
                eventObj.putOpt("player", "exo");
                eventObj.putOpt("phase", phase);
                eventObj.putOpt("tier", tier);
                eventObj.putOpt("manufacturer", Build.MANUFACTURER);
                eventObj.putOpt("model", Build.MODEL);
                eventObj.putOpt("hardware", Build.HARDWARE);
                eventObj.putOpt("page", page);
                eventObj.putOpt("codecHint", videoCodecHint);
                eventObj.putOpt("uri", safeUri);
                eventObj.putOpt("detail", safeDetail);
                eventObj.putOpt("timestampMs", System.currentTimeMillis());
                sendEvent(PluginResult.Status.OK, eventObj, generation);
                } catch (Exception e) {
                    logDiagnosticException(Log.ERROR, "Error sending telemetry event", e);
                }
            }
        });
    }

    /**
     * type is a ContentType constant or -1 for a null URI; extension is the optional hint after
     * "|".
     */
    private static class SourceInfo {
        int type;
        Uri uri;
        String extension;
        String typeName;
    }

    /**
     * A URL of the form "address|m3u8" is split into the address and an extension hint that
     * overrides type detection, so "…/play|m3u8" is treated as HLS; a "|" at index 0 is not split.
     */
    private SourceInfo buildSourceInfo(Uri uri) {
        SourceInfo info = new SourceInfo();
        info.uri = uri;
        info.extension = "";

        if (uri != null) {
            String uriString = uri.toString();
            if (uriString.indexOf("|") > 0) {
                String[] parts = uriString.split("\\|", 2);
                info.uri = Uri.parse(parts[0]);
                info.extension = parts.length > 1 ? parts[1] : "";
            }
        }

        if (info.uri == null) {
            info.type = -1;
            info.typeName = "Progressive";
            return info;
        }

        info.type = Util.inferContentType(info.uri, info.extension);
        info.typeName = sourceTypeName(info.type);
        return info;
    }

    /**
     * Unknown and other types are named Progressive, matching getMediaSource's default branch.
     */
    private String sourceTypeName(int type) {
        switch (type) {
            case C.TYPE_DASH:
                return "DASH";
            case C.TYPE_SS:
                return "SmoothStreaming";
            case C.TYPE_HLS:
                return "HLS";
            case C.TYPE_OTHER:
            default:
                return "Progressive";
        }
    }

    private void cancelRenderTimeout() {
        if (renderTimeoutRunnable != null) {
            renderTimeoutHandler.removeCallbacks(renderTimeoutRunnable);
            renderTimeoutRunnable = null;
        }
    }

    /**
     * Any video renderer with a non-empty selection counts; audio-only players and lookup failures
     * give false.
     */
    private boolean hasSelectedVideoTrack() {
        if (config.isAudioOnly() || exoPlayer == null) return false;
        try {
            TrackSelectionArray selections = exoPlayer.getCurrentTrackSelections();
            for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
                if (exoPlayer.getRendererType(i) != C.TRACK_TYPE_VIDEO) continue;
                if (selections != null && i < selections.length
                        && selections.get(i) != null
                        && selections.get(i).length() > 0) {
                    return true;
                }
            }
        } catch (Exception error) {
            logDiagnosticException(Log.WARN, "Unable to determine whether a video track is selected", error);
        }
        return false;
    }

    /**
     * Fires only when READY is reported with a video track selected but no first frame
     * has been rendered within the timeout.
     */
    private void scheduleFirstFrameTimeout(final int generation) {
        // Skipped when a frame was already rendered, the generation is stale, or no video track is
        // selected, as with audio-only streams.
        if (firstFrameRendered || !isGenerationCurrent(generation) || !hasSelectedVideoTrack()) return;
        // Re-arming replaces any pending timer, so each READY or tracks change restarts the full
        // window.
        cancelRenderTimeout();
        SourceInfo source = streamUri == null ? null : buildSourceInfo(streamUri);
        // Adaptive sources get 12 s, others 30 s.
        int timeoutMs = source != null && isAdaptiveSourceType(source.type)
                ? FIRST_FRAME_TIMEOUT_ADAPTIVE_MS
                : FIRST_FRAME_TIMEOUT_PROGRESSIVE_MS;
        renderTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                renderTimeoutRunnable = null;
                // Every condition is checked again when the timer fires; if playback is paused,
                // hidden or not READY then, nothing happens and no new timer is set.
                if (!isGenerationCurrent(generation) || exoPlayer == null
                        || firstFrameRendered || !canAutoPlay() || !hasSelectedVideoTrack()) return;
                if (exoPlayer.getPlaybackState() != Player.STATE_READY || !exoPlayer.getPlayWhenReady()) return;

                VideoSize videoSize = exoPlayer.getVideoSize();
                String videoSizeText = videoSize == null ? "unknown"
                        : videoSize.width + "x" + videoSize.height;
                String sourceType = streamUri == null ? "unknown" : buildSourceInfo(streamUri).typeName;
                String detail = "readyNoFirstFrame"
                        + " position=" + exoPlayer.getCurrentPosition()
                        + " buffered=" + exoPlayer.getBufferedPosition()
                        + " bufferPct=" + exoPlayer.getBufferedPercentage()
                        + " videoSize=" + videoSizeText
                        + " source=" + sourceType;
                Log.e(TAG, "First-frame timeout: " + detail);
                logTelemetry("render_timeout", streamUri, detail);

                // If tunneling is on, the device may have a tunneling decoder bug: disable it and
                // re-prepare. tunnelingFailed keeps it off for later streams.
                if (tunnelingEnabled) {
                    tunnelingEnabled = false;
                    tunnelingFailed = true;
                    Log.w(TAG, "First-frame timeout with tunneling on — disabling tunneling and retrying");
                    logTelemetry("tunneling_fallback", streamUri, detail);
                    // Rebuild track selector parameters with tunneling off
                    if (trackSelector != null) {
                        // Built on the current parameters, so only the tunneling flag changes.
                        trackSelector.setParameters(
                                trackSelector.buildUponParameters()
                                        .setTunnelingEnabled(false)
                                        .build()
                        );
                    }
                    // Re-prepare without tunneling - preserve live edge or VOD position
                    long fallbackPosition = isLiveStream
                            ? C.TIME_UNSET
                            : exoPlayer.getCurrentPosition();
                    // Re-prepares on the same generation and listener, keeping a VOD position or
                    // going to the live edge.
                    try {
                        exoPlayer.stop();
                        exoPlayer.setMediaSource(getMediaSource(streamUri));
                        if (!isLiveStream && fallbackPosition > 0) {
                            exoPlayer.seekTo(fallbackPosition);
                        } else {
                            exoPlayer.seekToDefaultPosition();
                        }
                        exoPlayer.prepare();
                        applyDesiredPlayState();
                        // The timer is armed again so a tunneling-free attempt that still shows no
                        // frame falls through to the reconnect or fatal path.
                        firstFrameRendered = false;
                        scheduleFirstFrameTimeout(streamGeneration);
                        return;
                    } catch (Exception e) {
                        logDiagnosticException(Log.ERROR, "Tunneling fallback re-prepare failed", e);
                        logTelemetry("tunneling_fallback_error", streamUri, String.valueOf(e));
                    }
                }

                String userText = "Video did not start rendering\n\n" + detail;
                // Live streams get up to MAX_RENDER_TIMEOUT_RECONNECTS reconnects; VOD or a third
                // timeout is fatal.
                if (isLiveStream && canAutoPlay() && renderTimeoutReconnects < MAX_RENDER_TIMEOUT_RECONNECTS) {
                    renderTimeoutReconnects++;
                    logTelemetry("render_timeout_reconnect", streamUri, detail + " attempt=" + renderTimeoutReconnects);
                    JSONObject errorObject = Payload.playerErrorEvent(exoPlayer, null, userText);
                    try {
                        errorObject.putOpt("eventType", "PLAYER_RENDER_TIMEOUT");
                        errorObject.putOpt("recoverable", true);
                        errorObject.putOpt("reason", detail);
                    } catch (JSONException ignored) {}
                    sendEvent(PluginResult.Status.OK, errorObject, generation);
                    reconnectStream();
                    return;
                }

                // Clearing play intent stops playback and keeps reconnect paths from restarting
                // it.
                desiredPlayWhenReady = false;
                applyDesiredPlayState();
                logTelemetry("render_timeout_fatal", streamUri, detail);
                layoutProvider.hideSpinner();
                layoutProvider.showError(activity, "Stream unavailable\n(video failed to start)");
                JSONObject errorObject = Payload.playerErrorEvent(exoPlayer, null, userText);
                try {
                    errorObject.putOpt("eventType", "PLAYER_RENDER_TIMEOUT");
                    errorObject.putOpt("recoverable", false);
                    errorObject.putOpt("reason", detail);
                } catch (JSONException ignored) {}
                sendEvent(PluginResult.Status.ERROR, errorObject, generation);
            }
        };
        renderTimeoutHandler.postDelayed(renderTimeoutRunnable, timeoutMs);
    }

    /** Cancel pending reconnect. */
    private void cancelPendingReconnect() {
        // Removes every callback on the reconnect handler, not only reconnectRunnable.
        reconnectHandler.removeCallbacksAndMessages(null);
        reconnectScheduled = false;
        reconnectRunnable = null;
    }

    /** Capped exponential backoff: 2s, 4s, 8s, 16s, then 30s. Never gives up. */
    private void reconnectStream() {
        // Blocked autoplay (background, hidden, paused, no focus, no surface) schedules nothing;
        // onResume, showPlayer and play restart playback instead.
        if (exoPlayer == null || streamUri == null) return;
        if (!canAutoPlay()) return;
        if (reconnectScheduled) return;
        // The runnable captures this generation so a stream change before it fires cancels the
        // retry.
        final int gen = streamGeneration;

        cancelPendingReconnect();
        stopStallDetection();
        cancelRenderTimeout();
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }

        // Saturating keeps the counter from overflowing on endless retries.
        if (reconnectAttempt < Integer.MAX_VALUE) {
            reconnectAttempt++;
        }
        // Attempts 1 to 4 wait 2000, 4000, 8000 and 16000 ms; from attempt 5 the exponent stays 4,
        // giving 32000, which is clamped to 30000.
        int backoffExponent = Math.min(reconnectAttempt - 1, 4);
        int delay = Math.min(INITIAL_RECONNECT_DELAY_MS * (1 << backoffExponent), MAX_RECONNECT_DELAY_MS);

        Log.w(TAG, "Reconnect attempt " + reconnectAttempt + " in " + delay + "ms (live=" + isLiveStream + ") URI=" + sanitizeTelemetryUri(streamUri));
        if (shouldReportReconnectCycle(reconnectAttempt)) {
            logTelemetry("reconnect_scheduled", streamUri, "attempt=" + reconnectAttempt + " delayMs=" + delay);
        }

        // The spinner stays up until READY, a rendered frame or playback hides it.
        layoutProvider.showSpinner(activity);

        reconnectScheduled = true;

        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a failure inside can schedule the next retry.
                reconnectScheduled = false;
                reconnectRunnable = null;
                if (!isGenerationCurrent(gen)) return;
                if (exoPlayer == null || streamUri == null || !canAutoPlay()) return;
                try {
                    firstFrameRendered = false;
                    cancelRenderTimeout();
                    // Live streams rejoin at the live edge; VOD resumes where it was, and a
                    // position of 0 starts from the default position.
                    long resumePosition = isLiveStream ? C.TIME_UNSET : exoPlayer.getCurrentPosition();
                    exoPlayer.stop();
                    MediaSource mediaSource = getMediaSource(streamUri);
                    exoPlayer.setMediaSource(mediaSource);
                    if (!isLiveStream && resumePosition > 0) {
                        exoPlayer.seekTo(resumePosition);
                    } else {
                        exoPlayer.seekToDefaultPosition();
                    }
                    exoPlayer.prepare();
                    applyDesiredPlayState();
                } catch (Exception e) {
                    logDiagnosticException(Log.ERROR, "Reconnect error", e);
                    logTelemetry("reconnect_error", streamUri, e.getMessage());
                    // A failed rebuild counts as another attempt, so its delay keeps growing.
                    reconnectStream();
                }
            }
        };
        reconnectHandler.postDelayed(reconnectRunnable, delay);
    }

    /** Start checking position - reconnect if it doesn't advance. */
    private void startStallDetection() {
        // Each start resets the baseline, so the first check only records a position.
        stopStallDetection();
        lastPlaybackPosition = -1;
        stallCount = 0;
        final int gen = streamGeneration;

        stallCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isGenerationCurrent(gen)) return;
                // Returning without reposting ends the loop; onIsPlayingChanged starts it again
                // when playback resumes.
                if (exoPlayer == null || !appForeground || !exoPlayer.isPlaying()) return;
                long currentPos = exoPlayer.getCurrentPosition();
                // Less than 500 ms of movement over a 4 s check counts as stuck. Frozen from the
                // start, the checks at 4 s and 8 s set the baseline and count 1, and the check at
                // 12 s reaches STALL_THRESHOLD and reconnects.
                if (lastPlaybackPosition >= 0 && Math.abs(currentPos - lastPlaybackPosition) < 500) {
                    stallCount++;
                    if (stallCount >= STALL_THRESHOLD) {
                        Log.w(TAG, "Stall detected: position stuck at " + currentPos
                                + "ms for " + (stallCount * STALL_CHECK_INTERVAL_MS) + "ms");
                        logTelemetry("stall_detected", streamUri, "positionMs=" + currentPos + " checks=" + stallCount);
                        stallCount = 0;
                        reconnectStream();
                        return;
                    }
                } else {
                    stallCount = 0;
                }
                lastPlaybackPosition = currentPos;
                stallHandler.postDelayed(this, STALL_CHECK_INTERVAL_MS);
            }
        };
        stallHandler.postDelayed(stallCheckRunnable, STALL_CHECK_INTERVAL_MS);
    }

    private void stopStallDetection() {
        // Clears every message on stallHandler, including a pending self-repost.
        stallHandler.removeCallbacksAndMessages(null);
        stallCheckRunnable = null;
        stallCount = 0;
        lastPlaybackPosition = -1;
    }

    /** Push playback position to JS code every second for progress bar sync. */
    private void startPositionPush() {
        stopPositionPush();
        final int gen = streamGeneration;

        positionPushRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isGenerationCurrent(gen)) return;
                // Backgrounding ends the loop without reposting; onIsPlayingChanged restarts it.
                if (exoPlayer == null || !appForeground) return;
                sendPositionEvent();
                positionPushHandler.postDelayed(this, 1000);
            }
        };
        positionPushHandler.postDelayed(positionPushRunnable, 1000);
    }

    private void stopPositionPush() {
        if (positionPushRunnable != null) {
            positionPushHandler.removeCallbacks(positionPushRunnable);
            positionPushRunnable = null;
        }
    }

    private void sendPositionEvent() {
        final int gen = streamGeneration;
        if (!isGenerationCurrent(gen)) return;
        if (exoPlayer == null || callbackContext == null) return;
        try {
            JSONObject positionEvent = new JSONObject();
            positionEvent.put("eventType", "POSITION_EVENT");
            positionEvent.put("position", exoPlayer.getCurrentPosition());
            long durationMs = exoPlayer.getDuration();
            // An unknown duration, as for live streams, is reported as 0.
            positionEvent.put("duration", durationMs == C.TIME_UNSET ? 0 : durationMs);

            sendEvent(PluginResult.Status.OK, positionEvent, gen);
        } catch (Exception e) {
            logDiagnosticException(Log.ERROR, "sendPositionEvent failed", e);
        }
    }

    private void preparePlayer(Uri uri) {
        if (released) throw new IllegalStateException("Exo player is released");
        if (uri == null || uri.toString().trim().isEmpty()) {
            throw new IllegalArgumentException("Missing stream URL");
        }
        // The new generation makes every earlier listener and timer inert before the new player
        // exists.
        final int gen = ++streamGeneration;
        streamUri = uri;
        tracksReported = false;
        firstFrameRendered = false;
        renderTimeoutReconnects = 0;
        // Clears state left over from a previous stream: pending seek listener, first-frame timer,
        // retry count and pending reconnect.
        removeSeekOnReadyListener();
        cancelRenderTimeout();
        SourceInfo source = buildSourceInfo(uri);
        Log.i(TAG, "preparePlayer: URI=" + sanitizeTelemetryUri(uri));

        // Show buffering spinner immediately while player prepares
        layoutProvider.showSpinner(activity);
        layoutProvider.hideError();

        // Reset reconnect state for new stream
        reconnectAttempt = 0;
        cancelPendingReconnect();
        stopStallDetection();

        // Runs alongside preparation and never delays it.
        inspectCapabilitiesAsync(uri, config.getController(), gen);

        int audioResult = setupAudio();
        String audioRequestResult = audioResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED
                ? "AUDIOFOCUS_REQUEST_FAILED"
                : "AUDIOFOCUS_REQUEST_GRANTED";
        Log.d(TAG, "Audio focus: " + audioRequestResult);

        // Live status is decided before the load control is picked, from the controller's
        // mediaType and the page.
        DevicePerformance.Tier tier = deviceTier != null ? deviceTier : DevicePerformance.detect(activity);
        String page = activePage();
        isLiveStream = isLivePlayback(config.getController(), page);

        // ExoPlayer instance and LoadControl - tune by stream type and device tier
        DefaultLoadControl loadControl;
        // setBufferDurationsMs takes minimum buffer, maximum buffer, buffer needed to start, and
        // buffer needed after a rebuffer. Example for HIGH VOD: keep 30 to 120 s, start after 2.5
        // s, resume after 5 s.
        if (isLiveStream) {
            // Live: buffers tuned per device tier
            switch (tier) {
                case LOW:
                    // Live keeps a back buffer (5 to 10 s by tier) without snapping it to
                    // keyframes; VOD keeps none.
                    loadControl = new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(6000, 18000, 1000, 2500)
                            .setBackBuffer(5000, false)
                            .build();
                    break;
                case HIGH:
                    loadControl = new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(8000, 30000, 2000, 3000)
                            .setBackBuffer(10000, false)
                            .build();
                    break;
                default:
                    loadControl = new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(8000, 25000, 1500, 3000)
                            .setBackBuffer(8000, false)
                            .build();
                    break;
            }
        } else {
            // VOD: larger buffers per device tier
            switch (tier) {
                case LOW:
                    loadControl = new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(10000, 20000, 1500, 3000)
                            .build();
                    break;
                case HIGH:
                    loadControl = new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(30000, 120000, 2500, 5000)
                            .build();
                    break;
                default:
                    loadControl = new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(15000, 50000, 2500, 5000)
                            .build();
                    break;
            }
        }

        // Track selector, with tunneling when enabled
        trackSelector = new DefaultTrackSelector(activity);
        // A fresh selector per player, so setStream later edits only this player's parameters.
        DefaultTrackSelector.Parameters.Builder paramsBuilder = trackSelector.buildUponParameters();
        if (tunnelingEnabled) {
            paramsBuilder.setTunnelingEnabled(true);
        }
        // Applies the 720p cap for low-tier adaptive sources.
        applySourceVideoConstraints(paramsBuilder, source);
        trackSelector.setParameters(paramsBuilder.build());

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity);
        // Extension decoders are allowed alongside platform ones, and decoder fallback lets
        // ExoPlayer try another decoder when the first fails to initialise.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        renderersFactory.setEnableDecoderFallback(true);

        // setReleaseTimeoutMs bounds how long release() blocks; ExoPlayer reports an overrun as a
        // player error caused by an ExoTimeoutException, which lifecycleHealthListener records.
        exoPlayer = new ExoPlayer.Builder(activity)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setSeekForwardIncrementMs(config.getForwardTimeMs())
                .setSeekBackIncrementMs(config.getRewindTimeMs())
                .setRenderersFactory(renderersFactory)
                .setReleaseTimeoutMs(1_000)
                .build();
        // The health listener is added before the generation listener and stays for the player's
        // life.
        exoPlayer.addListener(lifecycleHealthListener);

        playerEventListener = createPlayerEventListener(gen);
        exoPlayer.addListener(playerEventListener);

        // Audio-only players never attach a surface.
        if (!config.isAudioOnly() && layoutProvider.getExoPlayerView(activity, config) != null) {
            layoutProvider.getExoPlayerView(activity, config).setPlayer(exoPlayer);
            videoSurfaceAttached = true;
        }

        MediaSource mediaSource = getMediaSource(uri);

        if (mediaSource != null) {
            // seekTo -1 means no seek; 0 seeks to the start.
            long seekTo = config.getSeekTo();
            final boolean autoPlay = config.autoPlay();
            Log.i(TAG, "preparePlayer: autoPlay=" + autoPlay + " seekTo=" + seekTo);
            exoPlayer.setMediaSource(mediaSource);
            // Live streams always start at the live edge and ignore seekTo.
            if (isLiveStream) {
                // Always live edge for live streams
                exoPlayer.seekToDefaultPosition();
            } else if (seekTo > -1) {
                exoPlayer.seekTo(seekTo);
            }
            exoPlayer.prepare();
            // The resume snapshot starts at the requested position, -1 becoming 0, so a suspension
            // before any progress resumes there.
            stoppedForSurfaceDetach = false;
            surfaceResumePositionMs = isLiveStream ? 0L : Math.max(0L, seekTo);
            desiredPlayWhenReady = autoPlay;
            // A non-autoplay start counts as user-paused, so onResume and surface restores keep it
            // paused.
            userPaused = !autoPlay;
            applyDesiredPlayState();
            logTelemetry("start", uri, "autoPlay=" + autoPlay + " seekTo=" + seekTo);
            // The start event goes out right after prepare, before READY.
            sendEvent(PluginResult.Status.OK, Payload.startEvent(exoPlayer, audioRequestResult), gen);
        } else {
            Log.e(TAG, "preparePlayer: mediaSource is null for URI=" + sanitizeTelemetryUri(uri));
        }
    }

    private void applySourceVideoConstraints(
            DefaultTrackSelector.Parameters.Builder parameters,
            SourceInfo source
    ) {
        // The selector is built upon previous parameters, so the else branch must reset an earlier
        // cap when a setStream moves to another source type or tier.
        DevicePerformance.Tier tier = deviceTier != null ? deviceTier : DevicePerformance.detect(activity);
        boolean adaptiveSource = isAdaptiveSourceType(source.type);
        if (tier == DevicePerformance.Tier.LOW && adaptiveSource) {
            // Cap adaptive sources at 720p on low-tier devices.
            parameters.setMaxVideoSize(1280, 720);
        } else {
            parameters.setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
    }

    /**
     * Manifests and progressive loads retry after 1 s; adaptive media waits 1 s per error up to 5
     * s, so the 3rd error waits 3000 ms and the 7th 5000 ms.
     */
    private static LoadErrorHandlingPolicy createLoadErrorHandlingPolicy(final boolean isAdaptive) {
        return new LoadErrorHandlingPolicy() {
            @Override
            public long getRetryDelayMsFor(LoadErrorInfo info) {
                if (!isAdaptive || info.mediaLoadData.dataType == C.DATA_TYPE_MANIFEST) {
                    return 1000L;
                }
                return Math.min(info.errorCount * 1000L, 5000L);
            }

            @Override
            public int getMinimumLoadableRetryCount(int dataType) {
                // Progressive loads retry at least 3 times; adaptive media, initialisation and DRM
                // loads at least 4.
                if (!isAdaptive) return 3;
                return dataType == C.DATA_TYPE_MEDIA ||
                       dataType == C.DATA_TYPE_MEDIA_INITIALIZATION ||
                       dataType == C.DATA_TYPE_DRM ? 4 : 3;
            }

            @Override
            public LoadErrorHandlingPolicy.FallbackSelection getFallbackSelectionFor(
                    LoadErrorHandlingPolicy.FallbackOptions options,
                    LoadErrorHandlingPolicy.LoadErrorInfo info
            ) {
                // HTTP 404, 410, 416, 500 and 503 exclude the failing track for 60 s when another
                // track can be used; otherwise null means no fallback and normal retry rules
                // apply.
                if (info.exception instanceof HttpDataSource.InvalidResponseCodeException &&
                    options.isFallbackAvailable(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK)) {
                    int responseCode = ((HttpDataSource.InvalidResponseCodeException) info.exception).responseCode;
                    if (responseCode == 404 || responseCode == 410 || responseCode == 416
                            || responseCode == 500 || responseCode == 503) {
                        return new LoadErrorHandlingPolicy.FallbackSelection(
                                LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK,
                                60_000L
                        );
                    }
                }
                return null;
            }
        };
    }

    private boolean isAdaptiveSourceType(int sourceType) {
        return sourceType == C.TYPE_HLS || sourceType == C.TYPE_DASH || sourceType == C.TYPE_SS;
    }

    private MediaSource getMediaSource(Uri uri) {
        // Builds the user agent string from the configured application name.
        String userAgent = Util.getUserAgent(activity, config.getUserAgent());

        // A new data source factory per call applies the current configuration's timeouts and user
        // agent to every rebuild.
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        factory.setAllowCrossProtocolRedirects(true);
        factory.setUserAgent(userAgent);
        // Redirects may change protocol, and a 302 keeps a POST as POST.
        factory.setKeepPostFor302Redirects(true);
        factory.setConnectTimeoutMs(config.getConnectTimeout());
        factory.setReadTimeoutMs(config.getReadTimeout());

        // The "|extension" suffix is stripped, so the request uses the real URL.
        SourceInfo source = buildSourceInfo(uri);
        uri = source.uri;
        int type = source.type;
        String typeName = source.typeName;

        MediaSource mediaSource;

        switch (type) {
            case C.TYPE_HLS:
                // Chunkless preparation lets HLS prepare from the playlist without fetching media
                // segments first.
                mediaSource = new HlsMediaSource.Factory(factory)
                        .setAllowChunklessPreparation(true)
                        .setLoadErrorHandlingPolicy(createLoadErrorHandlingPolicy(true))
                        .createMediaSource(MediaItem.fromUri(uri));
                break;
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource.Factory(factory)
                        .setLoadErrorHandlingPolicy(createLoadErrorHandlingPolicy(true))
                        .createMediaSource(MediaItem.fromUri(uri));
                break;
            case C.TYPE_SS:
                mediaSource = new SsMediaSource.Factory(factory)
                        .setLoadErrorHandlingPolicy(createLoadErrorHandlingPolicy(true))
                        .createMediaSource(MediaItem.fromUri(uri));
                break;
            case C.TYPE_OTHER:
            default:
                mediaSource = new ProgressiveMediaSource.Factory(factory)
                        .setLoadErrorHandlingPolicy(createLoadErrorHandlingPolicy(false))
                        .createMediaSource(MediaItem.fromUri(uri));
                break;
        }

        Log.i(TAG, "MediaSource type=" + typeName + " userAgent=" + sanitizeDiagnosticText(userAgent) + " URI=" + sanitizeTelemetryUri(uri));
        return mediaSource;
    }

    /** Release playback resources; returns whether the native release was confirmed. */
    public boolean close() {
        // A repeated close only closes the event channel again and returns the first verdict.
        if (released) {
            finalizeEventChannel();
            return nativeReleaseConfirmed;
        }
        Log.i(TAG, "close() called");
        // Bumping the generation and setting released first make every pending listener and timer
        // inert before teardown.
        streamGeneration++;
        released = true;
        appForeground = false;
        desiredPlayWhenReady = false;
        streamUri = null;
        removeSeekOnReadyListener();
        cancelRenderTimeout();
        layoutProvider.hideSpinner();
        layoutProvider.hideError();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }

        // Drops pending audio-focus and telemetry posts.
        mainHandler.removeCallbacksAndMessages(null);
        cancelPendingReconnect();
        stopStallDetection();
        stopPositionPush();
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }

        // safeForShell says whether the dialog and layout may be torn down; with no player there
        // is nothing to detach.
        boolean safeForShell = exoPlayer == null;
        if (exoPlayer == null) nativeReleaseConfirmed = true;
        if (exoPlayer != null) {
            if (playerEventListener != null) {
                exoPlayer.removeListener(playerEventListener);
                playerEventListener = null;
            }
            // Safe at first only if no video surface was ever attached and no detach timeout was
            // recorded.
            safeForShell = (config.isAudioOnly() || !videoSurfaceAttached)
                    && lifecycleHealth.canConfirmDetach(Thread.currentThread().isInterrupted());
            // The surface is detached only after stop returns; a failed stop leaves it attached
            // and the shell unsafe.
            boolean stopped = true;
            try {
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.stop();
            } catch (RuntimeException error) {
                stopped = false;
                logDiagnosticException(Log.ERROR, "ExoPlayer stop before release failed", error);
            }
            // Detach the video surface only after a completed stop.
            if (stopped && layoutProvider.playerView != null) {
                try {
                    layoutProvider.playerView.setPlayer(null);
                    // Throws when a detach timeout was recorded, which drops to the catch and
                    // keeps the shell.
                    verifySurfaceDetach();
                    safeForShell = true;
                    videoSurfaceAttached = false;
                } catch (RuntimeException error) {
                    safeForShell = false;
                    logDiagnosticException(Log.ERROR, "PlayerView detach after stop failed", error);
                }
            }
            RuntimeException failure = null;
            long releaseStartedMs = SystemClock.elapsedRealtime();
            try {
                exoPlayer.release();
                // Timeouts raised during release reach lifecycleHealthListener before this check
                // reads the flags.
                nativeReleaseConfirmed = lifecycleHealth.canConfirmRelease(
                        true, Thread.currentThread().isInterrupted());
            } catch (RuntimeException error) {
                failure = error;
                logDiagnosticException(Log.ERROR, "ExoPlayer release failed", error);
                logTelemetry("release_error", null, error.toString(), streamGeneration);
            }
            long releaseDurationMs = SystemClock.elapsedRealtime() - releaseStartedMs;
            if (releaseDurationMs >= RELEASE_SLOW_THRESHOLD_MS) {
                Log.w(TAG, "Slow ExoPlayer release: " + releaseDurationMs + "ms");
                logTelemetry("release_slow", null, "durationMs=" + releaseDurationMs, streamGeneration);
            }
            // An unconfirmed release poisons the process, noting whether the surface was detached.
            if (!nativeReleaseConfirmed) {
                poisonProcessEngine("native_release_unconfirmed", false,
                        safeForShell, failure);
            }
            // A confirmed release frees the surface as well, so the shell may be torn down.
            safeForShell = safeForShell || nativeReleaseConfirmed;
            if (nativeReleaseConfirmed) {
                videoSurfaceAttached = false;
                // The reference is dropped only when release was confirmed; otherwise getters keep
                // using the old player.
                exoPlayer = null;
            }
        }

        if (safeForShell && dialog != null) {
            try {
                dialog.dismiss();
            } catch (RuntimeException error) {
                logDiagnosticException(Log.WARN, "Dialog dismiss failed", error);
            }
            dialog = null;
        }
        // An unsafe shell keeps its views in place; the event channel closes either way.
        if (safeForShell) layoutProvider.close(true);
        finalizeEventChannel();
        return nativeReleaseConfirmed;
    }

    private void suspendPlaybackForSurfaceSafety() {
        if (exoPlayer == null || released) return;
        // ORed so a second suspension, after play intent was cleared, does not erase the intent
        // recorded by the first.
        resumeAfterSurfaceRestore = resumeAfterSurfaceRestore
                || (desiredPlayWhenReady && !userPaused);
        // Already stopped and detached: only focus still needs releasing.
        if (stoppedForSurfaceDetach && !videoSurfaceAttached) {
            if (audioManager != null) {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
                hasAudioFocus = false;
            }
            return;
        }
        // The position is snapshotted before stop so the resume seek uses where playback was. Live
        // streams always resume at the live edge, so 0 is stored. A source already stopped keeps
        // its snapshot, since the engine may still hold the stream a deferred setStream replaced.
        try {
            if (!isLiveStream) {
                long position = exoPlayer.getCurrentPosition();
                // A source already stopped keeps its earlier snapshot instead of the stopped
                // player's position.
                if (position >= 0L && !stoppedForSurfaceDetach) surfaceResumePositionMs = position;
            } else {
                surfaceResumePositionMs = 0L;
            }
        } catch (RuntimeException error) {
            logDiagnosticException(Log.WARN, "Unable to snapshot position before surface detach", error);
        }
        // The new generation makes the listener and every timer inert before stop changes player
        // state.
        streamGeneration++;
        removeSeekOnReadyListener();
        cancelRenderTimeout();
        cancelPendingReconnect();
        stopStallDetection();
        stopPositionPush();
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }
        if (playerEventListener != null) {
            exoPlayer.removeListener(playerEventListener);
            playerEventListener = null;
        }
        try {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.stop();
            // Set only after stop returns, so a failed stop never looks suspended.
            stoppedForSurfaceDetach = true;
        } catch (RuntimeException error) {
            logDiagnosticException(Log.ERROR, "Failed to stop before detaching video surface", error);
            // Stop did not complete: re-attach the event listener for the current generation.
            playerEventListener = createPlayerEventListener(streamGeneration);
            exoPlayer.addListener(playerEventListener);
            // A failed stop poisons the process and is rethrown to hidePlayer or onPause.
            poisonProcessEngine("surface_stop_unconfirmed", false, false, error);
            throw error;
        }
        if (!config.isAudioOnly()) {
            // Detach runs only for an attached surface; a recorded detach timeout poisons and
            // rethrows.
            if (layoutProvider.playerView != null && videoSurfaceAttached) {
                try {
                    layoutProvider.playerView.setPlayer(null);
                    verifySurfaceDetach();
                } catch (RuntimeException error) {
                    poisonProcessEngine("surface_detach_unconfirmed", false, false, error);
                    throw error;
                }
            }
            // Marked detached even when no PlayerView exists, so restore reattaches.
            videoSurfaceAttached = false;
        }
        // Focus is released so another app can play while this one is hidden or in the background.
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            hasAudioFocus = false;
        }
    }

    private void restoreVideoSurfaceIfAllowed() {
        // Nothing is restored for a hidden, backgrounded, released or poisoned player.
        if (!processEngineHealthy || released || exoPlayer == null || playerHidden || !appForeground) return;
        if (!config.isAudioOnly()) {
            PlayerView playerView = layoutProvider.getExoPlayerView(activity, config);
            if (!videoSurfaceAttached) {
                playerView.setPlayer(exoPlayer);
                videoSurfaceAttached = true;
            }
        }
        // Re-prepares only when the source was stopped, resuming was requested, and play intent
        // still holds; otherwise only playWhenReady is applied.
        if (stoppedForSurfaceDetach && resumeAfterSurfaceRestore
                && streamUri != null && desiredPlayWhenReady && !userPaused) {
            reprepareAfterSurfaceRestore();
        } else {
            applyDesiredPlayState();
        }
    }

    private void reprepareAfterSurfaceRestore() {
        if (exoPlayer == null || streamUri == null
                || (!config.isAudioOnly() && !videoSurfaceAttached)) return;
        // A new generation and listener for the rebuilt source.
        final int gen = ++streamGeneration;
        removeSeekOnReadyListener();
        cancelRenderTimeout();
        if (playerEventListener != null) {
            exoPlayer.removeListener(playerEventListener);
        }
        playerEventListener = createPlayerEventListener(gen);
        exoPlayer.addListener(playerEventListener);
        firstFrameRendered = false;
        MediaSource mediaSource = getMediaSource(streamUri);
        if (mediaSource == null) throw new IllegalStateException("Unable to recreate media source");
        exoPlayer.setMediaSource(mediaSource);
        // Live rejoins the edge; VOD seeks to a positive snapshot or starts at the default
        // position when it is 0.
        if (isLiveStream) {
            exoPlayer.seekToDefaultPosition();
        } else if (surfaceResumePositionMs > 0L) {
            exoPlayer.seekTo(surfaceResumePositionMs);
        } else {
            exoPlayer.seekToDefaultPosition();
        }
        exoPlayer.prepare();
        // Cleared after prepare so a throw above leaves the stream marked stopped.
        stoppedForSurfaceDetach = false;
        resumeAfterSurfaceRestore = false;
        applyDesiredPlayState();
        // Logged with the new generation, so it is not dropped as stale.
        logTelemetry("surface_restored", streamUri, "positionMs=" + surfaceResumePositionMs, gen);
    }

    /**
     * Replaces any pending buffering timer; adaptive sources wait 15 s and others 25 s.
     */
    private void scheduleBufferingTimeout(final int generation) {
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
        }
        bufferingTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                bufferingTimeoutRunnable = null;
                if (!isGenerationCurrent(generation)) return;
                if (exoPlayer == null || !canAutoPlay()) return;
                // Reconnects only when still buffering and autoplay is allowed when the timer
                // fires.
                if (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                    long bufferedMs = exoPlayer.getBufferedPosition();
                    long positionMs = exoPlayer.getCurrentPosition();
                    Log.e(TAG, "Buffering timeout - triggering reconnect URI="
                            + sanitizeTelemetryUri(streamUri)
                            + " buffered=" + bufferedMs + "ms"
                            + " pos=" + positionMs + "ms"
                            + " playWhenReady=" + exoPlayer.getPlayWhenReady());
                    reconnectStream();
                }
            }
        };
        SourceInfo source = streamUri == null ? null : buildSourceInfo(streamUri);
        int bufferingTimeoutMs = source != null && isAdaptiveSourceType(source.type)
                ? BUFFERING_TIMEOUT_ADAPTIVE_MS
                : BUFFERING_TIMEOUT_PROGRESSIVE_MS;
        bufferingTimeoutHandler.postDelayed(bufferingTimeoutRunnable, bufferingTimeoutMs);
    }

    /** Hide player - stops playback and detaches the surface, then hides the layout. */
    public void hidePlayer(CordovaWebView webView) {
        if (released) return;
        // Set before suspending so canAutoPlay is already false while the player stops.
        playerHidden = true;
        try {
            suspendPlaybackForSurfaceSafety();
        } catch (RuntimeException error) {
            // On failure the player is shown again only if the engine is still healthy; a poisoned
            // engine stays hidden.
            if (processEngineHealthy) {
                playerHidden = false;
            }
            throw error;
        }
        FrameLayout layout = layoutProvider.getExistingMainLayout();
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Show player - delegates to layout provider, then resumes playback. */
    public void showPlayer(CordovaWebView webView) {
        if (released) return;
        playerHidden = false;
        FrameLayout layout = layoutProvider.getExistingMainLayout();
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
        // Focus is asked for again only when playback would otherwise resume.
        if (appForeground && desiredPlayWhenReady && !userPaused && !hasAudioFocus) {
            setupAudio();
        }
        restoreVideoSurfaceIfAllowed();
    }

    public long getDuration() {
        if (exoPlayer == null) return 0L;
        long duration = exoPlayer.getDuration();
        // Unknown or negative durations read as 0.
        if (duration == C.TIME_UNSET || duration < 0L) return 0L;
        return duration;
    }

    /**
     * While stopped for surface safety the player's own position is not used; the snapshot is
     * returned instead. A live stream's zero snapshot falls through to the player.
     */
    public long getCurrentPosition() {
        if (exoPlayer == null) return 0L;
        // Example: a VOD stopped for surface safety at 42 s returns 42000 from the snapshot; a
        // live snapshot of 0 falls through to the player.
        if (stoppedForSurfaceDetach && (surfaceResumePositionMs > 0L || !isLiveStream)) {
            return surfaceResumePositionMs;
        }
        return exoPlayer.getCurrentPosition();
    }

    /**
     * Scales coordinates from a 1920x1080 design reference to the current screen.
     * Returns [top, left, width, height] scaled.
     */
    private double[] scaleCoordinates(double top, double left, double width, double height) {
        Point screen = getScreenSize();
        // Width and height scale independently, so on a 1280×800 screen the factors are 0.667 and
        // 0.741 and the box's shape changes.
        double screenWidthRatio = screen.x / 1920.0;
        double screenHeightRatio = screen.y / 1080.0;

        return new double[]{
                top * screenHeightRatio,
                left * screenWidthRatio,
                width * screenWidthRatio,
                height * screenHeightRatio
        };
    }

    /** Set native subtitle style. Called from JS code. */
    public void setSubtitleStyle(String color, String size) {
        try {
            PlayerView playerView = layoutProvider.playerView;
            if (playerView == null) return;
            SubtitleView subtitleView = playerView.getSubtitleView();
            if (subtitleView == null) return;

            int textColor = parseColor(color);
            float textSize;
            // Any other string, "26px" included, uses the 0.0533 fraction; 480 × fraction gives
            // about 16, 25.6 and 32 sp.
            if (size != null) {
                switch (size) {
                    case "16px":
                        textSize = 0.0333f;
                        break;
                    case "26px":
                    default:
                        textSize = 0.0533f;
                        break;
                    case "32px":
                        textSize = 0.0667f;
                        break;
                }
            } else {
                textSize = 0.0533f;
            }

            // Text sits on black at alpha 160 with a black outline and no window colour.
            subtitleView.setStyle(new CaptionStyleCompat(
                    textColor,
                    Color.argb(160, 0, 0, 0),
                    Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                    Color.BLACK,
                    null
            ));
            subtitleView.setFixedTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 480f * textSize);
        } catch (Exception e) {
            logDiagnosticException(Log.ERROR, "Error setting subtitle style", e);
        }
    }

    private int parseColor(String colorName) {
        if (colorName == null) return Color.WHITE;
        // Case-insensitive; null and unknown names give white.
        switch (colorName.toLowerCase()) {
            case "white": return Color.WHITE;
            case "yellow": return Color.YELLOW;
            case "green": return Color.GREEN;
            case "red": return Color.RED;
            case "blue": return Color.BLUE;
            case "black": return Color.BLACK;
            default: return Color.WHITE;
        }
    }

    /**
     * Kept only so old callers still compile; track events go through the event channel.
     */
    @Deprecated
    public void setTracksCallback(CallbackContext ignored) {
        // mkPlayer uses events, not callbacks
    }

    public void onPause() {
        if (released) return;
        appForeground = false;
        // Marking the app backgrounded first makes canAutoPlay false during the suspension.
        suspendPlaybackForSurfaceSafety();
    }

    public void onResume() {
        if (released || !processEngineHealthy) return;
        appForeground = true;
        // Focus is asked for again only when playback is wanted.
        if (desiredPlayWhenReady && !userPaused) setupAudio();

        // A deferred stream that the surface restore re-prepared needs no further handling.
        boolean deferredStartPending = stoppedForSurfaceDetach && resumeAfterSurfaceRestore && !playerHidden;
        // Re-prepares a suspended or deferred stream when allowed.
        restoreVideoSurfaceIfAllowed();
        // A deferred stream that the restore re-prepared needs nothing more.
        if (deferredStartPending && !stoppedForSurfaceDetach) return;

        // A player left IDLE with play intent is rebuilt through play, such as after a stop caused
        // by a stream change while not playing.
        if (desiredPlayWhenReady && !userPaused && hasAudioFocus && exoPlayer != null
                && exoPlayer.getPlaybackState() == Player.STATE_IDLE && streamUri != null
                && (config.isAudioOnly() || videoSurfaceAttached)) {
            play();
            return;
        }
        applyDesiredPlayState();

        // Timers that fired while in the background did nothing, so the one matching the current
        // state is armed again.
        if (canAutoPlay() && exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {
            scheduleFirstFrameTimeout(streamGeneration);
        } else if (canAutoPlay() && exoPlayer != null
                && exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
            scheduleBufferingTimeout(streamGeneration);
        }
    }

    public void setStream(Uri uri, JSONObject context, long seekTime) {
        if (released) throw new IllegalStateException("Exo player is released");
        if (!processEngineHealthy) throw new IllegalStateException("Exo engine is unsafe");
        if (uri == null || uri.toString().trim().isEmpty()) {
            throw new IllegalArgumentException("Missing stream URL");
        }
        // setStream reuses an existing player and never builds one.
        if (exoPlayer == null) throw new IllegalStateException("Exo player is not initialized");
        if (uri != null) {
            final int gen = ++streamGeneration;
            // IDs from the new context decorate events for this stream onward.
            updateExternalIdentifiers(context);
            Log.i(TAG, "setStream: URI=" + sanitizeTelemetryUri(uri) + " time=" + seekTime);
            streamUri = uri;
            desiredPlayWhenReady = true;
            userPaused = false;
            if (appForeground && !hasAudioFocus) {
                setupAudio();
            }
            // A non-empty page in the context sticks for later streams and for canReuse.
            if (context != null) {
                String contextPage = context.optString("page", null);
                if (contextPage != null && !contextPage.isEmpty()) {
                    currentPage = contextPage;
                }
            }
            String page = activePage();
            // The context's mediaType decides live status, so a context with no mediaType falls
            // back to the page rule.
            isLiveStream = isLivePlayback(context, page);
            videoCodecHint = extractVideoCodecHint(context);
            // Precedence: enableTunneling, then tunneling, then the configuration; tunnelingFailed
            // keeps it off regardless.
            boolean contextTunneling = context != null
                    ? context.optBoolean("enableTunneling", context.optBoolean("tunneling", config.getTunnelingEnabled()))
                    : config.getTunnelingEnabled();
            tunnelingEnabled = !config.isAudioOnly() && !tunnelingFailed && contextTunneling;

            // Audio and text overrides and disabled flags from the previous stream are cleared, so
            // an earlier subtitle choice does not carry over; renderer indices come from the
            // player.
            if (trackSelector != null) {
                DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters()
                        .setTunnelingEnabled(tunnelingEnabled);
                applySourceVideoConstraints(builder, buildSourceInfo(uri));
                for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
                    int type = exoPlayer.getRendererType(i);
                    if (type == C.TRACK_TYPE_TEXT || type == C.TRACK_TYPE_AUDIO) {
                        builder.clearSelectionOverrides(i);
                        builder.setRendererDisabled(i, false);
                    }
                }
                trackSelector.setParameters(builder.build());
            }
            tracksReported = false;
            firstFrameRendered = false;
            renderTimeoutReconnects = 0;
            removeSeekOnReadyListener();
            cancelRenderTimeout();
            layoutProvider.showSpinner(activity);
            layoutProvider.hideError();
            reconnectAttempt = 0;
            cancelPendingReconnect();
            stopStallDetection();

            inspectCapabilitiesAsync(uri, context, gen);

            // When playback cannot start now, the stream is only recorded: the player stops with
            // no listener and a surface restore, onResume or play re-prepares it at seekTime.
            if (playerHidden || !appForeground || (!config.isAudioOnly() && !videoSurfaceAttached)) {
                surfaceResumePositionMs = Math.max(0L, seekTime);
                resumeAfterSurfaceRestore = true;
                stoppedForSurfaceDetach = true;
                if (playerEventListener != null) {
                    exoPlayer.removeListener(playerEventListener);
                    playerEventListener = null;
                }
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.stop();
                logTelemetry("set_stream_deferred", uri, "waitingForSurface=true seekTo=" + seekTime, gen);
                return;
            }

            // Foreground reuse: swap in an event listener for the new generation and prepare the new source.
            if (playerEventListener != null) {
                exoPlayer.removeListener(playerEventListener);
            }
            playerEventListener = createPlayerEventListener(gen);
            exoPlayer.addListener(playerEventListener);
            MediaSource mediaSource = getMediaSource(uri);
            exoPlayer.setMediaSource(mediaSource);
            // Live joins the edge; VOD seeks only for positive times, so 0 starts at the default
            // position.
            if (isLiveStream) {
                exoPlayer.seekToDefaultPosition();
            } else if (seekTime > 0) {
                exoPlayer.seekTo(seekTime);
            }
            exoPlayer.prepare();
            stoppedForSurfaceDetach = false;
            resumeAfterSurfaceRestore = false;
            // The snapshot matches the new stream so a later suspension before progress resumes at
            // seekTime.
            surfaceResumePositionMs = isLiveStream ? 0L : Math.max(0L, seekTime);
            applyDesiredPlayState();
            // A player that was already buffering reports no state change to the new listener,
            // so the new stream's buffering timer is armed here.
            if (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                // Arms the timer with the new generation so the new listener's checks apply.
                scheduleBufferingTimeout(gen);
            }
            logTelemetry("set_stream", uri, "seekTo=" + seekTime);
        }
    }

    /**
     * Plays when paused or without play intent, otherwise pauses.
     */
    public void playPause() {
        if (userPaused || !desiredPlayWhenReady) {
            play();
        } else {
            pause();
        }
    }

    /**
     * Pauses unless already both user-paused and without play intent.
     */
    public void playerPause() {
        if (!userPaused || desiredPlayWhenReady) pause();
    }

    public void playerPlay() {
        layoutProvider.hideError();
        if (userPaused || !desiredPlayWhenReady) play();
    }

    /**
     * The player is only told not to play, not stopped, so play resumes from the same buffer.
     */
    private void pause() {
        if (released) return;
        userPaused = true;
        desiredPlayWhenReady = false;
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            hasAudioFocus = false;
        }
        cancelPendingReconnect();
        stopStallDetection();
        stopPositionPush();
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }
        cancelRenderTimeout();
        // canAutoPlay is now false, so this sets playWhenReady to false.
        applyDesiredPlayState();
    }

    private void play() {
        if (!processEngineHealthy || released || exoPlayer == null) return;
        layoutProvider.hideError();
        userPaused = false;
        desiredPlayWhenReady = true;
        if (appForeground && !hasAudioFocus) {
            setupAudio();
        }
        // When playback cannot start now, only intent is recorded; the next surface restore
        // re-prepares the stream.
        if (playerHidden || !appForeground || (!config.isAudioOnly() && !videoSurfaceAttached)) {
            resumeAfterSurfaceRestore = true;
            return;
        }
        // An IDLE player, as after stop or an error, is rebuilt with a new generation and
        // listener.
        if (exoPlayer.getPlaybackState() == Player.STATE_IDLE && streamUri != null) {
            final int gen = ++streamGeneration;
            cancelPendingReconnect();
            reconnectAttempt = 0;
            renderTimeoutReconnects = 0;
            tracksReported = false;
            layoutProvider.hideError();
            layoutProvider.showSpinner(activity);
            firstFrameRendered = false;
            cancelRenderTimeout();
            if (playerEventListener != null) {
                exoPlayer.removeListener(playerEventListener);
            }
            playerEventListener = createPlayerEventListener(gen);
            exoPlayer.addListener(playerEventListener);
            MediaSource mediaSource = getMediaSource(streamUri);
            // A surface-stopped VOD resumes from the snapshot; otherwise from the player's current
            // position.
            long resumePosition = isLiveStream
                    ? C.TIME_UNSET
                    : (stoppedForSurfaceDetach ? surfaceResumePositionMs : exoPlayer.getCurrentPosition());
            exoPlayer.setMediaSource(mediaSource);
            if (isLiveStream) {
                exoPlayer.seekToDefaultPosition();
            } else if (resumePosition > 0) {
                exoPlayer.seekTo(resumePosition);
            } else {
                exoPlayer.seekToDefaultPosition();
            }
            exoPlayer.prepare();
            stoppedForSurfaceDetach = false;
            resumeAfterSurfaceRestore = false;
        }
        applyDesiredPlayState();
        // Arms the timer matching the current state, since a READY or BUFFERING player reports no
        // new state change.
        if (canAutoPlay() && exoPlayer.getPlaybackState() == Player.STATE_READY) {
            scheduleFirstFrameTimeout(streamGeneration);
        } else if (canAutoPlay() && exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
            scheduleBufferingTimeout(streamGeneration);
        }
    }

    /** Stop playback. A later play request rebuilds the source. */
    public void stop() {
        if (released || exoPlayer == null) return;
        // Records the VOD position before stopping so a later rebuild can resume there.
        if (!isLiveStream) {
            long position = exoPlayer.getCurrentPosition();
            if (position >= 0L) surfaceResumePositionMs = position;
        }
        // The new generation makes the current listener stale, so events from the stop are not
        // reported.
        streamGeneration++;
        desiredPlayWhenReady = false;
        // Leaves playback not user-paused but without play intent, so playPause will play.
        userPaused = false;
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            hasAudioFocus = false;
        }
        cancelPendingReconnect();
        stopStallDetection();
        stopPositionPush();
        removeSeekOnReadyListener();
        cancelRenderTimeout();
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }
        // The listener is now stale, so nothing else would take down the spinner of a load or
        // reconnect that was in progress.
        layoutProvider.hideSpinner();
        exoPlayer.stop();
    }

    private long normalizeOffset(long offset) {
        long duration = exoPlayer.getDuration();
        // Clamps to the duration when known: with 60000 ms, 75000 becomes 60000 and -500 becomes
        // 0; an unknown duration only clamps at 0.
        if (duration != C.TIME_UNSET && duration > 0) {
            return Math.min(Math.max(0L, offset), duration);
        }
        return Math.max(0L, offset);
    }

    public JSONObject seekTo(long offset) {
        if (exoPlayer == null) return new JSONObject();
        long targetPosition = normalizeOffset(offset);
        exoPlayer.seekTo(targetPosition);
        // A stopped source is rebuilt at the snapshot, so the seek is recorded there too.
        if (stoppedForSurfaceDetach) surfaceResumePositionMs = targetPosition;
        return decoratePayload(Payload.seekEvent(exoPlayer, targetPosition), streamGeneration);
    }

    public JSONObject seekBy(long offset) {
        if (exoPlayer == null) return new JSONObject();
        // Starts from the snapshot-aware position: 30000 with an offset of -10000 seeks to 20000.
        long targetPosition = normalizeOffset(getCurrentPosition() + offset);
        exoPlayer.seekTo(targetPosition);
        if (stoppedForSurfaceDetach) surfaceResumePositionMs = targetPosition;
        return decoratePayload(Payload.seekEvent(exoPlayer, targetPosition), streamGeneration);
    }

    public JSONObject getPlayerState() {
        if (exoPlayer == null) {
            // A missing player is reported as ENDED.
            return decoratePayload(Payload.stateEvent(null, Player.STATE_ENDED, false), streamGeneration);
        }
        return decoratePayload(Payload.stateEvent(exoPlayer, exoPlayer.getPlaybackState(), controllerVisibility == View.VISIBLE), streamGeneration);
    }

    /** Prefers the first renderer of the type that has track groups, else the first renderer of the type. */
    private int activeRendererIndexForType(int type) {
        if (trackSelector != null) {
            MappingTrackSelector.MappedTrackInfo mappedInfo =
                    trackSelector.getCurrentMappedTrackInfo();
            if (mappedInfo != null) {
                int firstMatch = -1;
                for (int i = 0; i < mappedInfo.getRendererCount(); i++) {
                    if (mappedInfo.getRendererType(i) != type) continue;
                    if (firstMatch == -1) firstMatch = i;
                    if (mappedInfo.getTrackGroups(i).length > 0) return i;
                }
                if (firstMatch != -1) return firstMatch;
            }
        }
        // Without mapped track info the first renderer of the type from the player is used.
        return rendererIndexForType(type);
    }

    /**
     * -1 when no player exists, no renderer matches, or the lookup throws.
     */
    private int rendererIndexForType(int type) {
        if (exoPlayer == null) return -1;
        try {
            for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
                if (exoPlayer.getRendererType(i) == type) return i;
            }
        } catch (Exception e) {
            logDiagnosticException(Log.ERROR, "rendererIndexForType failed", e);
        }
        return -1;
    }

    /**
     * Returns only the index within its group, not the full id, so tracks in different groups can
     * share a number.
     */
    public int getSelectedSubtitleIndex() {
        TrackAddress address = getSelectedTrack(C.TRACK_TYPE_TEXT);
        return address == null ? -1 : address.trackIndex;
    }

    public int getSelectedAudioIndex() {
        TrackAddress address = getSelectedTrack(C.TRACK_TYPE_AUDIO);
        return address == null ? -1 : address.trackIndex;
    }

    /**
     * Skips disabled renderers, matches the selection's group by identity or equality, and reports
     * the selection's first track.
     */
    private TrackAddress getSelectedTrack(int trackType) {
        if (exoPlayer == null || trackSelector == null) return null;
        try {
            MappingTrackSelector.MappedTrackInfo mappedInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedInfo == null) return null;
            TrackSelectionArray selections = exoPlayer.getCurrentTrackSelections();
            if (selections == null) return null;
            for (int i = 0; i < mappedInfo.getRendererCount(); i++) {
                if (mappedInfo.getRendererType(i) != trackType) continue;
                if (trackSelector.getParameters().getRendererDisabled(i)) continue;
                if (i >= selections.length) continue;
                TrackSelection selection = selections.get(i);
                if (selection == null || selection.length() == 0) continue;
                TrackGroup selectedGroup = selection.getTrackGroup();
                TrackGroupArray mappedGroups = mappedInfo.getTrackGroups(i);
                for (int g = 0; g < mappedGroups.length; g++) {
                    if (mappedGroups.get(g) == selectedGroup || mappedGroups.get(g).equals(selectedGroup)) {
                        return new TrackAddress(i, g, selection.getIndexInTrackGroup(0));
                    }
                }
            }
        } catch (Exception e) {
            logDiagnosticException(Log.ERROR, "Error getting selected track", e);
        }
        return null;
    }

    /**
     * Returns the Integer -1 or a String id, so JS receives either a number or text.
     */
    private Object selectedTrackIdOrOff(int trackType) {
        TrackAddress address = getSelectedTrack(trackType);
        return address == null ? -1 : address.id();
    }

    /**
     * Track lists are empty until READY, so this retries on each READY and tracks change and marks
     * the stream reported only once something was listed.
     */
    private void reportTracksIfReady() {
        if (tracksReported || callbackContext == null || exoPlayer == null || released) return;
        try {
            JSONObject subtitles = getSubtitlesList();
            JSONObject audios = getAudiosList();
            if (audios.length() > 0 || subtitles.length() > 0) {
                tracksReported = true;
                JSONObject payload = new JSONObject();
                payload.putOpt("subtitles", subtitles);
                payload.putOpt("audios", audios);
                payload.putOpt("selectedSubtitle", selectedTrackIdOrOff(C.TRACK_TYPE_TEXT));
                payload.putOpt("selectedAudio", selectedTrackIdOrOff(C.TRACK_TYPE_AUDIO));
                Log.i(TAG, "Reporting tracks: subs=" + subtitles.length() + " audios=" + audios.length()
                        + " selectedSub=" + selectedTrackIdOrOff(C.TRACK_TYPE_TEXT)
                        + " selectedAudio=" + selectedTrackIdOrOff(C.TRACK_TYPE_AUDIO));
                sendEvent(PluginResult.Status.OK, payload, streamGeneration);
            }
        } catch (Exception e) {
            logDiagnosticException(Log.ERROR, "Error reporting tracks", e);
        }
    }

    /**
     * Overrides are cleared as well, so enableSubtitles re-enables text without restoring the previous
     * choice.
     */
    public void disableSubtitles() {
        // Nothing happens before tracks are mapped.
        if (trackSelector == null) return;
        MappingTrackSelector.MappedTrackInfo mappedInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedInfo == null) return;
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        for (int i = 0; i < mappedInfo.getRendererCount(); i++) {
            if (mappedInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                builder.clearSelectionOverrides(i);
                builder.setRendererDisabled(i, true);
            }
        }
        trackSelector.setParameters(builder.build());
    }

    /**
     * Only the disabled flag is lifted; with overrides cleared by disableSubtitles, the selector's
     * own choice applies.
     */
    public void enableSubtitles() {
        if (trackSelector == null) return;
        MappingTrackSelector.MappedTrackInfo mappedInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedInfo == null) return;
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        for (int i = 0; i < mappedInfo.getRendererCount(); i++) {
            if (mappedInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                builder.setRendererDisabled(i, false);
            }
        }
        trackSelector.setParameters(builder.build());
    }

    public JSONObject getSubtitlesList() {
        return getTracksForType(C.TRACK_TYPE_TEXT);
    }

    public JSONObject getAudiosList() {
        return getTracksForType(C.TRACK_TYPE_AUDIO);
    }

    private JSONObject getTracksForType(int trackType) {
        JSONObject tracksById = new JSONObject();
        if (released || exoPlayer == null || trackSelector == null) return tracksById;
        // Tracks are listed only while READY; earlier calls return an empty object.
        if (exoPlayer.getPlaybackState() != Player.STATE_READY) return tracksById;
        try {
            // Missing mapped info throws here and is caught below, giving an empty list.
            MappingTrackSelector.MappedTrackInfo mappedInfo = Assertions.checkNotNull(trackSelector.getCurrentMappedTrackInfo());
            DefaultTrackNameProvider nameProvider = new DefaultTrackNameProvider(activity.getResources());
            for (int i = 0; i < mappedInfo.getRendererCount(); i++) {
                if (mappedInfo.getRendererType(i) != trackType) continue;
                TrackGroupArray groups = mappedInfo.getTrackGroups(i);
                for (int j = 0; j < groups.length; j++) {
                    TrackGroup group = groups.get(j);
                    for (int k = 0; k < group.length; k++) {
                        // Only list tracks the renderer can handle.
                        if (mappedInfo.getTrackSupport(i, j, k) != C.FORMAT_HANDLED) continue;
                        TrackAddress address = new TrackAddress(i, j, k);
                        String trackId = address.id();
                        String trackName = nameProvider.getTrackName(group.getFormat(k));
                        String lang = group.getFormat(k).language;
                        // Tracks without a language are labelled "und".
                        if (lang == null) lang = "und";
                        JSONObject track = new JSONObject();
                        try {
                            track.put("id", trackId);
                            // Keys are the "renderer:group:track" ids that selectSubtitle and
                            // selectAudio accept.
                            track.put("trackIndex", trackId);
                            track.put("rendererIndex", i);
                            track.put("groupIndex", j);
                            track.put("trackIndexInGroup", k);
                            track.put("trackName", trackName);
                            track.put("lang", lang);
                            tracksById.put(trackId, track);
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            logDiagnosticException(Log.WARN, "Unable to enumerate tracks", e);
        }
        return tracksById;
    }

    /**
     * Accepts a "renderer:group:track" id, validated as is, or a plain sequence number counting
     * handled tracks of this type in renderer, group, track order. Example: with two audio groups
     * of one handled track each, "1" picks the second group's track.
     */
    private TrackAddress resolveTrackAddress(int trackType, String trackId, MappingTrackSelector.MappedTrackInfo mappedInfo) {
        if (trackId == null || trackId.trim().isEmpty() || mappedInfo == null) return null;
        String normalized = trackId.trim();
        String[] parts = normalized.split(":");
        // A three-part id that fails validation returns null without trying the sequence form.
        if (parts.length == 3) {
            try {
                TrackAddress address = new TrackAddress(
                        Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2])
                );
                return isValidTrackAddress(trackType, address, mappedInfo) ? address : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        int targetSequence;
        try {
            targetSequence = Integer.parseInt(normalized);
        } catch (NumberFormatException ignored) {
            return null;
        }
        int sequence = 0;
        for (int i = 0; i < mappedInfo.getRendererCount(); i++) {
            if (mappedInfo.getRendererType(i) != trackType) continue;
            TrackGroupArray groups = mappedInfo.getTrackGroups(i);
            for (int g = 0; g < groups.length; g++) {
                for (int t = 0; t < groups.get(g).length; t++) {
                    TrackAddress candidate = new TrackAddress(i, g, t);
                    if (!isValidTrackAddress(trackType, candidate, mappedInfo)) continue;
                    if (sequence++ == targetSequence) return candidate;
                }
            }
        }
        return null;
    }

    private boolean isValidTrackAddress(int trackType, TrackAddress address, MappingTrackSelector.MappedTrackInfo mappedInfo) {
        if (address.rendererIndex < 0 || address.rendererIndex >= mappedInfo.getRendererCount()) return false;
        if (mappedInfo.getRendererType(address.rendererIndex) != trackType) return false;
        TrackGroupArray groups = mappedInfo.getTrackGroups(address.rendererIndex);
        if (address.groupIndex < 0 || address.groupIndex >= groups.length) return false;
        TrackGroup group = groups.get(address.groupIndex);
        // Uses the same FORMAT_HANDLED filter as the track lists, so every listed id resolves.
        return address.trackIndex >= 0
                && address.trackIndex < group.length
                && mappedInfo.getTrackSupport(address.rendererIndex, address.groupIndex, address.trackIndex)
                == C.FORMAT_HANDLED;
    }

    public void selectSubtitle(String id) {
        if (trackSelector == null) throw new IllegalStateException("Tracks are not known yet");
        MappingTrackSelector.MappedTrackInfo mappedInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedInfo == null) throw new IllegalStateException("Tracks are not known yet");
        // "-1" turns subtitles off; any other id must resolve or the call throws.
        if ("-1".equals(id)) {
            disableSubtitles();
            return;
        }
        applyTrackSelection(C.TRACK_TYPE_TEXT, id, mappedInfo);
    }

    /**
     * Throws before tracks are mapped.
     */
    public void selectAudio(String id) {
        if (trackSelector == null) throw new IllegalStateException("Tracks are not known yet");
        MappingTrackSelector.MappedTrackInfo mappedInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedInfo == null) throw new IllegalStateException("Tracks are not known yet");
        applyTrackSelection(C.TRACK_TYPE_AUDIO, id, mappedInfo);
    }

    private void applyTrackSelection(int trackType, String trackId, MappingTrackSelector.MappedTrackInfo mappedInfo) {
        TrackAddress address = resolveTrackAddress(trackType, trackId, mappedInfo);
        if (address == null) throw new IllegalArgumentException("Invalid track id: " + trackId);
        TrackGroupArray groups = mappedInfo.getTrackGroups(address.rendererIndex);
        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(
                address.groupIndex,
                address.trackIndex
        );
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        // Clears overrides on every renderer of the type and leaves only the chosen one enabled.
        for (int i = 0; i < mappedInfo.getRendererCount(); i++) {
            if (mappedInfo.getRendererType(i) != trackType) continue;
            builder.clearSelectionOverrides(i);
            // Keep only the chosen renderer of this type enabled.
            builder.setRendererDisabled(i, i != address.rendererIndex);
        }
        // The override names the group and one track within the chosen renderer's mapped groups.
        builder.setSelectionOverride(address.rendererIndex, groups, override);
        trackSelector.setParameters(builder.build());
    }

    private static class TrackAddress {
        final int rendererIndex;
        final int groupIndex;
        final int trackIndex;

        TrackAddress(int rendererIndex, int groupIndex, int trackIndex) {
            this.rendererIndex = rendererIndex;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
        }

        /**
         * Example: renderer 2, group 1, track 0 gives "2:1:0".
         */
        String id() {
            return rendererIndex + ":" + groupIndex + ":" + trackIndex;
        }
    }

    /** Detach the pending seek-on-ready listener. */
    private void removeSeekOnReadyListener() {
        // Without a player only the field is cleared.
        if (seekOnReadyListener != null && exoPlayer != null) {
            exoPlayer.removeListener(seekOnReadyListener);
        }
        seekOnReadyListener = null;
    }
}
