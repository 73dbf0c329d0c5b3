// Stand-in for uCrop's UCropActivity (uCrop is not usable here): no crop UI; it crops the source image centred
// to the aspect ratio, scales it to the max size, writes a JPEG to the destination and returns at once.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri source = in.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(source, destination, in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0),
                    in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), in.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0),
                    in.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0), in.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90));
            // Only the output URI comes back. uCrop also returns the crop aspect ratio, output
            // width and height and offsets, so callers reading those get their default values
            // here.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
        } catch (Exception | OutOfMemoryError e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private void crop(Uri source, Uri destination, float ratioX, float ratioY, int maxW, int maxH, int quality)
            throws IOException {
        if (source == null || destination == null) throw new IOException("source or destination missing");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream s = open(source)) {
            BitmapFactory.decodeStream(s, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("cannot decode " + source);

        // Halve while the decoded image still covers the wanted size.
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        int side = Math.min(bounds.outWidth, bounds.outHeight);
        while (maxW > 0 && maxH > 0 && side / (decode.inSampleSize * 2) >= Math.max(maxW, maxH)) decode.inSampleSize *= 2;
        Bitmap full;
        try (InputStream s = open(source)) {
            full = BitmapFactory.decodeStream(s, null, decode);
        }
        if (full == null) throw new IOException("cannot decode " + source);

        int rotation = rotationOf(source);
        Matrix m = new Matrix();
        if (rotation != 0) m.postRotate(rotation);
        int w = full.getWidth(), h = full.getHeight();
        boolean turned = rotation == 90 || rotation == 270;
        // Crop rectangle (in the unrotated bitmap) whose rotated shape has the wanted aspect ratio.
        float ratio = ratioX > 0 && ratioY > 0 ? (turned ? ratioY / ratioX : ratioX / ratioY) : (float) w / h;
        int cw = w, ch = Math.round(w / ratio);
        if (ch > h) {
            ch = h;
            cw = Math.min(w, Math.round(h * ratio));
        }
        int outW = turned ? ch : cw, outH = turned ? cw : ch;
        float scale = 1f;
        if (maxW > 0 && maxH > 0) scale = Math.min(1f, Math.min((float) maxW / outW, (float) maxH / outH));
        if (scale < 1f) m.postScale(scale, scale);
        Bitmap out = Bitmap.createBitmap(full, (w - cw) / 2, (h - ch) / 2, cw, ch, m, true);

        // This stub ignores the compression-format option and always writes JPEG. uCrop writes PNG
        // or WebP when asked to.
        try (OutputStream os = "file".equals(destination.getScheme())
                ? new FileOutputStream(new File(destination.getPath()))
                : getContentResolver().openOutputStream(destination)) {
            if (os == null || !out.compress(Bitmap.CompressFormat.JPEG, quality, os)) {
                throw new IOException("cannot write " + destination);
            }
        }
        if (out != full) out.recycle();
        full.recycle();
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream s = ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                ? new FileInputStream(new File(uri.getPath()))
                : getContentResolver().openInputStream(uri);
        if (s == null) throw new IOException("cannot open " + uri);
        return s;
    }

    /** Degrees the photo must turn, from its EXIF orientation (0 when there is none). */
    private int rotationOf(Uri uri) {
        try (InputStream s = open(uri)) {
            switch (new ExifInterface(s).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
