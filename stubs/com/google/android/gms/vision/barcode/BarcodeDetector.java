/*
 * Stand-in for Google Play services vision's BarcodeDetector (and its Builder): finds the code in
 * what the stand-in CameraSource shows it. A shown text is the code's raw value as it is. Nothing
 * shown gives no items.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    protected SparseArray<Barcode> detect(String text) {
        SparseArray<Barcode> found = new SparseArray<>();
        if (text != null) {
            // At most one code per frame, always under key 0, unlike Play services, which can find
            // several codes in one frame.
            found.append(0, new Barcode(text));
        }
        return found;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** 0 (all formats) is what the app asks for; the stand-in takes any shown text. */
        public Builder setBarcodeFormats(int format) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
