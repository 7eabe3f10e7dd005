package tv.tok.util;

import android.content.Context;

import java.io.File;

public class FacebookSharer {

    private static final String PACKAGE = "com.facebook.katana";

    public static boolean isFacebookInstalled(Context context) {
        return AndroidSharer.isInstalled(context, PACKAGE);
    }

    public static boolean shareToFacebook(Context context, String text, File imageFile, String mimeType) {
        return AndroidSharer.share(context, PACKAGE, text, imageFile, mimeType);
    }
}
