/*
 * Carries a transfer request across threads. run may be called from any thread and posts a
 * TransferStrategyRunnable to the activity's UI thread, which reads these fields to pick a
 * parallel or a sequential task.
 */
package my.dialog;

import android.app.Activity;

import java.util.List;

final class RunOnUiThreadRunnable
	implements Runnable
{

	final Activity activity;
	final List sources;
	final long totalBytes;
	final List destFiles;
	final int mode;
	final boolean isMove;
	final Runnable onDone;

	RunOnUiThreadRunnable(Activity activity, List sources, long totalBytes, List destFiles, int mode, boolean isMove, Runnable onDone)
	{
		this.activity = activity;
		this.sources = sources;
		this.totalBytes = totalBytes;
		this.destFiles = destFiles;
		this.mode = mode;
		this.isMove = isMove;
		this.onDone = onDone;
	}

	public void run()
	{
		activity.runOnUiThread((new TransferStrategyRunnable(this)));
	}
}
