package my.dialog;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;
import my.dropbox.StorageFile;

/**
 * Copies one source entry to one destination on outer.executor. Several of these run at once and
 * share outer.progressBytes, val$lastPublish and val$doneFlags, and each owns only slot val$index
 * of val$doneFlags.
 */
class StreamCopyTask implements Runnable {

    final TransferTask outer;

    final RemoteFile val$source;

    final StorageFile val$dest;

    final long[] val$lastPublish;

    final ArrayList val$movedSources;

    final boolean[] val$doneFlags;

    final int val$index;

    StreamCopyTask(TransferTask outer, RemoteFile remoteFile, StorageFile storageFile, long[] lastPublish, ArrayList movedSources, boolean[] doneFlags, int index) {
        this.outer = outer;
        val$source = remoteFile;
        val$dest = storageFile;
        val$lastPublish = lastPublish;
        val$movedSources = movedSources;
        val$doneFlags = doneFlags;
        val$index = index;
    }

    @Override
    public void run() {
        // The outer finally marks this worker done on every exit, including early returns and
        // cancellation.
        try {
            // 131072 = 128 × 1024, so reads happen in 128 KiB chunks.
            byte[] buffer = new byte[131072];
            // A directory source copies no data and adds 1 to the progress count.
            if (val$source.isDirectory2()) {
                if (!StorageFile.ensureDirectory(val$dest)) {
                    outer.resultCode[0] = PathUtils.RESULT_NO_PERMISSION;
                    return;
                }
                // This lock guards both progress slots and val$lastPublish across workers, so
                // progress is published at most once per 100 ms overall.
                synchronized (outer.progressBytes) {
                    outer.progressBytes[0] += 1;
                    if (SystemClock.uptimeMillis() - val$lastPublish[0] > 100) {
                        outer.publish(new Long[]{Long.valueOf(outer.progressBytes[0])});
                        val$lastPublish[0] = SystemClock.uptimeMillis();
                    }
                }
                // In mode 3 the directory is recorded in val$movedSources rather than deleted
                // here.
                if (outer.mode == 3) {
                    val$movedSources.add(val$source);
                }
                return;
            }
            // A file is never written over an existing directory.
            if (val$dest.exists() && val$dest.isDirectory()) {
                outer.resultCode[0] = PathUtils.RESULT_EXISTS;
                return;
            }
            if (!StorageFile.ensureDirectory((StorageFile) val$dest.getParent2())) {
                outer.resultCode[0] = PathUtils.RESULT_NO_PERMISSION;
                return;
            }
            long size = val$source.size();
            if (val$dest.exists()) {
                if (!outer.flag) {
                    // Existing file is kept: count its size as done
                    synchronized (outer.progressBytes) {
                        outer.progressBytes[0] += size;
                        if (SystemClock.uptimeMillis() - val$lastPublish[0] > 100) {
                            outer.publish(new Long[]{Long.valueOf(outer.progressBytes[0])});
                            val$lastPublish[0] = SystemClock.uptimeMillis();
                        }
                    }
                    return;
                }
                // Otherwise the existing file is removed and copied again.
                val$dest.delete();
            }
            if (size == 0) {
                // Empty source: just create the destination file
                try {
                    val$dest.openOutput().close();
                } catch (Exception e) {
                    return;
                }
                // Mode 3 moves: the empty source is deleted once the destination exists
                if (outer.mode == 3 && !val$source.delete()) {
                    if (outer.resultCode[0] != PathUtils.RESULT_CANCELLED) {
                        outer.resultCode[0] = PathUtils.RESULT_FAILED;
                    }
                }
                return;
            }
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                inputStream = val$source.openStream(0, -1);
                if (inputStream != null) {
                    outputStream = val$dest.openOutput();
                    if (outputStream == null) {
                        outer.resultCode[0] = PathUtils.RESULT_NO_PERMISSION;
                        return;
                    }
                    long copied = 0;
                    // Cancellation is checked before each read. The loop also stops at end of
                    // stream, or once size bytes are copied, so bytes past the reported size are
                    // not written.
                    while (outer.resultCode[0] != PathUtils.RESULT_CANCELLED && copied < size) {
                        int read = inputStream.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        copied += read;
                        synchronized (outer.progressBytes) {
                            // Slot 0 is overall progress, where directories count as 1. Slot 1
                            // counts only file bytes.
                            outer.progressBytes[0] += read;
                            outer.progressBytes[1] += read;
                            if (SystemClock.uptimeMillis() - val$lastPublish[0] > 100) {
                                outer.publish(new Long[]{Long.valueOf(outer.progressBytes[0])});
                                val$lastPublish[0] = SystemClock.uptimeMillis();
                            }
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.close();
                    // A stream that ends before size bytes leaves an incomplete copy.
                    if (copied < size && outer.resultCode[0] != PathUtils.RESULT_CANCELLED) {
                        val$dest.delete();
                        outer.resultCode[0] = PathUtils.RESULT_FAILED;
                        return;
                    }
                } else {
                    // No stream was opened. The result depends on whether the destination could be
                    // removed and on the source's flagSign status. A cancelled result is never
                    // overwritten.
                    if (val$dest.delete()) {
                        if ((val$source.getStatus() & StorageConstants.flagSign) != 0) {
                            if (outer.resultCode[0] != PathUtils.RESULT_CANCELLED) {
                                outer.resultCode[0] = PathUtils.RESULT_NOT_FOUND;
                            }
                        } else if (outer.resultCode[0] != PathUtils.RESULT_CANCELLED) {
                            outer.resultCode[0] = PathUtils.RESULT_FAILED;
                        }
                    } else if (outer.resultCode[0] != PathUtils.RESULT_CANCELLED) {
                        outer.resultCode[0] = PathUtils.RESULT_NO_PERMISSION;
                    }
                    return;
                }
            } catch (Exception e) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e2) {
                    }
                }
                // A partly written destination is removed.
                val$dest.delete();
                if (outer.resultCode[0] != PathUtils.RESULT_CANCELLED) {
                    outer.resultCode[0] = PathUtils.RESULT_FAILED;
                }
                return;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        // On cancellation, shutdownNow stops the other workers.
                        if (outer.resultCode[0] == PathUtils.RESULT_CANCELLED) {
                            val$dest.delete();
                            if (!outer.executor.isShutdown()) {
                                outer.executor.shutdownNow();
                            }
                            return;
                        }
                        // If the stream cannot be released, the copy counts as failed, even though
                        // every byte was written.
                        if (!val$source.releaseStream(inputStream)) {
                            val$dest.delete();
                            if (outer.resultCode[0] != PathUtils.RESULT_CANCELLED) {
                                outer.resultCode[0] = PathUtils.RESULT_FAILED;
                            }
                            if (!outer.executor.isShutdown()) {
                                outer.executor.shutdownNow();
                            }
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Cancellation may arrive after the loop ends, so the finished copy is discarded too.
            if (outer.resultCode[0] == PathUtils.RESULT_CANCELLED) {
                val$dest.delete();
                return;
            }
            // Mode 3 moves: the source is deleted after a successful copy
            if (outer.mode == 3 && !val$source.delete()) {
                if (outer.resultCode[0] != PathUtils.RESULT_CANCELLED) {
                    outer.resultCode[0] = PathUtils.RESULT_FAILED;
                }
            }
        } finally {
            // Mark this worker as done; shut the executor down once all workers are done
            synchronized (val$doneFlags) {
                val$doneFlags[val$index] = true;
                boolean allDone = true;
                for (boolean done : val$doneFlags) {
                    allDone &= done;
                }
                // The isShutdown check skips the call when cancellation already called
                // shutdownNow.
                if (allDone && !outer.executor.isShutdown()) {
                    outer.executor.shutdown();
                }
            }
        }
    }
}
