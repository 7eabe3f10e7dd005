/*
 * Stores response bodies as files in a subdirectory of the app cache directory and keeps a running
 * byte total of them. Each file starts with a header: a long write time, an int header count and
 * UTF key/value pairs. The body follows the header. openForWrite writes to a temp file, and its
 * close() swaps that file in as the key's cache file under the shared lock, updates the total and
 * may start a background trim. readEntry returns the parsed headers plus a stream positioned at
 * the body. It also records the file in inUseFiles, so a trim skips that file until the CacheEntry
 * is finalized.
 */
package tv.tok.realmadridchina.net;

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

import tv.tok.realmadridchina.util.Md5Util;
import tv.tok.realmadridchina.AppState;

class FileCache {

    /**
     * Guards currentSize, inUseFiles and cleanupThread, and makes the replace step in close()
     * atomic with respect to readEntry, remove and trims; CacheEntry.finalize also synchronizes on
     * it.
     */
    private final Object lock = new Object();
    private volatile File cacheDir;
    private volatile long maxSize;
    /**
     * Sum of lengths of the cache- files, counted once at construction and then adjusted by every
     * replace, remove and trim deletion; temp- files are not counted until renamed.
     */
    private volatile long currentSize;
    /**
     * Non-null only while a trim thread runs; trimCache starts a new thread only when this is
     * null, so at most one trim runs at a time.
     */
    private volatile Thread cleanupThread;
    /**
     * One element per CacheEntry handed out, so the same file can appear several times; each
     * finalize removes one occurrence, and the file stays protected until every entry for it is
     * gone.
     */
    private volatile List<File> inUseFiles;

    /**
     * If the directory is missing it is just created with a zero total; otherwise the existing
     * cache- files are summed, so sizes survive restarts.
     */
    FileCache(Context context, String cacheId, long maxSize) {
        this.cacheDir = new File(context.getCacheDir(), cacheId);
        this.maxSize = maxSize;
        this.currentSize = 0;
        this.cleanupThread = null;
        this.inUseFiles = new ArrayList<File>();

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        } else {
            File[] cacheFiles = cacheDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // Only regular files named cache-… count, so temp- files left by unfinished
                    // writes are neither counted nor trimmed.
                    return f.isFile() && f.getName().startsWith("cache-");
                }
            });

            if (cacheFiles != null) {
                for (File f : cacheFiles) {
                    this.currentSize += f.length();
                }
            }
        }
    }

    /**
     * Returns a stream already positioned after the header; the caller writes the body and must
     * close it, because nothing becomes visible to readEntry until close() publishes the temp
     * file.
     */
    OutputStream openForWrite(String cacheKey, Map<String, String> headers) throws IOException {

        final File cacheFile = new File(cacheDir, "cache-" + Md5Util.md5(cacheKey));
        // A random temp name lets two writers for the same key proceed in parallel; whichever
        // closes last leaves its file as the cache entry.
        final File tempFile = new File(cacheDir, "temp-" + UUID.randomUUID().toString().replaceAll("-", ""));

        FileOutputStream out = null;
        // One-element array so the anonymous subclass can see a flag that the catch block sets
        // after the subclass is created.
        final boolean[] failed = { false };

        try {
            out = new FileOutputStream(tempFile) {

                // Makes close() idempotent, so a second close does not repeat the rename or count
                // the size twice.
                private volatile boolean closed = false;

                @Override
                public void close() throws IOException {
                    if (!closed) {
                        closed = true;

                        super.close();

                        // A failed write discards only the temp file; any existing cache file for
                        // the key is left as it was.
                        if (failed[0]) {
                            tempFile.delete();
                            return;
                        }

                        // Example: old file 4000 bytes, new temp 6000, total 10000 → subtract 4000
                        // to 6000, then add 6000 to 12000, then rename.
                        synchronized (lock) {
                            if (cacheFile.exists()) {
                                currentSize -= cacheFile.length();
                                cacheFile.delete();
                            }

                            currentSize += tempFile.length();
                            tempFile.renameTo(cacheFile);

                            // Passing the new file keeps the trim from deleting the entry that was
                            // just written; lock is reentrant, so trimCache can lock again here.
                            trimCache(cacheFile);
                        }
                    }
                }
            };

            DataOutputStream dos = new DataOutputStream(out);

            // Header order here must match readEntryHeaders: long, int count, then key/value
            // pairs.
            dos.writeLong(System.currentTimeMillis());

            dos.writeInt(headers != null ? headers.size() : 0);

            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {

                    dos.writeUTF(header.getKey());
                    dos.writeUTF(header.getValue());
                }
            }

            // The caller gets the raw file stream, not dos; DataOutputStream passes writes
            // straight through, so the header bytes are already in out.
            return out;
        } catch (IOException e) {
            // If the header write fails, marking failed makes close() delete the temp file, and
            // the error is rethrown.
            if (out != null) {
                failed[0] = true;
                try {
                    out.close();
                } catch (Throwable t) {
                }
            }

            throw e;
        }
    }

    /**
     * Returns null when no file exists for the key; otherwise the caller owns the returned entry's
     * stream and must close it. If the header cannot be parsed, the stream is closed and the
     * IOException propagates.
     */
    FileCache.CacheEntry readEntry(String cacheKey) throws IOException {

        File cacheFile = new File(cacheDir, "cache-" + Md5Util.md5(cacheKey));

        synchronized (lock) {

            if (cacheFile.exists()) {
                FileCache.CacheEntry entry = null;
                inUseFiles.add(cacheFile);

                entry = new FileCache.CacheEntry();
                entry.key = cacheKey;
                entry.file = cacheFile;
                // Freshness in HttpClient comes from this file time, which touch() moves forward,
                // not from the timestamp stored in the header.
                entry.lastModified = cacheFile.lastModified();

                FileInputStream fis = null;

                try {
                    fis = new FileInputStream(cacheFile);
                    readEntryHeaders(entry, fis);
                    return entry;
                } catch (IOException e) {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Throwable t) {
                        }
                    }

                    throw e;
                }
            }
        }

        return null;
    }

    /**
     * A negative timestamp or count marks a corrupt file, and a truncated file ends in an
     * EOFException from DataInputStream. The stream is stored last, so an entry only gets a stream
     * once its whole header has been read; a repeated key keeps its later value.
     */
    private void readEntryHeaders(FileCache.CacheEntry entry, InputStream in) throws IOException {

        DataInputStream dis = new DataInputStream(in);

        long timestamp = dis.readLong();
        if (timestamp < 0) {
            throw new IOException("invalid timestamp value in cache file");
        }

        int headersCount = dis.readInt();
        if (headersCount < 0) {
            throw new IOException("invalid headers counter value in cache file");
        }

        Map<String, String> headers = new HashMap<String, String>();

        for (int i = 0; i < headersCount; i++) {
            headers.put(dis.readUTF(), dis.readUTF());
        }

        entry.timestamp = timestamp;
        entry.headers = headers;
        entry.stream = in;
    }

    /**
     * Does nothing when the file is missing, and deletes it even when a CacheEntry still
     * references it.
     */
    void remove(String cacheKey) {

        File cacheFile = new File(cacheDir, "cache-" + Md5Util.md5(cacheKey));

        synchronized (lock) {
            if (cacheFile.exists()) {
                currentSize -= cacheFile.length();
                cacheFile.delete();
            }
        }
    }

    /**
     * Starts a trim only when the total exceeds maxSize and no trim is running. The thread deletes
     * files from oldest to newest by modification time, skipping in-use files and preservedFile.
     * It stops once the total is at or below 75% of maxSize; with a 30 MB limit, deletion stops at
     * 22.5 MB or less.
     */
    private void trimCache(File preservedFile) {

        synchronized (lock) {
            if ((currentSize > maxSize) && (cleanupThread == null)) {

                AppState.logDebug("RMC.FileCache", "CHECK CACHE SIZE");

                cleanupThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        long startTime = SystemClock.elapsedRealtime();

                        File[] cacheFiles = cacheDir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File f) {
                                return f.isFile() && f.getName().startsWith("cache-");
                            }
                        });

                        if (cacheFiles != null) {
                            // Sorting cache files by modification time, from oldest to newest
                            for (int i = 0; i < (cacheFiles.length - 1); i++) {
                                // Selection sort: each pass finds the oldest remaining file and
                                // swaps it into position i.
                                int swapIdx = i;

                                for (int j = i + 1; j < cacheFiles.length; j++) {
                                    if (cacheFiles[j].lastModified() < cacheFiles[swapIdx].lastModified()) {
                                        swapIdx = j;
                                    }
                                }

                                if (swapIdx != i) {
                                    File f = cacheFiles[i];
                                    cacheFiles[i] = cacheFiles[swapIdx];
                                    cacheFiles[swapIdx] = f;
                                }
                            }

                            // Snapshot used only to report the bytes erased in the log line below.
                            long initialSize = currentSize;
                            int filesCount = 0;

                            for (File f : cacheFiles) {
                                synchronized (lock) {
                                    // Are we permitted to remove this file?
                                    if (inUseFiles.contains(f)) continue;
                                }

                                // Checking if file must be preserved
                                if ((preservedFile != null) && (preservedFile.equals(f))) continue;

                                // Length is read before deleting, since a deleted file reports 0.
                                long s = f.length();

                                // A file that cannot be deleted is skipped without touching the
                                // count or the total.
                                if (f.delete()) {
                                    // Successfully deleted
                                    filesCount++;
                                    synchronized (lock) {
                                        currentSize -= s;
                                    }

                                    // The 75% floor leaves headroom, so the next few writes do not
                                    // immediately trigger another trim.
                                    if (currentSize > (maxSize * 0.75f)) continue;
                                    else break;
                                }
                            }

                            AppState.logDebug("RMC.FileCache",
                                    ("CACHE CLEANED IN " + (SystemClock.elapsedRealtime() - startTime) + " MS; "
                                            + "" + cacheFiles.length + " FILES INSPECTED; "
                                            + "" + filesCount + " FILES DELETED; "
                                            + "" + (initialSize - currentSize) + " BYTES ERASED."));
                        }

                        // Cleared under the lock even when listing failed, so a later close() can
                        // start a new trim.
                        synchronized (lock) {
                            cleanupThread = null;
                        }
                    }
                });

                cleanupThread.start();
            }
        }
    }

    /**
     * Filled in by readEntry and readEntryHeaders; HttpClient only reads it through the getters
     * and touch().
     */
    class CacheEntry {

        private String key;
        private File file;
        private long timestamp;
        private long lastModified;
        private Map<String, String> headers;
        private InputStream stream;

        long getLastModified() {
            return this.lastModified;
        }

        Map<String, String> getHeaders() {
            return this.headers;
        }

        InputStream getStream() {
            return this.stream;
        }

        /**
         * Moves both the field and the file time to now, so the entry counts as fresh for another
         * maxAgeMs and is the last to be trimmed.
         */
        void touch() {
            this.lastModified = System.currentTimeMillis();
            this.file.setLastModified(this.lastModified);
        }

        /**
         * Releases this entry's claim in inUseFiles when the object is garbage-collected, so the
         * file stays protected from trims for as long as the entry object lives, regardless of
         * whether its stream is closed.
         */
        @Override
        protected void finalize() throws Throwable {

            super.finalize();

            synchronized (FileCache.this.lock) {
                if (this.file != null)
                    FileCache.this.inUseFiles.remove(this.file);
            }
        }
    }
}
