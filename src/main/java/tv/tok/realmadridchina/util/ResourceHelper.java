/*
 * Looks up colors and drawables by resource id, choosing the theme-aware Resources call where the
 * device supports it.
 */
package tv.tok.realmadridchina.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class ResourceHelper {
    public static int getColor(Context context, int id) {
        Resources resources = context.getResources();
        // getColor with a Theme argument exists from API 23, and getDrawable with a Theme from API
        // 21; older devices use the forms without a theme.
        return Build.VERSION.SDK_INT >= 23 ? resources.getColor(id, context.getTheme()) : resources.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        Resources resources = context.getResources();
        return Build.VERSION.SDK_INT >= 21 ? resources.getDrawable(id, context.getTheme()) : resources.getDrawable(id);
    }

}
