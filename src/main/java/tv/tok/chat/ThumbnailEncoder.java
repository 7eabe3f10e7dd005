/*
 * Builds a tiny PNG preview of a local image, at most 20 pixels on its longer side, or returns
 * null if the image cannot be decoded. Quarter-turn rotations are applied after scaling, and each
 * intermediate bitmap is recycled once it is replaced.
 */
package tv.tok.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

import tv.tok.util.BitmapUtils;
import tv.tok.util.IoUtils;

public class ThumbnailEncoder {

    public static byte[] encodeThumbnail(Context context, Uri imageUrl, int width, int height, int rotation) {
        final int size = 20;
        // Fits the image into a 20 by 20 box and also enlarges small images. For 400x300, scale =
        // 0.05, giving 20x15. For 10x5, scale = 2, giving 20x10.
        float scale = Math.min((float) size / width, (float) size / height);
        width = Math.round(width * scale);
        height = Math.round(height * scale);

        Bitmap originalBitmap;
        try {
            originalBitmap = BitmapUtils.decodeScaled(context, imageUrl, width, height);
        } catch (Exception t) {
            return null;
        }
        // Forces the exact target size, because the decoded bitmap may differ from it.
        Bitmap transformedBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, true);

        if (originalBitmap != transformedBitmap) {
            originalBitmap.recycle();
        }
        // Only rotations whose remainder by 180 is 90, such as 90 and 270, are applied; 0 and 180
        // leave the bitmap unrotated.
        if (rotation % 180 == 90) {
            final Matrix rotationMatrix = new Matrix();
            rotationMatrix.postRotate(rotation);

            originalBitmap = transformedBitmap;
            transformedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                    width, height,
                    rotationMatrix, true);
            // createBitmap may hand back its input unchanged, so the source is recycled only when
            // a new bitmap was made.
            if (originalBitmap != transformedBitmap) {
                originalBitmap.recycle();
            }
        }

        final ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument of 80.
        transformedBitmap.compress(Bitmap.CompressFormat.PNG, 80, bufferStream);
        IoUtils.closeQuietly(bufferStream);
        transformedBitmap.recycle();
        return bufferStream.toByteArray();
    }
}
