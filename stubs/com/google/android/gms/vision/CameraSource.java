/*
 * Stand-in for Google Play services vision's CameraSource (and its Builder): the camera device is not
 * here. What the camera sees is set only by a test's own call, CameraSource.show(text). Each frame
 * goes to the detector, and from it to the app's processor, on a frame thread (as the real detector
 * thread does); the call that made the frame waits for it and rethrows what the processor threw.
 * start() gives one frame when something is shown; show() gives one frame to a started camera.
 * stop() (and release()) ends it and forgets what was shown.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private static final Object LOCK = new Object();
    private static String shownText;
    private static CameraSource started;

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** The camera now sees a code with this text (null: nothing). */
    public static void show(String text) {
        CameraSource source;
        synchronized (LOCK) {
            shownText = text;
            source = started;
        }
        if (source != null) {
            source.frame(text);
        }
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        String text;
        synchronized (LOCK) {
            started = this;
            text = shownText;
        }
        if (text != null) {
            frame(text);
        }
        return this;
    }

    public void stop() {
        synchronized (LOCK) {
            if (started == this) {
                started = null;
            }
            shownText = null;
        }
    }

    /** Stops the camera and lets it go. */
    public void release() {
        stop();
    }

    private void frame(String text) {
        final Throwable[] thrown = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                detector.receiveFrame(text);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        }, "camera-frame");
        thread.start();
        try {
            // The wait stops after 10 seconds, unlike the real camera, which never waits for
            // detection; a processor still running then goes on alone, and what it throws later is
            // not rethrown.
            thread.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (thrown[0] instanceof RuntimeException) {
            throw (RuntimeException) thrown[0];
        } else if (thrown[0] != null) {
            throw new RuntimeException(thrown[0]);
        }
    }

    public static class Builder {

        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
