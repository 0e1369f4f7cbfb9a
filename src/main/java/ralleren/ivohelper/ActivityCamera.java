/*
 * Base activity that feeds camera preview frames to a subclass. onCreate sets up the window and
 * either requests camera permission or calls setFragment. setFragment picks a camera and attaches
 * a CameraConnectionFragment whose size callback records the preview dimensions. onImageAvailable
 * then copies each frame's YUV planes and hands them to processImage. RGB conversion runs only
 * when the subclass calls getRgbBytes, and readyForNextImage must be called to release the frame
 * before another is accepted. onResume starts the background thread that runInBackground posts to,
 * and onPause stops it.
 */
package ralleren.ivohelper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import ralleren.ivohelper.databinding.ActivityCameraBinding;
import ralleren.ivohelper.env.Logger;

import java.nio.ByteBuffer;

public abstract class ActivityCamera extends Activity implements ImageReader.OnImageAvailableListener {

    private static final Logger LOGGER = new Logger();
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    private static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;

    protected ActivityCameraBinding binding;

    /**
     * Stay zero until the size callback in setFragment fills them, and onImageAvailable drops
     * every frame while either is zero.
     */
    protected int previewWidth = 0, previewHeight = 0;
    protected boolean isFragmentInitialized = false;
    /**
     * Set when a frame goes to processImage and cleared by postInferenceCallback, so at most one
     * image is held open at a time; frames arriving meanwhile are closed unread.
     */
    protected boolean isProcessingFrame = false;

    /**
     * Handler on the inference thread; it is null before onResume and after onPause, and
     * runInBackground then drops the task.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private Runnable imageConverter;
    private Runnable postInferenceCallback;
    /**
     * One reusable buffer per plane (Y, U, V), sized from each plane's buffer capacity on first
     * use and overwritten by every accepted frame.
     */
    private final byte[][] yuvBytes = new byte[3][];
    private int yRowStride;
    /**
     * ARGB output allocated once at previewWidth*previewHeight and written only when getRgbBytes
     * runs the converter.
     */
    private int[] rgbBytes = null;
    /**
     * Comes from the use_facing extra, which defaults to 0, and is compared with LENS_FACING in
     * chooseCamera.
     */
    private Integer useFacing = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            // Passing null instead of the saved state means no saved fragments are restored, so
            // the camera fragment is always built fresh by setFragment.
            super.onCreate(null);
            Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

            // Network calls on this thread are logged rather than made to crash the app.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .detectNetwork()
                    .penaltyLog()
                    .build();
            StrictMode.setThreadPolicy(policy);

            useFacing = getIntent().getIntExtra("use_facing", 0);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            binding = ActivityCameraBinding.inflate(getLayoutInflater());
            View view = binding.getRoot();
            setContentView(view);

            // When permission is missing, setFragment is deferred until onRequestPermissionsResult
            // reports a grant.
            if (isFragmentInitialized || !hasPermission()) {
                requestPermission();
            } else {
                setFragment();
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Converts the frame most recently handed to processImage into the shared array, which the
     * next call overwrites; call it only after a frame has arrived.
     */
    protected int[] getRgbBytes() {
        imageConverter.run();
        return rgbBytes;
    }

    @Override
    public void onImageAvailable(final ImageReader reader) {
        // No frame is acquired before the preview size is known, because the converter needs both
        // dimensions.
        if (previewWidth == 0 || previewHeight == 0) { return; }
        // Allocated once, for example 640x480 gives 307200 ints.
        if (rgbBytes == null) {
            rgbBytes = new int[previewWidth * previewHeight];
        }
        try {
            // acquireLatestImage discards any older queued images, so a slow subclass sees only
            // the newest frame.
            final Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }

            // The image is closed at once so the reader's buffer is freed while the previous frame
            // is still in use.
            if (isProcessingFrame) {
                image.close();
                return;
            }
            isProcessingFrame = true;
            final Image.Plane[] planes = image.getPlanes();
            fillBytes(planes, yuvBytes);
            yRowStride = planes[0].getRowStride();
            final int uvRowStride = planes[1].getRowStride();
            final int uvPixelStride = planes[1].getPixelStride();
            // Strides are captured because rows can be padded beyond the width; conversion is
            // deferred so frames the subclass ignores cost nothing.
            imageConverter =
                    () -> ImageUtils.convertYUV420ToARGB8888(
                            yuvBytes[0],
                            yuvBytes[1],
                            yuvBytes[2],
                            previewWidth,
                            previewHeight,
                            yRowStride,
                            uvRowStride,
                            uvPixelStride,
                            rgbBytes);

            // Runs through readyForNextImage; until then isProcessingFrame stays true and every
            // new frame is dropped.
            postInferenceCallback = () -> {
                image.close();
                isProcessingFrame = false;
            };

            processImage(yuvBytes);
        } catch (final Exception ex) {
            // Releases the frame so a failure does not block all later frames.
            readyForNextImage();
            String errorMsg = "[Exception in CameraActivity:onImageAvailable]" +  ex.getLocalizedMessage();
            Log.d("ActivityCamera", errorMsg);
        }
    }

    /**
     * Receives the raw planes; implementations must eventually call readyForNextImage.
     */
    protected abstract void processImage(byte[][] yuvBytes);

    protected abstract Size getDesiredPreviewFrameSize();

    protected abstract void onPreviewSizeChosen(final Size size, final int rotation);

    protected abstract int getLayoutId();

    @Override
    public synchronized void onResume() {
        try {
            super.onResume();
            // A new thread is created on each resume because onPause nulls the old one, and a
            // HandlerThread cannot be started twice.
            if(handlerThread == null){ handlerThread = new HandlerThread("inference");}
            handlerThread.start();
            if(handler == null){ handler = new Handler(handlerThread.getLooper()); }
            isProcessingFrame = false;
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public synchronized void onPause() {
        try {
            // Cleared so the next onCreate path treats the fragment as not yet attached.
            isFragmentInitialized = false;
            if (handlerThread != null) {
                handlerThread.quitSafely();
                // join blocks until the queued work finishes, so no task runs against a paused
                // activity.
                handlerThread.join();
                handlerThread = null;
                handler = null;
            }

            super.onPause();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Synchronized together with onResume and onPause, so a post cannot interleave with the
     * handler being torn down.
     */
    protected synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial triggers the request again while a rationale is due; after "don't ask again"
        // the answer comes at once, so asking again would loop.
        if (requestCode == PERMISSIONS_REQUEST) {
            // If the request was interrupted, grantResults is empty, and allPermissionsGranted
            // counts that as granted.
            if (allPermissionsGranted(grantResults)) {
                setFragment();
            } else if (shouldShowRequestPermissionRationale(PERMISSION_CAMERA)) {
                requestPermission();
            }
        }
    }

    private static boolean allPermissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean hasPermission() {
        // Below Android M permissions are granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(PERMISSION_CAMERA) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    private void requestPermission() {
        // Below M nothing is requested, which matches hasPermission returning true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(PERMISSION_CAMERA)) {
                Toast.makeText(this, "Camera permission is required for this demo", Toast.LENGTH_LONG).show();
            }
            requestPermissions(new String[] {PERMISSION_CAMERA}, PERMISSIONS_REQUEST);
        }
    }

    private boolean isHardwareLevelSupported(CameraCharacteristics c) {
        // LEGACY is rejected first because the level constants are not ordered by capability, so
        // the comparison alone could accept it.
        int deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return false;
        }
        return CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL <= deviceLevel;
    }

    /**
     * Returns the first camera with a stream configuration map whose facing matches useFacing; a
     * camera reporting no facing is accepted; returns null if none matches or access fails.
     */
    private String chooseCamera() {
        final CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            for (final String cameraId : manager.getCameraIdList()) {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) { continue; }
                final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (useFacing != null && facing != null && !facing.equals(useFacing)) {
                    continue;
                }
                return cameraId;
            }
        } catch (CameraAccessException e) {
            String errorMsg = "Exception in CameraActivity:chooseCamera " +  e.getLocalizedMessage();
            LOGGER.d( errorMsg);
        }
        return null;
    }

    protected void setFragment() {
        try {
            String cameraId = chooseCamera();
            CameraConnectionFragment camera2Fragment =
                    CameraConnectionFragment.newInstance((size, rotation) -> {
                        previewHeight = size.getHeight();
                        previewWidth = size.getWidth();
                        onPreviewSizeChosen(size, rotation);
                    },
                            this,
                            getLayoutId(),
                            getDesiredPreviewFrameSize());

            // cameraId may be null when chooseCamera found no match.
            camera2Fragment.setCamera(cameraId);

            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, camera2Fragment)
                    .commit();

            // Set only if the transaction was committed without an exception.
            isFragmentInitialized = true;
        } catch (Exception e) {
            String errorMsg = "Exception in CameraActivity:setFragment " +  e.getLocalizedMessage();
            LOGGER.d( errorMsg);
        }
    }

    /**
     * Copies each plane into its reusable array; buffer.get fills the whole array from the
     * buffer's current position.
     */
    protected void fillBytes(final Image.Plane[] planes, final byte[][] yuvBytes) {
        try {
            for (int i = 0; i < planes.length; ++i) {
                final ByteBuffer buffer = planes[i].getBuffer();
                if (yuvBytes[i] == null) {
                    yuvBytes[i] = new byte[buffer.capacity()];
                }
                buffer.get(yuvBytes[i]);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Closes the held image and clears isProcessingFrame; does nothing before the first frame.
     */
    protected void readyForNextImage() {
        if (postInferenceCallback != null) {
            postInferenceCallback.run();
        }
    }

    /**
     * Display rotation 270 returns 90; otherwise portrait returns 0, landscape returns 270, and
     * any other orientation returns 0.
     */
    protected int getScreenOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_270) {
            return 90;
        }
        int orientation = getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return 0;
            case Configuration.ORIENTATION_LANDSCAPE:
                return 270;
            default: return 0;
        }
    }
}
