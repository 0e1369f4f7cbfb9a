/*
 * Record for one detected or recognized face, together with its rider and trip details. The
 * constructor sets identity and detection data, picks a box color from the name and fills every
 * other field with a default. Setters later add side images, embeddings and destination data.
 * toString and riderData build text summaries, and riderData encodes any side images through
 * MainActivity.
 */
package ralleren.ivohelper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import java.util.Locale;

public class FaceRecognition {
    /**
     * The constructor sets most text fields to empty strings, but trackingId to "-1" and programId
     * to "0", so riderData shows these two even when they were never set.
     */
    private String riderId;
    private String riderName;
    private String confirmationNo;
    private String unknownFaceId;
    private String faceBase64;
    private String faceCreationTime;
    private String pickUpDateTime;
    private String programId;
    private String trackingId;
    private RectF location;    // Display the bounding box around the detected face.
    private float[] embedding; // Match the object detected with user faceEmbeddings to identify further.
    /**
     * Stored as a primitive, so it is never null; toString and riderData print it only when it is
     * above zero.
     */
    private float distance;    // Match confidence of the recognized face
    /**
     * Computed once in the constructor; setRiderName does not recompute it, and only setColor
     * changes it.
     */
    private Integer color;     // Color of the bounding box, based on the rider name
    /**
     * Starts false, and allowImageUpdate starts true.
     */
    private boolean isOnBoardedTrip;
    private boolean allowImageUpdate;
    /**
     * Starts as a blank square bitmap until setStraightFaceBitmap replaces it.
     */
    private Bitmap straightFaceBitmap;

    //Added for checking the looking side
    private String recognizedSide;
    /**
     * These stay null until set; riderData includes only the non-null ones.
     */
    private Bitmap faceLeftImage,faceRightImage,faceUpImage,faceDownImage;
    private float[] leftFaceEmbedding,rightFaceEmbedding,faceUpEmbedding,faceDownEmbedding;
    private String riderLanguage;

    //<editor-fold desc="Rider Destination Information">
    private String puAddress,puLat,puLng,doAddress,doLat,doLng,doDateTime;
    /**
     * Starts at 0 with paymentMethod "Cash" and retryCount 0.
     */
    private float fare;
    private String paymentMethod;
    private int retryCount;
    private String AOBTime;
    //</editor-fold>

    public FaceRecognition(String riderId, String riderName, String faceBase64, Float distance, RectF location) {
        // Any exception ends construction early, and later fields keep Java defaults; for example
        // a null riderName throws at isEmpty, leaving color, all defaults and the bitmap null or
        // zero, and so does a null distance when it is unboxed.
        try {
        this.riderId = riderId;
        this.riderName = riderName;
        this.faceBase64 = faceBase64;
        this.distance = distance;
        this.location = location;

        // For example "" gives yellow, "Unknown 2" or "Remove mask" gives red, and any other name
        // gives green.
        if (riderName.isEmpty()) {
            this.color = Color.YELLOW;
        } else if (riderName.startsWith("Unknown") || riderName.equals("Remove mask")) {
            this.color = Color.RED;
        } else {
            this.color = Color.GREEN;
        }

        // Defaults are empty strings or "0" coordinates rather than null, so the emptiness checks
        // in riderData skip unset values without null errors.
        this.faceCreationTime = "";
//<editor-fold desc="Added for checking the looking side">
        this.recognizedSide = "F";
//</editor-fold>
        this.trackingId = "-1";
        this.programId = "0";
        this.unknownFaceId = "";
        this.confirmationNo = "";
        this.pickUpDateTime = "";
        this.puAddress = "";
        this.puLat = "0";
        this.puLng = "0";
        this.doAddress = "";
        this.doLat = "0";
        this.doLng = "0";
        this.doDateTime = "";
        this.fare = 0;
        this.retryCount = 0;
        this.AOBTime = "";
        this.paymentMethod = "Cash";
        this.isOnBoardedTrip=false;
        this.allowImageUpdate=true;
        this.riderLanguage = "en";

        // Bitmap side length comes from MainActivity.TF_FACE_INPUT_160; the pixels start blank.
        straightFaceBitmap = Bitmap.createBitmap(MainActivity.TF_FACE_INPUT_160, MainActivity.TF_FACE_INPUT_160, Bitmap.Config.ARGB_8888);
        } catch (Exception e) { Log.d("FaceRecognition", "[Exception in FaceRecognition:" + e.getLocalizedMessage()); }

    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getRiderId() { return riderId; }

    public void setRiderId(String riderId) { this.riderId = riderId; }

    public String getProgramId() { return programId; }

    public void setProgramId(String programId) { this.programId = programId; }

    public String getConfirmationNo() { return confirmationNo; }

    public void setConfirmationNo(String confirmationNo) {
        this.confirmationNo = confirmationNo; }

    public String getUnknownFaceId() {
        return unknownFaceId;
    }

    public void setUnknownFaceId(String unknownFaceId) {
        this.unknownFaceId = unknownFaceId;
    }
    public String getRiderName() {
        return riderName;
    }
    /**
     * The color stays the one chosen for the old name.
     */
    public void setRiderName(String riderName) {
        this.riderName = riderName;
    }
    public String getFaceCreationTime() { return faceCreationTime; }
    public void setFaceCreationTime(String faceCreationTime) {
        this.faceCreationTime = faceCreationTime;
    }
    public String getFaceBase64() {
        return faceBase64;
    }
    public void setFaceBase64(String faceBase64) {
        this.faceBase64 = faceBase64;
    }
    public void setEmbedding(float[] embedding) {
        this.embedding = embedding;
    }
    public float[] getEmbedding() {
        return embedding;
    }
    public void setColor(Integer color) {
        this.color = color;
    }
    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Float getDistance() {
        return distance;
    }
    /**
     * Unboxes the argument, so passing null throws NullPointerException.
     */
    public void setDistance(Float distance) {
        this.distance = distance;
    }
    public String getPickUpDateTime() { return pickUpDateTime; }

    public void setPickUpDateTime(String pickUpDateTime) {
        this.pickUpDateTime = pickUpDateTime;
    }

    public RectF getBoundingBox() { return location; }
    public void setBoundingBox(RectF location) { this.location = location; }

    public Integer getColor() {
        return color;
    }

    public boolean isOnBoardedTrip() { return isOnBoardedTrip; }

    public void setOnBoardedTrip(boolean onBoardedTrip) { isOnBoardedTrip = onBoardedTrip; }

    public boolean isAllowImageUpdate() { return allowImageUpdate; }

    public void setAllowImageUpdate(boolean allowImageUpdate) { this.allowImageUpdate = allowImageUpdate; }

    /**
     * Replaces the blank bitmap made in the constructor.
     */
    public void setStraightFaceBitmap(Bitmap bitmap) { straightFaceBitmap = bitmap; }

    public Bitmap getStraightFaceBitmap() { return straightFaceBitmap; }

    //Added for checking the looking side
    public Bitmap getFaceLeftImage() {
        return faceLeftImage;
    }

    public void setFaceLeftImage(Bitmap faceLeftImage) {
        this.faceLeftImage = faceLeftImage;
    }

    public Bitmap getFaceRightImage() {
        return faceRightImage;
    }

    public void setFaceRightImage(Bitmap faceRightImage) {
        this.faceRightImage = faceRightImage;
    }

    public Bitmap getFaceUpImage() {
        return faceUpImage;
    }

    public void setFaceUpImage(Bitmap faceUpImage) {
        this.faceUpImage = faceUpImage;
    }

    public Bitmap getFaceDownImage() {
        return faceDownImage;
    }

    public void setFaceDownImage(Bitmap faceDownImage) {
        this.faceDownImage = faceDownImage;
    }

    public float[] getLeftFaceEmbedding() {
        return leftFaceEmbedding;
    }

    public void setLeftFaceEmbedding(float[] leftFaceEmbedding) {
        this.leftFaceEmbedding = leftFaceEmbedding;
    }

    public float[] getRightFaceEmbedding() {
        return rightFaceEmbedding;
    }

    public void setRightFaceEmbedding(float[] rightFaceEmbedding) {
        this.rightFaceEmbedding = rightFaceEmbedding;
    }

    public float[] getFaceUpEmbedding() {
        return faceUpEmbedding;
    }

    public void setFaceUpEmbedding(float[] faceUpEmbedding) {
        this.faceUpEmbedding = faceUpEmbedding;
    }

    public float[] getFaceDownEmbedding() {
        return faceDownEmbedding;
    }

    public void setFaceDownEmbedding(float[] faceDownEmbedding) {
        this.faceDownEmbedding = faceDownEmbedding;
    }

    public String getRiderLanguage() {
        return riderLanguage;
    }

    public void setRiderLanguage(String riderLanguage) {
        this.riderLanguage = riderLanguage;
    }

    /**
     * Defaults to "F" from the constructor.
     */
    public String getRecognizedSide() { return recognizedSide; }

    public void setRecognizedSide(String recognizedSide) { this.recognizedSide = recognizedSide; }

    public String getPuAddress() {
        return puAddress;
    }

    public void setPuAddress(String puAddress) {
        this.puAddress = puAddress;
    }

    public String getPuLat() {
        return puLat;
    }

    public void setPuLat(String puLat) {
        this.puLat = puLat;
    }

    public String getPuLng() {
        return puLng;
    }

    public void setPuLng(String puLng) {
        this.puLng = puLng;
    }

    public String getDoAddress() {
        return doAddress;
    }

    public void setDoAddress(String doAddress) {
        this.doAddress = doAddress;
    }

    public String getDoLat() {
        return doLat;
    }

    public void setDoLat(String doLat) {
        this.doLat = doLat;
    }

    public String getDoLng() {
        return doLng;
    }

    public void setDoLng(String doLng) {
        this.doLng = doLng;
    }

    public String getDoDateTime() {
        return doDateTime;
    }

    public void setDoDateTime(String doDateTime) {
        this.doDateTime = doDateTime;
    }

    public String getPaymentMethod() { return paymentMethod; }

    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }

    public float getFare() {
        return fare;
    }

    public void setFare(float fare) {
        this.fare = fare;
    }

    public int getRetryCount() { return retryCount; }

    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }

    public String getAOBTime() { return AOBTime; }

    public void setAOBTime(String AOBTime) { this.AOBTime = AOBTime; }

    @Override
    public String toString() {
        // Skips only null fields, so empty strings still print their labels; faceBase64 is always
        // appended, as the text "null" when unset.
        StringBuilder resultBuilder = new StringBuilder();
        if(trackingId!=null) resultBuilder.append("\nTrackID: ").append(trackingId);
        if(riderName != null) resultBuilder.append("\nName: ").append(riderName).append(" ");
        if(riderId!=null) resultBuilder.append("\nRiderID: ").append(riderId);
        if(programId !=null) resultBuilder.append("\nProgID: ").append(programId);
        if (confirmationNo != null) resultBuilder.append("\nConf#: ").append(confirmationNo);
        //<editor-fold desc="Added for checking the looking side">
        if(recognizedSide != null) resultBuilder.append("\nFaceSide: ").append(recognizedSide);
        //</editor-fold>
        if (distance > 0) resultBuilder.append("\nConfidence: ").append(String.format(Locale.US,"%.2f", distance));
        resultBuilder.append("\nVideoImage: ").append(faceBase64);
        return  resultBuilder.toString();
    }

    /**
     * Unlike toString, this skips empty strings as well as nulls and adds whichever side images
     * are set.
     */
    public String riderData() {
        String info = "";
        if(trackingId!=null&&!trackingId.isEmpty()) info += "\nTrackID: "+trackingId;
        if(riderName!=null&&!riderName.isEmpty()) info += "\nName: "+riderName+" ";
        if(riderId!=null&&!riderId.isEmpty()) info += "\nRiderID: "+riderId;
        if(programId!=null&&!programId.isEmpty()) info += "\nProgID: "+programId;
        if(confirmationNo!=null&&!confirmationNo.isEmpty()) { info += "\nConf#: "+confirmationNo; }
        if (distance > 0) info += "\nConfidence:"+  String.format(Locale.US,"%.2f", distance);
        //<editor-fold desc="Added for checking the looking side">
        if(recognizedSide != null) info += "\nFaceSide: "+ recognizedSide;
        //</editor-fold>
        if(faceBase64!=null&&!faceBase64.isEmpty()) info += "\nFront: "+faceBase64;
        // Each side image is encoded again on every call through the static
        // MainActivity.mainActivity instance, which must exist whenever a side image is set.
        if(faceLeftImage!=null) info += "\nLeft: "+MainActivity.mainActivity.convertBitmapToBase64(faceLeftImage);
        if(faceRightImage!=null) info += "\nRight: "+MainActivity.mainActivity.convertBitmapToBase64(faceRightImage);
        if(faceUpImage!=null) info += "\nUp: "+MainActivity.mainActivity.convertBitmapToBase64(faceUpImage);
        if(faceDownImage!=null) info += "\nDown: "+MainActivity.mainActivity.convertBitmapToBase64(faceDownImage);
        return  info;
    }
}
