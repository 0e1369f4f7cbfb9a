/*
 * Checks the face path of MainActivity: CameraHost frames go through face detection into
 * FaceGraphic boxes on the GraphicOverlay, tracked faces gather weighted FaceSample captures, and
 * recognitions become labels, colours, speech and a rider data text. Frames are synthetic bitmaps
 * from picture(): one with the light rectangle yields one face, a plain one yields none. Private
 * state (the tracked-face map, the detection callback, a graphic's message list) is reached by
 * reflection. Drawn output is checked by searching the pixels of an offscreen bitmap.
 */
package ralleren.ivohelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;
import android.view.View;

import com.google.mlkit.vision.face.AngledFace;
import com.google.mlkit.vision.face.Face;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 3, 4, 6 and 7: faces boxed, best capture, labels and speech, rider data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHost.ShadowCameraImageReader.class)
public class FaceTest {
    /** An upright 360x640 picture: a light rectangle at (80, 220)-(280, 420) on a dark ground. */
    static Bitmap picture(boolean withRectangle) {
        // 360x640 matches the upright detector image size that CameraTest checks for a 1280x720
        // preview.
        Bitmap picture = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 30, 30));
        if (withRectangle) {
            Canvas canvas = new Canvas(picture);
            // Clipping before drawColor fills exactly the rectangle, with hard edges at x 80 and
            // 280 and y 220 and 420.
            canvas.clipRect(80, 220, 280, 420);
            canvas.drawColor(Color.rgb(230, 190, 150));
        }
        return picture;
    }

    private static Map<Integer, FaceSample> trackedFaces(MainActivity activity) {
        // Private map from tracking id to the samples gathered for that face.
        return ReflectionHelpers.getField(activity, "allTrackingIdList");
    }

    @Test
    public void boxesAFaceOnTheOverlayShowsItsBestCaptureAndHidesItWithoutAFace() throws Exception {
        MainActivity activity = CameraHost.start();
        GraphicOverlay overlay = activity.binding.graphicOverlayQRC;
        CameraHost.deliverFrame(activity, picture(true));
        assertEquals(1, overlay.faceGraphics.size());
        FaceGraphic graphic = (FaceGraphic) overlay.faceGraphics.get(0);
        // The 360x640 detector image fills the 320x470 view's width: scale 8/9, 49.4 px cut at the top.
        // An invalidate draws the same graphic again, and the box stays where it was.
        Bitmap screen = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw goes to a throwaway canvas and only the repeated draw is inspected, so a
        // box that drifted on redraw fails the checks.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        overlay.draw(new Canvas(screen));
        RectF box = graphic.getRecognition().getBoundingBox();
        // Trace with scale 8/9 and the 49.4 cut: left 80 * 8/9 = 71.1, top 220 * 8/9 - 49.4 =
        // 146.2, right 280 * 8/9 = 248.9, bottom 420 * 8/9 - 49.4 = 323.9; the tolerance of 3 px
        // allows for rounding.
        assertEquals(71.1f, graphic.translateXFace(box.left), 3);
        assertEquals(146.2f, graphic.translateYFace(box.top), 3);
        assertEquals(248.9f, graphic.translateXFace(box.right), 3);
        assertEquals(323.9f, graphic.translateYFace(box.bottom), 3);
        // Pixel (71, 235) lies on the box's left edge, between top 146 and bottom 324, so it must
        // carry the recognition's colour.
        assertEquals((int) graphic.getRecognition().getColor(), screen.getPixel(71, 235));

        // Thumbnail and Add button are checked only after a second frame of the same face, tracked
        // under id 1.
        CameraHost.deliverFrame(activity, picture(true));
        assertEquals(View.VISIBLE, activity.binding.userImage.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.btnAdd.getVisibility());
        assertEquals(Collections.singleton(1), trackedFaces(activity).keySet());

        // A frame without a face hides both views and empties the overlay's list.
        CameraHost.deliverFrame(activity, picture(false));
        assertEquals(View.GONE, activity.binding.userImage.getVisibility());
        assertEquals(View.GONE, activity.binding.btnAdd.getVisibility());
        assertTrue(overlay.faceGraphics.isEmpty());

        // The face that came back has a new tracking id; the one that left is forgotten.
        CameraHost.deliverFrame(activity, picture(true));
        assertEquals(Collections.singleton(2), trackedFaces(activity).keySet());
    }

    @Test
    public void turnsHeadAnglesIntoDirectionsYawFirst() {
        MainActivity activity = CameraHost.start();
        // Each pair goes in as the first two angles of AngledFace. The cases show the second angle
        // deciding first: 30 gives R even with the first at 10, while 15 with the first at 20
        // gives F, not U.
        float[][] angles = {{0, 0}, {0, 30}, {0, -30}, {20, 0}, {-15, 0}, {10, 30}, {20, 15}};
        String[] sides = {"F", "R", "L", "U", "D", "R", "F"};
        for (int i = 0; i < angles.length; i++) {
            Face face = new AngledFace(new Rect(80, 220, 280, 420), angles[i][0], angles[i][1], 0, 1);
            // onFacesDetected is private, so it is called by reflection with a one-face list;
            // index 0 of the overlay's list then holds this face's graphic.
            ReflectionHelpers.callInstanceMethod(activity, "onFacesDetected",
                    ClassParameter.from(List.class, Collections.singletonList(face)));
            FaceGraphic graphic = (FaceGraphic) activity.binding.graphicOverlayQRC.faceGraphics.get(0);
            assertEquals("angles " + Arrays.toString(angles[i]), sides[i], graphic.getRecognition().getRecognizedSide());
        }
    }

    @Test
    public void weighsSamplesAndPicksTheHeaviestOfWeightFiveOrMore() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        RectF rect = new RectF();
        FaceSample tracked = new FaceSample();
        // Frontal, level, eyes open, not smiling: 2 + 2 + 1 + 1 + 1 + 1.
        tracked.addSample(new AngledFace(new Rect(0, 0, 100, 100), 0, 0, 0, 1), bitmap, FaceDirection.FRONT, rect);
        // The same again adds a still box and still angles.
        tracked.addSample(new AngledFace(new Rect(1, 1, 101, 101), 0, 0, 0, 1), bitmap, FaceDirection.FRONT, rect);
        // A narrow, tilted face that moved, turned left: no eye or smile points.
        tracked.addSample(new AngledFace(new Rect(50, 0, 70, 20), 0, 30, 12, 1), bitmap, FaceDirection.LEFT, rect);
        // The second sample gains 2 over the first (8 to 10) for a box and angles unchanged since
        // the previous sample; the moved, turned, tilted third keeps only 1.
        assertEquals(Arrays.asList(8, 10, 1), weights(tracked));
        assertEquals(10, tracked.getBestSample().getWeight());

        FaceSample heavierFirst = new FaceSample();
        // Here the heaviest sits first, where above it sat in the middle; 10 is picked both times.
        heavierFirst.faceSamples.addAll(Arrays.asList(weighed(10), weighed(6), weighed(4)));
        assertEquals(10, heavierFirst.getBestSample().getWeight());
        FaceSample light = new FaceSample();
        light.faceSamples.addAll(Arrays.asList(weighed(4), weighed(3)));
        // No sample reaches weight 5, so the result is null rather than the heaviest (4).
        assertNull(light.getBestSample());
    }

    private static FaceSample weighed(int weight) {
        FaceSample sample = new FaceSample();
        // A bare FaceSample used only as a weighted entry in another sample's list.
        sample.setWeight(weight);
        return sample;
    }

    private static List<Integer> weights(FaceSample tracked) {
        List<Integer> weights = new ArrayList<>();
        for (FaceSample sample : tracked.faceSamples) {
            weights.add(sample.getWeight());
        }
        return weights;
    }

    /** Draws the graphic of a rider on a white screen; returns the screen. */
    private static Bitmap draw(FaceGraphic graphic) {
        // 320x470 matches the overlay view size used in the box trace above.
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        graphic.draw(new Canvas(screen));
        return screen;
    }

    private static boolean has(Bitmap screen, int red, int green, int blue) {
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                int pixel = screen.getPixel(x, y);
                // A sum of absolute channel differences under 60 counts as a match; for example
                // (10, 20, 240) matches blue (0, 0, 255) with 10 + 20 + 15 = 45.
                if (Math.abs(Color.red(pixel) - red) + Math.abs(Color.green(pixel) - green) + Math.abs(Color.blue(pixel) - blue) < 60) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void labelsARecognizedRiderAndSpeaksAnUnwelcomedOne() {
        MainActivity activity = CameraHost.start();
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // The name is given as "Last, First"; the label checked below keeps only the part after
        // the comma, leading space included.
        FaceRecognition rider = new FaceRecognition("42", "Doe, Jane", "", 0.8f, new RectF(40, 40, 200, 200));
        FaceGraphic welcomed = new FaceGraphic(activity.binding.graphicOverlayQRC, rider);
        Bitmap screen = draw(welcomed);
        assertEquals(Arrays.asList(" Jane - F:Name", "Rider: 42", "Welcome On Board"),
                ReflectionHelpers.getField(welcomed, "messages"));
        assertTrue("blue welcome", has(screen, 0, 0, 255));
        assertFalse(has(screen, 255, 0, 0));
        // A recognised rider is greeted on screen only; nothing is spoken.
        assertTrue(speech.getSpokenTextList().isEmpty());

        FaceRecognition unknown = new FaceRecognition("42", "Unknown, Rider", "", 0.8f, new RectF(40, 40, 200, 200));
        Bitmap unknownScreen = draw(new FaceGraphic(activity.binding.graphicOverlayQRC, unknown));
        assertTrue("red Unknown", has(unknownScreen, 255, 0, 0));
        // The unknown rider's name is spoken with its two parts swapped and joined by a comma
        // without a space.
        assertEquals(Collections.singletonList("Rider,Unknown"), speech.getSpokenTextList());

        // Only the text before the first '#', then before the first '^', is spoken.
        activity.speakMessage("Jane,Doe#42^x");
        activity.speakMessage("Hello^there#x");
        // The spoken list keeps every utterance in order, so the earlier "Rider,Unknown" stays
        // first.
        assertEquals(Arrays.asList("Rider,Unknown", "Jane,Doe", "Hello"), speech.getSpokenTextList());
    }

    @Test
    public void riderDataListsTheSetFieldsAndSideImagesAsPng() {
        MainActivity activity = CameraHost.start();
        // Confidence 0 and an empty box; only the left side image is set.
        FaceRecognition rider = new FaceRecognition("42", "Doe, Jane", "", 0f, new RectF());
        rider.setFaceLeftImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        String data = rider.riderData();
        // Unset fields appear with their defaults: tracking id -1, prog id 0, side F.
        assertTrue(data.startsWith("\nTrackID: -1\nName: Doe, Jane \nRiderID: 42\nProgID: 0\nFaceSide: F\nLeft: "));
        // Everything after "Left: " is Base64 of a PNG; decoding it back to an 8-px-wide bitmap
        // shows the image survives the round trip.
        byte[] png = Base64.decode(data.substring(data.indexOf("Left: ") + 6), Base64.DEFAULT);
        Bitmap left = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(8, left.getWidth());
        // With confidence 0 riderData has no Confidence line, while toString below keeps an empty
        // Conf# field.
        assertFalse(data.contains("Confidence"));
        assertTrue(rider.toString().contains("\nRiderID: 42\nProgID: 0\nConf#: \nFaceSide: F\nVideoImage: "));
    }
}
