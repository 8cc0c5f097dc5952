/*
 * Shows every file in the opened file's folder, as listed by StorageRegistry, as an image page,
 * and copies each file into a local cache file before decoding it. The constructor finds the
 * opened file's index and starts a queue thread. That thread hands copy tasks to the executor,
 * starting at that index. getPreview and getFrameInfo decode a page once its cache file is ready;
 * otherwise they start a separate copy thread and return an empty frame. runningFiles, readyFiles
 * and pendingCallbacks are shared across these threads, and a failed copy sets errorState, which
 * stops further queueing.
 */
package my.dialog;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;
import neo.maruglobal.R;

public class FileImageSource implements ImageSource {

	/**
	 * Last failing state from a copy task, or STATE_CANCELLED after close; queuePages stops
	 * scheduling copies while it holds either.
	 */
	private int errorState;
	private File sourceFile;
	private boolean cancelled;
	private Activity activity;
	private int zoomWidth;
	private int zoomHeight;
	private int startIndex;
	private int entryCount;
	/**
	 * Set once queuePages reaches the last index of its order and shuts the pool down; after that
	 * restartLoading does nothing.
	 */
	private boolean stopped;
	/**
	 * Code reported by getPageCount: decodeFrame resets it to 0, a page still copying sets it to
	 * 7, and an out-of-memory error in fillRequest sets it to 5.
	 */
	private int loadState;
	private List<RemoteFile> entries;
	/**
	 * Cache files with a copy in progress; a second copy task for the same file returns at once.
	 */
	private Set runningFiles = Collections.synchronizedSet(new HashSet());
	/**
	 * Cache files known to be complete; isFileReady checks this set before looking at the disk.
	 */
	private Set readyFiles = Collections.synchronizedSet(new HashSet());
	/**
	 * Maps a page index to the Runnable from postWhenReady; the entry is removed and run on the UI
	 * thread when that page's copy succeeds.
	 */
	private Map pendingCallbacks = Collections.synchronizedMap(new HashMap());
	/**
	 * Smallest and largest offset from startIndex decoded so far; setSize gives the start values
	 * and getProgress reports them.
	 */
	int minDistance;
	int maxDistance;
	ThreadPoolExecutor executor;

	public FileImageSource(File source, Activity activity) {
		this.entries = StorageRegistry.listFiles(source.getParentFile(), activity);
		this.entryCount = this.entries.size();
		this.sourceFile = source;
		this.activity = activity;
		int animation= MainActivity.viewerMode;
		// If no name matches, startIndex stays 0 and queueing starts from the first entry.
		for(int i=0; i<entryCount; ++i) {
			if(this.entries.get(i).name().equals(source.getName())) {
				this.startIndex = i;
  				break;
			 }
		}
		this.executor = StorageRegistry.newExecutor(5, this.entryCount);
		(new Thread(this.createQueueTask(this.startIndex, this.executor))).start();
	}

	/**
	 * Example: five entries with start 2 give the order 2, 3, 4, 1, 0. pos stops both loops at
	 * entryCount, so each index appears once.
	 */
	private Runnable createQueueTask(final int start, final ThreadPoolExecutor pool) {
		return new Runnable() {
			@Override
			public void run() {
				// queue from the start entry to the end, then backwards to the first entry
				int[] order = new int[entryCount];
				int pos = 0;

				int cursor;
				for(cursor = start; cursor < entryCount && pos < entryCount; ++cursor, ++pos) {
					order[pos] = cursor;
				}

				if(start > 0) {
					for(cursor = start - 1; cursor >= 0 && pos < entryCount; --cursor, ++pos) {
						order[pos] = cursor;
					}
				}

				FileImageSource.this.queuePages(order, pool);
			}
		};
	}

	/**
	 * Copies one remote entry into target. On success it gives the file the remote modification
	 * time and marks it ready. key is the page index used to find a waiting postWhenReady
	 * callback.
	 */
	private Runnable createLoadTask(final int key, final RemoteFile remote, final File target) {
		return new Runnable() {

			@Override
			public void run() {
				int state = StorageRegistry.STATE_PENDING;
				long size = remote.size();

				// A zero-size entry only creates an empty file, which then counts as ready without
				// the remote being opened.
				if (size == 0L) {
					try {
						(new FileOutputStream(target)).close();
					} catch (Exception e) {
					}
				} else {
					OutputStream output = null;
					InputStream input = null;
					// The check and the add happen under the set's lock, so two threads cannot
					// both copy one target. This return comes before the try, so it skips the
					// finally and leaves runningFiles to the thread doing the copy.
					synchronized (FileImageSource.this.runningFiles) {
						if (FileImageSource.this.runningFiles.contains(target)) {
							return;
						}
						FileImageSource.this.runningFiles.add(target);
					}

					// copies the remote entry into the local cache file
					try {
						input = remote.openStream(0L, -1L);
						if (input == null) {
							// A null stream from a folder entry gives STATE_UNAVAILABLE, which the
							// check after the copy does not count as failure; any other null
							// stream gives STATE_FAILED.
							if ((remote.getStatus() & StorageConstants.kindFolder) != 0) {
								state = StorageRegistry.STATE_UNAVAILABLE;
							} else {
								state = StorageRegistry.STATE_FAILED;
							}
						} else {
							// Returning here still runs the finally block, which closes the stream
							// and clears runningFiles, but skips the readiness step at the end.
							if (!target.getParentFile().exists()) {
								return;
							}

							output = new FileOutputStream(target);
							// Copies in chunks of at most 128 KiB and never asks for more than the
							// bytes left. A size of 300000 asks for 131072, 131072, then 37856, or
							// for smaller pieces when a read returns less.
							byte[] buffer = new byte[131072];
							int offset = 0;
							int read = (int) Math.min(131072L, size - offset);

							while (state != StorageRegistry.STATE_CANCELLED && state != StorageRegistry.STATE_FAILED && read > 0) {
								read = input.read(buffer, 0, read);
								// A read of zero or less before size bytes have arrived marks the
								// copy as failed.
								if (read <= 0) {
									state = StorageRegistry.STATE_FAILED;
									break;
								}
								offset += read;
								output.write(buffer, 0, read);
								read = (int) Math.min(131072L, size - offset);
							}

							output.close();
						}
					} catch (Exception e) {
						if (output != null) {
							try {
								output.close();
							} catch (Exception ignored) {
							}
						}
						// Deletes the partly written file so no half copy stays in the cache.
						target.delete();
						if (state != StorageRegistry.STATE_CANCELLED) {
							state = StorageRegistry.STATE_FAILED;
						}
					} finally {
						if (input != null) {
							try {
								input.close();
								if (state == StorageRegistry.STATE_CANCELLED) {
									target.delete();
									return;
								}

								// releaseStream is given the stream after it was closed. A false result
								// drops the cache file.
								if (!remote.releaseStream(input)) {
									target.delete();
									if (state != StorageRegistry.STATE_CANCELLED) {
										state = StorageRegistry.STATE_FAILED;
									}
								}
							} catch (Exception ignored) {
							}
						}

						// Reached on every path that entered the try, so a later getPreview can
						// start a new copy of this file.
						FileImageSource.this.runningFiles.remove(target);
					}
				}

				if (state != StorageRegistry.STATE_CANCELLED && state != StorageRegistry.STATE_FAILED) {
					// Matching the remote's modification time lets the size and time check in
					// queuePages and isFileReady accept this file on later runs.
					target.setLastModified(remote.getLastModified());
					FileImageSource.this.readyFiles.add(target);
					// remove takes the callback out of the map, so each waiting Runnable runs at
					// most once.
					Runnable callback = (Runnable) FileImageSource.this.pendingCallbacks.remove(key);
					if (callback != null) {
						FileImageSource.this.activity.runOnUiThread(callback);
					}
					return;
				}

				// Recording the failure stops queuePages from scheduling further copies.
				FileImageSource.this.errorState = state;
				target.delete();
			}
		};
	}

	/**
	 * Example: with startIndex 10, index 7 lowers minDistance to -3 if it was above that.
	 */
	private ImageFrame loadPageFor(File file, int index) {
		this.minDistance = Math.min(this.minDistance, index - this.startIndex);
		this.maxDistance = Math.max(this.maxDistance, index - this.startIndex);
		return this.loadBitmap(file, this.zoomWidth, this.zoomHeight, MainActivity.resolution, false);
	}

	private ImageFrame loadBitmap(final File file, final int width, final int height, final int mode, boolean infoOnly) {
		try {
			final String ext = AppUtils.getFileExtensionLower(file.getName());
			BitmapLoader.PageDataSource source=new BitmapLoader.PageDataSource() {
				@Override
				public void clear() {
				}

				@Override
				public Object get() {
					try {
						// TIFF files, type 3, are handed over as the File itself. Other files get
						// a new 32 KiB buffered stream on each call, or null if opening fails.
						return this.getType() == 3 ? file : new BufferedInputStream(new FileInputStream(file), 32768);
					} catch (Exception e) {
						return null;
					}
				}

				@Override
				public String getExtension() {
					return ext;
				}

				@Override
				public String getName() {
					return file.getName();
				}

				@Override
				public int getType() {
					return ("tif".equals(ext) || "tiff".equals(ext))?3:0;
				}

				@Override
				public int size() {
					// max keeps the reported size from going below 0 when the long-to-int cast
					// wraps.
					return Math.max(0, (int) file.length());
				}
			};
			ImageFrame frame = BitmapLoader.decodeImage(source, width, height, mode, infoOnly);
			// Only JPEG frames get their orientation stored in sequence; getFrameInfo turns it
			// into degrees.
			if (ImageEnhancer.isJpegFile(frame.path)) {
				frame.sequence = ImageEnhancer.readOrientation(source);
			}
			return frame;
		} catch (final Throwable err) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils.sendErrorMail(activity, AppUtils.stackTraceToString(err), R.string.errormail_title);
				}
			});
			return new ImageSource.ImageFrame();
		}
	}

	/**
	 * Walks the order from createQueueTask. Files that already match the remote's size and time
	 * are marked ready, and the others get a copy task. Reaching the last index shuts the pool and
	 * sets stopped. Afterwards it waits up to 30 minutes for the pool, then closes the last entry
	 * visited unless restartLoading set cancelled.
	 */
	private void queuePages(int[] paths, ThreadPoolExecutor pool) {
		RemoteFile remote=null;
		for(int i : paths) {
			remote = this.entries.get(i);
			File file = remote.toLocalFile(this.activity);
			file.getParentFile().mkdirs();
			if(file.exists() && file.length() == remote.size() && file.lastModified() == remote.getLastModified()) {
				this.readyFiles.add(file);
				// The comparison is by value, but each index appears once in the order, so only
				// the last element falls through to the shutdown.
				if(i != paths[paths.length-1])
					continue;
			} else {
				// A failed or cancelled copy, or a pool already shut by close or restartLoading,
				// ends queueing without reaching the shutdown below.
				if(this.errorState == StorageRegistry.STATE_CANCELLED || this.errorState == StorageRegistry.STATE_FAILED || pool.isShutdown())
					break;
				pool.execute(this.createLoadTask(i, remote, file));
				if(i != paths[paths.length-1])
					continue;
			}
			pool.shutdown();
			this.stopped = true;
		}
		try {
			pool.awaitTermination(30L, TimeUnit.MINUTES);
		} catch (Exception e) {
		}
		// When cancelled is set, close is skipped and the flag is cleared.
		if (remote!=null && !cancelled)
			remote.close();
		if (cancelled) {
			cancelled = false;
  		}
	}

	/**
	 * A file counts as ready if readyFiles holds it, or if its length and modification time on
	 * disk equal the remote's.
	 */
	private boolean isFileReady(RemoteFile remote, File file) {
		boolean cached = this.readyFiles.contains(file);
		if(!cached && file.exists() && file.length() == remote.size() && file.lastModified() == remote.getLastModified()) {
			cached = true;
		}

		return cached;
	}

	/**
	 * Starts a copy thread outside the pool unless one is already running for this file. It
	 * returns an empty frame, and both its delay and loadState get 7.
	 */
	private ImageFrame startBackgroundLoad(int index, RemoteFile source, File target) {
		ImageFrame frame = new ImageFrame();
		if(!this.runningFiles.contains(target)) {
			(new Thread(this.createLoadTask(index, source, target))).start();
		}

		frame.delay = 7;
		this.loadState = 7;
		return frame;
	}

	@Override
	public int indexOf(ContentPage pos) {
		// A null position maps to index 0.
		return pos == null ? 0 : pos.index;
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(this.sourceFile);
	}

	@Override
	public ImageFrame decodeFrame(ContentPage position, int width, int height, int zoomLevel) {
		// Clearing loadState first means getPageCount reads 0 unless this decode finds the page
		// still copying.
		this.loadState = 0;
		this.zoomWidth = width;
		this.zoomHeight = height;
		ImageFrame frame = this.getPreview(position);
		BitmapLoader.prepareFrame(frame, this.getLoadedCount(), zoomLevel);
		return frame;
	}

	@Override
	public ContentPage positionAt(int index) {
		ContentPage pos = new ContentPage();
		pos.index = index;
		pos.total = this.entries.size();
		return pos;
	}

	@Override
	public void setSize(int min, int max) {
		this.minDistance = min;
		this.maxDistance = max;
	}

	/**
	 * Runs r once page i is ready. new Handler() binds to the calling thread's Looper, so the
	 * caller's thread must have one.
	 */
	public void postWhenReady(int i, final Runnable r) {
		RemoteFile remote = this.entries.get(i);
		File file = remote.toLocalFile(this.activity);
		if(this.isFileReady(remote, file)) {
			(new Handler()).postDelayed(r, 10L);
		} else {
			// Only one callback is kept per index; a second request before the copy finishes
			// replaces the first.
			this.pendingCallbacks.put(i, r);
		}
	}

	@Override
	public void fillRequest(FrameRequest req, int resolution, int quality, int zoomMode) {
		// When MainActivity.resolution is 0 or 3, the width is half the resolution. Otherwise the
		// width is the full resolution and the height is quality doubled. Example: 1080 and 1920
		// give 540 by 1920 in mode 0, and 1080 by 3840 in mode 1.
		int resolution1 = MainActivity.resolution;
		if(resolution1 != 0 && resolution1 != 3) {
			this.zoomWidth = resolution;
  			quality *= 2;
		} else {
			this.zoomWidth = resolution / 2;
		}

		this.zoomHeight = quality;
		try {
			// On the reload step, an unloaded request gets one frame at tailPosition and a loaded
			// one gets the tail and head pair. Otherwise zoomMode -1 to -4 picks the fill
			// direction and flag, and any other value leaves req unchanged.
			if(req.index == ImageViewView.reloadStep) {
				if(!req.loaded) {
					ImageFrame frame = this.getPreview(req.tailPosition);
					BitmapLoader.prepareFrame(frame, this.getLoadedCount(), zoomMode);
					req.setFrame(frame, req.targetPosition, req.tailPosition, req.ready);
				} else {
					BitmapLoader.fillPair(this, req, this.getPreview(req.tailPosition), this.getPreview(req.headPosition), req.targetPosition, req.tailPosition, req.headPosition);
				}
			} else if (zoomMode == -1) {
				BitmapLoader.fillForward(this, req, true);
			} else if (zoomMode == -2) {
				BitmapLoader.fillForward(this, req, false);
			} else if (zoomMode == -3) {
				BitmapLoader.fillBackward(this, req, true);
			} else if (zoomMode == -4) {
				BitmapLoader.fillBackward(this, req, false);
			}
		} catch (OutOfMemoryError e) {
			if(req.frame == null) {
				req.frame = new ImageFrame();
			}

			req.frame.delay = 5;
			this.loadState = 5;
		}
	}

	@Override
	public int getPageCount() {
		return this.loadState;
	}

	@Override
	public String getPageTitle(ContentPage pos) {
		return pos != null && pos.index >= 0 && pos.index < this.entries.size() ? this.entries.get(pos.index).name() : null;
	}

	@Override
	public ContentPage copyPosition(int index) {
		return null;
	}

	@Override
	public String getProgress() {
		// Example output: -3/4.
		return this.minDistance + "/" + this.maxDistance;
	}

	@Override
	public ImageFrame getFrameInfo(ContentPage position) {
		if(position == null) {
			return new ImageFrame();
		} else {
			int pageIndex = position.index;
			if(pageIndex >= 0 && pageIndex < this.entries.size()) {
				RemoteFile remote = this.entries.get(position.index);
				File file = remote.toLocalFile(this.activity);
				if(this.isFileReady(remote, file)) {
					ImageFrame frame = this.loadBitmap(file, 0, 0, 0, true);
					int rotation = ImageEnhancer.getRotationDegrees(frame.sequence);
					// For 90 or 270 degrees the width and height are swapped, so 4000 by 3000
					// becomes 3000 by 4000.
					if(rotation == 90 || rotation== 270) {
						int tmp = frame.width;
						frame.width = frame.height;
						frame.height = tmp;
					}

					return frame;
				} else {
					return this.startBackgroundLoad(position.index, remote, file);
				}
			} else {
				return new ImageFrame();
			}
		}
	}

	/**
	 * Runs only while the first queue is unfinished. It marks the old run cancelled, drops its
	 * queued copies, shuts its pool, and starts a new pool and queue from startIndex. Copies
	 * already running keep going.
	 */
	public void restartLoading(final int startIndex) {
		if(!this.stopped) {
			this.cancelled = true;
			ThreadPoolExecutor exec = this.executor;
			exec.getQueue().clear();
			exec.shutdown();
			this.executor = StorageRegistry.newExecutor(5, this.entryCount);
			(new Thread(this.createQueueTask(startIndex, this.executor))).start();
		}
	}

	@Override
	public void close() {
		// STATE_CANCELLED stops queuePages from adding copies; shutdown lets running copies
		// finish.
		this.errorState = StorageRegistry.STATE_CANCELLED;
		this.executor.shutdown();
	}

	@Override
	public ImageFrame getPreview(ContentPage pos) {
		if(pos == null) {
			return new ImageFrame();
		} else {
			int pageIndex = pos.index;
			if(pageIndex >= 0 && pageIndex < this.entries.size()) {
				RemoteFile remote = this.entries.get(pos.index);
				File file = remote.toLocalFile(this.activity);
				boolean ready = this.isFileReady(remote, file);
				// A ready page is decoded and widens the distance range; otherwise a copy starts
				// and an empty frame with delay 7 is returned.
				return ready ? this.loadPageFor(file, pos.index) : this.startBackgroundLoad(pos.index, remote, file);
			} else {
				return new ImageFrame();
			}
		}
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public ImageSource getDelegate() {
		return null;
	}

	@Override
	public int getLoadedCount() {
		// decodeFrame and fillRequest pass this fixed 1 to BitmapLoader.prepareFrame.
		return 1;
	}

	@Override
	public int getContentType() {
		return 100;
	}

	@Override
	public Context getContext() {
		return this.activity;
	}

	@Override
	public String getName() {
		return this.sourceFile.getName();
	}

	@Override
	public int getTotalCount() {
		// Returns the opened file's index, not the entry count; size gives the count.
		return this.startIndex;
	}

	@Override
	public int size() {
		return this.entryCount;
	}
}
