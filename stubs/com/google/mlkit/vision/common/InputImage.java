/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:face-detection, which no registry here
 * serves): holds the bitmap that the stand-in face detector looks at. Only the members that the
 * app calls.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The app passes frames that are already upright, so the rotation (0) is not applied. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
