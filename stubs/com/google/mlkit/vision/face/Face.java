/*
 * Stand-in for ML Kit's Face (com.google.mlkit:face-detection, which no registry here serves):
 * one face that the stand-in FaceDetector found. Only the members that the app calls.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect boundingBox;
    private final Float smilingProbability;
    private final Float eyeOpenProbability;
    private final Integer trackingId;

    Face(Rect boundingBox, Float smilingProbability, Float eyeOpenProbability, Integer trackingId) {
        this.boundingBox = boundingBox;
        this.smilingProbability = smilingProbability;
        this.eyeOpenProbability = eyeOpenProbability;
        this.trackingId = trackingId;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** The stand-in sees every face straight on: all head angles are 0. */
    public float getHeadEulerAngleX() {
        return 0f;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }

    public float getHeadEulerAngleZ() {
        return 0f;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }

    public Float getLeftEyeOpenProbability() {
        return eyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return eyeOpenProbability;
    }

    public Integer getTrackingId() {
        return trackingId;
    }
}
