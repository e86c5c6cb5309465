/*
 * Stand-in for Google Play services vision's BarcodeDetector (and its Builder): finds the code in
 * what the stand-in CameraSource shows it. A shown text is the code's raw value as it is; a shown
 * image is decoded with ZXing core (any format ZXing reads). Nothing found gives no items.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    protected SparseArray<Barcode> detect(String text, Bitmap image) {
        SparseArray<Barcode> found = new SparseArray<>();
        if (text != null) {
            found.append(0, new Barcode(text));
        } else if (image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            image.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                String decoded = new MultiFormatReader().decode(
                        new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
                found.append(0, new Barcode(decoded));
            } catch (ReaderException e) {
                // No code in this frame.
            }
        }
        return found;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** 0 (all formats) is what the app asks for; the stand-in reads every format. */
        public Builder setBarcodeFormats(int format) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
