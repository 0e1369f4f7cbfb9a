package com.google.mlkit.vision.face;

import android.graphics.Rect;

/** A face with open eyes, not smiling, at the given head angles: for the direction tests. */
public class AngledFace extends Face {
    private final float x, y, z;

    public AngledFace(Rect box, float x, float y, float z, int trackingId) {
        super(box, 0f, 1f, trackingId);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public float getHeadEulerAngleX() { return x; }
    @Override public float getHeadEulerAngleY() { return y; }
    @Override public float getHeadEulerAngleZ() { return z; }
}
