/*
 * Plays one sound at a time per stream slot, taken from a raw resource, a file path or a cached
 * URL, and reports play state and progress to listeners. Each play call stops the slot's current
 * sound, prepares a new MediaPlayer synchronously and hands it to startPlayback. startPlayback
 * records the sound in the playing table, notifies listeners and posts a progress ticker to the
 * main looper. Completion or stopPlayback clears the slot and tells listeners the sound stopped.
 * Listeners are stored per sound key and slot, the key being a hash of the resource id or file
 * path.
 */
package tv.tok.audio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.TokTvConfig;
import tv.tok.util.HashUtils;

public class SoundPlayer {
	private static final Object lock = new Object();
	private static final String TAG = TokTvConfig.logTagPrefix + ".Sounds";
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final Map<String, List<PlaybackListener>> listenersByKey = new HashMap<String, List<PlaybackListener>>();
	/**
	 * Maps each stream slot passed by callers to its current sound; a slot missing here is idle.
	 */
	private static final SparseArray<PlayingSound> playing = new SparseArray<PlayingSound>();

	/***
	 * returns a Uri to a raw sound resource name
	 * 
	 * @param name
	 *            this is the name of the sound; a file extension, if any, is
	 *            stripped - for example sound-1
	 * @return
	 */
	public static Uri uriForRawName(String name) {
		int dotIndex = name.lastIndexOf('.');

		if (dotIndex > 0) {
			name = name.substring(0, dotIndex);
		}

		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
				+ TokTvConfig.packageName + "/raw/" + name);
	}

	/***
	 * adds a playback listener to receive sound update progress
	 * 
	 * @param stream
	 * @param file
	 * @param listener
	 */
	public static void addListener(int stream, String file,
			PlaybackListener listener) {
		addListenerInternal(stream, keyForFile(file), listener);
	}

	/***
	 * removes a playback listener previously added. also removes the
	 * record for the key once it has no listeners left
	 * 
	 * @param stream
	 * @param file
	 * @param listener
	 */
	public static void removeListener(int stream, String file,
			PlaybackListener listener) {
		removeListenerInternal(stream, keyForFile(file), listener);
	}

	private static void addListenerInternal(int stream, String key,
			PlaybackListener listener) {
		synchronized (lock) {
			// Entries are keyed as hashed key plus "-" plus stream, so the same file on two slots
			// has two separate listener lists.
			List<PlaybackListener> listeners = listenersByKey.get(key + "-" + stream);

			if (listeners == null) {
				listeners = new ArrayList<PlaybackListener>();
				listenersByKey.put(key + "-" + stream, listeners);
			}

			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}

			PlayingSound s = playing.get(stream);

			// The new listener is told the current state at once, while the lock is held, so a
			// play or stop on another thread cannot come between registration and this first
			// event.
			if (s != null && s.key.equals(key)) {
				listener.onPlayStateChanged(true);
			} else {
				/*
				 * Ensure that when a listener is added to a stream that is not currently playing, they recieve a state change event to 
				 * ensure consistency.
				 */
				listener.onPlayStateChanged(false);
			}
		}
	}

	private static void removeListenerInternal(int stream, String key,
			PlaybackListener listener) {
		synchronized (lock) {
			List<PlaybackListener> listeners = listenersByKey.get(key + "-" + stream);

			if (listeners != null) {
				listeners.remove(listener);

				// Empty lists are dropped so the map keeps no keys for sounds nobody watches.
				if (listeners.size() == 0) {
					listenersByKey.remove(key + "-" + stream);
				}
			}
		}
	}

	private static String keyForResource(int resId) {
		// The "res:" and "file:" prefixes keep a resource id and a file path with the same text
		// from hashing to the same key.
		return HashUtils.hash("res:" + resId);
	}

	private static String keyForFile(String file) {
		return HashUtils.hash("file:" + file);
	}

	public static void playResource(final Context context, final int stream,
			final int resId, final Runnable onComplete) {
		synchronized (SoundPlayer.playing) {
			stopPlayback(stream);

			MediaPlayer player = new MediaPlayer();
			// The stream argument selects the slot; the audio type is STREAM_VOICE_CALL when it
			// equals STREAM_MUSIC and STREAM_MUSIC for any other value, and getVolume reads the
			// same mapped stream.
			player.setAudioStreamType(stream == AudioManager.STREAM_MUSIC ? AudioManager.STREAM_VOICE_CALL
					: AudioManager.STREAM_MUSIC);

			try {
				AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(resId);
				// A missing descriptor or any load error releases the player and returns before
				// startPlayback, so nothing plays and onComplete never runs.
				if (descriptor == null) {
					player.release();
					return;
				}

				try {
					player.setDataSource(descriptor.getFileDescriptor(),
							descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					descriptor.close();
				}
				player.prepare();
			} catch (Exception e) {
				Log.w(TAG, "sound load error", e);
				player.release();
				return;
			}

			startPlayback(stream, keyForResource(resId), player, onComplete);
		}
	}

	public static void playResource(final Context context, final int stream,
			final int resId) {
		playResource(context, stream, resId, null);
	}

	public static void playFile(final Context context, final int stream,
			String file, final Runnable onComplete) {
		synchronized (SoundPlayer.playing) {
			stopPlayback(stream);

			MediaPlayer player = new MediaPlayer();
			player.setAudioStreamType(stream == AudioManager.STREAM_MUSIC ? AudioManager.STREAM_VOICE_CALL
					: AudioManager.STREAM_MUSIC);

			try {
				player.setDataSource(file);
				player.prepare();
			} catch (Exception e) {
				Log.w(TAG, "sound load error", e);
				player.release();
				return;
			}

			startPlayback(stream, keyForFile(file), player, onComplete);
		}
	}

	public static void playFile(final Context context, final int stream,
			String file) {
		playFile(context, stream, file, null);
	}

	public static void playCached(final Context context, final int stream,
			String cacheUrl, final Runnable onComplete) {
		// The callback arrives through SoundCache's handler once the file is cached; a failed
		// download is ignored, so onComplete is not run then.
		SoundCache.load(context, cacheUrl, new SoundCache.Callback() {
			@Override
			public void onLoaded(File file) {
				if (file != null) {
					playFile(context, stream, file.getAbsolutePath(),
							onComplete);
				}
			}

			@Override
			public void onFailure() {
			}
		});
	}

	public static void playCached(final Context context, final int stream,
			String cacheUrl) {
		playCached(context, stream, cacheUrl, null);
	}

	private static void startPlayback(final int stream, final String key,
			final MediaPlayer player, final Runnable onComplete) {
		synchronized (lock) {
			final PlayingSound sound = new PlayingSound();
			sound.key = key;
			sound.player = player;
			sound.progressTicker = new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
						try {
							notifyProgress(stream, key,
									player.getCurrentPosition(),
									player.getDuration());
						} catch (Throwable e) {
						}

						// Reposts itself every 1000 / 25 = 40 ms, about 25 updates a second, until
						// completion or stopPlayback removes it; errors reading the position are
						// swallowed so the ticker keeps running.
						mainHandler.postDelayed(this, 1000 / 25);
					}
				}
			};

			// The sound is registered and listeners are told it is playing before start is called.
			playing.put(stream, sound);

			notifyPlayState(stream, key, true);

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					synchronized (lock) {
						// Completion releases the player and clears the slot; onComplete runs
						// last, with the lock still held.
						mp.release();
						playing.remove(stream);
						mainHandler.removeCallbacks(sound.progressTicker);
						notifyPlayState(stream, key, false);

						if (onComplete != null) {
							onComplete.run();
						}
					}
				}
			});

			try {
				player.start();
			} catch (Throwable t) {
			}

			mainHandler.postDelayed(sound.progressTicker, 1000 / 25);
		}
	}

	/***
	 * returns true if the specified file is playing in the specified stream
	 * 
	 * @param stream
	 * @param file
	 * @return
	 */
	public static boolean isPlaying(int stream, String file) {
		synchronized (lock) {
			PlayingSound s = playing.get(stream);

			// Only file keys are compared, so a raw resource playing on the slot reports false.
			return s != null && s.key.equals(keyForFile(file));
		}
	}

	/***
	 * stops any currently playing sound in the stream
	 * 
	 * @param stream
	 */
	public static void stopPlayback(int stream) {
		synchronized (lock) {
			PlayingSound s = playing.get(stream);

			if (s != null) {
				// Stopping here does not run onComplete, which is called only from the completion
				// listener.
				s.player.stop();
				s.player.release();
				playing.remove(stream);
				mainHandler.removeCallbacks(s.progressTicker);
				notifyPlayState(stream, s.key, false);
			}
		}
	}

	/***
	 * Gets the current volume for a given stream
	 * 
	 * @param context
	 * @param stream
	 * @return
	 */
	public static int getVolume(Context context, int stream) {
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return audio
				.getStreamVolume(stream == AudioManager.STREAM_MUSIC ? AudioManager.STREAM_VOICE_CALL
						: AudioManager.STREAM_MUSIC);
	}

	private static void notifyPlayState(int stream, String key, boolean isPlaying) {
		synchronized (lock) {
			List<PlaybackListener> listeners = listenersByKey.get(key + "-" + stream);

			if (listeners != null) {
				for (PlaybackListener l : listeners) {
					l.onPlayStateChanged(isPlaying);
				}
			}
		}
	}

	private static void notifyProgress(int stream, String key, float position, float duration) {
		synchronized (lock) {
			List<PlaybackListener> listeners = listenersByKey.get(key + "-" + stream);

			if (listeners != null) {
				for (PlaybackListener l : listeners) {
					l.onProgress(position, duration);
				}
			}
		}
	}

	/**
	 * key tells which sound owns the slot; progressTicker is kept so it can be removed from
	 * mainHandler when playback ends.
	 */
	private static class PlayingSound {
		MediaPlayer player;
		Runnable progressTicker;
		public String key;
	}

	/**
	 * Both methods default to no-ops so a listener overrides only the events it needs; they are
	 * called with the internal lock held.
	 */
	public static abstract class PlaybackListener {
		public void onPlayStateChanged(boolean isPlaying) {
		};

		public void onProgress(float position, float duration) {
		};
	}
}
