/*
 * Keeps the content of one URL available from memory, a local cache file or a fixed backup file,
 * and downloads it again on demand, on a schedule or after failures. download starts a
 * DownloadTask on the given executor; the task validates the bytes through the delegate, writes
 * them to localFile and reports through setDataAvailable, which notifies strongly and weakly held
 * observers. refresh forces a download and marks the state invalidated, so observers are told even
 * when availability does not change. refreshAtInterval runs refresh from one shared scheduler
 * thread, and retry posts retryTask through ThreadUtil with a growing delay. Readers such as
 * getData, getImage and which prefer memory, then localFile, then backupFile.
 */
package com.ixbevo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.ixbevo.exception.HkejNoNetworkException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/*****************************************
 * 代表 URL 資源的類別，並在內部處理快取、更新期限檢查等功能。
 */
public class UrlResource {
	/* Interfaces */
	public interface UrlResourceDataObserver
	{
		/**
		 * Called from setDataAvailable while the resource's lock is held, possibly on a download
		 * thread, when availability changes or on the first report after a refresh.
		 */
		public void dataAvailabilityDidChange (UrlResource res);
	}

	// 檔案內容需通過 validate 才會在本機快取，validate 方法應通過 throw 來代表驗證失敗。
	public interface UrlResourceDelegate
	{
		/**
		 * Runs on the download thread before the bytes are stored; if no delegate is set, or it
		 * has been garbage collected, validation is skipped.
		 */
		public void validateData (UrlResource res, byte[] data) throws Exception;
	}

	/* Static Fields etc. */
	//! 嘗試下載的次數
	public static int MaxRetry = 3;
	/**
	 * Upper and lower bounds, in milliseconds, that retry clamps retryDelay to.
	 */
	public static long MaxRetryDelay = 20000;
	public static long MinRetryDelay = 1000;

	/**
	 * Shared by every instance; it has one thread, so scheduled refreshes of all resources run one
	 * after another.
	 */
	private static ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

	/* Static Methods */
	//! 此 URL 檔案會下載到本機檔案，以後都使用本機檔案
	public static UrlResource createWithUrlAndLocalFile (UrlResourceDelegate delegate, URL url, File localFile)
	{
		return new UrlResource(delegate, url, localFile, null);
	}

	//! 此 URL 檔案會下載到本機檔案 localFile，以後都使用本機檔案
	//! 另一個檔案 backupFile 不會更新，亦可用在沒法連線的情況下。
	public static UrlResource createWithUrlAndLocalFile (UrlResourceDelegate delegate, URL url, File localFile, File backupFile)
	{
		return new UrlResource(delegate, url, localFile, backupFile);
	}

	/**
	 * Created lazily under the class lock, so concurrent first callers get the same single-thread
	 * scheduler.
	 */
	public static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor() {
		if (scheduledThreadPoolExecutor == null) {
			synchronized (UrlResource.class) {
				if (scheduledThreadPoolExecutor == null) {
					scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
					// A cancelled refresh leaves the queue at once, and with it the resource it holds.
					scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
				}
			}
		}
		return scheduledThreadPoolExecutor;
	}

	/* Fields */
	protected byte[] data;
	/**
	 * Set by refresh so that the next setDataAvailable notifies observers even if availability is
	 * unchanged; setDataAvailable clears it again.
	 */
	private boolean dataInvalidated = false;
	protected List<UrlResourceDataObserver> dataObservers; //一般用
	protected List<WeakReference<UrlResourceDataObserver>> dataObserverRefs; //弱引用用
	/**
	 * Held weakly, so the resource does not keep its delegate alive.
	 */
	protected WeakReference<UrlResourceDelegate> delegate;
	protected boolean dataAvailable;
	protected Exception error;
	protected Date lastRefreshDate;
	protected URL url;
	protected File backupFile;
	protected File localFile;
	/**
	 * Raised once for each download that ends in failure after its last attempt; clearError resets
	 * it and retry compares it with MaxRetry.
	 */
	protected int errorCount;
	protected long retryDelay;
	/**
	 * Posted by retry; it starts a forced refresh on ThreadUtil's download executor.
	 */
	protected Runnable retryTask = new Runnable()
		{
			@Override public void run ()
			{
				refresh(ThreadUtil.getDownloadExecutor());
			}
		};
	/**
	 * Non-null while a refresh is scheduled; cancelScheduledRefresh uses it to tell whether
	 * scheduledRefresh needs cancelling.
	 */
	protected Runnable refreshTask;
	// the scheduler's handle of refreshTask, to cancel it
	protected ScheduledFuture<?> scheduledRefresh;
	/**
	 * Non-null while a download is in flight, which blocks download from starting a second one.
	 */
	protected DownloadTask downloadTask;
	protected Object model;

	public UrlResource ()
	{
		// NOP
	}

	public UrlResource (UrlResourceDelegate delegate, URL url, File localFile, File backupFile)
	{
		setDelegate(delegate);
		setUrl(url);
		this.backupFile = backupFile;
		setLocalFile(localFile);
	}

	//! UrlResource 資料變更時通知傳入的物件
	synchronized public void addDataObserver (UrlResourceDataObserver dataObserver, boolean weak, boolean notifyNow)
	{
		// Each list ignores an instance it already holds, but the check covers only the chosen
		// list.
		if (dataObserver == null) return;

		if (weak) {
			if (dataObserverRefs == null) {
				dataObserverRefs = new ArrayList<WeakReference<UrlResourceDataObserver>>();
			}
			else if (ListUtil.weakReferenceListHasInstance(dataObserverRefs, dataObserver)) {
				return;
			}

			dataObserverRefs.add(new WeakReference<UrlResourceDataObserver>(dataObserver));
		}
		else {
			if (dataObservers == null) {
				dataObservers = new ArrayList<UrlResourceDataObserver>();
			}
			else if (ListUtil.hasInstance(dataObservers, dataObserver)) {
				return;
			}

			dataObservers.add(dataObserver);
		}

		// Lets a new observer read the current state at once instead of waiting for the next
		// change.
		if (notifyNow) {
			dataObserver.dataAvailabilityDidChange(this);
		}
	}

	public boolean backupFileExists ()
	{
		return backupFile != null && backupFile.isFile();
	}

	//! 取消下載
	public void cancelDownload ()
	{
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}
	}

	//! 取消重試下載
	public void cancelRetry ()
	{
		ThreadUtil.unpostOnMainThread(retryTask);
	}

	//! 取消定時更新
	synchronized public void cancelScheduledRefresh ()
	{
		if (refreshTask != null) {
			// The executor queues a wrapper of refreshTask, which only its future can cancel. This
			// fails once a one-shot task has started or finished; refreshTask is cleared either way.
			if (scheduledRefresh.cancel(false)) {
				Log.i("HKEJ", "Cancelled scheduled download: " + url);
			}
			else {
				Log.e("HKEJ", "Failed to cancel scheduled download " + url);
			}

			refreshTask = null;
		}
	}

	//! 清除錯誤資料
	public void clearError ()
	{
		errorCount = 0;
		cancelRetry();
	}

	//! 清除本機的檔案
	public boolean clearLocalFile ()
	{
		if (localFile == null) {
			return true;
		}
		else if (localFile.isFile()) {
			return localFile.delete();
		}
		else {
			return true;
		}
	}

	public void destroy ()
	{
		delegate = null;

		if (dataObservers != null) {
			dataObservers.clear();
		}

		if (dataObserverRefs != null) {
			dataObserverRefs.clear();
		}
		
		// Stops future scheduled refreshes and marks any running download cancelled, so its result
		// is dropped.
		cancelScheduledRefresh();
		cancelDownload();
	}

	public boolean detectDataAvailability ()
	{
		boolean newDataAvailable;

		// Availability means any of the three sources holds content; it says nothing about whether
		// that content is current.
		if (data == null && ! localFileExists() && ! backupFileExists()) {
			newDataAvailable = false;
		}
		else {
			newDataAvailable = true;
		}

		// Also notifies observers if availability changed or a refresh is pending.
		setDataAvailable(newDataAvailable);
		return newDataAvailable;
	}

	//! 開始下載
	public void download (boolean force, ThreadPoolExecutor executor)
	{
		// Only one download runs at a time; a refresh during a download only sets dataInvalidated
		// and lastRefreshDate.
		if  (downloadTask != null || url == null || executor == null) return;

		if (! force) {
			// Without force, existing content from any source is enough to skip the download.
			if (detectDataAvailability()) {
				return;
			}
		}

		downloadTask = new DownloadTask();
		executor.execute(downloadTask);
	}

	// 背景執行緒呼叫
	//isDownloading() 於 downloadDidFinish 之後會變成 false
	public void downloadDidFinish (DownloadTask downloadTask)
	{
		// After cancelDownload a newer task may already be current; an older task finishing must
		// not clear it.
		if (this.downloadTask != downloadTask) return;

		this.downloadTask = null;
	}

	public byte[] getData () throws IOException
	{
		if (data != null) {
			return data;
		}
		else if (localFileExists()) {
			return IoUtil.read(localFile);
		}
		else if (backupFileExists()) {
			return IoUtil.read(backupFile);
		}
		else {
			return null;
		}
	}

	public File getDataFile ()
	{
		if (data != null) {
			// Returns null when content is held in memory, so setImage decodes it instead of
			// loading a file.
			return null;
		}
		else if (localFileExists()) {
			return localFile;
		}
		else if (backupFileExists()) {
			return backupFile;
		}
		else {
			return null;
		}
	}

	public UrlResourceDelegate getDelegate ()
	{
		return delegate == null ? null : delegate.get();
	}

	public Exception getError ()
	{
		return error;
	}

	public Bitmap getImage ()
	{
		try {
			if (data != null) {
				return ImageUtil.decodeData(data, true);
			}
			else if (localFileExists()) {
				return ImageUtil.decodeImage(localFile, true);
			}
			else if (backupFileExists()) {
				return ImageUtil.decodeImage(backupFile, true);
			}
		}
		catch (Exception e) {
			Log.e("HKEJ", "Failed to decode image", e);
			// The decode error is kept for getError rather than thrown.
			error = e;
		}
			
		return null;
	}

	public byte[] getImageData ()
	{
		byte[] imageData;
		Bitmap bitmap;

		try {
			imageData = getData();
			// The whole image is decoded only to prove the bytes are a valid bitmap; null content
			// throws and is caught, giving null.
			bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		}
		catch (Exception e) {
			return null;
		}

		if (bitmap == null) {
			return null;
		}

		return imageData;
	}

	public JSONObject getJSONObject ()
	{
		try {
			byte[] data = getData();
			return JSONUtil.toJSONObject(data);
		}
		catch (Exception e) {
			return null;
		}
	}

	public File getLocalFile ()
	{
		return localFile;
	}

	public Object getModel ()
	{
		return model;
	}

	public URL getUrl ()
	{
		return url;
	}

	public boolean isDataAvailable ()
	{
		return dataAvailable;
	}

	//! 是否正在下載
	public boolean isDownloading ()
	{
		return downloadTask != null;
	}

	//! data 或 localFile 或 backupFile 是圖片?
	public boolean isImage ()
	{
		if (data != null) {
			return ImageUtil.isImage(data);
		}
		else if (localFileExists()) {
			return ImageUtil.isImage(localFile);
		}
		else if (backupFileExists()) {
			return ImageUtil.isImage(backupFile);
		}
		else {
			return false;
		}
	}

	public boolean localFileExists ()
	{
		return localFile != null && localFile.isFile();
	}

	//! 開始下載
	public void refresh (ThreadPoolExecutor executor)
	{
		cancelRetry();
		// Forces the next availability report to notify observers, so a successful download is
		// announced even when content was already available.
		dataInvalidated = true;
		// Stamped when the download starts, not when it succeeds, so a failed attempt still counts
		// for the interval checks.
		lastRefreshDate = new Date();
		download(true, executor);
	}

	synchronized public void refreshAtInterval (long interval, long delayMillis, final boolean repeat, final ThreadPoolExecutor executor)
	{
		cancelScheduledRefresh();

		// 若 delayMillis 為負數，並在最後一次檢查時間後，根據 interval 計算要延後多久更新
		if (delayMillis < 0) {
			if (lastRefreshDate != null) {
				// 有過檢查
				delayMillis = interval - (System.currentTimeMillis() - lastRefreshDate.getTime());
				if (delayMillis < 0) {
					delayMillis = 0; // 已經過了
				}
			}
			else {
				delayMillis = 0; // 沒有檢查過，馬上更新
			}
		}

		ScheduledThreadPoolExecutor scheduler = UrlResource.getScheduledThreadPoolExecutor();

		refreshTask = new Runnable()
			{
				@Override public void run()
				{
					// refresh only hands the download to executor, so the scheduler thread is
					// freed quickly.
					refresh(executor);

					if (! repeat) {
						refreshTask = null;
					}
				}
			};

		if (repeat) {
			Log.i("HKEJ", "Refreshing " + url + " at " + new Date(System.currentTimeMillis() + delayMillis) + " interval " + (interval / 1000) + "s");
			// With fixed delay, each run starts interval milliseconds after the previous run ends.
			scheduledRefresh = scheduler.scheduleWithFixedDelay(refreshTask, delayMillis, interval, TimeUnit.MILLISECONDS);
		}
		else {
			Log.i("HKEJ", "Refreshing " + url + " at " + new Date(System.currentTimeMillis() + delayMillis));
			scheduledRefresh = scheduler.schedule(refreshTask, delayMillis, TimeUnit.MILLISECONDS);
		}
	}

	/*!
	 * 取得上次下載距今的時間'e'，分兩種情況來處理：
	 * 當'e'小於等於'interval'時，檢查資料缺失時才更新；
	 * 當'e'大於'interval'或從來沒下載過，立刻更新。
	 */
	public void refreshIfTimeIntervalSinceLastRefreshExceeds (long interval, ThreadPoolExecutor executor)
	{
		if (lastRefreshDate == null || (System.currentTimeMillis() - lastRefreshDate.getTime()) > interval) {
			// 從來沒下載過或已超過 interval，馬上下載
			refresh(executor);
		}
		else {
			// 資料缺失時才下載
			detectDataAvailability();

			if (! isDataAvailable()) {
				refresh(executor);
			}
		}
	}

	public void removeDataObserver (UrlResourceDataObserver dataObserver)
	{
		synchronized (this) {
			if (dataObserverRefs != null) {
				Iterator<WeakReference<UrlResourceDataObserver>> iterator = dataObserverRefs.iterator();

				while (iterator.hasNext()) {
					WeakReference<UrlResourceDataObserver> entryRef = iterator.next();
					UrlResourceDataObserver entry = entryRef.get();
					if (entry == null) {
						// Entries whose observer was collected are pruned on the way.
						iterator.remove();
					}
					else if (entry == dataObserver) {
						iterator.remove();
					}
				}
			}

			if (dataObservers != null) {
				Iterator<UrlResourceDataObserver> iterator = dataObservers.iterator();

				while (iterator.hasNext()) {
					UrlResourceDataObserver entry = iterator.next();

					if (entry == null || entry == dataObserver) {
						iterator.remove();
					}
				}
			}
		}
	}

	public void retry ()
	{
		// errorCount counts failed downloads, so with MaxRetry 3 a fourth failure ends the retries.
		if (errorCount > MaxRetry) {
			return;
		}

		// retryDelay starts at 0, so the first delay is 1000 ms, then 1100, 1210 and so on,
		// growing by a tenth each time up to 20000 ms.
		retryDelay = (long) Math.max(MinRetryDelay, Math.min(retryDelay * 1.1, MaxRetryDelay));
		ThreadUtil.postOnMainThreadDelayed(retryTask, retryDelay);
	}

	public void setBackupFile (File backupFile)
	{
		this.backupFile = backupFile;
		detectDataAvailability();
	}

	public void setData (byte[] data)
	{
		this.data = data;
		detectDataAvailability();
	}

	synchronized private void setDataAvailable (boolean dataAvailable)
	{
		// Holds the lock that adding and removing observers take, as download threads call this.
		// Observers are called while this code iterates the lists, so an observer that adds or
		// removes observers in its callback would throw ConcurrentModificationException.
		if (dataInvalidated == true || this.dataAvailable != dataAvailable) {
			dataInvalidated = false;
			this.dataAvailable = dataAvailable;

			if (dataObserverRefs != null) {
				Iterator<WeakReference<UrlResourceDataObserver>> iterator = dataObserverRefs.iterator();

				while (iterator.hasNext()) {
					WeakReference<UrlResourceDataObserver> entryRef = iterator.next();
					UrlResourceDataObserver entry = entryRef.get();
					if (entry == null) {
						iterator.remove();
					}
					else {
						entry.dataAvailabilityDidChange(this);
					}
				}
			}

			if (dataObservers != null) {
				Iterator<UrlResourceDataObserver> iterator = dataObservers.iterator();

				while (iterator.hasNext()) {
					UrlResourceDataObserver entry = iterator.next();

					if (entry == null) {
						iterator.remove();
					}
					else {
						entry.dataAvailabilityDidChange(this);
					}
				}
			}
		}
	}

	public void setDelegate (UrlResourceDelegate delegate)
	{
		// Setting the same delegate again keeps the existing reference.
		if (getDelegate() == delegate) return;
		this.delegate = (delegate == null) ? null : new WeakReference<UrlResourceDelegate>(delegate);
	}

	public void setImage (ImageView imageView)
	{
		if (imageView == null) return;
		File f = getDataFile();

		if (f != null) {
			// A file is handed to the view by URI; in-memory content is decoded into a bitmap.
			imageView.setImageURI(Uri.fromFile(f));
		}
		else {
			imageView.setImageBitmap(getImage());
		}
	}

	public void setLocalFile (File file)
	{
		localFile = file;
		if (localFile != null && localFile.isFile()) {
			// The cache file's modification time stands in for the last refresh, so content kept
			// from an earlier run counts as recent; a time of 0 or below means never refreshed.
			long n = localFile.lastModified();
			lastRefreshDate = (n > 0) ? new Date(n) : null;
		}
		else {
			lastRefreshDate = null;
		}

		detectDataAvailability();
	}

	public void setModel (Object model)
	{
		this.model = model;
	}

	public void setUrl (URL url)
	{
		this.url = url;
	}

	//! 回傳資料來源：記憶體、本機檔案、備用檔案或 URL，全部沒有時回傳 "null"。
	public String which ()
	{
		if (data != null) {
			return "memory";
		}
		else if (localFileExists()) {
			return localFile.toString();
		}
		else if (backupFileExists()) {
			return backupFile.toString();
		}
		else if (url != null) {
			return url.toString();
		}
		else {
			return "null";
		}
	}

	/**
	 * Runs on the download executor, making up to MaxRetry attempts and stopping early when
	 * download returns true, then clears itself from the resource through downloadDidFinish.
	 */
	public class DownloadTask implements Runnable
	{
		volatile boolean cancelled = false;

		public void cancel ()
		{
			cancelled = true;
		}

		//! 傳回值 => 成功下載或不應進行重試，可以結束。
		//! 若已取消，則回傳 true
		public boolean didDownload (byte[] data, Exception e, boolean lastAttempt)
		{
			// A cancelled task leaves data, error and observers untouched.
			if (cancelled) return true;

			if (data != null) {
				if (localFile != null) {
					try {
						// Once the bytes are in the file, the in-memory copy is dropped so readers
						// use the file; if the write fails they stay in memory.
						IoUtil.write(localFile, data, true);
						UrlResource.this.data = null;
					}
					catch (Exception localFileException) {
						UrlResource.this.data = data;
						Log.e("HKEJ", "Failed to write data to file " + localFile);
					}
				}
				else {
					UrlResource.this.data = data;
				}

				error = null;
				// Notifies observers if this changes availability or a refresh marked the state
				// invalidated.
				setDataAvailable(true);
				return true;
			}
			else {
				if (lastAttempt) {
					error = e;
					errorCount++;
					// Data still held in memory, the local file or the backup file stays available.
					detectDataAvailability();
					return true;
				}
				else {
					// An intermediate failure only records the error; run tries again.
					error = e;
					return false;
				}
			}
		}

		/* 傳回值 => 成功下載或不應進行重試，可以結束。
		 */
		boolean download (boolean lastAttempt)
		{
			byte[] data;

			try {
				data = IoUtil.download(url, 1);
			}
			catch (Exception e) {
				Log.e("HKEJ", "Failed to download " + url, e);
				// 沒有網路時不再重試
				return didDownload(null, e, lastAttempt || e instanceof HkejNoNetworkException);
			}

			Log.i("HKEJ", "Did download " + url);

			// The cancellation checks before and after validation end the loop without storing
			// anything, because didDownload returns true for a cancelled task.
			if (isCancelled()) return didDownload(null, null, lastAttempt);

			try {
				UrlResourceDelegate delegate = UrlResource.this.getDelegate();
				if (delegate != null) {
					delegate.validateData(UrlResource.this, data);
				}
			}
			catch (Exception e) {
				Log.e("HKEJ", "Data validation failed: " + url, e);
				return didDownload(null, e, lastAttempt);
			}

			if (isCancelled()) return didDownload(null, null, lastAttempt);
			if (data == null) return didDownload(null, new Exception("下載時發生錯誤"), lastAttempt);
			return didDownload(data, null, lastAttempt);
		}

		boolean isCancelled ()
		{
			return cancelled;
		}

		@Override public void run ()
		{
			for (int i = 0; i < MaxRetry; i++) {
				// With MaxRetry 3, attempts 1 and 2 pass false and attempt 3 passes true; if
				// MaxRetry is 0 or less no attempt runs.
				if (download(i + 1 >= MaxRetry)) break;
			}

			downloadDidFinish(this);
		}

		void setCancelled (boolean cancelled)
		{
			this.cancelled = cancelled;
		}
	}
}
