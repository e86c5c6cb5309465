/*
 * Stand-in for Google Play services vision's Barcode: a code the stand-in BarcodeDetector found,
 * with its raw value.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int ALL_FORMATS = 0;

    public String rawValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
