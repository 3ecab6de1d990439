/*
 * Stand-in for libVLC's Media, used only so the project builds and runs here: libVLC's native
 * engine is built for Android only and cannot load on this machine. Used only for tests and the
 * example run; it keeps the URI and options it is given for the stand-in MediaPlayer.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    final Uri uri;
    final List<String> options = new ArrayList<>();

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** Holds no native object, so there is nothing to free; the player keeps what it was given. */
    public void release() {
    }

    /** The last ":start-time=" option (seconds) in ms, or 0, where the real engine starts playing. */
    long startTimeMs() {
        long startMs = 0L;
        for (String option : options) {
            if (option.startsWith(":start-time=")) {
                startMs = (long) (Double.parseDouble(option.substring(":start-time=".length())) * 1000);
            }
        }
        return startMs;
    }
}
