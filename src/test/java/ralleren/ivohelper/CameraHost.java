package ralleren.ivohelper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part, for the tests and the start example: a front camera, the display's surface
 * for the preview and camera frames in YUV_420_888. The app's own classes do everything else.
 */
public final class CameraHost {
    static final String FRONT_CAMERA = "1";

    private CameraHost() {}

    /** ImageReader as the camera fills it: acquireLatestImage hands out the frame being delivered. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ShadowCameraImageReader extends ShadowNativeImageReader {
        static volatile Image frame;

        @Implementation
        protected Image acquireLatestImage() {
            Image latest = frame;
            frame = null;
            return latest;
        }
    }

    /** Registers a camera with sensor orientation 270 and the sizes 640x480 and 1280x720. */
    static void addCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                .build());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /**
     * Launches MainActivity from its launcher intent with one front camera, grants the camera
     * permission when it asks and gives the preview its surface.
     */
    static MainActivity start() {
        addCamera(FRONT_CAMERA, CameraCharacteristics.LENS_FACING_FRONT);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                    new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        }
        idleMain();
        giveSurface(activity);
        return activity;
    }

    static Fragment cameraFragment(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** What the display does once the preview's TextureView is laid out: hands it a surface. */
    static void giveSurface(MainActivity activity) {
        TextureView textureView = activity.findViewById(R.id.texture);
        SurfaceTexture surfaceTexture = new SurfaceTexture(false);
        textureView.setSurfaceTexture(surfaceTexture);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture,
                textureView.getWidth(), textureView.getHeight());
        waitFor(() -> ReflectionHelpers.getField(cameraFragment(activity), "captureSession") != null);
    }

    /**
     * Hands the upright picture to the activity as the front camera would see it: one YUV_420_888
     * frame of the preview size, on the camera's thread. Runs the loopers until the frame is done.
     */
    static void deliverFrame(MainActivity activity, Bitmap picture) throws InterruptedException {
        Fragment fragment = cameraFragment(activity);
        ImageReader reader = ReflectionHelpers.getField(fragment, "previewReader");
        Handler cameraHandler = ReflectionHelpers.getField(fragment, "backgroundHandler");
        // The front sensor, mounted at 270 degrees, sees an upright scene turned and mirrored.
        Matrix sensor = new Matrix();
        sensor.postRotate(90);
        sensor.postScale(1, -1);
        Bitmap seen = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), sensor, true);
        ShadowCameraImageReader.frame = yuvImage(Bitmap.createScaledBitmap(seen,
                activity.previewWidth, activity.previewHeight, true));
        CountDownLatch delivered = new CountDownLatch(1);
        cameraHandler.post(() -> {
            activity.onImageAvailable(reader);
            delivered.countDown();
        });
        delivered.await(10, TimeUnit.SECONDS);
        waitFor(() -> !activity.isProcessingFrame);
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            idleMain();
            if (done.getAsBoolean()) {
                idleMain();
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** The picture in BT.601 video range, as planar YUV 4:2:0: one U and one V per 2x2 pixels. */
    static Image yuvImage(Bitmap picture) {
        final int width = picture.getWidth();
        final int height = picture.getHeight();
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] y = new byte[width * height];
        byte[] u = new byte[width * height / 4];
        byte[] v = new byte[width * height / 4];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[j * width + i];
                int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = pixel & 0xff;
                y[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (j % 2 == 0 && i % 2 == 0) {
                    int uv = (j / 2) * (width / 2) + i / 2;
                    u[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    v[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        Image.Plane[] planes = {plane(y, width), plane(u, width / 2), plane(v, width / 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
    }

    private static Image.Plane plane(byte[] bytes, int rowStride) {
        return new Image.Plane() {
            final ByteBuffer buffer = ByteBuffer.wrap(bytes);
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
