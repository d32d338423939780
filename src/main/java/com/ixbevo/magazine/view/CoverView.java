/*
 * Shows one magazine issue as a cover tile with its title, cover image, download progress and a
 * single primary action (download, cancel, read or delete). setIssue subscribes to the issue's
 * listeners and starts the cover-art download. Issue events and connectivity notifications then
 * drive updateLabels and updateStatus, which re-post themselves to the main thread when called
 * from elsewhere. Button taps go through the four private OnClickListener fields, and the read
 * action is passed on to this view's own listeners as EventOpenIssue. destroy detaches the view
 * from its issue and clears those listeners.
 */
package com.ixbevo.magazine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixbevo.ereader.BookmarkMgr;
import com.ixbevo.ereader.R;
import com.ixbevo.magazine.model.Issue;
import com.ixbevo.magazine.model.IssueDownloader;
import com.ixbevo.util.Listener;
import com.ixbevo.util.ListenerRefs;
import com.ixbevo.util.Network;
import com.ixbevo.util.NotificationCenter;
import com.ixbevo.util.ThreadUtil;
import com.ixbevo.util.UIUtil;
import com.ixbevo.util.UrlAsset;
import com.ixbevo.util.view.progress.ProgressView;

public class CoverView extends RelativeLayout implements Listener<Issue>, NotificationCenter.NotificationObserver {

	/**
	 * Event name fired by the read action, with the current issue as the payload.
	 */
	public static final String EventOpenIssue = "openIssue";

	/**
	 * Receives EventOpenIssue from the read action; destroy clears it.
	 */
	public final ListenerRefs<CoverView> listeners = new ListenerRefs<CoverView>();

	public Issue issue;

	/**
	 * When true, an issue that has content offers delete instead of read, and the download action
	 * does nothing.
	 */
	private boolean isEditing;

	private ProgressView progressView;
	/**
	 * Last known connectivity, re-read on attach, on inflate and on each connectivity
	 * notification. It dims the download button and blocks starting a download while offline.
	 */
	private boolean online;

	public CoverView(Context context) {
		super(context);
	}

	public CoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Going through setIssue(null) removes this view from the old issue's listeners before its own
	 * listeners are dropped.
	 */
	public void destroy() {
		this.setIssue(null);
		this.listeners.clear();
	}

	public Issue getIssue() {
		return this.issue;
	}

	public boolean isEditing() {
		return this.isEditing;
	}

	@Override
	public boolean observeNotification(String notification, Object subject, Object info) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(notification)) {
			this.online = Network.isConnected();
			this.updateStatus();
		}
		return false;
	}

	@Override
	public void on(Issue target, Event event) {
		if (event.is(Issue.EventShouldUpdateUI)) {
			this.updateStatus();
		} else if (event.is(Issue.EventCoverImageUpdated)) {
			this.updateLabels();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered only while attached; onDetachedFromWindow removes the registration so a
		// detached view receives no notifications.
		NotificationCenter.getDefaultNotificationCenter().addObserver(ConnectivityManager.CONNECTIVITY_ACTION, this, false);
		this.online = Network.isConnected();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		NotificationCenter.getDefaultNotificationCenter().removeObserver(this);
	}

	@Override
	protected void onFinishInflate() {
		// The buttons and the progress view exist only after inflation, so click wiring and the
		// first updateUI have to wait until here; the first render may be for a null issue.
		super.onFinishInflate();
		this.online = Network.isConnected();

		UIUtil.onClick(this, R.id.cancelButton, this.onCancel);
		UIUtil.onClick(this, R.id.downloadButton, this.onDownload);
		UIUtil.onClick(this, R.id.deleteButton, this.onDelete);
		UIUtil.onClick(this, R.id.readButton, this.onRead);

		this.progressView = UIUtil.findViewById(this, R.id.progressView, ProgressView.class);
		this.updateUI();
	}

	public void setEditing(boolean flag) {
		this.isEditing = flag;
		this.updateUI();
	}

	public void setIssue(Issue newIssue) {
		// Unsubscribing from the previous issue first stops a reused view from reacting to an
		// issue it no longer shows.
		if (this.issue != null)
			this.issue.listeners.remove(this);

		this.issue = newIssue;

		if (this.issue != null) {
			this.issue.listeners.addWeak(this);
			// Starts fetching the cover art on the shared download executor without waiting;
			// updateLabels shows whatever getCoverArtImage returns at the time it runs.
			UrlAsset asset = this.issue.getCoverArtAsset();
			if (asset != null) {
				asset.download(false, ThreadUtil.getDownloadExecutor());
			}
		}
		this.updateUI();
	}

	private void updateLabels() {
		// Touches views, so a call from another thread is re-posted to this view's queue and
		// returns at once.
		if (!ThreadUtil.isMainThread()) {
			this.post(new Runnable() {
				@Override
				public void run() {
					CoverView.this.updateLabels();
				}
			});
			return;
		}

		UIUtil.setText(this, android.R.id.title, issue != null ? issue.getName() : "", false);

		// With no issue or no image yet, the default cover is shown in place of coverImageView.
		Bitmap image = this.issue == null ? null : this.issue.getCoverArtImage();
		UIUtil.setImage(this, R.id.coverImageView, image);
		if (image == null) {
			UIUtil.setVisibility(this, R.id.coverImageView, View.GONE);
			UIUtil.setVisibility(this, R.id.defaultCoverImageView, View.VISIBLE);
		} else {
			UIUtil.setVisibility(this, R.id.coverImageView, View.VISIBLE);
			UIUtil.setVisibility(this, R.id.defaultCoverImageView, View.GONE);
		}
	}

	private void updateStatus() {
		if (!ThreadUtil.isMainThread()) {
			this.post(new Runnable() {
				@Override
				public void run() {
					CoverView.this.updateStatus();
				}
			});
			return;
		}

		// Settles one of four states first (download in progress, content present, no content, no
		// issue) and then applies all views together at the end.
		OnClickListener onClickListener = null;
		String statusText = "", estimateText = "";
		boolean shouldAnimate = false, isDownloadVisible = false, isCancelVisible = false, isReadVisible = false, isDeleteVisible = false, isEmptyVisible = false;

		IssueDownloader downloader = this.issue == null ? null : this.issue.getDownloader(false);
		// A started download takes precedence over existing content, so cancel stays on screen
		// while downloading and while inflating.
		if (downloader != null && downloader.isStarted()) {
			boolean inflating = downloader.isInflating();
			// Inflation is shown as full progress.
			float progress = inflating ? 1 : downloader.getProgress();
			if (this.progressView != null)
				this.progressView.setProgress(progress);

			// Scaled to tenths of a percent and clamped to 0..1000. For example, progress 0.4567
			// gives 456, displayed as 45.6.
			int percentage = (int) (progress * 1000);
			percentage = Math.min(1000, Math.max(percentage, 0));

			shouldAnimate = true;
			isCancelVisible = true;
			statusText = inflating ? "安裝中" : "已下載 " + (percentage / 10.f) + "%";
			estimateText = "尚餘：" + downloader.getEstimatedRemainingTimeDescription(1);

			onClickListener = this.onCancel;
		} else if (this.issue != null) {
			if (this.issue.hasContent()) {
				// In edit mode, delete replaces read on issues that are already downloaded.
				if (this.isEditing) {
					isDeleteVisible = true;
					onClickListener = this.onDelete;
				} else {
					isReadVisible = true;
					onClickListener = this.onRead;
				}
			} else {
				isDownloadVisible = true;
				onClickListener = this.onDownload;
			}
		} else {
			// With no issue, only the empty placeholder applies and the cover gets no click
			// action.
			isEmptyVisible = true;
		}

		UIUtil.setText(this, R.id.statusLabel, statusText, false);
		UIUtil.setText(this, R.id.estimateLabel, estimateText, false);
		UIUtil.setVisibility(this, R.id.loadingView, (shouldAnimate ? View.VISIBLE : View.GONE));
		if (progressView != null)
			this.progressView.setAnimating(shouldAnimate);

		UIUtil.setVisibility(this, R.id.downloadButton, (isDownloadVisible ? View.VISIBLE : View.GONE));
		UIUtil.setVisibility(this, R.id.cancelButton, (isCancelVisible ? View.VISIBLE : View.GONE));
		UIUtil.setVisibility(this, R.id.readButton, (isReadVisible ? View.VISIBLE : View.GONE));
		UIUtil.setVisibility(this, R.id.deleteButton, (isDeleteVisible ? View.VISIBLE : View.GONE));
		// The empty button becomes INVISIBLE rather than VISIBLE, so it keeps its layout space
		// without being drawn.
		UIUtil.setVisibility(this, R.id.emptyButton, (isEmptyVisible ? View.INVISIBLE : View.GONE));

		UIUtil.setVisibility(this, R.id.defaultCoverImageView, (isEmptyVisible ? View.INVISIBLE : View.VISIBLE));

		// Half transparent when offline
		if (this.online) {
			View view = this.findViewById(R.id.downloadButton);
			if (view != null)
				view.setAlpha(1);
		} else {
			View view = this.findViewById(R.id.downloadButton);
			if (view != null)
				view.setAlpha(0.5f);
		}

		// Tapping the whole cover performs the current primary action; the listener is null when
		// there is no issue.
		UIUtil.onClick(this, R.id.coverButton, onClickListener);
	}

	private void updateUI() {
		if (!ThreadUtil.isMainThread()) {
			this.post(new Runnable() {
				@Override
				public void run() {
					CoverView.this.updateUI();
				}
			});
			return;
		}
		// The title and image are refreshed first, then the status, buttons and progress.
		this.updateLabels();
		this.updateStatus();
	}

	private final OnClickListener onCancel = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only an existing downloader is cancelled; a null result means there is nothing to
			// stop.
			IssueDownloader downloader = issue.getDownloader(false);
			if (downloader != null)
				downloader.cancel();
		}
	};

	private final OnClickListener onDownload = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Guards run in this order: no issue, edit mode, content already present (refresh
			// only), offline (alert instead of starting).
			if (issue == null)
				return;
			if (isEditing())
				return;
			if (issue.hasContent()) {
				updateUI();
				return;
			}
			if (!online) {
				UIUtil.alert(getContext(), R.string.no_conn, R.string.conn_check, R.string.conn_btn_title, null, true);
				return;
			}
			// Passing true here, unlike the false used by the status and cancel paths, makes this
			// the only place a download is started.
			IssueDownloader downloader = issue.getDownloader(true);
			downloader.start();
		}
	};

	private final OnClickListener onDelete = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (issue != null) {
				// The PDF path is captured before the issue's content is cleared, then used as the
				// key for removing that issue's bookmarks.
				final String pdfPath = issue.getLocalPdfFile().getAbsolutePath();
				issue.clear(true, true, true, true);

				final BookmarkMgr bm = new BookmarkMgr(CoverView.this.getContext());
				bm.removeAllBM(pdfPath);
			}
			// Refreshes even when there is no issue, so the buttons fall back to download or
			// empty.
			updateUI();
		}
	};

	private final OnClickListener onRead = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Fires with the current issue, which may be null.
			listeners.fire(CoverView.this, EventOpenIssue, issue);
		}
	};

}
