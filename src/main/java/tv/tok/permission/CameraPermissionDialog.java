/*
 * Camera permission dialog whose picture, title and message come from the
 * TokTv_Permission_View_Camera style, with each missing attribute falling back to the bundled
 * camera drawable or string.
 */
package tv.tok.permission;

import android.Manifest;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import tv.tok.R;
import tv.tok.util.ColorUtils;

class CameraPermissionDialog extends PermissionDialog
{
	CameraPermissionDialog(final Activity activity,
		final ResultCallback callback)
	{
		super(activity, Manifest.permission.CAMERA, callback);
		
		// Indices 0, 1 and 2 below follow the order of this attribute array: image, title,
		// message.
		final TypedArray array = activity.obtainStyledAttributes(R
			.style.TokTv_Permission_View_Camera, new int[]
				{
					R.attr.toktvPermissionViewImage_Camera,
					R.attr.toktvPermissionViewTitle_Camera,
					R.attr.toktvPermissionViewMessage_Camera
				});
		
		final Drawable illustration = array.hasValue(0) ?
			array.getDrawable(0) :
			ColorUtils.getDrawable(activity, R.drawable
				.toktv_permission_request_cam);
		
		final String title = array.hasValue(1) ?
			array.getString(1) :
			activity.getString(R.string
				.toktv_dialog_permission_cam_title);

		final String message = array.hasValue(2) ?
			array.getString(2) :
			activity.getString(R.string
				.toktv_dialog_permission_cam_message);
		
		// Recycled once all three values are read; bindView only gets the values read out of it.
		array.recycle();
		
		bindView(illustration, title, message);
	}
}
