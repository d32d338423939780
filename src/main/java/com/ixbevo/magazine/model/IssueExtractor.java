/*
 * Joins the downloaded parts into one zip, unzips it and moves the result into the issue's
 * Contents folder, then fires EventFinish once whether it succeeded or failed; on failure the
 * exception is left in error.
 */
package com.ixbevo.magazine.model;

import com.ixbevo.util.IoUtil;
import com.ixbevo.util.ListenerRefs;
import com.ixbevo.util.Log;
import com.ixbevo.util.StringUtil;
import com.ixbevo.util.UrlAsset;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IssueExtractor implements Runnable {
	public static final String EventFinish = "finish";
	private static final String TAG = "HKEJ";

	Exception error;
	public final ListenerRefs<IssueExtractor> listeners = new ListenerRefs<IssueExtractor>();
	Issue issue;
	List<UrlAsset> assets;

	public IssueExtractor(Issue issue, List<UrlAsset> assets) {
		if (null == issue)
			throw new NullPointerException("Issue must not be null");
		this.issue = issue;
		this.assets = assets;
	}

	@Override
	public void run() {
		// With null assets nothing is extracted, yet EventFinish still fires with error left null.
		if (null != assets) {
			List<File> files = new ArrayList<File>();
			for (UrlAsset asset : assets)
				files.add(asset.getLocalFile());
			final File zip = issue.getLocalZipFile();
			final File contents = issue.getLocalContentsFolder();
			final File unzip = issue.getLocalUnzipFolder();
			try {
				// Parts are joined in list order, so they must arrive as parta, partb and so on,
				// as getDownloadAssets builds them.
				IoUtil.concatFiles(zip, files, false, null);
				if (!IoUtil.unzip(zip, unzip))
					throw new IOException("Failed to extract zip file!");
				Log.i(TAG, "Extracted contents: " + StringUtil.join("\n", (Object[]) unzip.list()));
				// Old contents are removed first so the rename can take the Contents name.
				IoUtil.deleteFile(contents);
				if (unzip.renameTo(contents))
					; // ok
				else {
					// rename failed; fall back to moving the extracted files
					contents.mkdirs();
					IoUtil.moveFolderContents(unzip, contents);
				}
				// Success keeps only Contents; failure below also deletes Contents, so hasContent
				// becomes false.
				issue.clear(true, true, true, false);
			}
			catch (Exception e) {
				Log.e(TAG, "Failed to extract zip file!", e);
				error = e;
				issue.clear(true, true, true, true);
			}
		}
		listeners.fire(this, EventFinish, null);
	}
}
