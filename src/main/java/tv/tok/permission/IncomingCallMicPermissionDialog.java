/*
 * Microphone permission dialog for incoming voice calls: it reads the microphone attributes from
 * the incoming-call style and falls back to the shared mic drawable and to incoming-voice-call
 * strings.
 */
package tv.tok.permission;

import android.Manifest;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import tv.tok.R;
import tv.tok.util.ColorUtils;

class IncomingCallMicPermissionDialog extends PermissionDialog
{
	IncomingCallMicPermissionDialog(final Activity activity,
		final ResultCallback callback)
	{
		super(activity, Manifest.permission.RECORD_AUDIO, callback);
		
		// Shares the microphone attribute names with MicrophonePermissionDialog, but reads them
		// through a different style, so the two can be themed apart.
		final TypedArray array = activity.obtainStyledAttributes(R
			.style.TokTv_Permission_View_Microphone_IncomingCall, new int[]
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
				.toktv_dialog_permission_incomingvoicecall_title);
		
		final String message = array.hasValue(2) ?
			array.getString(2) :
			activity.getString(R.string
				.toktv_dialog_permission_incomingvoicecall_message);
		
		// The three values are already extracted, so the array can be recycled before binding the
		// view.
		array.recycle();
		
		bindView(illustration, title, message);
	}
}
