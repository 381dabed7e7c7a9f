package com.lorsalix.coopnovels.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads QR codes from images (zxing), and tells a WeChat receipt code from an Alipay one.
 */
public class QrCodeUtil {
    private static final String TAG = "QrCodeUtil";

    public static final int PAY_TYPE_WECHAT = 0;
    public static final int PAY_TYPE_ALIPAY = 1;
    public static final int PAY_TYPE_UNKNOWN = -1;

    /**
     * The text of the QR code in the image file, or null when there is none.
     */
    public static String decodeQrFromPath(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        return decodeQrFromBitmap(bitmap);
    }

    /**
     * The text of the QR code in the bitmap, or null when there is none.
     */
    public static String decodeQrFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            Result result = new QRCodeReader().decode(binaryBitmap, hints);
            return result.getText();
        } catch (Exception e) {
            Logger.error(TAG, "no QR code: " + e);
            return null;
        }
    }

    /**
     * PAY_TYPE_WECHAT (0) for a WeChat receipt code (scheme "wxp://"), PAY_TYPE_ALIPAY (1) for an
     * Alipay one (an address that names alipay), PAY_TYPE_UNKNOWN (-1) otherwise.
     */
    public static int getPayType(String qrText) {
        if (qrText == null) {
            return PAY_TYPE_UNKNOWN;
        }
        String text = qrText.trim().toLowerCase();
        if (text.startsWith("wxp://")) {
            return PAY_TYPE_WECHAT;
        }
        if (text.contains("alipay")) {
            return PAY_TYPE_ALIPAY;
        }
        return PAY_TYPE_UNKNOWN;
    }
}
