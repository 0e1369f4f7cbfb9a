/*
 * Scores camera face detections and keeps the best one. A FaceSample instance acts as a collector:
 * addSample builds a new child FaceSample for each detection, weighs it against the previous
 * child's face, and appends it to faceSamples. getBestSample then picks the heaviest child that
 * reaches weight 5, getFirstSampleTime measures from the oldest child, and clearSamples starts a
 * new collection. Child samples carry their own fields but leave their own faceSamples list empty.
 */
package ralleren.ivohelper;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.google.mlkit.vision.face.Face;

import java.util.ArrayList;

public class FaceSample {
    Bitmap bitmap;
    RectF boundingBox;
    /**
     * Quality score summed by addSample, at most 10 points; only a FRONT sample that follows an
     * earlier one can reach 10.
     */
    int weight;
    int trackingId;
    ArrayList<FaceSample> faceSamples = new ArrayList<>();
    /**
     * Wall-clock milliseconds when addSample created the sample.
     */
    long time;
    FaceDirection faceDirection;
    Face face;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public RectF getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(RectF boundingBox) {
        this.boundingBox = boundingBox;
    }

    public int getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(int trackingId) {
        this.trackingId = trackingId;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Milliseconds since the oldest collected sample was added; the list must be non-empty, since
     * get(0) throws otherwise.
     */
    public long getFirstSampleTime() {
        return System.currentTimeMillis() - faceSamples.get(0).time;
    }

    public FaceDirection getFaceDirection() {
        return faceDirection;
    }

    public void setFaceDirection(FaceDirection faceDirection) {
        this.faceDirection = faceDirection;
    }

    public Face getFace() {
        return face;
    }

    public void setFace(Face face) {
        this.face = face;
    }

    public void clearSamples() {
        faceSamples.clear();
    }

    /**
     * Returns the heaviest sample of weight 5 or more (the first of equal weights), or null when
     * no sample reaches weight 5.
     */
    public FaceSample getBestSample() {
       FaceSample faceSample = null;
        for (int i=0;i< faceSamples.size();i++) {
            if (faceSamples.get(i).weight >= 5 && (faceSample == null || faceSample.weight  < faceSamples.get(i).weight)) {
                faceSample = faceSamples.get(i);
            }
        }
        return faceSample;
    }

    /**
     * Example: a first sample, FRONT, box width 120, roll 4, eyes 0.9 and 0.95, smile 0.1 scores
     * 2+2+1+1+1+1 = 8, which passes the threshold of 5 in getBestSample.
     */
    public void addSample(Face face,Bitmap bitmap,FaceDirection faceDirection,RectF boundingBox) {
        FaceSample faceSample = new FaceSample();

        if (face.getBoundingBox().width() > 30) {
            faceSample.weight +=2;
        }

        // The previous face is the last one appended, so the first sample after clearSamples earns
        // no stability points below.
        Face faceSamplePrev = null;
        if (faceSamples.size() > 0) {
            faceSamplePrev = faceSamples.get(faceSamples.size()-1).face;
        }

        if (Math.abs(face.getHeadEulerAngleZ()) < 10) {
            faceSample.weight +=2;
        }

        // Adds 1 when the box's left and top edges each moved less than 3 pixels since the
        // previous face.
        if (faceSamplePrev!=null
                && (Math.abs(faceSamplePrev.getBoundingBox().left - face.getBoundingBox().left) < 3)
                && (Math.abs(faceSamplePrev.getBoundingBox().top - face.getBoundingBox().top) < 3)) {
            faceSample.weight +=1;
        }


        // All later bonuses need pitch and yaw under 80 degrees, so a face beyond that keeps at
        // most 5 points.
        if (Math.abs(face.getHeadEulerAngleX()) < 80 && Math.abs(face.getHeadEulerAngleY()) < 80) {
            faceSample.weight +=1;

            if (faceSamplePrev!=null) {
                // Adds 1 more when pitch and yaw each changed by 5 degrees or less since the
                // previous face.
                if (Math.abs(faceSamplePrev.getHeadEulerAngleX() - face.getHeadEulerAngleX()) <= 5
                        && Math.abs(faceSamplePrev.getHeadEulerAngleY() - face.getHeadEulerAngleY()) <= 5) {
                    faceSample.weight +=1;
                }
            }

            Float leftEyeOpenProb = face.getLeftEyeOpenProbability();
            Float rightEyeOpenProb = face.getRightEyeOpenProbability();

            // A FRONT sample with both eyes above 0.8 scores here and again in the eye check
            // below, so open eyes count twice for it.
            if (faceDirection.equals(FaceDirection.FRONT) && leftEyeOpenProb != null && leftEyeOpenProb > 0.8 && rightEyeOpenProb != null && rightEyeOpenProb > 0.8) {
                            faceSample.weight +=1;
            }
            // Skipped for LEFT and RIGHT, which caps those samples at 7.
            if (!faceDirection.equals(FaceDirection.LEFT) && !faceDirection.equals(FaceDirection.RIGHT)) {

                if (face.getSmilingProbability() != null && face.getSmilingProbability() < 0.3) {
                    faceSample.weight +=1;
                }


                if (leftEyeOpenProb != null && leftEyeOpenProb > 0.8 && rightEyeOpenProb != null && rightEyeOpenProb > 0.8) {
                    faceSample.weight +=1;
                }


            }
        }
        faceSample.face = face;
        faceSample.bitmap = bitmap;
        faceSample.boundingBox = boundingBox;
        // A null tracking id is stored as -1.
        faceSample.trackingId = face.getTrackingId()==null?-1:face.getTrackingId();
        faceSample.time = System.currentTimeMillis();
        faceSample.faceDirection = faceDirection;
        faceSamples.add(faceSample);
        Log.d("FaceSample","Sample Added");
    }
}
