/*
 * A background task that takes a file URI string and scales the image so its longer side is 1000
 * pixels. It writes the result as JPEG at quality 85 next to the source, with a "cropped.jpg"
 * suffix, and returns the new file's URI. Decoding runs twice: first only the bounds, then a
 * subsampled decode to limit memory before the exact scale.
 */
package de.seltato.meinchatportal.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public class PureResizeImageHelper extends AsyncTask<String, Void, String> {
    private static final String TAG = PureResizeImageHelper.class.getSimpleName();

    @Override
    protected String doInBackground(String... params) {
        // params[0] must be a file URI; URI.create throws on a malformed string.
        final String path = (new File(URI.create(params[0]))).getAbsolutePath();
        return crop(path);
    }

    private String crop(String path) {
        Bitmap bitmap = null;
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // Decodes only width and height without allocating pixels, so bitmap stays null after this
        // step.
        opt.inJustDecodeBounds = true;
        try {
            final FileInputStream boundsStream = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(boundsStream, null, opt);
            boundsStream.close();
        } catch (IOException e) {
            Log.d(TAG, "decodeBitmapInBounds", e);
        }
        // A missing or unreadable image has no size; it is passed on unscaled.
        if (opt.outWidth <= 0 || opt.outHeight <= 0) {
            return "file://" + path;
        }
        // Landscape or square images get width 1000, portrait ones height 1000. For example,
        // 3000x2000 has ratio 1.5, so output is 1000 wide and (int)(1000*0.667) = 666 high.
        final float ratio = ((float) opt.outWidth) / opt.outHeight;
        final float invertRatio = ((float) opt.outHeight) / opt.outWidth;
        final int outputHeight;
        final int outputWidth;
        if (ratio < 1f) {
            outputHeight = 1000;
            outputWidth = ((int) (outputHeight * ratio));
        } else {
            outputWidth = 1000;
            outputHeight = ((int) (outputWidth * invertRatio));
        }
        // For 3000x2000 this is 2000/666 = 3. BitmapFactory rounds sample sizes down to a power of
        // two, so the image decodes at half size, 1500x1000, before the exact scale.
        final int sampleSize = opt.outHeight / outputHeight;
        final BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
        decodeOpt.inJustDecodeBounds = false;
        decodeOpt.inSampleSize = sampleSize;
        try {
            final FileInputStream inputStream = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOpt);
            inputStream.close();
        } catch (IOException e) {
            Log.d(TAG, "decodeInputBitmap", e);
        }

        Bitmap resized = Bitmap.createScaledBitmap(bitmap, outputWidth, outputHeight, true);

        // ".../img.jpg" becomes ".../imgcropped.jpg", while other names keep their extension, e.g.
        // ".../img.png" becomes ".../img.pngcropped.jpg". An existing file at that path is
        // overwritten.
        final String croppedPath = (path.endsWith(".jpg") ? path.substring(0, path.length() - 4) : path) + "cropped.jpg";
        final File file = new File(croppedPath);
        try {
            final boolean created = file.createNewFile();
            if (created) {
                Log.v(TAG, "crop: Created new file in path " + croppedPath);
            } else {
                Log.v(TAG, "crop: File in path " + croppedPath + " already exists");
            }
            FileOutputStream fileOutputStream =
                    new FileOutputStream(file);
            resized.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            Log.d(TAG, "writeNewBitmapToSD", e);
        }
        // Both bitmaps are recycled to release their pixel memory before the path is returned.
        resized.recycle();
        bitmap.recycle();
        return "file://" + file.getAbsolutePath();
    }
}
