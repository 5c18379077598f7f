package jaltetix.com.tw.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for local image files.
 */
public class UITool {
    private static final String LOG_TAG = "UITool";

    /**
     * Decodes the file at path, sampled down by a power of two so that it is still at least
     * reqWidth x reqHeight. A width or height of 0 or less decodes the full image.
     * @return null when the file does not decode
     */
    public static Drawable downsampledDrawable(Context context, String path, int reqWidth, int reqHeight) {
        Bitmap bitmap = decodeSampledBitmap(path, reqWidth, reqHeight);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Reads the image at srcPath, turns it upright according to its EXIF orientation, scales it
     * down to fit within maxWidth x maxHeight keeping its ratio, and writes it as JPEG to dstPath.
     * Failures are only logged.
     */
    public static void rotateImage(String srcPath, String dstPath, int maxWidth, int maxHeight) {
        try {
            Bitmap source = decodeSampledBitmap(srcPath, maxWidth, maxHeight);
            if (source == null) {
                return;
            }

            ExifInterface exif = new ExifInterface(srcPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }

            // The size after rotation decides the scale.
            int rotatedWidth = (degrees % 180 == 0) ? source.getWidth() : source.getHeight();
            int rotatedHeight = (degrees % 180 == 0) ? source.getHeight() : source.getWidth();
            float scale = Math.min(1f, Math.min((float) maxWidth / rotatedWidth, (float) maxHeight / rotatedHeight));

            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            matrix.postScale(scale, scale);
            Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

            FileOutputStream out = new FileOutputStream(dstPath);
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            Log.d(LOG_TAG, "rotated " + degrees + ", saved to " + dstPath + " (" + result.getWidth() + " x " + result.getHeight() + ")");
        } catch (IOException e) {
            Log.e(LOG_TAG, "error @ rotateImage: " + e.getLocalizedMessage());
        }
    }

    /**
     * Decodes the file sampled down by a power of two, keeping it at least reqWidth x reqHeight;
     * a width or height of 0 or less decodes the full image. Null when the file does not decode.
     */
    private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            Log.d(LOG_TAG, "can't decode " + path);
        }
        return bitmap;
    }

    /**
     * Largest power of two that keeps both sides at least the requested size.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
