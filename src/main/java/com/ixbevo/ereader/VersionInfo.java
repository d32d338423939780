/*
 * Periodically fetches a remote version-check JSON, caches it in Version.json, and asks the user
 * to update from the store when the entry for the running app version calls for it. UrlResource
 * calls validateData and dataAvailabilityDidChange; the latter swaps in the new JSON and runs
 * checkVersion, which chooses no alert, an optional throttled alert or a forced alert from the
 * status value. Lookups go through devices/Android/versions/<app version>, then devices/Android,
 * then the root. The last alert time is kept in shared preferences, so throttling survives
 * restarts, and all dialog work runs on the main thread.
 */
package com.ixbevo.ereader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.util.JSONUtil;
import com.ixbevo.util.Storage;
import com.ixbevo.util.ThreadUtil;
import com.ixbevo.util.TypeUtil;
import com.ixbevo.util.UIUtil;
import com.ixbevo.util.UrlResource;

import java.io.File;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public class VersionInfo implements UrlResource.UrlResourceDelegate, UrlResource.UrlResourceDataObserver {
	protected Activity curr_act;
	protected Dialog downloadDialog;

	protected UrlResource resource;
	// latest version info, null until some data is available
	protected JSONObject info;
	
	public VersionInfo(Activity curr_act) {
		// Only the first app JSON entry's versionCheck URL is used; the resource refreshes every
		// RefreshInterval (12 h = 43,200,000 ms) on the download executor.
		URL url = TypeUtil.toURL(CoreData.getAppJson().get(0).versionCheck);
		File dst = getLocalFile();
		resource = new UrlResource(this, url, dst, null);
		resource.addDataObserver(this, true, false);
		resource.refreshAtInterval(RefreshInterval, 5000L, true, ThreadUtil.getDownloadExecutor());

		// Seeds info from whatever data the resource already holds, which may be null until the
		// first download.
		info = resource.getJSONObject();
		this.curr_act = curr_act;
	}

	@Override
	public void validateData(UrlResource res, byte[] data) throws Exception {
		// Rejecting empty payloads stops UrlResource from accepting an empty reply as the new
		// version data.
		if (data == null || data.length == 0) {
			throw new Exception("Invalid version info");
		}
	}

	@Override
	public void dataAvailabilityDidChange(UrlResource res) {
		if (!res.isDataAvailable()) {
			return;
		}

		JSONObject newInfo = res.getJSONObject();
		// A body that does not parse as JSON is ignored, so the last good info stays in place.
		if (newInfo != null) {
			info = newInfo;
			checkVersion();
		}
	}

	protected Date lastCheckDate;

	public void dismissDownloadAlert() {
		// Moves to the main thread first, because dialogs may only be touched there and callers
		// can be on any thread.
		if (!ThreadUtil.isMainThread()) {
			ThreadUtil.postOnMainThread(new Runnable() {
				@Override
				public void run() {
					dismissDownloadAlert();
				}
			});
			return;
		}

		// assert main thread
		if (downloadDialog != null) {
			downloadDialog.dismiss();
			downloadDialog = null;
		}
	}

	/**
	 * Synchronized so that overlapping data callbacks cannot interleave their checks.
	 */
	public synchronized void checkVersion() {
		if (info == null) {
			return; // do nothing if no info available yet
		}
		long now = System.currentTimeMillis();

		String status = getDeviceVersionString("status", null);

		if (status == null || status.length() == 0) {
			// no info for this module:
			// no checking
			return;
		}

		lastCheckDate = new Date();

		// Mapping: below 3 means no alert, 3 an optional alert, 4 or more a forced one. For
		// example, status "3" gives ver 3, so upToDate is false and optionalUpdate is true.
		long ver = TypeUtil.toInt(status, 0);

		// status below 3: no alert at all
		boolean upToDate = ver < 3;
		if (upToDate) {
			dismissDownloadAlert();
			return;
		}

		boolean optionalUpdate = ver < 4;

		long last = getLastAlertTime();
		long delta = now - last;
		long interval = getAlertInterval();
		// Only optional prompts are throttled; a forced prompt reappears on every check, even
		// right after the last one.
		if (optionalUpdate && delta < interval) {
			// don't do an alert too often
			return;
		}

		if (downloadDialog != null && downloadDialog.isShowing()) {
			// no duplicate alert
			return;
		}

		// The message key carries the status, so status "4" reads
		// devices/Android/download-message-4.
		final String msg = getDeviceString("download-message-" + status,
				"已有新的版本可供下載，要現在下載嗎？");
		final String buttonTitle = getDeviceString("download-button", "下載");
		// Forced updates pass no cancel title and make the dialog non-cancelable.
		final String cancelTitle = optionalUpdate ? getDeviceString(
				"cancel-button", "稍後") : null;
		final boolean cancelable = optionalUpdate;

		ThreadUtil.runOrPostOnMainThread(new Runnable() {

			@Override
			public void run() {
				// The time is saved before the dialog shows, so the throttle counts from when the
				// prompt appeared, not from when it was answered.
				setLastAlertTime(System.currentTimeMillis());
				dismissDownloadAlert();

				downloadDialog = UIUtil.alert(curr_act, null, msg, buttonTitle,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int button) {
								openInMarket();
							}
						}, cancelTitle, null,
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Clearing the field lets later checks show a new prompt; the
								// isShowing guard in checkVersion depends on this.
								downloadDialog = null;
							}
						}, false);
				downloadDialog.setCancelable(cancelable);
				downloadDialog.show();
			}
		});
	}

	public void openInMarket() {
		Activity act = curr_act;
		if (act == null || act.isFinishing()) {
			return;
		}

		String pkg = act.getPackageName();
		// Tries the store app's market: scheme first and falls back to the web store page when no
		// app can handle it.
		try {
			Intent gotoMarket = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + pkg));
			act.startActivity(gotoMarket);
		} catch (ActivityNotFoundException anfe) {
			Intent gotoMarket = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ pkg));
			act.startActivity(gotoMarket);
		}
	}

	protected File getLocalFile() {
		File dirForAppData = Storage.getDirForAppData();
		return new File(dirForAppData, VERSION_FILE_NAME);
	}

	public long getAlertInterval() {
		String sInterval = getInheritedString("alert-interval", null);
		long val = TypeUtil.toLong(sInterval, 0);
		// alert-interval is given in seconds, so "86400" yields 86,400,000 ms; when parsing gives
		// 0, Config.VersionAlertInterval is used.
		return val == 0 ? Config.VersionAlertInterval : val * 1000;
	}

	public String getDeviceString(String key, String defaultValue) {
		return JSONUtil.getStringWithPath(info, defaultValue, "devices",
				"Android", key);
	}

	public String getDeviceVersionString(String key, String defaultValue) {
		String apv = HkejApplication.getAppVersion();
		Log.d("version", apv);
		return JSONUtil.getStringWithPath(info, defaultValue, "devices",
				"Android", "versions", apv, key);
	}

	public String getInheritedString(String key, String defaultValue) {
		// Returns null here, even when a default is supplied, while info has not loaded yet.
		if (info == null || key == null) {
			return null;
		}

		// search from device-version pair...
		String ret = getDeviceVersionString(key, null);
		if (ret != null) {
			return ret;
		}
		// if not found, search from device...
		ret = getDeviceString(key, null);
		if (ret != null) {
			return ret;
		}
		// if not found, search from app...
		return getString(key, defaultValue);
	}

	public long getLastAlertTime() {
		return Settings.getPreferences().getLong("VersionLastAlert", 0);
	}

	public String getString(String key, String defaultValue) {
		return JSONUtil.getStringWithPath(info, defaultValue, key);
	}

	public void setLastAlertTime(long n) {
		// commit writes synchronously, so the time is stored before the dialog appears.
		Settings.getPreferences().edit().putLong("VersionLastAlert", n)
				.commit();
	}

	private static final String VERSION_FILE_NAME = "Version.json";
	private static final long RefreshInterval = 12 * 60 * 60 * 1000;
}
