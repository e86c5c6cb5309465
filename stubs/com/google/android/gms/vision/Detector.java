/*
 * Stand-in for Google Play services vision's Detector, Detector.Processor and Detector.Detections:
 * the stand-in CameraSource hands each camera frame (what the camera sees, see CameraSource.show) to
 * the detector, which gives what it found to the app's processor, on the camera's frame thread.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Shuts the detector down: its processor is released and gets no more frames. */
    public void release() {
        Processor<T> p = processor;
        processor = null;
        if (p != null) {
            p.release();
        }
    }

    /** What this detector finds in one frame: the text of a code shown to the camera. */
    protected abstract SparseArray<T> detect(String text);

    /**
     * This gets the shown text rather than a camera Frame, unlike the Play services Detector,
     * whose detect and receiveFrame work on image frames.
     */
    void receiveFrame(String text) {
        Processor<T> p = processor;
        if (p != null) {
            p.receiveDetections(new Detections<>(detect(text)));
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
