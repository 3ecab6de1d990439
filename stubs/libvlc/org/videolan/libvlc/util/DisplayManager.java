/*
 * Stand-in for libVLC's DisplayManager, used only so the project builds and runs here: libVLC's
 * native engine is built for Android only and cannot load on this machine. Used only for tests and
 * the example run; it only names the type MediaPlayer.attachViews takes (VLCPlayer passes null).
 */
package org.videolan.libvlc.util;

public class DisplayManager {
}
