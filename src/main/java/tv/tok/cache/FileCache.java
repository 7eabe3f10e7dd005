/*
 * Stores keyed byte blobs as files under the app cache directory; each file is named from a hash
 * of its key and holds a timestamp, a string header map and then the caller's payload. edit
 * returns a stream onto a temporary file, and that file is renamed over the entry only when the
 * stream is closed. get returns an Entry whose stream is already positioned past the header. A
 * running byte total, guarded by lock, is updated on each replace and removal; when it exceeds the
 * limit, one background thread deletes the oldest entries until the total falls to 75% of the
 * limit, skipping files still held by an Entry.
 */
package tv.tok.cache;

import android.content.Context;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.tok.TokTvConfig;
import tv.tok.util.HashUtils;

public class FileCache {

	private static final String LOG_TAG = TokTvConfig.logTagPrefix + ".FileCache";

	/**
	 * Guards size, cleaner and openEntries, and serializes replacing, deleting and opening entry
	 * files.
	 */
	private final Object lock = new Object();

	private volatile File dir;
	private volatile long maxSize;
	/**
	 * Counts only the bytes of cache- files; a temp file being written is not counted until it is
	 * renamed in.
	 */
	private volatile long size;
	private volatile Thread cleaner;
	/**
	 * Entry files handed out by get; the cleaner skips any file in this list.
	 */
	private volatile List<File> openEntries;

	public FileCache(Context context, String dirName, long maxSize) {
		dir = new File(context.getCacheDir(), dirName);
		this.maxSize = maxSize;
		size = 0L;
		cleaner = null;
		openEntries = new ArrayList<File>();
		if (!dir.exists()) {
			dir.mkdirs();
		} else {
			// calculate initial size
			File[] files = dir.listFiles(new FileFilter() {
				public boolean accept(File file) {
					// Only finished entries count here, so a leftover temp- file from an
					// interrupted write is ignored.
					return file.isFile() && file.getName().startsWith("cache-");
				}
			});
			if (files != null) {
				for (File file : files) {
					size += file.length();
				}
			}
		}
	}

	public OutputStream edit(final String key, Map<String, String> headers) throws IOException {
		final File file = new File(dir, "cache-" + HashUtils.hash(key));
		// The random name keeps concurrent edits of the same key from writing into one file.
		final File temp = new File(dir, "temp-" + UUID.randomUUID().toString().replaceAll("-", ""));
		FileOutputStream stream = null;
		// An array, so the anonymous stream can see a flag that is set after the stream was
		// created.
		final boolean[] failed = { false };
		try {
			stream = new FileOutputStream(temp) {
				volatile boolean closed = false;

				public void close() throws IOException {
					if (!closed) {
						closed = true;
						super.close();
						// Set only when writing the header failed: the partial temp file is
						// discarded and any existing entry is left untouched.
						if (failed[0]) {
							temp.delete();
							return;
						}
						// overwrite current file
						synchronized (lock) {
							// The old length is subtracted before the new one is added, so
							// replacing a 300-byte entry with a 500-byte one raises size by 200.
							if (file.exists()) {
								size -= file.length();
								file.delete();
							}
							size += temp.length();
							temp.renameTo(file);
							checkSize(file);
						}
					}
				}
			};
			DataOutputStream out = new DataOutputStream(stream);
			// Header layout, read back by readHeader: a long write time, an int header count, then
			// UTF key/value pairs; the caller's payload follows.
			out.writeLong(System.currentTimeMillis());
			if (headers != null) {
				out.writeInt(headers.size());
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					out.writeUTF(entry.getKey());
					out.writeUTF(entry.getValue());
				}
			} else {
				out.writeInt(0);
			}
			// The caller must close this stream for the entry to appear; until then get still
			// returns the previous version.
			return stream;
		} catch (IOException e) {
			failed[0] = true;
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable e0) {
				}
			}
			throw e;
		}
	}

	/**
	 * Returns null when no entry exists for key; otherwise the entry's stream is open and
	 * positioned at the payload, and closing it is left to the caller.
	 */
	public Entry get(String key) throws IOException {
		File file = new File(dir, "cache-" + HashUtils.hash(key));
		Entry entry = null;
		synchronized (lock) {
			if (file.exists()) {
				openEntries.add(file);
				entry = new Entry();
				entry.key = key;
				entry.file = file;
				entry.lastModified = file.lastModified();
				FileInputStream stream = null;
				try {
					stream = new FileInputStream(file);
					readHeader(entry, stream);
				} catch (IOException e) {
					if (stream != null) {
						try {
							stream.close();
						} catch (Throwable e0) {
						}
					}
					throw e;
				}
			}
		}
		return entry;
	}

	/**
	 * Rejects a negative timestamp or header count as corruption; a truncated file shows up as an
	 * EOFException from DataInputStream.
	 */
	private void readHeader(Entry entry, InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		long timestamp = in.readLong();
		if (timestamp < 0) {
			throw new IOException("invalid timestamp value in cache file");
		}
		int count = in.readInt();
		if (count < 0) {
			throw new IOException("invalid headers counter value in cache file");
		}
		Map<String, String> headers = new HashMap<String, String>();
		for (int i = 0; i < count; ++i) {
			headers.put(in.readUTF(), in.readUTF());
		}
		entry.timestamp = timestamp;
		entry.headers = headers;
		entry.stream = stream;
	}

	public void remove(String key) {
		File file = new File(dir, "cache-" + HashUtils.hash(key));
		synchronized (lock) {
			if (file.exists()) {
				size -= file.length();
				file.delete();
			}
		}
	}

	/**
	 * Starts at most one cleaner at a time; calls made while it runs do nothing, and the thread
	 * sets cleaner back to null when it finishes.
	 */
	private void checkSize(final File curFile) {
		synchronized (lock) {
			if (size > maxSize && cleaner == null) {
				TokTvConfig.logDebug(LOG_TAG, "CHECK CACHE SIZE");
				cleaner = new Thread(new Runnable() {
					@Override
					public void run() {
						long startTime = SystemClock.elapsedRealtime();
						// order files in the cache directory by last modified date
						File[] files = dir.listFiles(new FileFilter() {
							public boolean accept(File file) {
								return file.isFile() && file.getName().startsWith("cache-");
							}
						});
						if (files != null) {
							// Selection sort by lastModified, oldest first, so deletion starts
							// with the entries least recently written or touched.
							for (int i = 0; i < files.length - 1; ++i) {
								int mostRecent = i;
								for (int j = i + 1; j < files.length; ++j) {
									if (files[j].lastModified() < files[mostRecent].lastModified()) {
										mostRecent = j;
									}
								}
								if (mostRecent != i) {
									File tmpFile = files[i];
									files[i] = files[mostRecent];
									files[mostRecent] = tmpFile;
								}
							}
							// delete the least used files until cache size is <= 75% of max size
							int deletedFilesCounter = 0;
							long sizeBefore = size;
							for (File file : files) {
								synchronized (lock) {
									if (openEntries.contains(file)) {
										continue;
									}
								}
								// Never deletes the file whose write started this pass.
								if (curFile == null || !curFile.equals(file)) {
									synchronized (lock) {
										long fileSize = file.length();
										if (file.delete()) {
											++deletedFilesCounter;
											size -= fileSize;
											// With maxSize 1000, the loop stops as soon as size
											// drops to 750 or below, which leaves headroom before
											// the next cleanup.
											if (size <= maxSize * 0.75f) {
												break;
											}
										}
									}
								}
							}
							long endTime = SystemClock.elapsedRealtime();
							TokTvConfig.logDebug(LOG_TAG, "CACHE CLEANED IN " + (endTime - startTime) + " MS; " + files.length + " FILES INSPECTED; " + deletedFilesCounter + " FILES DELETED; " + (sizeBefore - size) + " BYTES ERASED.");
						}
						synchronized (lock) {
							cleaner = null;
						}
					}
				});
				cleaner.start();
			}
		}
	}

	public class Entry {

		private String key;
		private File file;
		private long timestamp;
		private long lastModified;
		private Map<String, String> headers;
		private InputStream stream;

		public long getLastModified() {
			return lastModified;
		}

		public Map<String, String> getHeaders() {
			return headers;
		}

		public InputStream getStream() {
			return stream;
		}

		/**
		 * Moves this entry later in the cleaner's oldest-first order, delaying its deletion.
		 */
		public void touch() {
			lastModified = System.currentTimeMillis();
			file.setLastModified(lastModified);
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			// The file leaves openEntries only when the garbage collector finalizes this Entry, so
			// it stays protected from the cleaner while the Entry is reachable.
			synchronized (lock) {
				if (file != null) {
					openEntries.remove(file);
				}
			}
		}
	}
}
