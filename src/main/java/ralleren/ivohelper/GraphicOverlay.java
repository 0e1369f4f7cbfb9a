package ralleren.ivohelper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview). The creator can add graphics objects, update the objects, and remove
 * them, triggering the appropriate drawing and invalidation within the view.
 *
 * <p>Supports scaling and mirroring of the graphics relative the camera's preview properties. The
 * idea is that detection items are expressed in terms of an image size, but need to be scaled up
 * to the full view size, and also mirrored in the case of the front-facing camera.
 *
 * <p>Associated {@link Graphic} items should use the following methods to convert to view
 * coordinates for the graphics that are drawn:
 *
 * <ol>
 *   <li>{@link Graphic#scaleFace(float)} adjusts the size of the supplied value from the
 *       image scale to the view scale.
 *   <li>{@link Graphic#translateXFace(float)} and {@link Graphic#translateYFace(float)} adjust the
 *       coordinate from the image's coordinate system to the view coordinate system.
 *
 *   <li>{@link Graphic#scaleQRC(float)} adjusts the size of the supplied value from the
 *       image scale to the view scale.
 *   <li>{@link Graphic#translateXQRC(float)} and {@link Graphic#translateYQRC(float)} adjust the
 *       coordinate from the image's coordinate system to the view coordinate system.
 *
 * </ol>
 */
public class GraphicOverlay extends View {
    /**
     * Guards both graphic lists and the image source fields shared between the caller's thread and
     * onDraw.
     */
    private final Object lock = new Object();
    final List<Graphic> faceGraphics = new ArrayList<>();
    final List<Graphic> qrcGraphics = new ArrayList<>();

    private float faceScaleFactor = 1.0f;
    private float qrcScaleFactor = 1.0f;
    private int imageWidthQRC;
    private int imageHeightQRC;
    private float qrcPostScaleWidthOffset;
    private float qrcPostScaleHeightOffset;
    private  float facePostScaleWidthOffset;
    private  float facePostScaleHeightOffset;
    private boolean isImageFlipped;
    /**
     * Both flags start true so the first onDraw computes the transforms.
     */
    private boolean needUpdateTransformationQRC = true;
    private boolean needUpdateTransformationFace = true;

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
     * this and implement the {@link Graphic#draw(Canvas)} method to define the graphics element. Add
     * instances to the overlay using {@link GraphicOverlay#addFace(Graphic)}.
     */
    public static abstract class Graphic {
        final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draw the graphic on the supplied canvas. Drawing should use the following methods to
         * convert to view coordinates for the graphics that are drawn:
         *
         * <ol>
         *   <li>{@link Graphic#scaleFace(float)} adjusts the size of the supplied value from the
         *       preview scale to the view scale.
         *   <li>{@link Graphic#translateXFace(float)} and {@link Graphic#translateYFace(float)} adjust the
         *       coordinate from the preview's coordinate system to the view coordinate system.
         * </ol>
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);

        /**
         * Adjusts a QRC horizontal value of the supplied value from the image scale to the view scale.
         */
        public float scaleQRC(float imagePixel) {
            return imagePixel * overlay.qrcScaleFactor;
        }

        /**
         * Adjusts a face horizontal value of the supplied value from the image scale to the view scale.
         */
        public float scaleFace(float imagePixel) {
            return imagePixel * overlay.faceScaleFactor;
        }

        /**
         * Returns the application context of the app.
         */
        public Context getApplicationContext() {
            return overlay.getContext().getApplicationContext();
        }

        /**
         * Adjusts the x-coordinate from the image's coordinate system to the view coordinate system.
         */
        public float translateXQRC(float x) {
            float qx;
            // Mirrors around the view width after scaling and offsetting, so x=0 lands on the
            // right edge.
            if (overlay.isImageFlipped) {
                qx = overlay.getWidth() - (scaleQRC(x) - overlay.qrcPostScaleWidthOffset);
            } else {
                qx = scaleQRC(x) - overlay.qrcPostScaleWidthOffset;
            }

            return qx;
        }

        /**
         * Adjusts the x-coordinate from the image's coordinate system to the view coordinate system.
         */
        public float translateXFace(float x) {
            float fx;
            if (overlay.isImageFlipped) {
                fx = overlay.getWidth() - (scaleFace(x) - overlay.facePostScaleWidthOffset);
            } else {
                fx = scaleFace(x) - overlay.facePostScaleWidthOffset;
            }

            return fx;
        }

        public boolean isImageFlipped() {
            return overlay.isImageFlipped;
        }

        /**
         * Adjusts the y-coordinate from the image's coordinate system to the view coordinate system.
         */
        public float translateYQRC(float y) {
            return scaleQRC(y) - overlay.qrcPostScaleHeightOffset;
        }

        /**
         * Adjusts the y-coordinate from the image's coordinate system to the view coordinate system.
         */
        public float translateYFace(float y) {
            return scaleFace(y) - overlay.facePostScaleHeightOffset;
        }
    }

    public GraphicOverlay(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        try {
            // A resize changes the view aspect ratio. Setting either flag makes
            // updateTransformationIfNeeded recompute both transforms.
            addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    needUpdateTransformationQRC = true);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /** Removes all QRC graphics from the overlay. */
    public void clearQRCGraphics() {
        try {
            synchronized (lock) {
                qrcGraphics.clear();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void clearFaceGraphics() {
        try {
            synchronized (lock) {
                faceGraphics.clear();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /** Adds a graphics to the overlay. */
    public void addQRCGraphics(Collection<Graphic> graphic) {
        // Adding does not invalidate the view. The caller must trigger a redraw for new graphics
        // to appear.
        try {
            synchronized (lock) {
                qrcGraphics.addAll(graphic);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void addFace(Graphic graphic) {
        try {
            synchronized (lock) {
                faceGraphics.add(graphic);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /** Removes a graphic from the overlay. */
    public void removeQRC(Graphic graphic) {
        synchronized (lock) {
            qrcGraphics.remove(graphic);
        }
        postInvalidate();
    }

    public void removeFace(Graphic graphic) {
        synchronized (lock) {
            faceGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the camera attributes for size and facing direction, which informs how to transform image
     * coordinates later.
     */
    public void setQRCImageSourceInfo(int imageWidthQRC, int imageHeightQRC, boolean isFlipped) {
        // A non-positive size throws IllegalStateException, which is caught here, so the previous
        // size and flip state stay in place.
        try {
            Preconditions.checkState(imageWidthQRC > 0, "image width must be positive");
            Preconditions.checkState(imageHeightQRC > 0, "image height must be positive");
            synchronized (lock) {
                this.imageWidthQRC = imageWidthQRC;
                this.imageHeightQRC = imageHeightQRC;
                // isImageFlipped is shared by face and QRC graphics, so the most recent setter
                // decides mirroring for both.
                this.isImageFlipped = isFlipped;
                needUpdateTransformationQRC = true;
            }
            postInvalidate();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void setFaceImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        try {
            Preconditions.checkState(imageWidth > 0, "image width must be positive");
            Preconditions.checkState(imageHeight > 0, "image height must be positive");
            synchronized (lock) {
                this.imageWidth = imageWidth;
                this.imageHeight = imageHeight;
                this.isImageFlipped = isFlipped;
                needUpdateTransformationFace = true;
            }
            postInvalidate();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    int imageWidth;
    int imageHeight;
    private void updateTransformationIfNeeded() {


        // Skips the work until a face image size has been set, even when only the QRC transform is
        // pending.
        if ((!needUpdateTransformationQRC && !needUpdateTransformationFace) || imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        try {
            // Example: a 1080x1920 view (0.5625) and a 480x640 face image (0.75) give scale
            // 1920/640 = 3 and width offset (1920*0.75 - 1080)/2 = 180, so image x 0..480 maps to
            // -180..1260.
            float viewAspectRatio = (float) getWidth() / getHeight();
            float imageAspectRatioFace = (float) imageWidth / imageHeight;
            float imageAspectRatioQRC = (float) imageWidthQRC / imageHeightQRC;
            facePostScaleWidthOffset = 0;
            facePostScaleHeightOffset = 0;
            qrcPostScaleWidthOffset = 0;
            qrcPostScaleHeightOffset = 0;
            // A wider view fills its width, and half the overflow height is cut from the top.
            // Otherwise it fills its height, and half the overflow width is cut from the left.
            if (viewAspectRatio > imageAspectRatioFace) {
                // The image needs to be vertically cropped to be displayed in this view.
                faceScaleFactor = (float) getWidth() / imageWidth;
                facePostScaleHeightOffset = (getWidth() / imageAspectRatioFace - getHeight()) / 2;
            } else {
                // The image needs to be horizontally cropped to be displayed in this view.
                faceScaleFactor = (float) getHeight() / imageHeight;
                facePostScaleWidthOffset = (getHeight() * imageAspectRatioFace - getWidth()) / 2;
            }
            needUpdateTransformationFace = false;
            if (viewAspectRatio > imageAspectRatioQRC) {
                // The image needs to be vertically cropped to be displayed in this view.
                qrcScaleFactor = (float) getWidth() / imageWidthQRC;
                qrcPostScaleHeightOffset = (getWidth() / imageAspectRatioQRC - getHeight()) / 2;
            } else {
                // The image needs to be horizontally cropped to be displayed in this view.
                qrcScaleFactor = (float) getHeight() / imageHeightQRC;
                qrcPostScaleWidthOffset = (getHeight() * imageAspectRatioQRC - getWidth()) / 2;
            }
            needUpdateTransformationQRC = false;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /** Draws the overlay with its associated graphics. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            synchronized (lock) {
                // Runs under the lock before drawing, so every graphic in this pass sees the same
                // scale and offsets.
                updateTransformationIfNeeded();

                // QRC graphics are drawn first, so face graphics paint on top of them.
                for (Graphic graphic : qrcGraphics) {
                    graphic.draw(canvas);
                }
                for (Graphic graphic : faceGraphics) {
                    graphic.draw(canvas);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }
}
