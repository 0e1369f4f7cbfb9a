/*
 * Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection, which no registry here
 * serves, and no served package finds faces with head angles and tracking ids). It finds at most
 * one "face": the box around the pixels that clearly differ from the image's top-left pixel, taken
 * as the background. Head angles are 0; with CLASSIFICATION_MODE_ALL the eyes are open and the
 * face does not smile; with tracking on, a face keeps its id while it is seen frame after frame.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    /** The summed difference of the three channels from which a pixel is not background. */
    private static final int DIFFERENCE_THRESHOLD = 96;

    private final FaceDetectorOptions options;
    private int lastTrackingId = 0;
    private Integer currentTrackingId;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /** Returns a finished task with the faces found in the image. */
    public synchronized Task<List<Face>> process(InputImage image) {
        final List<Face> faces = new ArrayList<>();
        final Rect box = findForeground(image.getBitmap());
        if (box != null && box.width() >= options.minFaceSize * image.getBitmap().getWidth()) {
            if (currentTrackingId == null) {
                currentTrackingId = ++lastTrackingId;
            }
            boolean classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
            faces.add(new Face(box, classify ? 0f : null, classify ? 1f : null,
                    options.trackingEnabled ? currentTrackingId : null));
        } else {
            currentTrackingId = null;
        }
        return Tasks.forResult(faces);
    }

    /** Releases the detector; the stand-in holds only the face it tracks, which it forgets. */
    public synchronized void close() {
        currentTrackingId = null;
    }

    private static Rect findForeground(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        final int background = pixels[0];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int difference = Math.abs(Color.red(pixel) - Color.red(background))
                        + Math.abs(Color.green(pixel) - Color.green(background))
                        + Math.abs(Color.blue(pixel) - Color.blue(background));
                if (difference > DIFFERENCE_THRESHOLD) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }
}
