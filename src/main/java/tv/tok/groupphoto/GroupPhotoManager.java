/*
 * Downloads a group-photo background image whenever its URL differs from the stored one, saves the
 * file path, URL and start time in the user preferences, and deletes the previous file. When a
 * stored URL existed and the text changed, it may load a sound first, then hands one pending
 * update (enabled flag, sound path, notify flag) to the most recently added listener on the main
 * thread. An update that arrives while no listener is registered is held until a listener is added
 * to the empty list, and a newer update overwrites one not yet delivered. loadBackground decodes
 * the stored file, downsampled toward a maximum width.
 */
package tv.tok.groupphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.tok.TokTvConfig;
import tv.tok.audio.SoundCache;
import tv.tok.net.FileDownloader;
import tv.tok.util.StringUtils;

public class GroupPhotoManager
{
	private static final String logTag = TokTvConfig.logTagPrefix +
		".GroupPhotoManager";
	
	private static final Handler mainHandler =
		new Handler(Looper.getMainLooper());
	private static final Object lock = new Object();
	/**
	 * The newest listener sits at index 0 and is the only one dispatchPending notifies.
	 */
	private static final List<BackgroundListener> listeners = new ArrayList<BackgroundListener>();
	/**
	 * Single-slot mailbox guarded by lock: each setPending replaces any undelivered values, so
	 * only the latest update survives.
	 */
	private static boolean hasPendingUpdate = false;
	private static boolean pendingEnabled = false;
	private static String pendingPath = null;
	private static boolean pendingNotify = false;
	
	//==================================================================//
	
	public interface BackgroundListener
	{
		public void onBackgroundChanged(boolean enabled, String path,
			boolean notify);
	}
	
	//==================================================================//
	
	public static void addListener(final BackgroundListener listener)
	{
		synchronized (lock)
		{
			// Adding a listener twice is ignored and leaves it at its current position.
			if (!listeners.contains(listener))
			{
				listeners.add(0, listener);
				// Only the first listener added to an empty list receives a held update; adding to
				// a non-empty list delivers nothing.
				if (listeners.size() == 1)
				{
					dispatchPending();
				}
			}
		}
	}
	
	public static void removeListener(final BackgroundListener listener)
	{
		synchronized (lock)
		{
			listeners.remove(listener);
		}
	}
	
	private static void setPending(final boolean enabled, final String path,
		final boolean notify)
	{
		synchronized (lock)
		{
			hasPendingUpdate = true;
			pendingEnabled = enabled;
			pendingPath = path;
			pendingNotify = notify;
			dispatchPending();
		}
	}
	
	private static void dispatchPending()
	{
		synchronized (lock)
		{
			if (hasPendingUpdate && listeners.size() != 0)
			{
				final boolean enabled = pendingEnabled;
				final String path = pendingPath;
				final boolean notify = pendingNotify;
				// The slot is cleared before notifying, so the same update cannot be delivered a
				// second time.
				hasPendingUpdate = false;
				pendingEnabled = false;
				pendingPath = null;
				pendingNotify = false;
				// Only the newest listener hears about the update; older listeners in the list are
				// skipped.
				notifyListener(listeners.get(0), enabled, path, notify);
			}
		}
	}
	
	private static void notifyListener(final BackgroundListener listener,
		final boolean enabled, final String path, final boolean notify)
	{
		// On the main thread the callback runs at once, still inside the lock; from any other
		// thread it is posted, so it always runs on the main thread.
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			listener.onBackgroundChanged(enabled, path, notify);
		}
		else
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onBackgroundChanged(enabled, path, notify);
				}
			});
		}
	}
	
	//==================================================================//
	
	public static void fetchBackground(final Context context,
		final String url, final boolean hasTextChanged,
		final boolean isEnabled, final String soundUrl,
		final boolean silentChange)
	{
		final String oldUrl = TokTvConfig.getUserPrefs(context).getString(
			"groupphotobg.url", null);
		final long now = System.currentTimeMillis();
		// A download starts whenever no URL is stored yet or the stored one differs from the new
		// one.
		if (oldUrl == null || !oldUrl.equals(url))
		{
			FileDownloader.download(context, url, new FileDownloader.DownloadCallback()
			{
				@Override
				public void onSuccess(final String u, final File file)
				{
					final SharedPreferences prefs =
						TokTvConfig.getUserPrefs(context);
					
					final String oldUrl = prefs.getString("groupphotobg.url",
						null);
					// The preference is read again because it may have changed while the download
					// ran; a match ends here without touching preferences, files or listeners.
					if (oldUrl != null && url.equals(oldUrl))
					{
						return; // nothing to do
					}
					final String oldFilePath = prefs.getString("groupphotobg" +
						".file", null);
					
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString("groupphotobg.file", file.getAbsolutePath());
					editor.putString("groupphotobg.url", url);
					// The timestamp is the time fetchBackground was called, not the time the
					// download finished.
					editor.putLong("groupphotobg.ts", now);
					editor.apply();
					
					// The old file is deleted only after the new path has been written.
					if (oldFilePath != null)
					{
						final File oldFile = new File(oldFilePath);
						if (oldFile.exists())
						{
							oldFile.delete();
						}
					}
					
					// oldUrl is the value stored before this update, so the very first background
					// is saved without any listener update.
					if (hasTextChanged && oldUrl != null)
					{
						// A sound is loaded only when enabled and a sound URL is given; if loading
						// fails, the update still goes out, but as disabled with no path.
						if (isEnabled && !StringUtils.isEmpty(soundUrl))
						{
							SoundCache.load(context, soundUrl,
								new SoundCache.Callback()
								{
									@Override
									public void onLoaded(final File sound)
									{
										setPending(true, sound.getAbsolutePath(),
											!silentChange);
									}
									
									@Override
									public void onFailure()
									{
										setPending(false, null, !silentChange);
									}
								});
						}
						else
						{
							// No sound path is sent in this case; the enabled flag and notify flag
							// pass through unchanged.
							setPending(isEnabled, null, !silentChange);
						}
					}
				}
				
				@Override
				public void onFailure(final Exception e)
				{
					// do nothing
				}
				
				@Override
				public void onCancelled()
				{
					// do nothing
				}
			});
		}
	}
	
	public static Bitmap loadBackground(final Context context,
		final int maxWidth)
	{
		final String filePath = TokTvConfig.getUserPrefs(context).getString
			("groupphotobg.file", null);
		if (filePath != null)
		{
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opts);
			// Example: a 2000-pixel-wide image with maxWidth 720 gives scaleW of about 2.78, which
			// rounds to an inSampleSize of 3.
			final float scaleW = opts.outWidth / (float)maxWidth;
			opts.inJustDecodeBounds = false;
			// Images no wider than maxWidth decode at full size; this only shrinks, never
			// enlarges.
			if (scaleW > 1.0f)
			{
				opts.inSampleSize = Math.round(scaleW);
			}
			try
			{
				// Any decoding Throwable, including running out of memory, is logged and turns
				// into a null return.
				return BitmapFactory.decodeFile(filePath, opts);
			}
			catch (final Throwable t)
			{
				Log.e(logTag, "error while loading group photo background", t);
			}
		}
		return null;
	}
}
