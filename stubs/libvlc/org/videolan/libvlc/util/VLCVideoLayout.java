/*
 * Stand-in for libVLC's VLCVideoLayout, used only so the project builds and runs here: libVLC's
 * native engine is built for Android only and cannot load on this machine. Used only for tests and
 * the example run; it is a plain FrameLayout, without the surfaces the real one inflates.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
