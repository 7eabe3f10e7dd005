package tv.tok.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Shares a text and an image through ACTION_SEND, to any app or to one app's package.
 */
public class AndroidSharer {

    public static boolean share(Context context, String text, File imageFile, String mimeType) {
        return share(context, null, text, imageFile, mimeType);
    }

    static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns true once the share screen is started. Null text or a null image leaves that extra
     * out.
     */
    static boolean share(Context context, String packageName, String text, File imageFile, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (imageFile != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
        }
        try {
            if (packageName != null) {
                intent.setPackage(packageName);
                ActivityLauncher.launch(context, intent);
            } else {
                ActivityLauncher.launch(context, Intent.createChooser(intent, null));
            }
            return true;
        } catch (Exception e) {
            Log.e("AndroidSharer", "unable to share to " + packageName, e);
            return false;
        }
    }
}
