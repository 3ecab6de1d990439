/*
 * Stand-in for libVLC's ILibVLC, used only so the project builds and runs here: libVLC's native
 * engine is built for Android only and cannot load on this machine. Used only for tests and the
 * example run; it is the type MediaPlayer and Media are built on.
 */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}
