package tv.tok.util;

import android.content.Context;

import java.io.File;

public class InstagramSharer {

    private static final String PACKAGE = "com.instagram.android";

    public static boolean isInstagramInstalled(Context context) {
        return AndroidSharer.isInstalled(context, PACKAGE);
    }

    public static boolean shareToInstagram(Context context, String text, File imageFile, String mimeType) {
        return AndroidSharer.share(context, PACKAGE, text, imageFile, mimeType);
    }
}
