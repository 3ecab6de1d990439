/*
 * Stand-in for libVLC's MediaPlayer, used only so the project builds and runs here: libVLC's native
 * engine is built for Android only and cannot load on this machine. Used only for tests and the
 * example run. It plays no media: it keeps what it is given (media and options, audio output,
 * time, playing state, scale, selected tracks, attached views), answers with it, and fires on the
 * main looper the events and IVLCVout callbacks the real engine fires for those calls. Tracks exist
 * only when a test gives them (setTestTracks); release blocks only when a test asks
 * (blockReleaseUntil); surface callbacks can be withheld (setSurfaceCallbacksEnabled).
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int ESAdded = 276;
        public static final int ESDeleted = 277;
        public static final int ESSelected = 278;

        protected Event(int type) {
            super(type);
        }

        protected Event(int type, long arg1) {
            super(type, arg1);
        }

        protected Event(int type, float argf1) {
            super(type, argf1);
        }

        public float getBuffering() {
            return argf1;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public enum ScaleType {
        SURFACE_BEST_FIT,
        SURFACE_FIT_SCREEN,
        SURFACE_FILL,
        SURFACE_16_9,
        SURFACE_4_3,
        SURFACE_16_10,
        SURFACE_221_1,
        SURFACE_235_1,
        SURFACE_239_1,
        SURFACE_5_4,
        SURFACE_ORIGINAL
    }

    /** Players not yet released, so setTestTracks can tell the ones already playing. */
    private static final List<MediaPlayer> LIVE = new CopyOnWriteArrayList<>();
    private static final TreeMap<Integer, String> TEST_AUDIO_TRACKS = new TreeMap<>();
    private static final TreeMap<Integer, String> TEST_SPU_TRACKS = new TreeMap<>();
    private static volatile CountDownLatch releaseLatch;
    private static volatile boolean surfaceCallbacksEnabled = true;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<IVLCVout.Callback> voutCallbacks = new CopyOnWriteArrayList<>();
    private final IVLCVout vout = new IVLCVout() {
        @Override
        public void addCallback(IVLCVout.Callback callback) {
            voutCallbacks.add(callback);
        }
    };
    private volatile EventListener listener;
    private Media media;
    private String audioOutput;
    private VLCVideoLayout attachedLayout;
    private ScaleType videoScale = ScaleType.SURFACE_BEST_FIT;
    private boolean started = false;
    private boolean playing = false;
    private long time = 0L;
    private int audioTrack = -1;
    private int spuTrack = -1;

    public MediaPlayer(ILibVLC libVLC) {
        LIVE.add(this);
    }

    /**
     * Test hook: the audio and subtitle tracks (id to name) that players report from now on. Players
     * already playing get them at once and fire ESAdded (ESDeleted when both are empty). null counts
     * as none.
     */
    public static void setTestTracks(Map<Integer, String> audio, Map<Integer, String> spu) {
        synchronized (TEST_AUDIO_TRACKS) {
            TEST_AUDIO_TRACKS.clear();
            TEST_SPU_TRACKS.clear();
            if (audio != null) TEST_AUDIO_TRACKS.putAll(audio);
            if (spu != null) TEST_SPU_TRACKS.putAll(spu);
        }
        boolean any = (audio != null && !audio.isEmpty()) || (spu != null && !spu.isEmpty());
        for (MediaPlayer player : LIVE) {
            if (!player.started) continue;
            player.selectDefaultTracks();
            player.fire(new Event(any ? Event.ESAdded : Event.ESDeleted));
        }
    }

    /** Test hook: release() waits until this latch is counted down; null lets release return at once. */
    public static void blockReleaseUntil(CountDownLatch latch) {
        releaseLatch = latch;
    }

    /** Test hook: false withholds onSurfacesCreated / onSurfacesDestroyed, as a stuck surface would. */
    public static void setSurfaceCallbacksEnabled(boolean enabled) {
        surfaceCallbacksEnabled = enabled;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /** Like the real one, a new attach starts from best fit; the surfaces are "created" next. */
    public void attachViews(VLCVideoLayout surfaceFrame, DisplayManager dm, boolean subtitles, boolean textureView) {
        attachedLayout = surfaceFrame;
        videoScale = ScaleType.SURFACE_BEST_FIT;
        fireSurfaces(true);
    }

    /** Only attached views have surfaces to destroy. */
    public void detachViews() {
        if (attachedLayout == null) return;
        attachedLayout = null;
        fireSurfaces(false);
    }

    /** The real one has no effect while no views are attached. */
    public void setVideoScale(ScaleType type) {
        if (attachedLayout != null) videoScale = type;
    }

    /** The new media replaces the old one; nothing plays until play(). */
    public void setMedia(IMedia media) {
        this.media = (Media) media;
        started = false;
        playing = false;
        time = 0L;
    }

    /**
     * Resumes a paused media, or opens it from its ":start-time=". A URI without a scheme is a
     * missing file to the real engine, so it fails to open.
     */
    public void play() {
        if (media == null || playing) return;
        playing = true;
        if (started) {
            fire(new Event(Event.Playing));
            return;
        }
        started = true;
        time = media.startTimeMs();
        fire(new Event(Event.Opening));
        if (media.uri == null || media.uri.getScheme() == null) {
            started = false;
            playing = false;
            fire(new Event(Event.EncounteredError));
            return;
        }
        fire(new Event(Event.Buffering, 100f));
        fire(new Event(Event.Playing));
        if (selectDefaultTracks()) fire(new Event(Event.ESAdded));
    }

    public void stop() {
        if (!started) return;
        started = false;
        playing = false;
        time = 0L;
        fire(new Event(Event.Stopped));
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        fire(new Event(Event.Paused));
    }

    public boolean isPlaying() {
        return playing;
    }

    /** -1 when nothing is opened, as the real engine answers. */
    public long getTime() {
        return started ? time : -1L;
    }

    /** A seek is taken only once the media is opened. */
    public long setTime(long time) {
        if (!started) return -1L;
        this.time = time;
        fire(new Event(Event.TimeChanged, time));
        return time;
    }

    /** No media is decoded here, so the length is never known: 0 once opened, -1 before. */
    public long getLength() {
        return started ? 0L : -1L;
    }

    public boolean setAudioOutput(String aout) {
        audioOutput = aout;
        return true;
    }

    public TrackDescription[] getAudioTracks() {
        return describe(TEST_AUDIO_TRACKS);
    }

    public TrackDescription[] getSpuTracks() {
        return describe(TEST_SPU_TRACKS);
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setAudioTrack(int index) {
        return selectTrack(TEST_AUDIO_TRACKS, index, true);
    }

    public boolean setSpuTrack(int index) {
        return selectTrack(TEST_SPU_TRACKS, index, false);
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Waits for the test's latch if one is set, as a stuck native release would block. */
    public void release() {
        CountDownLatch latch = releaseLatch;
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        listener = null;
        started = false;
        playing = false;
        LIVE.remove(this);
    }

    /** Like the real list, a "Disable" entry (-1) comes first; null before opening or with no tracks. */
    private TrackDescription[] describe(TreeMap<Integer, String> tracks) {
        synchronized (TEST_AUDIO_TRACKS) {
            if (!started || tracks.isEmpty()) return null;
            List<TrackDescription> list = new ArrayList<>();
            list.add(new TrackDescription(-1, "Disable"));
            for (Map.Entry<Integer, String> track : tracks.entrySet()) {
                list.add(new TrackDescription(track.getKey(), track.getValue()));
            }
            return list.toArray(new TrackDescription[0]);
        }
    }

    private boolean selectTrack(TreeMap<Integer, String> tracks, int id, boolean audio) {
        synchronized (TEST_AUDIO_TRACKS) {
            if (!started || (id != -1 && !tracks.containsKey(id))) return false;
        }
        if (audio) {
            audioTrack = id;
        } else {
            spuTrack = id;
        }
        fire(new Event(Event.ESSelected));
        return true;
    }

    /** The engine plays the first audio track and no subtitles; answers whether any track exists. */
    private boolean selectDefaultTracks() {
        synchronized (TEST_AUDIO_TRACKS) {
            if (!TEST_AUDIO_TRACKS.containsKey(audioTrack)) {
                audioTrack = TEST_AUDIO_TRACKS.isEmpty() ? -1 : TEST_AUDIO_TRACKS.firstKey();
            }
            if (!TEST_SPU_TRACKS.containsKey(spuTrack)) spuTrack = -1;
            return !TEST_AUDIO_TRACKS.isEmpty() || !TEST_SPU_TRACKS.isEmpty();
        }
    }

    /** Events reach the listener set at delivery time, on the main looper, as the real ones do. */
    private void fire(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener current = listener;
                if (current != null) current.onEvent(event);
            }
        });
    }

    private void fireSurfaces(final boolean created) {
        if (!surfaceCallbacksEnabled) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IVLCVout.Callback callback : voutCallbacks) {
                    if (created) {
                        callback.onSurfacesCreated(vout);
                    } else {
                        callback.onSurfacesDestroyed(vout);
                    }
                }
            }
        });
    }
}
