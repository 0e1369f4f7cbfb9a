/*
 * Stand-in for ML Kit's FaceDetection (com.google.mlkit:face-detection, which no registry here
 * serves): makes a stand-in FaceDetector.
 */
package com.google.mlkit.vision.face;

public class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
