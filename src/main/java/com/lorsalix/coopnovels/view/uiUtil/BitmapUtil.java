package com.lorsalix.coopnovels.view.uiUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers: save to a file, round the corners, scale.
 */
public class BitmapUtil {

    /**
     * Saves the bitmap as a JPEG file dirPath + fileName (dirPath ends with a separator) and asks
     * the media scanner to add it to the gallery. Returns whether the file was written.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String dirPath, String fileName) {
        File dir = new File(dirPath);
        if (!dir.exists() && !dir.mkdirs()) return false;
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) return false;
            out.flush();
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }

    /**
     * A copy of the bitmap with corners rounded by roundPx pixels.
     */
    public static Bitmap createRoundedBitmap(Bitmap bitmap, float roundPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Scales the bitmap to width x height pixels, where 0 on one side keeps the aspect ratio from
     * the other, then rotates it by degrees. recycle: recycle the source when a new bitmap was
     * made.
     */
    public static Bitmap scaleBitmap(Bitmap src, boolean recycle, int width, int height, int degrees) {
        float scaleX;
        float scaleY;
        if (width == 0 && height == 0) {
            scaleX = scaleY = 1f;
        } else if (width == 0) {
            scaleX = scaleY = (float) height / src.getHeight();
        } else if (height == 0) {
            scaleX = scaleY = (float) width / src.getWidth();
        } else {
            scaleX = (float) width / src.getWidth();
            scaleY = (float) height / src.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        matrix.postRotate(degrees);
        Bitmap result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        if (recycle && result != src) src.recycle();
        return result;
    }
}
