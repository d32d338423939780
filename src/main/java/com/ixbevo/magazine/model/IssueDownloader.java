/*
 * Downloads an issue's archive parts through the base downloader and then runs an IssueExtractor
 * on the executor, keeping the issue's downloading flag in its metadata store in step: set on a
 * successful start, cleared on cancel and when extraction finishes. While extracting, inflating is
 * true and cancel does nothing.
 */
package com.ixbevo.magazine.model;

import com.ixbevo.util.Listener;
import com.ixbevo.util.PersistentKeyValueStore;
import com.ixbevo.util.UrlAssetsDownloader;

import java.util.concurrent.TimeUnit;

public class IssueDownloader extends UrlAssetsDownloader {
	private boolean inflating;
	private final Issue issue;

	public IssueDownloader(Issue issue) {
		if (null == issue)
			throw new NullPointerException("Issue must not be null");
		this.issue = issue;
		// The expected byte total comes from the catalog size field of the issue.
		setBytesExpected(issue.getDownloadSize());
	}

	@Override
	public void cancel() {
		// Extraction cannot be cancelled once it has begun; the call is ignored and the stored
		// flags are left unchanged.
		if (inflating)
			return;
		super.cancel();
		final PersistentKeyValueStore store = issue.getMetaDataStore();
		if (null != store) {
			store.put("downloading", false);
			store.put("resumeWhenOnline", false);
			store.saveLater();
		}
	}

	@Override
	public void clear() {
		super.clear();
		issue.clear(true, true, true, true);
	}

	public boolean isInflating() {
		return inflating;
	}

	@Override
	protected void onFailedDownload() {
		super.onFailedDownload();
	}

	@Override
	protected void onFinishDownload() {
		super.onFinishDownload();
		inflating = true;
		// The extractor gets the assets that prepare obtained from getDownloadAssets, and its
		// listener is held strongly, so the extractor's finish still reaches this downloader.
		final IssueExtractor extractor = new IssueExtractor(issue, downloadAssets);
		extractor.listeners.addStrong(extractorListener);
		executor.schedule(extractor, 0, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void prepare() throws Exception {
		setDownloadAssets(issue.getDownloadAssets());
	}

	@Override
	protected void reset() {
		super.reset();
		inflating = false;
	}

	@Override
	public boolean start() {
		boolean started = super.start();
		if (started) {
			final PersistentKeyValueStore store = issue.getMetaDataStore();
			if (null != store) {
				store.put("downloading", true);
				store.put("resumeWhenOnline", false);
				store.saveLater();
			}
		}
		return started;
	}

	@Override
	public String toString() {
		return "Issue " + issue.getIssue();
	}

	private final Listener<IssueExtractor> extractorListener = new Listener<IssueExtractor>() {
		@Override
		public void on(IssueExtractor object, Event event) {
			if (!event.is(IssueExtractor.EventFinish))
				return;
			// reset clears inflating before EventFinished is fired, so listeners see a downloader
			// that is no longer extracting; the error passed on is null on success.
			reset();
			listeners.fire(IssueDownloader.this, UrlAssetsDownloader.EventFinished, object.error);
			final PersistentKeyValueStore store = issue.getMetaDataStore();
			if (null != store) {
				store.put("downloading", false);
				store.put("resumeWhenOnline", false);
				store.saveLater();
			}
		}
	};
}
