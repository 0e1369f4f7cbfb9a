package ralleren.ivohelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command: runs the app as Android would, with CameraHost doing the device's
 * part. Each image named in -Dframes (PNG or JPEG) becomes one camera frame; after each frame it
 * prints what the screen shows, and at the end it writes a screenshot under target/.
 * Left out of the default test run: mvn -q test -Dtest=StartApp -Dframes=a.png,b.jpg
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHost.ShadowCameraImageReader.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void run() throws Exception {
        MainActivity activity = CameraHost.start();
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        System.out.println("Preview " + activity.previewWidth + "x" + activity.previewHeight + " on a "
                + window.getWidth() + "x" + window.getHeight() + " screen");
        boolean drawn = false;
        for (String path : System.getProperty("frames", "").split(",")) {
            if (path.isEmpty()) {
                continue;
            }
            Bitmap picture = BitmapFactory.decodeFile(path);
            if (picture == null) {
                throw new IllegalArgumentException("Not a PNG or JPEG image: " + path);
            }
            CameraHost.deliverFrame(activity, picture);
            // The display draws the frame's screen; the boxes print in view coordinates.
            window.draw(new Canvas(screen));
            drawn = true;
            System.out.println("Frame " + path + ":");
            for (GraphicOverlay.Graphic graphic : activity.binding.graphicOverlayQRC.faceGraphics) {
                RectF box = ((FaceGraphic) graphic).getRecognition().getBoundingBox();
                System.out.println("  face box on the overlay: " + new RectF(graphic.translateXFace(box.left), graphic.translateYFace(box.top),
                        graphic.translateXFace(box.right), graphic.translateYFace(box.bottom)).toShortString());
            }
            System.out.println("  face thumbnail " + shown(activity.binding.userImage) + ", Add button " + shown(activity.binding.btnAdd));
        }
        if (!drawn) {
            window.draw(new Canvas(screen));
        }
        File screenshot = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot);
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
