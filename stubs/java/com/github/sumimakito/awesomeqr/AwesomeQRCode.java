// Stand-in for the QR image library com.github.sumimakito.awesomeqr: renders the text as a plain
// black-on-white QR code bitmap, the encoding done by zxing core.
package com.github.sumimakito.awesomeqr;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class AwesomeQRCode {

    /**
     * Told the result of Renderer.renderAsync, on the rendering thread.
     */
    public interface Callback {
        void onRendered(Renderer renderer, Bitmap bitmap);

        void onError(Renderer renderer, Exception e);
    }

    /**
     * Collects the QR text and the image geometry, then renders.
     */
    public static class Renderer {
        private String contents;
        private int size = 800;
        private int margin = 20;

        public Renderer contents(String contents) {
            this.contents = contents;
            return this;
        }

        /**
         * Width and height of the image in pixels, margin included.
         */
        public Renderer size(int size) {
            this.size = size;
            return this;
        }

        /**
         * White border in pixels around the code.
         */
        public Renderer margin(int margin) {
            this.margin = margin;
            return this;
        }

        /**
         * Renders on a new thread and hands the bitmap, or the failure, to the callback.
         */
        public void renderAsync(final Callback callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    try {
                        bitmap = render();
                    } catch (Exception e) {
                        callback.onError(Renderer.this, e);
                        return;
                    }
                    callback.onRendered(Renderer.this, bitmap);
                }
            }).start();
        }

        private Bitmap render() throws WriterException {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 0);
            int codeSize = size - 2 * margin;
            BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, codeSize, codeSize, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int mx = x - margin;
                    int my = y - margin;
                    boolean dark = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight()
                            && matrix.get(mx, my);
                    pixels[y * size + x] = dark ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        }
    }
}
