/*
 * Runs a camera2 preview for one camera: on resume it starts a background handler thread, waits
 * for the TextureView's surface, then picks a preview size, reports it through ConnectionCallback
 * and opens the camera. Once the device opens, one capture session sends a repeating preview
 * request to both the texture and a YUV_420_888 ImageReader, whose frames go to the image listener
 * on the background thread. Camera and session callbacks run on that thread, while the lifecycle
 * methods run on the main thread. onPause closes the session, device and reader and stops the
 * thread, so each resume starts the chain again. newInstance and setCamera must both run before
 * the fragment resumes.
 */
package ralleren.ivohelper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Shows the camera's preview on the layout's TextureView and hands each YUV_420_888 frame to the
 * image listener, on a background thread of its own.
 */
public class CameraConnectionFragment extends Fragment {
    private static final String TAG = "CameraConnectionFragment";

    /** Told the preview size once it is chosen, with the sensor's rotation. */
    public interface ConnectionCallback {
        void onPreviewSizeChosen(Size size, int cameraRotation);
    }

    /**
     * These are set by newInstance and setCamera before the view exists, and openCamera reads all
     * of them.
     */
    private ConnectionCallback cameraConnectionCallback;
    private ImageReader.OnImageAvailableListener imageListener;
    private int layout;
    private Size inputSize;
    private String cameraId;

    /**
     * textureView is filled in onViewCreated and the rest while the camera opens. onPause closes
     * and nulls the device, session, reader, thread and handler, while previewSize keeps the value
     * from the last open.
     */
    private TextureView textureView;
    private Size previewSize;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader previewReader;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    /**
     * Used only when the surface is not ready in onResume. Its available callback starts the
     * camera, and the other callbacks do nothing.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
    };

    /**
     * Runs on the background handler that openCamera passes to the camera manager.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Stored before the session is built, because createCameraPreviewSession and
            // onConfigured both read cameraDevice.
            cameraDevice = camera;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            // Nulled so that onPause does not close the device again and a pending onConfigured
            // returns early.
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d(TAG, "Camera error " + error);
            camera.close();
            cameraDevice = null;
            // Unlike a disconnect, an error also ends the activity.
            showError();
        }
    };

    /**
     * The fields are set directly. layout must hold a TextureView with id texture, and inputSize
     * is the size that chooseOptimalSize aims at.
     */
    public static CameraConnectionFragment newInstance(ConnectionCallback callback,
                                                       ImageReader.OnImageAvailableListener imageListener,
                                                       int layout, Size inputSize) {
        CameraConnectionFragment fragment = new CameraConnectionFragment();
        fragment.cameraConnectionCallback = callback;
        fragment.imageListener = imageListener;
        fragment.layout = layout;
        fragment.inputSize = inputSize;
        return fragment;
    }

    /**
     * Must run before the camera opens, because openCamera looks up cameraId.
     */
    public void setCamera(String cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager adds the returned view to container.
        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        textureView = view.findViewById(R.id.texture);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new thread is made on each resume, because onPause quits and drops the previous one.
        // It must exist before openCamera, which hands its handler to the camera manager.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // The camera opens once the texture has its surface.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // Closes the session, then the device, then the reader, each only if present, so a pause
        // before the camera opened skips them.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewReader != null) {
            previewReader.close();
            previewReader = null;
        }
        // quitSafely lets messages that are already due still run, and join waits for the thread
        // to end, so no camera callback runs after the handler is dropped.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            // An interrupt is only logged, and the thread fields are cleared anyway.
            Log.d(TAG, "Interrupted while stopping the camera thread");
        }
        backgroundThread = null;
        backgroundHandler = null;
        super.onPause();
    }

    /**
     * The smallest size with both sides at least the smaller side of the wanted size, else the
     * largest size.
     */
    static Size chooseOptimalSize(Size[] choices, Size wanted) {
        // For example, with choices 640x480 and 1280x720 and a wanted size of 640x480, minSide is
        // 480 and 640x480 wins. With a wanted size of 1080x1920, minSide is 1080, no choice fits,
        // and the largest, 1280x720, is returned.
        final int minSide = Math.min(wanted.getWidth(), wanted.getHeight());
        Size smallestBigEnough = null;
        Size largest = null;
        for (Size option : choices) {
            // Areas are computed in long so that the product of two large sides cannot overflow
            // int.
            long area = (long) option.getWidth() * option.getHeight();
            if (option.getWidth() >= minSide && option.getHeight() >= minSide
                    && (smallestBigEnough == null || area < (long) smallestBigEnough.getWidth() * smallestBigEnough.getHeight())) {
                smallestBigEnough = option;
            }
            if (largest == null || area > (long) largest.getWidth() * largest.getHeight()) {
                largest = option;
            }
        }
        return smallestBigEnough != null ? smallestBigEnough : largest;
    }

    /**
     * Called on the main thread, from onResume or from the surface listener.
     */
    private void openCamera() {
        final CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            final int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Chooses only among sizes this camera can output to a SurfaceTexture.
            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), inputSize);
            // The callback learns the size and rotation before the camera opens, so it can prepare
            // for frames of that size.
            cameraConnectionCallback.onPreviewSizeChosen(previewSize, sensorOrientation);
            // The opened device arrives in stateCallback.onOpened on the background thread.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (Exception e) {
            // Any exception here, such as CameraAccessException or a SecurityException when the
            // camera permission is missing, shows the error and finishes the activity.
            Log.d(TAG, "Exception in CameraConnectionFragment:openCamera " + e.getLocalizedMessage());
            showError();
        }
    }

    /**
     * Runs on the background thread, from onOpened.
     */
    private void createCameraPreviewSession() {
        try {
            final SurfaceTexture texture = textureView.getSurfaceTexture();
            // The texture's buffers take the preview size, so the preview stream matches the
            // reader's frames.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface surface = new Surface(texture);

            // The last argument lets at most two images be held from the reader at once.
            previewReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            previewReader.setOnImageAvailableListener(imageListener, backgroundHandler);

            final CaptureRequest.Builder previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Each target of the request must also be an output of the session created below.
            previewRequestBuilder.addTarget(surface);
            previewRequestBuilder.addTarget(previewReader.getSurface());

            cameraDevice.createCaptureSession(Arrays.asList(surface, previewReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The device may have been closed by onDisconnected, onError or
                            // onPause while the session was configuring.
                            if (cameraDevice == null) {
                                return;
                            }
                            // Stored so that onPause can close it.
                            captureSession = session;
                            try {
                                // With a null capture callback the results are ignored; frames
                                // still reach the texture and the reader.
                                session.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
                            } catch (Exception e) {
                                Log.d(TAG, "Exception in CameraConnectionFragment:onConfigured " + e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            showError();
                        }
                    }, backgroundHandler);
        } catch (Exception e) {
            // A failure here is only logged; it does not call showError.
            Log.d(TAG, "Exception in CameraConnectionFragment:createCameraPreviewSession " + e.getLocalizedMessage());
        }
    }

    /** Shows the camera error and finishes the activity. */
    private void showError() {
        // getActivity is null once the fragment is detached, and then nothing is shown.
        final Activity activity = getActivity();
        if (activity != null) {
            // Callers include camera callbacks on the background thread, so the toast and finish
            // are posted to the UI thread.
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, R.string.tfe_od_camera_error, Toast.LENGTH_LONG).show();
                activity.finish();
            });
        }
    }
}
