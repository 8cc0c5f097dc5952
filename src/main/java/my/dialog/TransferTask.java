/*
 * Runs a multi-item copy, move or download as an AsyncTask. doInBackground queues the workers,
 * waits, closes any network, cache or cloud source and, in mode 3, removes the emptied source
 * folders. onProgressUpdate and onPostExecute then update the status views on the UI thread. The
 * workers and this task share resultCode, progressBytes and the start time, with progressBytes
 * read under its own lock.
 */
package my.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.dropbox.RemoteFile;
import my.dropbox.FileFilter2;
import my.dropbox.StorageConstants;
import my.dropbox.StorageFile;

import neo.maruglobal.R;

/**
 * Queues one StreamCopyTask per source on executor, waits up to 30 minutes, then reports the
 * result. resultCode[0] holds the outcome and is checked after each item is queued.
 */
final class TransferTask extends AsyncTask<Dialog, Long, Integer>
    {

        /**
         * sources and destFiles run in parallel: item l goes to destFiles element l, so both lists
         * need the same size.
         */
        final List sources;
        final List destFiles;
        final ThreadPoolExecutor executor;
        final int resultCode[];
        /**
         * Mode 3 selects the move wording and the removal of emptied folders.
         */
        final int mode;
        final boolean flag;
        final boolean downloading;
        final TextView statusView;
        final TextView detailView;
        final long totalBytes;
        /**
         * Counts the progress bar in KiB, so byte totals beyond the int range (about 2 GiB) still
         * fit the int cast.
         */
        final boolean inKb;
        final NumberProgressBar progressBar;
        final Runnable onDone;
        final Activity activity;
        final long startTimeMillis[] = new long[1];
        /**
         * [0] is bytes done, shown against totalBytes; [1] feeds the rate, so 10,485,760 after
         * 5,000 ms gives 2,097,152 bytes per second.
         */
        final long progressBytes[] = new long[2];
        /**
         * Only the last network, cache or cloud source is kept, and it is closed once after the
         * wait.
         */
        final RemoteFile pendingArchive[] = new RemoteFile[1];

        TransferTask(List sources, List destFiles, ThreadPoolExecutor executor, int resultCode[], int mode, boolean flag, boolean downloading,
                     TextView statusView, TextView detailView, long totalBytes, boolean inKb, NumberProgressBar progressBar, Runnable onDone, Activity activity)
        {
            super();
            this.sources = sources;
            this.destFiles = destFiles;
            this.executor = executor;
            this.resultCode = resultCode;
            this.mode = mode;
            this.flag = flag;
            this.downloading = downloading;
            this.statusView = statusView;
            this.detailView = detailView;
            this.totalBytes = totalBytes;
            this.inKb = inKb;
            this.progressBar = progressBar;
            this.onDone = onDone;
            this.activity = activity;
        }

        @Override
        protected Integer doInBackground(Dialog... dialogs)
        {
            long totalFiles[] = new long[1];
            ArrayList movedDirs = new ArrayList();
            // totalFiles, movedDirs and done are shared with every worker; done has one slot per
            // source, indexed by l.
            boolean done[] = new boolean[sources.size()];
            // Taken before the first item is queued, so the rate covers the whole job.
            startTimeMillis[0] = SystemClock.uptimeMillis();
            for(int l = 0; l < sources.size(); l++)
            {
                RemoteFile source = (RemoteFile)sources.get(l);
                StorageFile target = (StorageFile)destFiles.get(l);
                if(source.type() == StorageConstants.kindNetwork || source.type() == StorageConstants.kindCache || source.type() == StorageConstants.kindCloud)
                    pendingArchive[0] = source;
                executor.execute(new StreamCopyTask(this, source, target, totalFiles, movedDirs, done, l));
                // Checked after each execute; a cancel stops further queuing and returns before
                // the wait and the cleanup.
                if(resultCode[0] == PathUtils.RESULT_CANCELLED)
                    return Integer.valueOf(PathUtils.RESULT_CANCELLED);
            }
            try
            {
                // Blocks up to 30 minutes; an interrupt or other exception marks failure unless
                // the job was already cancelled.
                executor.awaitTermination(30L, TimeUnit.MINUTES);
            }
            catch(Exception e)
            {
                if(resultCode[0] != PathUtils.RESULT_CANCELLED)
                    resultCode[0] = PathUtils.RESULT_FAILED;
            }
            // Sends one last update after the wait; onProgressUpdate reads progressBytes itself
            // and ignores the value passed.
            synchronized(progressBytes)
            {
                publishProgress(new Long[] {
                            Long.valueOf(progressBytes[0])
                        });
            }

            if(pendingArchive[0] != null)
                pendingArchive[0].close();
            if(resultCode[0] == PathUtils.RESULT_FAILED)
                return Integer.valueOf(PathUtils.RESULT_FAILED);
            if(resultCode[0] == PathUtils.RESULT_CANCELLED)
            {
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
                // progress is dismissed here.
                cancel(true);
                ProgressHelper.dismissAll();
                return Integer.valueOf(PathUtils.RESULT_CANCELLED);
            }
            if(mode == 3 && movedDirs.size() > 0)
            {
                // deepest paths first, so children are removed before their parents
                Collections.sort(movedDirs, new Comparator<RemoteFile>() {
                        @Override
                        public int compare(RemoteFile first, RemoteFile second)
                        {
                            // Depth is the count of "/"-separated parts: /a/b/c has 4 and /a/b has
                            // 3, so compare(/a/b, /a/b/c) returns 1 and /a/b/c sorts first.
                            int i = second.getAbsolutePath().split("/").length;
                            int j = first.getAbsolutePath().split("/").length;
                            return i - j;
                        }
                    });
                for(Iterator iterator = movedDirs.iterator(); iterator.hasNext();)
                {
                    RemoteFile dir = (RemoteFile)iterator.next();
                    // A folder counts only if it lists no entries and delete returns true; the
                    // first one that fails ends the job with RESULT_MOVE_FAILED and leaves the
                    // rest in place.
                    if(dir.listFiles2((FileFilter2)null).size() <= 0 && dir.delete())
                        continue;
                    resultCode[0] = PathUtils.RESULT_MOVE_FAILED;
                    return Integer.valueOf(resultCode[0]);
                }
            }

            resultCode[0] = PathUtils.RESULT_OK;
            return Integer.valueOf(resultCode[0]);
        }

        /**
         * Runs on the UI thread. When onDone is given, it is started on a new thread rather than
         * run here, except after an exception updating the views, where only progress is
         * dismissed.
         */
        @Override
        protected void onPostExecute(Integer integer)
        {
            if(integer.intValue() == PathUtils.RESULT_CANCELLED)
            {
                    ProgressHelper.dismissAll();
                    if(onDone != null)
                        (new Thread(onDone)).start();
            } else
            {
                // Each listed failure code gets its own text; any code not listed falls back to
                // err.
                if(integer.intValue() != PathUtils.RESULT_OK)
                {
                    try
                    {
                        if(integer.intValue() == PathUtils.RESULT_NOT_FOUND)
                            statusView.setText(R.string.notfound);
                        else
                        if(integer.intValue() == PathUtils.RESULT_NO_PERMISSION)
                            statusView.setText(R.string.noperm);
                        else
                        if(integer.intValue() == PathUtils.RESULT_EXISTS)
                            statusView.setText(R.string.sameexist4);
                        else
                        if(integer.intValue() == PathUtils.RESULT_MOVE_FAILED)
                            statusView.setText(R.string.movefail);
                        else
                            statusView.setText(R.string.err);
                        // The warning colour and the one-second delay keep the message readable
                        // before the dialogs close; new Handler() binds to this UI thread's
                        // looper.
                        statusView.setTextColor(activity.getResources().getColor(R.color.warn_text));
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                    ProgressHelper.dismissAll();
                            if(onDone != null)
                                    (new Thread(onDone)).start();
                            }
                        }, 1000L);
                        return;
                    }
                    catch(Exception exception1)
                    {
                        // A throwing view update sets RESULT_ERROR, which also silences
                        // onProgressUpdate, and only dismissAll runs below.
                        resultCode[0] = PathUtils.RESULT_ERROR;
                    }
                } else
                {
                    try
                    {
                        // The download-finished text goes to statusView, while the copy and move
                        // texts go to detailView.
                        if(downloading)
                            statusView.setText(R.string.downloadend);
                        else
                        if(mode == 3)
                            detailView.setText(R.string.moveend);
                        else
                            detailView.setText(R.string.copyend);
                        ProgressHelper.dismissAll();
                        if(onDone != null)
                            (new Thread(onDone)).start();
                        return;
                    }
                    catch(Exception exception)
                    {
                        resultCode[0] = PathUtils.RESULT_ERROR;
                    }
                }
                ProgressHelper.dismissAll();
            }
        }

        /** Lets the StreamCopyTask workers publish progress. */
        void publish(Long[] values)
        {
            // publishProgress is protected in AsyncTask, so workers in other classes call it
            // through this method.
            publishProgress(values);
        }

        /**
         * Runs on the UI thread; after RESULT_ERROR it does nothing, and any exception here sets
         * that code.
         */
        @Override
        protected void onProgressUpdate(Long... values)
        {
            if(resultCode[0] != PathUtils.RESULT_ERROR)
                try
                {
                    if(downloading)
                        statusView.setText(R.string.downloading);
                    else
                    if(mode == 3)
                        statusView.setText(R.string.moving);
                    else
                        statusView.setText(R.string.copying);
                    synchronized(progressBytes)
                    {
                        detailView.setText((new StringBuilder(String.valueOf(AppUtils.formatSize(progressBytes[0])))).append("/").append(AppUtils.formatSize(totalBytes)).append(" (").append(AppUtils.formatSize((progressBytes[1] * 1000L) / (SystemClock.uptimeMillis() - startTimeMillis[0]))).append("/s)").toString());
                        long currentValue;
                        // With inKb set, 3,145,728 bytes done gives a progress value of 3,072.
                        if(inKb){
                            currentValue = progressBytes[0] / 1024;
                        }
                        else{
                            currentValue = progressBytes[0];
                        }
                        progressBar.setProgress((int) currentValue);
                    }
                }
                catch(Exception exception)
                {
                    resultCode[0] = PathUtils.RESULT_ERROR;
                }
        }
    }
