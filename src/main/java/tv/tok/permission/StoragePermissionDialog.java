/*
 * Builds the explanatory dialog for write-external-storage permission: the image, title and
 * message come from the theme style when it sets them, otherwise from built-in resources, and the
 * base class's bindView shows them.
 */
package tv.tok.permission;

import android.Manifest;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import tv.tok.R;
import tv.tok.util.ColorUtils;

class StoragePermissionDialog extends PermissionDialog {

    StoragePermissionDialog(Activity activity, ResultCallback callback) {
        super(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, callback);
        // Positions 0, 1 and 2 follow this array's order. The TypedArray is recycled once all
        // three values are read, before bindView is called.
        TypedArray attrs = activity.obtainStyledAttributes(R.style.TokTv_Permission_View_Storage, new int[] {
            R.attr.toktvPermissionViewImage_Storage,
            R.attr.toktvPermissionViewTitle_Storage,
            R.attr.toktvPermissionViewMessage_Storage,
        });
        Drawable image = null;
        if (attrs.hasValue(0)) {
            image = attrs.getDrawable(0);
        } else {
            image = ColorUtils.getDrawable(activity, R.drawable.toktv_permission_request_storage);
        }
        String title = null;
        if (attrs.hasValue(1)) {
            title = attrs.getString(1);
        } else {
            title = activity.getString(R.string.toktv_dialog_permission_storage_title);
        }
        String message = null;
        if (attrs.hasValue(2)) {
            message = attrs.getString(2);
        } else {
            message = activity.getString(R.string.toktv_dialog_permission_storage_message);
        }
        attrs.recycle();

        bindView(image, title, message);
    }

}
