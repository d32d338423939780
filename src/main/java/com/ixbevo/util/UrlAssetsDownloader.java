package com.ixbevo.util;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Downloading multiple UrlAssets
 * To start downloading, call the start method.
 * Use the on method to receive events
 */
public class UrlAssetsDownloader implements UrlAsset.UrlAssetDelegate, Listener<UrlAsset>
{
	private static final String TAG = "HKEJ";
	public static final String EventShouldUpdateUI = "issueDownloaderShouldUpdateUI";
	public static final String EventFinished = "issueDownloaderFinished";
	public static final String EventProgress = "issueDownloaderOnProgress";

	protected List<UrlAsset> downloadAssets;
	protected ScheduledThreadPoolExecutor executor; // the master executor for downloading the UrlAssets. It also indicate that downloading started
	protected final ProgressEstimator progressEstimator = new ProgressEstimator();
	protected long bytesExpected; // for progress and time estimation
	protected long bytesReceived; // for progress and time estimation
	protected boolean downloadFinished;
	protected boolean downloadFailed; // indicate that download failed
	protected boolean downloadCancelled;
	protected boolean destroyed;
	protected Exception lastError; // last error if any

	public final ListenerRefs<UrlAssetsDownloader> listeners = new ListenerRefs<UrlAssetsDownloader>();

	// Each asset calls in from its own download thread, so one at a time keeps the running total
	// whole and lets only the first to see every asset available finish the batch.
	@Override
	public synchronized void on(UrlAsset sender, Event event)
	{
		if (event.is(UrlAsset.EventProgress))
		{
			// notify of progress
			UrlAsset.ProgressInfo info = (UrlAsset.ProgressInfo) event.info;
			// Progress adds up deltas from every asset into a single running total across the
			// batch.
			bytesReceived += info.newArrival;
			progressEstimator.onReceive(info.newArrival, bytesReceived, bytesExpected);
			onProgress(info.newArrival, bytesReceived, bytesExpected);
		}
		else if (event.is(UrlAsset.EventDataAvailabilityChange))
		{
			// Only a lost availability that comes with an error counts as failure; without an
			// error it is treated as possible completion.
			if (!sender.isDataAvailable() && sender.getError() != null) // got an error
			{
				setDownloadFailed(sender.getError());
			}
			else if (!downloadFinished) // either update succeeded, or it is from local for the first time
			{
				checkFinished();
				if (downloadFinished)
				{
					onFinishDownload();
				}
			}
		}
	}

	public void setDownloadAssets(List<UrlAsset> assets)
	{
		if (downloadAssets != null)
		{
			for (UrlAsset asset : downloadAssets)
			{
				asset.listeners.remove(this);
				asset.delegate.setNull();
			}
		}
		downloadAssets = assets;
		if (downloadAssets != null)
		{
			for (UrlAsset asset : downloadAssets)
			{
				asset.listeners.addWeak(this);
				asset.delegate.setWeak(this);
			}
		}
	}

	public void clear()
	{
		cancel();
		try
		{
			if (downloadAssets != null)
			{
				for (UrlAsset asset : downloadAssets)
				{
					asset.clearLocalFile();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public float getProgress()
	{
		return progressEstimator.getProgress();
	}

	public String getEstimatedRemainingTimeDescription(int detailLevel)
	{
		return progressEstimator.getDescription(detailLevel);
	}

	public boolean start()
	{
		downloadCancelled = false;
		// Reset first so any earlier executor and downloads are stopped before a new run starts.
		reset();

		try
		{
			prepare();
			if (downloadAssets == null) throw new Exception("Nothing to download");
		}
		catch (Exception e)
		{
			lastError = e;
			downloadFailed = true;
			Log.e(TAG, "Error starting to download", e);
			reset();
			notifyUI(0);
			return false;
		}

		// then begin downloading
		// download start with a clean slate
		//
		clearErrors();
		// Assets already available locally mark the batch finished before any network work begins;
		// a batch that has to download is finished by on(), on the download threads.
		boolean finishedBeforeDownload = checkFinished();
		Log.i(TAG, "Preparing to download");
		checkProgress();
		progressEstimator.start();

		executor = new ScheduledThreadPoolExecutor(3);
		for (UrlAsset asset : downloadAssets)
		{
			asset.download(false, executor);
		}

		if (finishedBeforeDownload)
		{
			onFinishDownload();
		}

		// The task count stays 0 when every asset skipped downloading because its data was already
		// available, so the executor is torn down and false is returned.
		long activeCount = executor == null ? 0 : executor.getTaskCount();
		if (activeCount == 0)
		{
			reset();
		}

		// immediately notify of start
		notifyUI(0);

		return activeCount > 0;
	}

	/**
	 * Called in start, may be overriden
	 */
	protected void prepare() throws Exception
	{
	}

	private void clearErrors()
	{
		downloadFailed = false;
		lastError = null;

		if (downloadAssets == null) return;
		for (UrlAsset asset : downloadAssets)
		{
			asset.clearError();
		}
	}

	protected boolean checkFinished()
	{
		if (downloadAssets != null)
		{
			downloadFinished = true;
			for (UrlAsset asset : downloadAssets)
			{
				if (!asset.isDataAvailable())
				{
					downloadFinished = false;
					break;
				}
			}
		}
		else downloadFinished = true;
		return downloadFinished;
	}

	protected float checkProgress()
	{
		long received = 0;
		if (downloadAssets != null)
		{
			for (UrlAsset asset : downloadAssets)
			{
				received += asset.getDownloadedBytesLength();
			}
		}
		bytesReceived = received;
		progressEstimator.setProgress(bytesReceived, bytesExpected);
		return progressEstimator.getProgress();
	}

	protected void notifyUI(int delay)
	{
		if (destroyed) return;
		// Notifications are merged, so while one is pending, later requests and their delays are
		// dropped.
		if (!uiNotifier.isScheduled())
		{
			uiNotifier.postOnMainThreadDelayed(delay);
		}
	}

	private final DelayedRunnable uiNotifier = new DelayedRunnable()
	{
		@Override
		public void main()
		{
			shouldUpdateUI();
		}
	};

	protected void shouldUpdateUI()
	{
		listeners.fire(this, EventShouldUpdateUI, null);
	}

	protected void onProgress(long bytesSinceLastNotice, long totalOfBytes, long bytesExpected)
	{
		notifyUI(50);
		listeners.fire(this, EventProgress, null);
	}

	protected void onFinishDownload()
	{
		Log.i(TAG, this + " finished downloading");
		notifyUI(50);
	}

	protected void onFailedDownload()
	{
		Log.i(TAG, this + " failed to download");
		notifyUI(50);
		listeners.fire(this, EventFinished, lastError);
	}

	@Override
	public void urlAssetValidateData(UrlAsset urlAsset, Data data)
			throws Exception
	{
	}

	public void cancel()
	{
		if (isStarted())
		{
			// Marked cancelled only if a run was active; cancelling an idle downloader just
			// resets.
			downloadCancelled = true;
		}
		reset();
	}

	public void destroy()
	{
		destroyed = true;
		listeners.clear();
		cancel();
	}

	protected void reset()
	{
		progressEstimator.stop();

		if (downloadAssets != null)
		{
			for (UrlAsset asset : downloadAssets)
			{
				asset.cancelDownload();
			}
		}

		if (executor != null)
		{
			// shutdownNow interrupts running downloads; the executor is not reused and start
			// builds a new one.
			executor.shutdownNow();
			executor = null;
		}

		notifyUI(0);
	}

	public boolean isStarted()
	{
		return executor != null;
	}

	protected void setDownloadFailed(Exception error)
	{
		lastError = error;
		downloadFailed = true;
		// Reset happens before failure listeners fire, so they see the downloader already stopped.
		reset();
		onFailedDownload();
	}

	public boolean isDownloadFinished()
	{
		return downloadFinished;
	}

	public boolean isDownloadFailed()
	{
		return downloadFailed;
	}

	public boolean isCancelled()
	{
		return downloadCancelled;
	}

	public Exception getLastError()
	{
		return lastError;
	}

	public void setBytesExpected(long bytesExpected)
	{
		this.bytesExpected = bytesExpected;
	}

	public long getBytesExpected()
	{
		return bytesExpected;
	}
}
