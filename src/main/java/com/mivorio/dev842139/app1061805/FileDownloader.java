/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving each URL
 * to a file through DownloadHelper and reporting each stage as a local broadcast that carries the
 * request's own extras. A cancel is checked on the main thread in onStartCommand, where it is
 * matched against the running download by URL and timestamp and raises the shared cancelled flags.
 * The worker sees those flags through the progress callback and after the download returns. A
 * Wi-Fi lock is held for the length of each transfer.
 */
package com.mivorio.dev842139.app1061805;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file in the background and reports its state through local broadcasts.
 */

public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1061805.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev842139.app1061805.extra.FROM_URI";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app1061805.extra.TIMESTAMP";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app1061805.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app1061805.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app1061805.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app1061805.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app1061805.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app1061805.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1061805.extra.ERROR_MESSAGE";

	private static final String BROADCAST_PROGRESS = "com.mivorio.dev842139.app1061805.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app1061805.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app1061805.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app1061805.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1061805.FileDownloader.broadcast.ERROR";

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Raising both flags on destroy makes the progress callback report cancellation, so a
		// transfer still running is told to stop at its next progress report.
		cancelled = true;
		if (progressCallback != null) {
			progressCallback.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier download.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// The timestamps match when either is unset (0) or the cancel is not older than
				// the running download: with a running timestamp of 200, a cancel stamped 100 is
				// ignored, while 200 or 300 cancels.
				boolean cancelMatches = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A null URL cancels whatever is running, and an empty URL matches nothing; any
				// other URL must equal the running one and the timestamps must match.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelMatches)) {
					cancelled = true;
					if (progressCallback != null) {
						progressCallback.cancelled = true;
					}
					// The broadcast names the running download's URL, not the URL in the cancel
					// request, which may be null.
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}

		// Every intent, cancels included, is still passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel is handled in onStartCommand; queued behind a download, it has nothing left to do.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Kept in fields so that onStartCommand can match cancels against the request now running.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is on when the extra is absent.
		final boolean overwriteTarget = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteTarget, intent);
		// Cancellation is checked first because a cancelled transfer can still return a file; a
		// null file without a cancel means the error was already broadcast.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
		} else if (file != null) {
			broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
	}

	/**
	 * Helper method to perform the file downloading.
	 * 
	 * @param fromUri             The url of the file to download.
	 * @param toPath              The location to save the downloaded file. This can either be the full path to the file or
	 *                            just the parent directory. If the latter, the filename will be determined using the url. 
	 * @param acceptHeader        The valid mime types from the Accept header.
	 * @param unacceptableMimeTypes  The mime types that are not accepted.
	 * @param overwriteTarget     Whether to overwrite the saved file if it already exists.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwriteTarget, final Intent intent) {
		// If toPath is an existing directory, the file name is guessed from the URL; a null guess
		// throws IllegalArgumentException, which is not caught here.
		if (fromUri == null || toPath == null) {
			return null;
		}
		File file = new File(toPath);
		if (file.isDirectory()) {
			final String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName != null) {
				file = new File(file, fileName);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}
		// With overwriting off and the target already present, nothing is downloaded and the
		// existing file is returned, so onHandleIntent reports it as downloaded.
		if (overwriteTarget || !file.exists()) {
			final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wifiLock != null) {
					// Without reference counting, a single release frees the lock.
					wifiLock.setReferenceCounted(false);
					// A refused acquire is only logged, and the download goes on without the lock.
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				broadcastDownloading(fromUri, file.getAbsolutePath(), intent);
				// Each download gets a new callback holding a copy of the request intent; the
				// field lets onStartCommand and onDestroy reach it to cancel.
				progressCallback = new ProgressBroadcaster(fromUri, new Intent(intent));
				DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressCallback);
			} catch (IOException e) {
				e.printStackTrace();
				// The exception message becomes the error extra, and the null file tells
				// onHandleIntent not to report success.
				broadcastError(fromUri, e.getMessage(), intent);
				file = null;
			} finally {
				// Only a lock that was actually acquired is released.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return file;
	}

	/**
	 * Broadcasts the download progress.
	 */
	final class ProgressBroadcaster implements DownloadHelper.DownloadCallback {
		private String fromUri;
		private Intent originalIntent;
		/**
		 * Set on the main thread and read on the worker thread, hence volatile.
		 */
		volatile boolean cancelled;
		/**
		 * Stays zero until setTotalBytes is called.
		 */
		private long totalBytes;

		ProgressBroadcaster(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// Returns 5% of the total size with a floor of 2 MiB: 100,000,000 total bytes gives
			// 5,000,000, while 10,000,000 gives 500,000 and so the floor, 2,097,152. While the
			// total is still zero, the floor applies.
			final int min = 2 * 1024 * 1024;
			return Math.max((int) (totalBytes * 0.05), min);
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(final long progressBytes) {
			// Progress is no longer broadcast once cancelled, and the returned flag tells the
			// caller whether to stop.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}
	}

	ProgressBroadcaster progressCallback;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand reads
	 * them on the main thread.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Assigned in onCreate; every broadcast helper below sends through it.
	 */
	LocalBroadcastManager localBroadcastManager;
	private volatile boolean cancelled;

	private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// The request's extras are copied first so receivers can tell requests apart, and then
			// the progress values are written over them.
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(final String fromUri, final String toPath, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(final String fromUri, final String toPath, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		// EXTRA_TO_PATH is replaced with the resolved absolute path, which differs from the
		// requested one when a directory was given.
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		// The message may be a resource string or an exception message, and it can be null when
		// the exception had none.
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		localBroadcastManager.sendBroadcast(intent);
	}
}
