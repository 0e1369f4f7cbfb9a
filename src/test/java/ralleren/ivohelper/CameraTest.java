/*
 * Drives MainActivity under Robolectric, with CameraHost in the device camera's place, to check
 * the camera permission loop, camera opening and preview sizing, and the crash restart. It also
 * checks the pure helpers in CameraConnectionFragment and ImageUtils. Activity tests build the
 * activity through its full lifecycle, push events at it (permission results, a texture surface, a
 * preview size, an uncaught exception) and read private fields by reflection. The last three tests
 * call static helpers directly with hand-made sizes, YUV planes and matrices, and compare results
 * within small tolerances.
 */
package ralleren.ivohelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.view.Surface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ralleren.ivohelper.mask.TFFaceMaskDetectionModel;

/** Jobs 1, 2 and 9: start and camera permission, preview and frames, restart after a crash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHost.ShadowCameraImageReader.class)
public class CameraTest {
    /**
     * Expected permission array for each request; assertArrayEquals compares by content, so a
     * request for more or other permissions fails.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    @Test
    public void asksForTheCameraAgainUntilGrantedThenPutsTheFragmentInTheContainer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The layout from the resource APK is inflated and bound.
        assertNotNull(activity.findViewById(R.id.container));
        assertEquals(View.GONE, activity.binding.btnAdd.getVisibility());
        assertEquals(View.GONE, activity.binding.userImage.getVisibility());
        assertNotNull(activity.binding.graphicOverlayQRC);

        ShadowActivity shadow = shadowOf(activity);
        // The activity asks by itself during setup, with request code 1; no fragment exists until
        // the permission is granted.
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertEquals(1, first.requestCode);
        assertArrayEquals(CAMERA, first.requestedPermissions);
        assertNull(CameraHost.cameraFragment(activity));

        // With a rationale due, a denial makes the activity ask again, so the shadow's last
        // request changes and a toast gives the reason.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(1, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertEquals("Camera permission is required for this demo", ShadowToast.getTextOfLatestToast());
        // Denied with "don't ask again": no rationale is due, and it does not ask once more.
        ShadowActivity.PermissionsRequest second = shadow.getLastRequestedPermission();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(1, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});
        assertSame(second, shadow.getLastRequestedPermission());

        // The grant is made on the application too, not only in the result array, so that a
        // permission check by the activity also sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs pending main-looper work before looking for the fragment.
        CameraHost.idleMain();
        assertTrue(CameraHost.cameraFragment(activity) instanceof CameraConnectionFragment);
    }

    @Test
    public void opensTheFrontCameraAtTheChosenPreviewSizeOnceTheTextureHasASurface() {
        // A back camera with id 0 is registered first, so choosing the front camera cannot come
        // from taking the first id.
        CameraHost.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraHost.addCamera(CameraHost.FRONT_CAMERA, CameraCharacteristics.LENS_FACING_FRONT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraHost.idleMain();
        CameraConnectionFragment fragment = (CameraConnectionFragment) CameraHost.cameraFragment(activity);
        assertEquals(0, activity.previewWidth);
        // Before a surface exists the preview size is still 0 and no camera has been opened.
        assertNull(ReflectionHelpers.getField(fragment, "cameraDevice"));

        // Supplying the texture surface is what triggers the size choice and the camera open
        // checked below.
        CameraHost.giveSurface(activity);
        assertEquals(1280, activity.previewWidth);
        assertEquals(720, activity.previewHeight);
        // Sensor rotation 270 turns the frame upright: the detector's image is 360x640.
        assertEquals(360, activity.binding.graphicOverlayQRC.imageWidth);
        assertEquals(640, activity.binding.graphicOverlayQRC.imageHeight);
        CameraDevice camera = ReflectionHelpers.getField(fragment, "cameraDevice");
        assertEquals(CameraHost.FRONT_CAMERA, camera.getId());
        // The mask model and labels load from the assets, so the activity does not restart.
        assertTrue(ReflectionHelpers.getField(activity, "videoMaskDetectorClassifier") instanceof TFFaceMaskDetectionModel);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void turnsASensorRotationBelowTheScreensTheFullWayRound() {
        MainActivity activity = CameraHost.start();
        // The display rotation is set before the size callback so the turn from sensor to screen
        // uses it; the sensor orientation passed is 0.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // Sensor 0 on a screen at 90 is a turn of 270: the detector's image is 360x640 and the
        // preview's corners land on its corners.
        activity.onPreviewSizeChosen(new android.util.Size(1280, 720), 0);
        assertEquals(360, activity.binding.graphicOverlayQRC.imageWidth);
        assertEquals(640, activity.binding.graphicOverlayQRC.imageHeight);
        // The preview's top-left and bottom-right corners, mapped through the frame-to-detector
        // matrix read by reflection.
        float[] corners = {0, 0, 1280, 720};
        ((Matrix) ReflectionHelpers.getField(activity, "croppedMatrix")).mapPoints(corners);
        assertArrayEquals(new float[] {0, 640, 360, 0}, corners, 0.01f);
    }

    @Test
    public void choosesTheSmallestSizeCoveringTheShorterSideElseTheLargest() {
        // The list is not sorted, so the result cannot come from position alone. For 1280x720 the
        // shorter side is 720: 640x480 falls short, 1920x1080 covers it but is larger, so 1280x720
        // wins.
        android.util.Size[] sizes = {new android.util.Size(1920, 1080), new android.util.Size(640, 480),
                new android.util.Size(1280, 720)};
        assertEquals(new android.util.Size(1280, 720),
                CameraConnectionFragment.chooseOptimalSize(sizes, new android.util.Size(1280, 720)));
        // No size has a shorter side of 3000 or more, so the fallback returns the largest,
        // 1920x1080.
        assertEquals(new android.util.Size(1920, 1080),
                CameraConnectionFragment.chooseOptimalSize(sizes, new android.util.Size(4000, 3000)));
    }

    @Test
    public void restartsMainActivityInANewTaskAfterAnUncaughtException() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared at once so the activity's handler does not stay the JVM-wide default for later
        // tests; the local reference keeps it for the call below.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue(handler instanceof MyExceptionHandler);

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Exact flag match: the restart starts a fresh task and clears the old one, with no other
        // flags set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // ShadowProcess only records the kill, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void convertsYuvPlanesWithTheirStridesToArgb() {
        // A 4x2 frame, Y rows padded to 6 bytes, U and V interleaved (pixel stride 2): the left
        // 2x2 block is grey (white over grey), the right one blue.
        byte[] y = {(byte) 235, (byte) 235, 16, 16, 0, 0, 81, 81, 41, 41, 0, 0};
        // With pixel stride 2, chroma byte 0 serves the left 2x2 block and byte 2 the right one;
        // bytes 1 and 3 lie between them.
        byte[] u = {(byte) 128, 0, (byte) 240, 0};
        byte[] v = {(byte) 128, 0, 110, 0};
        // One ARGB int per pixel in row-major order: index 1 is row 0 column 1, index 4 is row 1
        // column 0, index 7 is row 1 column 3.
        int[] out = new int[8];
        // Y rows step by 6, so the second row starts at y[6]; the last two bytes of each row are
        // padding beyond the 4-pixel width.
        ImageUtils.convertYUV420ToARGB8888(y, u, v, 4, 2, 6, 4, 2, out);
        assertColorNear(0xffffffff, out[1]);
        assertColorNear(0xff4b4b4b, out[4]);
        assertColorNear(0xff0000ff, out[7]);

        // Pure red in BT.601 video range.
        int[] red = new int[1];
        ImageUtils.convertYUV420ToARGB8888(new byte[] {81}, new byte[] {90}, new byte[] {(byte) 240}, 1, 1, 1, 1, 1, red);
        assertColorNear(0xffff0000, red[0]);
    }

    @Test
    public void transformationMatrixRotatesAndScalesAboutTheCentres() {
        // 1280x720 turned by 270 degrees onto 360x640: the top-left corner goes to the bottom-left.
        Matrix matrix = ImageUtils.getTransformationMatrix(1280, 720, 360, 640, 270, false);
        // The third point is the source centre; it lands on the destination centre (180, 320),
        // since rotation and scaling happen about the centres.
        float[] points = {0, 0, 1280, 720, 640, 360};
        matrix.mapPoints(points);
        assertArrayEquals(new float[] {0, 640, 360, 0, 180, 320}, points, 0.01f);

        // Keeping the aspect ratio scales both axes by the larger factor (4 here).
        Matrix kept = ImageUtils.getTransformationMatrix(100, 50, 200, 200, 0, true);
        // Scale factors are 200/100 = 2 and 200/50 = 4; with 4 on both axes the source becomes
        // 400x200, centred on x = 100, so its edges land at -100 and 300 and it fills the height
        // exactly.
        float[] corners = {0, 0, 100, 50};
        kept.mapPoints(corners);
        assertArrayEquals(new float[] {-100, 0, 300, 200}, corners, 0.01f);
    }

    /**
     * Compares two ARGB colours channel by channel, allowing up to 3 in each to absorb rounding in
     * the conversion; for example 0xff4b4b4b against 0xff4e4b4b passes.
     */
    private static void assertColorNear(int expected, int actual) {
        // Shifts 0, 8, 16 and 24 pick blue, green, red and alpha in turn.
        for (int shift = 0; shift <= 24; shift += 8) {
            int difference = Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff));
            assertTrue(String.format("expected %08x, got %08x", expected, actual), difference <= 3);
        }
    }
}
