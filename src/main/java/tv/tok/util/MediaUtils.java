package tv.tok.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

public class MediaUtils {

    public static class ImageInfo {
        public int width;
        public int height;
        public int rotation;
    }

    /**
     * Size and rotation from the media store. An image the store does not know is measured by
     * decoding its bounds, with rotation 0. Null when the image can't be read at all.
     */
    public static ImageInfo readImageInfo(Context context, Uri uri) {
        ImageInfo info = new ImageInfo();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {
                    MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT,
                    MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0 && cursor.getInt(1) > 0) {
                info.width = cursor.getInt(0);
                info.height = cursor.getInt(1);
                info.rotation = cursor.getInt(2);
                return info;
            }
        } catch (Exception ignored) {
            // not a media store image: measured below
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            info.width = opts.outWidth;
            info.height = opts.outHeight;
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
