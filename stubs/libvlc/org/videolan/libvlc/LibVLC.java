/*
 * Stand-in for libVLC's LibVLC, used only so the project builds and runs here: libVLC's native
 * engine is built for Android only and cannot load on this machine. Used only for tests and the
 * example run; it loads nothing and counts the instances not yet released.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    private static final AtomicInteger LIVE_COUNT = new AtomicInteger();
    private boolean released = false;

    public LibVLC(Context context) {
        LIVE_COUNT.incrementAndGet();
    }

    /** A second release does nothing, as the real one ignores an already released object. */
    public void release() {
        synchronized (this) {
            if (released) return;
            released = true;
        }
        LIVE_COUNT.decrementAndGet();
    }

    /** Test hook: how many LibVLC instances are created and not yet released. */
    public static int liveCount() {
        return LIVE_COUNT.get();
    }
}
