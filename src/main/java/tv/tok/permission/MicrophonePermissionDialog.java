/*
 * Microphone permission dialog that reads image, title and message from the
 * TokTv_Permission_View_Microphone style and falls back to the bundled mic drawable and strings
 * for any that are unset.
 */
package tv.tok.permission;

import android.Manifest;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import tv.tok.R;
import tv.tok.util.ColorUtils;

class MicrophonePermissionDialog extends PermissionDialog
{
	MicrophonePermissionDialog(final Activity activity,
		final ResultCallback callback)
	{
		super(activity, Manifest.permission.RECORD_AUDIO, callback);
		
		// The indices 0, 1 and 2 used below come from the order of this attribute array.
		final TypedArray array = activity.obtainStyledAttributes(R
			.style.TokTv_Permission_View_Microphone, new int[]
				{
					R.attr.toktvPermissionViewImage_Microphone,
					R.attr.toktvPermissionViewTitle_Microphone,
					R.attr.toktvPermissionViewMessage_Microphone
				});
		
		final Drawable illustration = array.hasValue(0) ?
			array.getDrawable(0) :
			ColorUtils.getDrawable(activity, R.drawable
				.toktv_permission_request_mic);
		
		final String title = array.hasValue(1) ?
			array.getString(1) :
			activity.getString(R.string
				.toktv_dialog_permission_mic_title);
		
		final String message = array.hasValue(2) ?
			array.getString(2) :
			activity.getString(R.string
				.toktv_dialog_permission_mic_message);
		
		// Recycled right after reading, before the values are handed to bindView.
		array.recycle();
		
		bindView(illustration, title, message);
	}
}
