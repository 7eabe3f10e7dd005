package tv.tok.audio;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import tv.tok.TokTvConfig;
import tv.tok.util.StringUtils;

/**
 * Holds the published sound set in sounds and the set still downloading in pendingSounds. A set is
 * published only once every entry has a local file.
 */
public class SoundManifest {
	private static final Object lock = new Object();
	private static final List<Listener> listeners = new ArrayList<Listener>();
	private static SoundInfo[] pendingSounds;
	private static long timestamp = 0;
	/**
	 * Starts as an empty array, so getSounds and a new listener see no sounds rather than null
	 * before the first set is published.
	 */
	private static SoundInfo[] sounds = new SoundInfo[0];
	private static boolean ready;
	

	/***
	 * Signals that the manifest has loaded. loads the sound filed for the sounds in the manifest.
	 * @param sounds
	 * @param fromCache
	 */
	public static void load(final Context context, final SoundInfo[] sounds, boolean fromCache, long timestamp) {
		synchronized(lock) {
			// A new load replaces any earlier pending set. Callbacks still arriving for the older
			// array fail the identity check in notifyIfAllCached and are ignored.
			SoundManifest.pendingSounds = sounds;
			ready = false;

			// A set restored from preferences is not written back. Only a fresh manifest replaces
			// the saved copy.
			if (!fromCache) {
				saveSounds(context, sounds, timestamp);
			}

			SoundManifest.timestamp = timestamp;

			for(int i = 0; i < sounds.length; i++) {
				final int index = i;

				// Each entry is fetched by its key. Its file is filled in on the SoundCache
				// handler thread, which may be after load has returned.
				SoundCache.load(context, sounds[i].key, new SoundCache.Callback() {
					@Override
					public void onLoaded(File file) {
						synchronized(sounds) {
							sounds[index].file = file;
						}

						notifyIfAllCached(context, sounds);
					}

					@Override
					public void onFailure() {

					}
				});
			}
		}
	}

	/***
	 * abstracts processing common after load or after restore to cache is done
	 * @param context
	 * @param pending
	 */
	private static void notifyIfAllCached(Context context, SoundInfo[] pending) {
		synchronized(lock) {
			// Compares by identity, so only the array from the latest load can be published.
			if (SoundManifest.pendingSounds == pending) {
				if (!ready) {
					for(SoundInfo s : pending) {
						// Stays pending while any entry lacks a file, so a key that never loads
						// keeps this set unpublished.
						if (s.file == null) {
							return;
						}
					}

					// also cache the url of each sound
					for(SoundInfo s : pending) {
						// A null callback makes SoundCache enqueue a download even when the url is
						// already cached.
						SoundCache.load(context, s.url, null);
					}

					SoundManifest.sounds = pendingSounds;
					SoundManifest.ready = true;
					SoundManifest.pendingSounds = null;

					// Listeners run while both lock and listeners are held, so they must not call
					// back into code that waits on another thread for these locks.
					synchronized(listeners) {
						for (Listener l : listeners) {
							l.onSoundsReady(pending);
						}
					}
				}
			}
		}
	}

	/***
	 * restore list of sounds from the cache header
	 * @param context
	 */
	private static void restoreSounds(Context context) {
		SharedPreferences prefs = TokTvConfig.getUserPrefs(context);
		String cachedSounds = prefs.getString("cachedSounds", null);
		long timestamp = prefs.getLong("cachedSounds.timestamp", 0);

		// Saved format is one line per sound, "key&url&alias&label", each field URL-encoded so a
		// literal '&' becomes "%26" and cannot split a field.
		if (cachedSounds != null) {
			List<SoundManifest.SoundInfo> sounds = new ArrayList<SoundManifest.SoundInfo>();
			final StringTokenizer lineTokens = new StringTokenizer(cachedSounds, "\n");
			
			while(lineTokens.hasMoreTokens()) {				
				String line = lineTokens.nextToken().trim();
				
				if (line.length() != 0) {
					String[] pairTokens = line.split("&", -1);
					
					// Lines with fewer than two fields are skipped. Alias and label default to "".
					if (pairTokens.length >= 2) {
						// A decode error drops only that line. The other lines are still restored.
						try {
							String key = URLDecoder.decode(pairTokens[0], "UTF-8").trim();
							String url = URLDecoder.decode(pairTokens[1], "UTF-8").trim();
							String alias = (pairTokens.length > 2) ? URLDecoder.decode(pairTokens[2], "UTF-8").trim() : "";
							String label = (pairTokens.length > 3) ? URLDecoder.decode(pairTokens[3], "UTF-8").trim() : "";
							
							if (key.length() > 0 && url.length() > 0) {
								SoundManifest.SoundInfo sound = new SoundManifest.SoundInfo();
								sound.key = key;
								sound.url = url;
								sound.alias = alias;
								sound.label = label;
								
								sounds.add(sound);
							}
						} catch (Throwable t) {}
					}
				}
			}

			// With nothing restored, load is not called and the published set stays as it was.
			if (sounds.size() > 0) {
				load(context, sounds.toArray(new SoundInfo[sounds.size()]), true, timestamp);
			}
		}
	}

	/***
	 * saves the header to the cache as a list of key, url, alias and label entries, without local files. when the manifest is restored, 
	 * the caches file will be looked up
	 * @param context
	 * @param sounds
	 * @param timestamp
	 */
	private static void saveSounds(Context context, SoundManifest.SoundInfo[] sounds, long timestamp) {
		StringBuilder sb = new StringBuilder();

		try {
			// A null key or url makes the encoder throw, which abandons the whole save and leaves
			// the previously saved value in place.
			for(SoundInfo pair : sounds) {
				sb.append(URLEncoder.encode(pair.key, "UTF-8"));
				sb.append("&");
				sb.append(URLEncoder.encode(pair.url, "UTF-8"));
				sb.append("&");
				sb.append(URLEncoder.encode(StringUtils.nullToEmpty(pair.alias), "UTF-8"));
				sb.append("&");
				sb.append(URLEncoder.encode(StringUtils.nullToEmpty(pair.label), "UTF-8"));
				sb.append('\n');
			}
		} catch (Throwable t) {
			return;
		}

		SharedPreferences.Editor editor = TokTvConfig.getUserPrefs(context).edit();
		editor.putString("cachedSounds", sb.toString());
		editor.putLong("cachedSounds.timestamp", timestamp);
		editor.apply();
	}

	public static void init(Context context) {
		restoreSounds(context);
	}

	/***
	 * gets the timestamp of the most recently loaded manifest
	 */
	public static long getTimestamp() {
		return timestamp;
	}

	/***
	 * Returns SoundInfo for the current manifest 
	 */
	public static SoundInfo[] getSounds() {
		synchronized (lock) {
			return sounds;
		}
	}

	public static void addListener(Listener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);

				// A new listener is told the current published set at once, which may be the
				// initial empty array.
				listener.onSoundsReady(sounds);
			}
		}
	}

	public static void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/***
	 * a SoundInfo describes properties for a sound, including the locally cached File
	 */
	public static class SoundInfo {
		public String key;
		public String url;
		public String alias;
		public String label;
		public File file;
	}

	/***
	 * implementers of this interface receive updates when sounds are loaded and cached
	 */
	public interface Listener {
		/***
		 * SoundInfo structures are complete, with their local file caches.
		 * @param sounds
		 */
		public void onSoundsReady(SoundInfo[] sounds);
	}
}
