package ralleren.ivohelper;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Image conversions for camera frames.
 */
public class ImageUtils {
    // The largest channel value in yuv2rgb's fixed point: 8 integer and 10 fractional bits.
    private static final int MAX_CHANNEL_VALUE = 262143;

    /**
     * Writes the bitmap as preview.png in the app's folder of external storage.
     */
    public static void saveBitmap(final Bitmap bitmap) {
        final File folder = new File(Environment.getExternalStorageDirectory(), "ivohelper");
        if (!folder.exists() && !folder.mkdirs()) {
            Log.d("ImageUtils", "Could not make the folder " + folder);
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "preview.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (final Exception e) {
            Log.d("ImageUtils", "Exception in ImageUtils:saveBitmap: " + e.getLocalizedMessage());
        }
    }

    /** BT.601 video range YUV to one ARGB_8888 pixel, in fixed point with 10 fractional bits. */
    private static int yuv2rgb(int y, int u, int v) {
        y = Math.max(y - 16, 0);
        u -= 128;
        v -= 128;
        int y1192 = 1192 * y;
        int r = Math.min(Math.max(y1192 + 1634 * v, 0), MAX_CHANNEL_VALUE);
        int g = Math.min(Math.max(y1192 - 833 * v - 400 * u, 0), MAX_CHANNEL_VALUE);
        int b = Math.min(Math.max(y1192 + 2066 * u, 0), MAX_CHANNEL_VALUE);
        return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
    }

    /**
     * Converts the planes of a YUV_420_888 frame to ARGB_8888 pixels, row by row into out. Each
     * U and V sample covers two by two Y samples.
     */
    public static void convertYUV420ToARGB8888(byte[] yData, byte[] uData, byte[] vData, int width, int height,
                                               int yRowStride, int uvRowStride, int uvPixelStride, int[] out) {
        int outIndex = 0;
        for (int j = 0; j < height; j++) {
            int yPos = yRowStride * j;
            int uvRowStart = uvRowStride * (j >> 1);
            for (int i = 0; i < width; i++) {
                int uvOffset = uvRowStart + (i >> 1) * uvPixelStride;
                out[outIndex++] = yuv2rgb(0xff & yData[yPos + i], 0xff & uData[uvOffset], 0xff & vData[uvOffset]);
            }
        }
    }

    /**
     * Returns a matrix that takes a source frame to the destination: its centre to the origin,
     * rotated by applyRotation (a multiple of 90), scaled to the destination and moved to the
     * destination's centre. Keeping the aspect ratio scales both axes by the larger factor.
     */
    public static Matrix getTransformationMatrix(final int srcWidth, final int srcHeight, final int dstWidth,
                                                 final int dstHeight, final int applyRotation,
                                                 final boolean maintainAspectRatio) {
        final Matrix matrix = new Matrix();
        matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
        matrix.postRotate(applyRotation);

        // A quarter turn swaps the source's width and height.
        final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        final int inWidth = transpose ? srcHeight : srcWidth;
        final int inHeight = transpose ? srcWidth : srcHeight;
        final float scaleFactorX = dstWidth / (float) inWidth;
        final float scaleFactorY = dstHeight / (float) inHeight;
        if (maintainAspectRatio) {
            final float scaleFactor = Math.max(scaleFactorX, scaleFactorY);
            matrix.postScale(scaleFactor, scaleFactor);
        } else {
            matrix.postScale(scaleFactorX, scaleFactorY);
        }

        matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        return matrix;
    }
}
