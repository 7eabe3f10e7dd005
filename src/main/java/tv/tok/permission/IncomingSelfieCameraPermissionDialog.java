/*
 * Camera permission dialog for an incoming social selfie, reading the camera attributes through
 * its own style and falling back to the camera drawable and to strings specific to incoming
 * selfies.
 */
package tv.tok.permission;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import tv.tok.R;
import tv.tok.util.ColorUtils;

class IncomingSelfieCameraPermissionDialog extends PermissionDialog
{
	IncomingSelfieCameraPermissionDialog(final Activity activity,
		final ResultCallback callback)
	{
		super(activity, android.Manifest.permission.CAMERA, callback);
		
		// Uses the same camera attribute names as CameraPermissionDialog; only the style differs,
		// so titles and messages can be themed separately.
		final TypedArray array = activity.obtainStyledAttributes(R
			.style.TokTv_Permission_View_Camera_IncomingSocialSelfie, new
			int[]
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
				.toktv_dialog_permission_incomingsocialselfie_title);
		
		final String message = array.hasValue(2) ?
			array.getString(2) :
			activity.getString(R.string
				.toktv_dialog_permission_incomingsocialselfie_message);
		
		// Recycling happens once image, title and message have been read into locals.
		array.recycle();
		
		bindView(illustration, title, message);
	}
}
