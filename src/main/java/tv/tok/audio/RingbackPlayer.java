/*
 * Plays a run of DTMF digit tones derived from a stream name, then a looping ringback tone, all on
 * the voice-call audio stream. The constructor turns the name's CRC32 checksum into digits. start
 * builds one MediaPlayer per digit plus one for the ringback tone and prepares them all. The
 * prepared listener starts the first player once every player is ready, and the completion
 * listener chains each next one. start and stop toggle the playing flag under a lock shared by all
 * instances, and the callbacks check that flag so nothing new starts after stop.
 */
package tv.tok.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

import tv.tok.R;
import tv.tok.TokTvConfig;

public class RingbackPlayer {
	private static final String TAG = TokTvConfig.logTagPrefix + ".RingbackSounds";
	/**
	 * Static, so every RingbackPlayer instance and all of its player callbacks synchronize on the
	 * same monitor.
	 */
	private static final Object lock = new Object();

	private Context context;
	private int[] digitResources = null;
	private MediaPlayer[] players = null;
	/**
	 * Both counts are reset by each start; completedCount also serves as the index of the next
	 * player to start.
	 */
	private int preparedCount = 0;
	private int completedCount = 0;
	private boolean playing = false;

	/***
	 * Creates a new RingbackPlayer for a stream name and digit count
	 * @param context
	 * @param streamName
	 * @param digitCount
	 */
	public RingbackPlayer(Context context, String streamName, int digitCount)
			throws IllegalArgumentException {
		if (digitCount < 1) {
			throw new IllegalArgumentException("invalid size < 1");
		}

		this.context = context;

		buildDigitSequence(streamName, digitCount);
	}

	/***
	 * Build the digit sequence of DTMF tones using a crc32 hash of the specified streamName and selecting the last digitCount digits
	 * @param streamName
	 * @param digitCount
	 */
	private void buildDigitSequence(String streamName, int digitCount) {
		CRC32 crc = new CRC32();
		try {
			crc.update(streamName.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		long checksum = crc.getValue();
		checksum = Math.abs(checksum);

		digitResources = new int[digitCount];

		// Takes the checksum's last digitCount decimal digits, most significant first: n keeps the
		// last i digits and d is the leading one of those. For checksum 123456789 and digitCount
		// 3, i=3 gives n=789 and d=7, i=2 gives 89 and 8, and i=1 gives 9, so the sequence is 7,
		// 8, 9. Positions beyond the checksum's length yield 0.
		for (int i = digitCount; i > 0; i--) {
			long n = checksum % (long) Math.pow(10, i);
			long d = n / (long) Math.pow(10, i - 1);

			digitResources[digitCount - i] = (int) d;
		}
	}

	/***
	 * Starts playing the digit tones followed by an infinitely looping ringback tone
	 */
	public void start() {
		synchronized (lock) {
			// Ignored while already playing; if preparePlayers throws, the error is only logged
			// and playing stays true, so a further start does nothing until stop.
			if (!playing) {
				playing = true;
				preparedCount = 0;
				completedCount = 0;

				try {
					preparePlayers();
				} catch (Exception e) {
					Log.e(TAG, "sound prepare error", e);
				}
			}
		}
	}

	/***
	 * Stops all ringback sounds
	 */
	public void stop() {
		synchronized (lock) {
			if (playing) {
				playing = false;

				// Releasing under the lock after clearing playing means any callback that takes
				// the lock afterwards sees playing false and starts nothing.
				releasePlayers();
			}
		}
	}

	private void preparePlayers() throws Exception {
		MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				synchronized (lock) {
					preparedCount++;

					// Players may report prepared in any order; the count makes playback begin
					// only after the last one, and only if stop was not called meanwhile.
					if (preparedCount == players.length && playing) {
						// start the first player; the others follow on completion
						players[0].start();
					}
				}
			}
		};

		MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				synchronized (lock) {
					completedCount++;

					// With 3 digits there are 4 players; the third digit completing makes
					// completedCount 3, which starts the looping ringback player. That player has
					// no completion listener, so the chain ends there.
					if (playing && completedCount < players.length) {
						players[completedCount].start();
					}
				}
			}
		};

		players = new MediaPlayer[digitResources.length + 1];

		for (int i = 0; i < digitResources.length; i++) {
			players[i] = createPlayer(dtmfResource(digitResources[i]));
			players[i].setOnPreparedListener(onPreparedListener);
			players[i].setOnCompletionListener(onCompletionListener);
		}

		players[digitResources.length] = createPlayer(R.raw.toktv_ringbacktone);
		players[digitResources.length].setOnPreparedListener(onPreparedListener);
		players[digitResources.length].setLooping(true);

		for (MediaPlayer p : players) {
			// Prepared synchronously one after another; if any prepare throws, the players built
			// so far stay in the array, and stop releases them.
			p.prepare();
		}
	}

	private MediaPlayer createPlayer(int resId) throws Exception {
		MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

		AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(resId);
		if (descriptor == null) {
			player.release();
			throw new Exception("invalid sound resource");
		}
		try {
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		} catch (Exception e) {
			player.release();
			throw e;
		} finally {
			descriptor.close();
		}
		
		return player;
	}

	private void releasePlayers() {
		if (players != null) {
			for (MediaPlayer p : players) {
				releasePlayer(p);
			}
		}
	}

	private void releasePlayer(MediaPlayer player) {
		if (player != null) {
			try {
				if (player.isPlaying()) {
					player.stop();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				player.release();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * buildDigitSequence only produces 0 to 9; the default branch maps any other value to the 0
	 * tone.
	 */
	private int dtmfResource(int number) {
		switch (number) {
		case 0:
			return R.raw.toktv_dtmf_0;
		case 1:
			return R.raw.toktv_dtmf_1;
		case 2:
			return R.raw.toktv_dtmf_2;
		case 3:
			return R.raw.toktv_dtmf_3;
		case 4:
			return R.raw.toktv_dtmf_4;
		case 5:
			return R.raw.toktv_dtmf_5;
		case 6:
			return R.raw.toktv_dtmf_6;
		case 7:
			return R.raw.toktv_dtmf_7;
		case 8:
			return R.raw.toktv_dtmf_8;
		case 9:
			return R.raw.toktv_dtmf_9;
		default:
			return R.raw.toktv_dtmf_0;
		}
	}
}
