package com.ixbevo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;

/**
 * An asset from some url. Can also carry some http response headers.
 * Can load 'asset' data (content), held in memory or in a local file.
 */
public class UrlAsset implements Downloader.DownloaderDelegate
{
	private static final String TAG = "HKEJ";

	public static final String  EventDataAvailabilityChange = "EventDataAvailabilityChange";
	/**
	 * HTTP HEAD response is received.
	 */
	public static final String  EventHead = "EventHead";
	public static final String  EventProgress               = "EventProgress";

	public static int     MaxRetry      = 3;
	public static long    MaxRetryDelay = 20 * 1000;
	public static long    MinRetryDelay = 1000;

	protected String                  method;
	protected URL                     url;
	protected List<NameValuePair>     parameters;
	protected File                    backupFile;
	protected Object                  model;

	protected Date                    lastRefreshDate;

	protected boolean                 dataAvailable;

	protected int errorCount; // count errors

	protected Exception error; // last error if any

	private static ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

	/**
	 * Create and prepare the UrlAsset for later loading, without a backup file.
	 *
	 * @param delegate
	 * @param url
	 * @param localFile
	 * @return
	 */
	public static UrlAsset createWithUrlAndLocalFile(UrlAssetDelegate delegate, URL url, File localFile)
	{
		return new UrlAsset(delegate, url, localFile, null);
	}

	/**
	 * Create and prepare the UrlAsset for later loading, with an explicit backup file. The
	 * backup file and the local file can be the same (the actual file)
	 *
	 * @param delegate
	 * @param url
	 * @param localFile
	 * @param backupFile
	 * @return
	 */
	public static UrlAsset createWithUrlAndLocalFile(UrlAssetDelegate delegate, URL url, File localFile, File backupFile)
	{
		return new UrlAsset(delegate, url, localFile, backupFile);
	}

	public static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor()
	{
		/* Double check if static executor was already created */
		if (scheduledThreadPoolExecutor == null)
		{
			/*
			 * Synchronize only when there is no executor (double check),
			 * otherwise the thread will need to wait unnecessarily.
			 * Create this only once.
			 */
			synchronized (UrlAsset.class)
			{
				/*
	             * Need to check again, just in case there are concurrent threads calling this,
	             * i.e. they might call before the executor is assigned by the previous thread.
	             */
				if (scheduledThreadPoolExecutor == null)
				{
					scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
					// A cancelled refresh leaves the queue at once, and with it the asset it holds.
					scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
				}
			}
		}

		return scheduledThreadPoolExecutor;
	}

	public UrlAsset()
	{
	}

	/**
	 * Prepare the UrlAsset for later loading.
	 *
	 * @param url
	 * @param localFile the download target, can be null (= in memory)
	 * @param backupFile
	 */
	public UrlAsset(UrlAssetDelegate delegate, URL url, File localFile, File backupFile)
	{
		// The delegate is held weakly, so the asset never keeps its delegate alive; once it is
		// collected, validation is simply skipped.
		this.delegate.setWeak(delegate);
		setUrl(url);
		this.backupFile = backupFile;
		// The backup file is assigned before setLocalFile because setLocalFile ends in
		// detectDataAvailability, which also checks the backup file.
		setLocalFile(localFile);
	}

	/**
	 * @return null if not a local file else a File object the holds the local file
	 */
	public File getLocalFile()
	{
		return data.file;
	}

	/**
	 * Return a File for the data
	 * Might be empty if data is in memory, or point to the backup file, or the actual local file, or null!
	 */
	public File getDataFile()
	{
		if (data.inMemory())
		{
			return null;
		}
		if (data.onDisk())
		{
			return data.file;
		}
		if (backupFileExists())
		{
			return backupFile;
		}
		return null;
	}

	/**
	 * Set the local file for the data
	 */
	public void setLocalFile(File file)
	{
		data.setFile(file);

		if (file != null && file.isFile())
		{
			long lastModified = file.lastModified();
			// A lastModified of 0 means the time is unknown, so it leaves lastRefreshDate null and
			// the next interval check refreshes at once.
			lastRefreshDate = lastModified > 0 ? new Date(lastModified) : null;
		}
		else
			lastRefreshDate = null;

		detectDataAvailability();
	}

	public void setModel(Object model)
	{
		this.model = model;
	}

	public Object getModel()
	{
		return model;
	}

	/**
	 * Set a local file for backup use - when the file exists and has content,
	 * no download will even happen.
	 */
	public void setBackupFile(File backupFile)
	{
		this.backupFile = backupFile;

		detectDataAvailability();
	}

	/**
	 * Indicate if there is a file on disk to be used as the content
	 */
	public boolean localFileExists()
	{
		return data.onDisk();
	}

	/**
	 * Clear the local data file (the file itself is deleted too)
	 *
	 * @return false if delete failed
	 */
	public boolean clearLocalFile()
	{
		if (data.file == null) return true;
		if (data.file.isFile())
		{
			return data.file.delete();
		}
		return true;
	}

	/**
	 * Check if the backup file is available, if any
	 */
	public boolean backupFileExists()
	{
		return backupFile != null && backupFile.isFile();
	}

	/**
	 * Clear the error, if any
	 */
	public void clearError()
	{
		errorCount = 0;
		error = null;

		cancelRetry();
	}

	/**
	 * Synchronously determine if the whole document exists and is available. Based on if there is There is local data
	 * in memory,
	 * on disk, or there is a backup file
	 *
	 * @return dataAvailable
	 */
	public boolean detectDataAvailability()
	{
		boolean newDataAvailable = data.hasContent() || backupFileExists();

		setDataAvailable(newDataAvailable);

		return newDataAvailable;
	}

	/**
	 * Set the assume/stated flag to if the whole document exists and is available. There is local data in memory,
	 * on disk, or there is a backup file
	 *
	 * @param availability flag
	 */
	private void setDataAvailable(boolean availability)
	{
		// After refresh sets dataInvalidated, the next availability result fires the event even
		// when unchanged, so listeners still hear when a refresh completes with the same state.
		if (dataInvalidated ||
		    this.dataAvailable != availability)
		{
			dataInvalidated = false;
			this.dataAvailable = availability;
			fireEvent(EventDataAvailabilityChange, availability);
		}
	}


	/**
	 * Indicate if the data is available.
	 *
	 * @return
	 */
	public boolean isDataAvailable()
	{
		return dataAvailable;
	}

	/**
	 * Always make a request to the server for the content specified by the
	 * url/method/params for this UrlAsset
	 */
	public void refresh(ThreadPoolExecutor executor)
	{
		cancelRetry();
		// Marks the data invalidated so the availability event fires once the download finishes,
		// even if availability did not change.
		dataInvalidated = true;
		lastRefreshDate = new Date();
		download(true, executor);
	}

	/**
	 * Do actual download using Downloader
	 *
	 * @param overrideIfNewer set to true to download even if data is already available
	 */
	public void download(boolean overrideIfNewer, ThreadPoolExecutor executor)
	{
		// Only one download runs at a time; a call while one is pending is ignored rather than
		// queued.
		if (downloader != null || url == null || executor == null) return;

		// With overrideIfNewer false, existing memory, disk or backup data skips the network
		// entirely.
		if (overrideIfNewer == false && detectDataAvailability()) return;

		// refresh the whole doc
		downloader = new Downloader(method,
		                            url,
		                            parameters,
		                            data);

		downloader.delegate.setWeak(this);
		executor.execute(downloader);
	}

	public boolean isDownloading()
	{
		return downloader != null;
	}

	public void cancelDownload()
	{
		if (downloader != null)
		{
			downloader.cancel();
			downloader = null;
		}
	}

	/**
	 * 刷新按照一定的間隔
	 */
	public synchronized void refreshAtInterval(final long interval, long initialDelay, final boolean authorizedRepeat, final ThreadPoolExecutor executor)
	{
		cancelScheduledRefresh();

		// determine initial delay to first fetch
		if (initialDelay < 0)
		{
			if (lastRefreshDate != null)
			{
				// Example: interval 60000, last refresh 45000 ms ago gives a first delay of 15000;
				// if 70000 ms ago the delay clamps to 0.
				long sinceLastRefresh = System.currentTimeMillis() - lastRefreshDate.getTime();
				long delay = interval - sinceLastRefresh;
				initialDelay = delay < 0 ? 0 : delay;
			}
			else
			{
				initialDelay = 0;
			}
		}

		// first check the thread pool
		ScheduledThreadPoolExecutor threadPool = getScheduledThreadPoolExecutor();
		// Leaves no stale task in the shared single-thread scheduler, which serves every UrlAsset.
		if (refreshTask != null)
		{
			threadPool.remove(refreshTask);
		}

		// prepare to schedule the refreshing of this listener
		refreshTask = new Runnable()
		{
			@Override
			public void run()
			{
				refresh(executor);
				// A one-shot task clears itself after running so cancelScheduledRefresh has
				// nothing left to remove.
				if (authorizedRepeat == false) refreshTask = null; // once and done
			}
		};

		if (authorizedRepeat)
		{
			Log.i(TAG, "Refreshing " + url + " at " + new Date(System.currentTimeMillis() + initialDelay) + " interval " + (interval / 1000) + "s");
			// scheduleWithFixedDelay measures the interval from the end of each run, so a slow
			// refresh call pushes later runs back.
			scheduledRefresh = threadPool.scheduleWithFixedDelay(refreshTask, initialDelay, interval, TimeUnit.MILLISECONDS);
		}
		else
		{
			Log.i(TAG, "Refreshing " + url + " at " + new Date(System.currentTimeMillis() + initialDelay));
			scheduledRefresh = threadPool.schedule(refreshTask,
			                                       initialDelay,
			                                       TimeUnit.MILLISECONDS);
		}
	}


	/**
	 * @param interval for refresh
	 */
	public void refreshIfTimeIntervalSinceLastRefreshExceeds(long interval, ThreadPoolExecutor executor)
	{
		if (lastRefreshDate == null || System.currentTimeMillis() - lastRefreshDate.getTime() > interval)
		{
			refresh(executor);
		}
		else
		{
			detectDataAvailability();
			if (!isDataAvailable())
			{
				refresh(executor);
			}
		}
	}

	public synchronized void cancelScheduledRefresh()
	{
		if (refreshTask != null)
		{
			Log.i(TAG, "Cancelling refresh " + url);
			// The executor queues a wrapper of refreshTask, which only its future can cancel.
			scheduledRefresh.cancel(false);
			refreshTask = null;
		}
	}

	/**
	 * 新建一個HEADER request
	 *
	 * @param executor 運行的executor
	 * @return 是否新建一個
	 */
	public boolean requestHead(ThreadPoolExecutor executor)
	{
		// Only one HEAD request at a time; the finish callback clears headRequest.
		if (headRequest != null) return false; // refused to head if pending
		if (url != null && executor != null)
		{
			headRequest = new Downloader(
					"HEAD",
					url,
					parameters,
					null);
			headRequest.delegate.setWeak(this);
			executor.execute(headRequest);

			return true;
		}
		return false;
	}

	/**
	 * 自己砍自己的retry task
	 */
	public void cancelRetry()
	{
		ThreadUtil.unpostOnMainThread(retryTask);
	}

	public void retry()
	{
		// Retries stop once errorCount passes MaxRetry; with MaxRetry 3, errorCount 4 ends
		// retrying.
		if (errorCount > MaxRetry) return;

		// The delay grows by 10% per retry within [MinRetryDelay, MaxRetryDelay]; starting from 0
		// it becomes 1000 ms, then 1100, 1210, and so on, up to 20000.
		retryDelay = (long) Math.max(MinRetryDelay, Math.min(MaxRetryDelay, retryDelay * 1.1));

		ThreadUtil.postOnMainThreadDelayed(retryTask, retryDelay);
	}

	public boolean isImage()
	{
		if (data.hasContent()) return data.isImage();
		else if (backupFileExists()) return ImageUtil.isImage(backupFile);
		else return false;
	}

	/**
	 * Get the memory image of the document.
	 *
	 * @return A bitmap in memory. This can be null.
	 */
	public Bitmap getImage()
	{
		try
		{
			Bitmap image = data.readImage();
			if (image != null) return image;
			if (backupFileExists())
			{
				return ImageUtil.decodeImage(backupFile, true);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to decode image", e);
		}
		return null;
	}

	public byte[] getImageData()
	{
		try
		{
			byte[] data = getData();
			// The bytes are returned only if they decode as a bitmap; null data or decoding
			// failures are swallowed and give null.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data,
			                                              0,
			                                              data.length);
			if (bitmap != null) return data;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public byte[] getData() throws IOException
	{
		if (data.inMemory())
		{
			return data.getBytes();
		}
		if (data.onDisk())
		{
			return IoUtil.read(data.file);
		}
		if (backupFileExists()) return IoUtil.read(backupFile);
		return null;
	}

	/**
	 * Directly set the bytes.
	 */
	public void setData(byte[] data)
	{
		this.data.setBytes(data);
		detectDataAvailability();
	}

	public void setImage(ImageView imageView)
	{
		if (imageView == null) return;
		File image = getDataFile();
		if (image != null)
		{
			// A file URI lets the view load from disk itself; the in-memory bitmap path is used
			// only when no file is available.
			imageView.setImageURI(Uri.fromFile(image));
		}
		else
		{
			Bitmap bitmap = getImage();
			imageView.setImageBitmap(bitmap);
		}
	}

	public InputStream getInputStream()
	{
		InputStream stream = data.getInputStream();
		if (stream == null && backupFileExists())
		{
			try
			{
				stream = new FileInputStream(backupFile);
			}
			catch (FileNotFoundException e)
			{
			}
		}
		return stream;
	}

	/**
	 * 拿到最新的request的response header
	 *
	 * @param key http header name
	 * @return 返回那個值或者null，如果都沒有
	 */
	public String getResponseHeader(String key)
	{
		if (responseHeaders == null) return null;
		List<String> value = responseHeaders.get(key);
		// With repeated headers, the last value wins.
		return value == null || value.size() == 0 ? null : value.get(value.size() - 1);
	}

	public long getLastModified()
	{
		String value = getResponseHeader("Last-Modified");
		if (value == null) return 0;
		// The formatter is created lazily with Locale.US so English day and month names in HTTP
		// dates parse on any device locale.
		if (httpDateFormatter == null)
		{
			synchronized (this)
			{
				httpDateFormatter = new SimpleDateFormat(
						"EEE, dd MMM yyyy HH:mm:ss zzz",
						Locale.US);
			}
		}
		try
		{
			// SimpleDateFormat keeps parsing state, so this shared instance must not be used by
			// several threads at once.
			return httpDateFormatter.parse(value).getTime();
		}
		catch (ParseException e)
		{
			Log.w(TAG, "Invalid last-modified header value: " + value);
			return 0;
		}
	}

	/**
	 * 這個downloader所抓到的東西
	 *
	 * @return bytes
	 */
	public long getDownloadedBytesLength()
	{
		if (downloader != null)
		{
			return downloader.getDownloadedBytesLength();
		}
		else
		{
			// When no download is running, this reports the length of data already held.
			return data.getContentLength();
		}
	}

	public IoUtil.HttpResponse getHeadResponse()
	{
		return headResponse;
	}

	public void destroy()
	{
		delegate.setNull();
		listeners.clear();
		cancelScheduledRefresh();
		cancelDownload();
	}

	/*****************************************************
	 * Downloader delegate
	 *****************************************************/
	@Override
	public void downloaderDidFinish(Downloader downloader)
	{
		// Callbacks from a download that was cancelled and replaced are ignored, because the
		// reference no longer matches.
		if (this.downloader == downloader)
		{
			this.downloader = null;

			responseHeaders = downloader.getResponseHeaders();

			boolean success = downloader.isSuccessful();

			// A cancelled download leaves error and availability unchanged so a cancel is not
			// reported as a failure.
			if (!downloader.isCancelled())
			{
				error = downloader.getError();
				if (!success) errorCount++;

				setDataAvailable(success);
			}
		}
		else if (headRequest == downloader)
		{
			// 沒什麼需要檢查
			headRequest = null;
			responseHeaders = downloader.getResponseHeaders();
			headResponse = downloader.getResponse();
			fireEvent(EventHead, headResponse);
		}
	}

	@Override
	public void downloaderValidateData(Downloader downloader, Data data) throws Exception
	{
		if (this.downloader == downloader)
		{
			UrlAssetDelegate delegate = getDelegate();
			if (delegate != null)
			{
				delegate.urlAssetValidateData(this, data);
			}
		}
	}

	@Override
	public void downloaderOnProgress(Downloader downloader, final long newArrival, long totalTransferred, long contentLength)
	{
		if (downloader == this.downloader)
		{
			// One ProgressInfo object is reused for every event; listeners must copy the values to
			// keep them.
			ProgressInfo info = progressInfo;
			info.newArrival = newArrival;
			info.totalTransferred = totalTransferred;
			info.contentLength = contentLength;

			fireEvent(EventProgress, info);
		}
	}

	public UrlAssetDelegate getDelegate()
	{
		return delegate.get();
	}

	/*****************************************************
	 * Protected methods, members and Utilities
	 *****************************************************/
	// the data storage
	protected final Data data = new Data();
	// whether data is being invalidated
	private boolean dataInvalidated = false;
	// http date formatter, lazy initialization only whenever last modified is needed
	private SimpleDateFormat httpDateFormatter;
	// http response headers from the last request
	protected Map<String, List<String>> responseHeaders;
	// http response from the HEAD request
	protected IoUtil.HttpResponse headResponse;
	// the delegate for this UrlAsset
	public final Ref<UrlAssetDelegate> delegate = new Ref<UrlAssetDelegate>();
	// listeners for the events of this UrlAsset
	public final ListenerRefs<UrlAsset> listeners = new ListenerRefs<UrlAsset>();
	private final ProgressInfo progressInfo = new ProgressInfo();
	// the GET request downloader
	protected Downloader downloader;
	// the HEAD request downloader
	protected Downloader headRequest;
	// current delay before retry
	protected long retryDelay;
	// retry task
	protected Runnable retryTask = new Runnable()
	{
		@Override
		public void run()
		{
			refresh(ThreadUtil.getDownloadExecutor());
		}
	};
	// scheduled refresh task
	protected Runnable refreshTask;
	// the scheduler's handle of refreshTask, to cancel it
	protected ScheduledFuture<?> scheduledRefresh;

	protected void fireEvent(String eventName, Object data)
	{
		listeners.fire(this,
		               eventName,
		               data);
	}


	public String which()
	{
		if (data.inMemory()) return "memory";
		if (data.onDisk()) return data.file.toString();
		if (backupFileExists()) return backupFile.toString();
		if (url != null) return url.toString();
		return "null";
	}

	/**
	 * This is the interface for the delegate of UrlAsset implementations
	 */
	public static interface UrlAssetDelegate
	{
		/**
		 * Validate the downloaded data.
		 *
		 * @param urlAsset
		 * @param data
		 */
		void urlAssetValidateData(UrlAsset urlAsset, Data data) throws Exception;
	}

	public static class ProgressInfo
	{
		public long newArrival;
		public long totalTransferred;
		public long contentLength;
	}

	public Exception getError()
	{
		return error;
	}

	public List<NameValuePair> getParameters()
	{
		return parameters;
	}

	public void setUrl(URL url)
	{
		this.url = url;
	}

	public URL getUrl()
	{
		return url;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setParameters(List<NameValuePair> parameters)
	{
		this.parameters = parameters;
	}
}
