/*
 * Translucent dialog that explains a runtime permission and lets the user allow it, open the app's
 * settings, or deny. Each subclass constructor calls bindView with an illustration, title and
 * message; bindView inflates the layout, records the orientation and rebinds itself when a layout
 * change shows the orientation has moved. Each dismissal, whatever caused it, checks the
 * permission again and reports onGranted or onDenied to the callback.
 */
package tv.tok.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.tok.R;
import tv.tok.util.StringUtils;

abstract class PermissionDialog extends Dialog
{
	/**
	 * The orientation at the most recent bind, compared on each layout change.
	 */
	private int orientation;
	private Activity activity;
	private String permission;
	private ResultCallback callback;
	
	PermissionDialog(final Activity activity, final String permission,
		final ResultCallback callback)
	{
		super(activity, R.style.TokTv_AppTheme_Translucent);
		this.activity = activity;
		this.permission = permission;
		this.callback = callback;
	}
	
	//==================================================================//
	
	interface ResultCallback
	{
		void onGranted();
		void onDenied();
	}
	
	//==================================================================//
	
	protected void bindView(final Drawable illustration, final String title,
		final String message)
	{
		// Recorded before the listener is attached, so layouts in the same orientation do not
		// trigger a rebind.
		orientation =
			activity.getResources().getConfiguration().orientation;
		setContentView(R.layout.toktv_dialog_permission);
		
		// setContentView replaces the view tree on each bind, so each new root gets its own
		// listener.
		findViewById(R.id.toktv_root).addOnLayoutChangeListener(
			new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(final View v, final int left,
					final int top, final int right, final int bottom,
					final int oldLeft, final int oldTop, final int oldRight,
					final int oldBottom)
				{
					final Configuration config =
						PermissionDialog.this.activity.getResources().getConfiguration();
					if (orientation != config.orientation)
					{
						// Posted rather than run inside the layout pass that detected the
						// rotation.
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								// reoganize layout
								bindView(illustration, title, message);
							}
						});
					}
				}
			});
		
		// Null or empty values leave the layout's own content in place.
		if (illustration != null)
		{
			final ImageView imgView = (ImageView)findViewById(R.id
				.toktv_permission_illustration);
			imgView.setImageDrawable(illustration);
		}
		
		if (!StringUtils.isEmpty(title))
		{
			((TextView)findViewById(R.id
				.toktv_permission_title)).setText(title);
		}
		
		if (!StringUtils.isEmpty(message))
		{
			((TextView)findViewById(R.id
				.toktv_permission_message)).setText(message);
		}
		
		findViewById(R.id.toktv_permission_deny)
			.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					dismiss();
				}
			});
		
		// When a rationale should be shown, the system request can still appear, so Allow asks
		// directly; otherwise only the settings button is shown.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
			permission))
		{
			findViewById(R.id.toktv_permission_allow)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						requestPermission();
					}
				});
			
			findViewById(R.id.toktv_permission_appsettings)
				.setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.toktv_permission_allow)
				.setVisibility(View.GONE);
			findViewById(R.id.toktv_permission_appsettings)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						// Dismissing right away makes the callback report the permission as it
						// stands when settings open.
						openAppSettings();
						dismiss();
					}
				});
		}
	}
	
	//==================================================================//
	
	@Override
	public void dismiss()
	{
		// The result comes from the actual permission state, not from which button closed the
		// dialog.
		super.dismiss();
		if (callback != null)
		{
			if(PermissionHelper.hasPermission(activity, permission))
			{
				callback.onGranted();
			}
			else
			{
				callback.onDenied();
			}
		}
	}
	
	//==================================================================//
	
	private void requestPermission()
	{
		PermissionHelper.requestPermission(activity, permission,
			new PermissionHelper.PermissionCallback()
			{
				@Override
				public void onGranted()
				{
					dismiss();
				}
				
				// A denial leaves the dialog open so the user can try again or deny.
				@Override
				public void onDenied()
				{
					// do nothing
				}
			});
	}
	
	private void openAppSettings()
	{
		final Intent intent = new Intent(Settings
			.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.fromParts("package", activity.getPackageName(), null));
		// Any failure to start the settings screen is swallowed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		try
		{
			activity.startActivity(intent);
		}
		catch (final Throwable t)
		{
		}
	}
}
