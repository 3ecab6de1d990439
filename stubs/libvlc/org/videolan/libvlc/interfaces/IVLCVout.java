/*
 * Stand-in for libVLC's IVLCVout, used only so the project builds and runs here: libVLC's native
 * engine is built for Android only and cannot load on this machine. Used only for tests and the
 * example run; the stand-in MediaPlayer calls the callbacks added here when views are attached or
 * detached.
 */
package org.videolan.libvlc.interfaces;

public interface IVLCVout {
    void addCallback(Callback callback);

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }
}
