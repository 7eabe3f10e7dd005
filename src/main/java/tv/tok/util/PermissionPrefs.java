package tv.tok.util;

import android.content.Context;

import tv.tok.TokTvConfig;

/**
 * The user's choice to save group photos to the gallery, which the storage permission backs.
 */
public class PermissionPrefs {

    public static boolean isGroupPhotoSaveEnabled(Context context) {
        return TokTvConfig.getPrefs(context).getBoolean("groupPhotoSaveEnabled", false);
    }

    public static void setGroupPhotoSaveEnabled(Context context, boolean enabled) {
        TokTvConfig.getPrefs(context).edit().putBoolean("groupPhotoSaveEnabled", enabled).apply();
    }
}
