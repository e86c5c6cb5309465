/*
 * Stand-in for Google Play services vision's Barcode: a code the stand-in BarcodeDetector found,
 * with its raw value.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public String rawValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
