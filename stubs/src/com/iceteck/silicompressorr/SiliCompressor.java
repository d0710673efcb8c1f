// Replacement for com.iceteck SiliCompressor: decodes an image file down-sampled so its longer side is at most 1280 pixels.
package com.iceteck.silicompressorr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SiliCompressor {

    private static final int MAX_SIDE = 1280;

    private SiliCompressor() {
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    public Bitmap getCompressBitmap(String imagePath) throws IOException {
        if (imagePath == null || !new File(imagePath).isFile()) {
            throw new FileNotFoundException("No image file at " + imagePath);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + imagePath);
        }
        // Halving while the image is too big keeps decoding cheap; the result is at least half the bound.
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + imagePath);
        }
        return bitmap;
    }
}
