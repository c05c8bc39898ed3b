/*
 * Binds the native library metis, loaded when the class initialises. progress stores the latest
 * UTF-8 partial text and token count in volatile fields for other threads, then calls
 * LauncherService.changed.
 */
package com.obvarix.metis.launcher;

import java.nio.charset.StandardCharsets;

final class NativeBridge {
    static {
        System.loadLibrary("metis");
    }

    static volatile String partial = "";
    static volatile int generated;

    static void progress(byte[] bytes, int tokens) {
        partial = new String(bytes, StandardCharsets.UTF_8);
        generated = tokens;
        LauncherService.changed();
    }

    static native void load(String model, int threads, int context);
    static native int[] tokenize(byte[] text);
    static native int firstToken(byte[] answer);
    static native byte[] generate(byte[] prompt, int maxTokens);
    static native int stopReason();
    static native void cancel();
    static native void release();
}
