/*
 * Renders a portal authorization link as a 512x512 black-and-white QR bitmap, refusing any other
 * text.
 */
package net.brilara.fastplayer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

final class FpPortalQr {
    static Bitmap create(String authorization) throws Exception {
        // Accepts only the portal lists URL carrying a 43-character token of letters, digits, '_'
        // or '-'.
        if (authorization == null || !authorization.matches("https://portal\\.example/listas/#t=[A-Za-z0-9_-]{43}"))
            throw new IllegalArgumentException("Autorizacao invalida");
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Four-module quiet zone and medium error correction.
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        BitMatrix matrix = new QRCodeWriter().encode(authorization, BarcodeFormat.QR_CODE, 512, 512, hints);
        int[] pixels = new int[512 * 512];
        // Row-major fill: set modules become black pixels, all others white.
        for (int y = 0; y < 512; y++)
            for (int x = 0; x < 512; x++)
                pixels[y * 512 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888);
    }
}
