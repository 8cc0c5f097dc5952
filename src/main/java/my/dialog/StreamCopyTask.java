/*
 * Copies one remote entry into local storage as one of several workers on outer.executor. Each
 * worker reports its outcome through the shared outer.resultCode[0] and its byte counts through
 * outer.progressBytes. A directory is only created and counted as one unit. A file is kept if it
 * already exists (unless outer.flag is set), created empty, or streamed in chunks, and the
 * destination is deleted on a short read, an error or cancellation. When outer.mode is 3 the
 * source is deleted or recorded in movedSources after its copy, and the last worker to fill its
 * doneFlags slot shuts the executor down.
 */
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
 * share outer.progressBytes, lastPublish and doneFlags, and each owns only slot index
 * of doneFlags.
 */
class StreamCopyTask implements Runnable {

    /**
     * Shared owner whose resultCode, progressBytes, mode, flag and executor are read and written
     * here; every worker checks resultCode[0], so a RESULT_CANCELLED set anywhere stops this copy
     * loop.
     */
    final TransferTask outer;

    final RemoteFile source;

    final StorageFile dest;

    /**
     * One-element array holding the uptimeMillis of the last publish; it is only read or written
     * while holding the outer.progressBytes lock.
     */
    final long[] lastPublish;

    /**
     * Receives only directory sources in mode 3; file sources are deleted directly instead.
     */
    final ArrayList movedSources;

    /**
     * One slot per worker, scanned in full under its own lock to decide when the executor may shut
     * down.
     */
    final boolean[] doneFlags;

    /**
     * Slot of doneFlags owned by this worker; it must be within the array's bounds for the final
     * block to mark completion.
     */
    final int index;

    StreamCopyTask(TransferTask outer, RemoteFile remoteFile, StorageFile storageFile, long[] lastPublish, ArrayList movedSources, boolean[] doneFlags, int index) {
        this.outer = outer;
        this.source = remoteFile;
        this.dest = storageFile;
        this.lastPublish = lastPublish;
        this.movedSources = movedSources;
        this.doneFlags = doneFlags;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            // Each read moves at most 128 KiB.
            byte[] buffer = new byte[131072];
            // Directory entries copy no bytes, so progressBytes[0] grows by one for them while
            // progressBytes[1] does not change.
            if (source.isDirectory2()) {
                if (!StorageFile.ensureDirectory(dest)) {
                    outer.resultCode[0] = PathUtils.RESULT_NO_PERMISSION;
                    return;
                }
                // This lock guards both progress slots and lastPublish across workers, so
                // progress is published at most once per 100 ms overall.
                synchronized (outer.progressBytes) {
                    outer.progressBytes[0] += 1;
                    if (SystemClock.uptimeMillis() - lastPublish[0] > 100) {
                        outer.publish(new Long[]{Long.valueOf(outer.progressBytes[0])});
                        lastPublish[0] = SystemClock.uptimeMillis();
                    }
                }
                // In mode 3 the directory is recorded in movedSources rather than deleted
                // here.
                if (outer.mode == 3) {
                    movedSources.add(source);
                }
                return;
            }
            // A directory already at the destination path blocks a file copy and gives
            // RESULT_EXISTS rather than being replaced.
            if (dest.exists() && dest.isDirectory()) {
                outer.resultCode[0] = PathUtils.RESULT_EXISTS;
                return;
            }
            // Parent folders are created first, so a file can land in a deeper path even when no
            // directory entry for that path came before it.
            if (!StorageFile.ensureDirectory((StorageFile) dest.getParent2())) {
                outer.resultCode[0] = PathUtils.RESULT_NO_PERMISSION;
                return;
            }
            long size = source.size();
            if (dest.exists()) {
                // With outer.flag false the existing file is kept; with it true the file is
                // deleted and copied again.
                if (!outer.flag) {
                    // Existing file is kept: count its size as done
                    synchronized (outer.progressBytes) {
                        // The whole size counts as done: a kept 5000-byte file adds 5000 to slot 0
                        // but nothing to slot 1, which only counts bytes actually read.
                        outer.progressBytes[0] += size;
                        if (SystemClock.uptimeMillis() - lastPublish[0] > 100) {
                            outer.publish(new Long[]{Long.valueOf(outer.progressBytes[0])});
                            lastPublish[0] = SystemClock.uptimeMillis();
                        }
                    }
                    return;
                }
                dest.delete();
            }
            // Zero-length sources never open a stream; if creating the empty file throws, the
            // worker returns without setting any result code.
            if (size == 0) {
                // Empty source: just create the destination file
                try {
                    dest.openOutput().close();
                } catch (Exception e) {
                    return;
                }
                // Mode 3 moves: the empty source is deleted once the destination exists
                if (outer.mode == 3 && !source.delete()) {
                    if (outer.resultCode[0] != PathUtils.RESULT_CANCELLED) {
                        outer.resultCode[0] = PathUtils.RESULT_FAILED;
                    }
                }
                return;
            }
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                // Offset 0 and length -1 ask for the whole stream; a null result is handled in the
                // else branch below.
                inputStream = source.openStream(0, -1);
                if (inputStream != null) {
                    outputStream = dest.openOutput();
                    if (outputStream == null) {
                        outer.resultCode[0] = PathUtils.RESULT_NO_PERMISSION;
                        return;
                    }
                    long copied = 0;
                    // The loop stops at size bytes, at end of stream, or once RESULT_CANCELLED is
                    // set; a 300000-byte file whose reads fill the buffer takes reads of 131072,
                    // 131072 and 37856 bytes.
                    while (outer.resultCode[0] != PathUtils.RESULT_CANCELLED && copied < size) {
                        int read = inputStream.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        copied += read;
                        synchronized (outer.progressBytes) {
                            outer.progressBytes[0] += read;
                            outer.progressBytes[1] += read;
                            if (SystemClock.uptimeMillis() - lastPublish[0] > 100) {
                                outer.publish(new Long[]{Long.valueOf(outer.progressBytes[0])});
                                lastPublish[0] = SystemClock.uptimeMillis();
                            }
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.close();
                    // A stream that ends before size bytes leaves an incomplete copy.
                    if (copied < size && outer.resultCode[0] != PathUtils.RESULT_CANCELLED) {
                        dest.delete();
                        outer.resultCode[0] = PathUtils.RESULT_FAILED;
                        return;
                    }
                } else {
                    // Without a stream the code sets RESULT_NOT_FOUND if dest.delete() succeeds
                    // and the source status has the flagSign bit, RESULT_FAILED if the delete
                    // succeeds without that bit, and RESULT_NO_PERMISSION if the delete fails.
                    if (dest.delete()) {
                        if ((source.getStatus() & StorageConstants.flagSign) != 0) {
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
                // An exception while opening, reading or writing closes the output and removes the
                // partial file, and records RESULT_FAILED unless a cancel is already recorded.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e2) {
                    }
                }
                dest.delete();
                if (outer.resultCode[0] != PathUtils.RESULT_CANCELLED) {
                    outer.resultCode[0] = PathUtils.RESULT_FAILED;
                }
                return;
            } finally {
                // Runs on every path on which a stream was opened, including the early return when
                // openOutput gives null.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        // On cancellation this worker removes its partial file and calls
                        // shutdownNow, which interrupts the other workers; the return ends run
                        // before the move step below.
                        if (outer.resultCode[0] == PathUtils.RESULT_CANCELLED) {
                            dest.delete();
                            if (!outer.executor.isShutdown()) {
                                outer.executor.shutdownNow();
                            }
                            return;
                        }
                        // A false result from releaseStream counts as a failed transfer: the copy
                        // is discarded and the remaining workers are stopped.
                        if (!source.releaseStream(inputStream)) {
                            dest.delete();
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
            // Checked again after the stream is released, because cancellation can be set while
            // the last chunk is being written.
            if (outer.resultCode[0] == PathUtils.RESULT_CANCELLED) {
                dest.delete();
                return;
            }
            // Mode 3 moves: the source is deleted after a successful copy
            if (outer.mode == 3 && !source.delete()) {
                if (outer.resultCode[0] != PathUtils.RESULT_CANCELLED) {
                    outer.resultCode[0] = PathUtils.RESULT_FAILED;
                }
            }
        } finally {
            // Mark this worker as done; shut the executor down once all workers are done
            synchronized (doneFlags) {
                // Setting the slot and scanning every slot under one lock means only the worker
                // that fills the last slot sees allDone; shutdown lets queued tasks finish, unlike
                // the shutdownNow used on cancel or release failure.
                doneFlags[index] = true;
                boolean allDone = true;
                for (boolean done : doneFlags) {
                    allDone &= done;
                }
                if (allDone && !outer.executor.isShutdown()) {
                    outer.executor.shutdown();
                }
            }
        }
    }
}
