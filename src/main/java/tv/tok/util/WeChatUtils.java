/*
 * Shares text and an optional image file to the WeChat app, following the same flow as
 * TwitterUtils. findWeChatIntent resolves an ACTION_SEND intent for the MIME type to the WeChat
 * package. shareToWeChat adds the extras and starts it through a chooser, and toasts cover a
 * missing app or a launch error. isWeChatInstalled checks only whether the package manager knows
 * the package.
 */
package tv.tok.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import tv.tok.R;
import tv.tok.TokTvConfig;

public class WeChatUtils {

    private static final String logTag = TokTvConfig.logTagPrefix + ".WeChatUtils";

    public static boolean isWeChatInstalled(Context aContext) {
        PackageManager aPackageManager = aContext.getPackageManager();
        try {
            // Any exception is treated as not installed, including the one thrown for an unknown
            // package.
            aPackageManager.getApplicationInfo("com.tencent.mm", PackageManager.GET_META_DATA);
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }
    
    public static boolean shareToWeChat(final Context aContext, final String aText, final File anImageFile, final String aMimeType) {
        boolean aResult = false;
        
        Intent aWeChatIntent = findWeChatIntent(aContext, aMimeType);
        // A null intent means no WeChat activity accepts ACTION_SEND for this MIME type, even if
        // the app is installed.
        if (aWeChatIntent == null) {
            Toast.makeText(aContext, R.string.toktv_wechat_missing_app, Toast.LENGTH_LONG).show();
        } else {
            try {
                if (aText != null) {
                    aWeChatIntent.putExtra(Intent.EXTRA_TEXT, aText);
                }
                if (anImageFile != null) {
                    aWeChatIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(anImageFile));
                    // The type is set again only when an image is attached, and it is the same
                    // MIME type the intent was resolved with.
                    aWeChatIntent.setType(aMimeType);
                }
                aContext.startActivity(Intent.createChooser(aWeChatIntent, aContext.getString(R.string.toktv_share)));
                aResult = true;
            } catch (Throwable aThrowable) {
                Log.e(logTag, "error launching instagram send intent", aThrowable);
                
                Toast.makeText(aContext, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            }
        }
        
        return aResult;
    }
    
    private static Intent findWeChatIntent(Context aContext, String aMimeType) {
        Intent aShareIntent = new Intent(Intent.ACTION_SEND);
        aShareIntent.setType(aMimeType);
        List<ResolveInfo> aPackages = aContext.getPackageManager().queryIntentActivities(aShareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo anInfo: aPackages) {
            String aPackageName = anInfo.activityInfo.packageName;
            if (aPackageName.equals("com.tencent.mm")) {
                aShareIntent.setPackage(aPackageName);
                return aShareIntent;
            }
        }
        return null;
    }
}
