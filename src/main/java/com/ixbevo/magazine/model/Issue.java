/*
 * Models one magazine issue built from a catalog map, and ties it to files under a per-identifier
 * folder in app storage: a cover image, the downloaded archive parts, the joined zip, the
 * extracted Contents folder and a meta.json store. Static create methods parse and validate maps,
 * and toMap writes the same keys back. A lazily made IssueDownloader fetches the parts and hands
 * them to IssueExtractor. The Issue listens to the downloader and re-fires its finish, progress
 * and UI events to its own listeners, and does the same for cover image changes. Identity and
 * hashing rest only on the identifier.
 */
package com.ixbevo.magazine.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ixbevo.util.Data;
import com.ixbevo.util.IoUtil;
import com.ixbevo.util.Listener;
import com.ixbevo.util.ListenerRefs;
import com.ixbevo.util.MapUtil;
import com.ixbevo.util.PersistentKeyValueStore;
import com.ixbevo.util.Storage;
import com.ixbevo.util.TypeUtil;
import com.ixbevo.util.UrlAsset;
import com.ixbevo.util.UrlAssetsDownloader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Issue implements Listener<UrlAssetsDownloader>, UrlAsset.UrlAssetDelegate, Serializable {
	private static final long serialVersionUID = 326039570954619196L;

	/**
	 * Event names fired through listeners; download events carry the downloader as data, cover
	 * events carry null.
	 */
	public static final String EventCoverImageUpdated = "coverImageUpdated";
	public static final String EventDownloadFinished = "downloadFinished";
	public static final String EventDownloadProgress = "downloadProgress";
	public static final String EventShouldUpdateUI = "shouldUpdateUI";

	/**
	 * Gives each archive part a letter suffix by its index, so the part count must stay below this
	 * length of 26.
	 */
	private static String PartSeq = "abcdefghijklmnopqrstuvwxyz";

	String catalogType;
	UrlAsset coverArtAsset;
	String desc;
	int downloadParts;
	long downloadSize;
	String downloadURL;
	IssueDownloader downloader;
	boolean isFree;
	boolean isSubscription;
	String issue;
	Date issueDate;
	String issueId;
	PersistentKeyValueStore metaDataStore;
	String name;
	Date sellingDate;
	String direction;

	/**
	 * Kept as a field so the same instance can be removed when the cover asset changes; it is
	 * registered weakly, and this field keeps it alive for the life of the Issue.
	 */
	private final Listener<UrlAsset> coverArtAssetListener = new Listener<UrlAsset>() {
		@Override
		public void on(UrlAsset object, Event event) {
			listeners.fire(Issue.this, EventCoverImageUpdated, null);
		}
	};

	public final ListenerRefs<Issue> listeners = new ListenerRefs<Issue>();

    String identifier;

	/**
	 * Skips entries that are not maps or that fail validation, so the result may be shorter than
	 * the input; a null input yields an empty list, not null.
	 */
	public static List<Issue> create(List<Object> maps) {
		final List<Issue> list = new ArrayList<Issue>();
		if (null == maps)
			return list;
		for (Object map : maps) {
			if (!(map instanceof Map))
				continue;
			final Issue issue = create((Map<String, Object>) map);
			if (null != issue)
				list.add(issue);
		}
		return list;
	}

	public static Issue create(Map<String, Object> map) {
		if (null == map)
			return null;
		// Dates use a fixed pattern and the Asia/Hong_Kong zone, matching toMap, so dates survive
		// a toMap then create round trip unchanged.
		final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));

		final Issue issue = new Issue(MapUtil.getString(map, "identifier", null));
		issue.setIssueId(MapUtil.getString(map, "bookRefId", null));
		issue.setSellingDate(MapUtil.getDate(map, df, "sellingDate", null));
		issue.setIssueDate(MapUtil.getDate(map, df, "issueDate", null));
		issue.setFree(MapUtil.getBoolean(map, "isFree", false, null));
		issue.setSubscription(MapUtil.getBoolean(map, "isSubscription", false, null));
		issue.setCatalogType(MapUtil.getString(map, "category", null));
		issue.setCoverArtUrl(MapUtil.getString(map, "coverURL", null));
		issue.setDownloadURL(MapUtil.getString(map, "downloadURL", null));
		issue.setName(MapUtil.getString(map, "name", null));
		issue.setDesc(MapUtil.getString(map, "description", null));
		issue.setIssue(MapUtil.getString(map, "isbn", null));
		issue.setDownloadParts(MapUtil.getInt(map, "parts", 0, null));
		issue.setDownloadSize(MapUtil.getLong(map, "size", 0, null));
		issue.setDirection(MapUtil.getString(map, "direction", null));

		// Validation runs only after every field is set; an issue missing isbn, bookRefId,
		// identifier or downloadURL is dropped as a whole and null is returned, even though
		// setCoverArtUrl has already built a cover asset for it.
		if (TextUtils.isEmpty(issue.getIssue()))
			return null;
		if (TextUtils.isEmpty(issue.getIssueId()))
			return null;
		if (TextUtils.isEmpty(issue.getIdentifier()))
			return null;
		if (TextUtils.isEmpty(issue.getDownloadURL()))
			return null;

		return issue;
	}

	/**
	 * Unlike create, a null list gives null here rather than an empty list.
	 */
	public static List<Map<String, Object>> toMaps(List<Issue> issues) {
		if (null == issues)
			return null;
		final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Issue issue : issues) {
			list.add(issue.toMap());
		}
		return list;
	}

	public Issue(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Each flag selects one location to delete: the downloaded parts, the joined zip, the unzip
	 * folder and the final contents. Asset clearing sits in its own try because getDownloadAssets
	 * throws when the part count or paths are invalid; the error is printed and the folder
	 * deletions still run.
	 */
	public void clear(boolean assets, boolean zip, boolean unzip, boolean contents) {
		try {
			if (assets) {
				for (UrlAsset asset : getDownloadAssets()) {
					asset.clearLocalFile();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (zip)
			IoUtil.deleteFile(getLocalZipFile());
		if (unzip)
			IoUtil.deleteFile(getLocalUnzipFolder());
		if (contents)
			IoUtil.deleteFile(getLocalContentsFolder());
	}

	/**
	 * Drops all listeners and tears down the downloader; a later getDownloader(true) builds a
	 * fresh one.
	 */
	public void destroy() {
		listeners.clear();
		if (null != downloader) {
			downloader.destroy();
			downloader = null;
		}
	}

	/**
	 * Equality uses only the identifier, so two issues with different fields but the same
	 * identifier are equal, and two with null identifiers are also equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (null == o)
			return false;
		if (!(o instanceof Issue))
			return false;
		final Issue issue = (Issue) o;
		return TextUtils.equals(identifier, issue.identifier);
	}

	@Override
	public int hashCode() {
		return null == identifier ? 0 : identifier.hashCode();
	}

	public String getCatalogType() {
		return catalogType;
	}

	public UrlAsset getCoverArtAsset() {
		return coverArtAsset;
	}

	public Bitmap getCoverArtImage() {
		if (null == coverArtAsset)
			return null;
		return coverArtAsset.getImage();
	}

	public String getCoverArtUrl() {
		if (null == coverArtAsset)
			return null;
		final URL url = coverArtAsset.getUrl();
		if (null == url)
			return null;
		return url.toString();
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Builds one asset per part, pairing the remote download URL plus ".part" and a letter with
	 * the local file download/part plus the same letter. For example, with 3 parts the remote
	 * names end in .parta, .partb and .partc. A part count of 0 gives an empty list; 26 or more
	 * throws before any asset is made.
	 */
	public List<UrlAsset> getDownloadAssets() throws Exception {
		final int count = getDownloadParts();
		if (count >= PartSeq.length())
			throw new Exception("File too large");
		final List<UrlAsset> list = new ArrayList<UrlAsset>();
		for (int i = 0; i < count; i++) {
			final URL url = TypeUtil.toURL(getDownloadURL() + ".part" + PartSeq.charAt(i));
			if (null == url)
				throw new Exception("Cannot determine download URL");
			final File file = getLocalDownloadFile("part" + PartSeq.charAt(i));
			if (null == file)
				throw new Exception("Cannot determine download path");
			final UrlAsset asset = UrlAsset.createWithUrlAndLocalFile(null, url, file, null);
			list.add(asset);
		}
		return list;
	}

	/**
	 * The Issue registers itself weakly on a new downloader so on() can re-fire its events;
	 * passing false only returns the existing one, which may be null.
	 */
	public IssueDownloader getDownloader(boolean createIfNotExist) {
		if (null == downloader && createIfNotExist) {
			downloader = new IssueDownloader(this);
			downloader.listeners.addWeak(this);
		}
		return downloader;
	}

	public int getDownloadParts() {
		return downloadParts;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getIssue() {
		return issue;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public String getIssueId() {
		return issueId;
	}

	/**
	 * Resolves name under app/magazine/<identifier>; returns null when identifier or name is
	 * empty, or when the canonical path leaves its folder, as with ".." segments in either part.
	 * Every getLocal helper goes through here, so each of them can return null.
	 */
	public File getLocalAsset(String name) {
		if (TextUtils.isEmpty(identifier) || TextUtils.isEmpty(name))
			return null;
		final File root = Storage.getFile("app/magazine");
		final File folder = Storage.getFile("app/magazine/" + identifier);
		final File file = Storage.getFile("app/magazine/" + identifier + "/" + name);
		if (!isWithin(root, folder) || !isWithin(folder, file))
			return null;
		return file;
	}

	/**
	 * Compares canonical paths with a trailing separator added to the directory, so a sibling such
	 * as magazine/abc2 is not taken as inside magazine/abc. A file equal to the directory itself
	 * also fails, and any IOException counts as outside.
	 */
	private static boolean isWithin(File dir, File file) {
		if (null == dir || null == file)
			return false;
		try {
			final String dirPath = dir.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}

	public File getLocalContentsFolder() {
		return getLocalAsset("Contents");
	}

	private File getLocalCoverArtFile() {
		return getLocalAsset("Cover.png");
	}

	public File getLocalDownloadFile(String name) {
		return getLocalAsset("download/" + name);
	}

	private File getLocalMetaDataFile() {
		return getLocalAsset("meta.json");
	}

	/**
	 * The PDF and TOC names derive from issueId, so they point elsewhere if issueId changes after
	 * download.
	 */
	public File getLocalPdfFile() {
		return getLocalAsset("Contents/" + issueId + ".pdf");
	}

	public File getLocalTocFile() {
		return getLocalAsset("Contents/" + issueId + "-toc.xml");
	}

	public File getLocalUnzipFolder() {
		return getLocalAsset("Unzip");
	}

	public File getLocalZipFile() {
		return getLocalAsset("Magazine.zip");
	}

	public String getDirection() {
		return direction;
	}

	/**
	 * Created and loaded once on first use; synchronized so concurrent callers share one store.
	 * Its file comes from getLocalMetaDataFile and may be null when the identifier is empty.
	 */
	public synchronized PersistentKeyValueStore getMetaDataStore() {
		if (null == metaDataStore) {
			metaDataStore = new PersistentKeyValueStore(getLocalMetaDataFile(), null);
			metaDataStore.load();
		}
		return metaDataStore;
	}

	/**
	 * Wraps the issue value in fixed title characters; a null issue shows as the text "null".
	 */
	public String getMinimalTitle() {
		return "第" + issue + "期";
	}

	public String getName() {
		return name;
	}

	public Date getSellingDate() {
		return sellingDate;
	}

	/**
	 * Adds a second line with the year and month of issueDate in the default calendar;
	 * Calendar.MONTH is zero-based, hence the +1, so month index 2 prints as 3.
	 */
	public String getShortTitle() {
		String title = "第" + issue + "期";
		if (null != issueDate) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(issueDate);
			title += "\n" + cal.get(Calendar.YEAR) + "年" + (cal.get(Calendar.MONTH) + 1) + "月號";
		}
		return title;
	}

	/**
	 * Content counts as present only when the PDF path resolves and is an existing regular file.
	 */
	public boolean hasContent() {
		final File file = getLocalPdfFile();
		if (null == file)
			return false;
		return file.isFile();
	}

	/**
	 * True when the PDF is absent yet the stored downloading flag is still set;
	 * IssueDownloader.start sets it and only cancel or the end of extraction clears it, so it
	 * stays set if the process stops mid-download.
	 */
	public boolean isDownloadIncomplete() {
		if (hasContent())
			return false;
		final PersistentKeyValueStore store = getMetaDataStore();
		if (null == store)
			return false;
		return store.getBoolean("downloading", false);
	}

	public boolean isFree() {
		return isFree;
	}

	public boolean isSubscription() {
		return isSubscription;
	}

	/**
	 * Maps downloader events to this Issue's own event names and passes the downloader as data;
	 * any other event is ignored.
	 */
	@Override
	public void on(UrlAssetsDownloader object, Event event) {
		if (event.is(UrlAssetsDownloader.EventFinished))
			listeners.fire(this, EventDownloadFinished, downloader);
		else if (event.is(UrlAssetsDownloader.EventProgress))
			listeners.fire(this, EventDownloadProgress, downloader);
		else if (event.is(UrlAssetsDownloader.EventShouldUpdateUI))
			listeners.fire(this, EventShouldUpdateUI, downloader);
	}

	public void setCatalogType(String catalogType) {
		this.catalogType = catalogType;
	}

	/**
	 * Moves the listener from the old asset to the new one and asks the new asset to check for
	 * existing data; the cover update fires even when asset is null.
	 */
	public void setCoverArtAsset(UrlAsset asset) {
		if (null != coverArtAsset)
			coverArtAsset.listeners.remove(coverArtAssetListener);
		coverArtAsset = asset;
		if (null != coverArtAsset) {
			coverArtAsset.detectDataAvailability();
			coverArtAsset.listeners.addWeak(coverArtAssetListener);
		}
		listeners.fire(this, EventCoverImageUpdated, null);
	}

	public void setCoverArtUrl(String url) {
		setCoverArtURL(TypeUtil.toURL(url));
	}

	/**
	 * A new asset is made only when the URL differs, compared by reference or equals, and both
	 * null count as the same. The Issue is passed as the asset's delegate so urlAssetValidateData
	 * checks downloaded data, and the local file is Cover.png. Unlike setCoverArtAsset, no event
	 * is fired here.
	 */
	public void setCoverArtURL(URL url) {
		final URL curr = (null == coverArtAsset ? null : coverArtAsset.getUrl());
		boolean same = false;
		if (url == curr || (null != url && url.equals(curr)))
			same = true;
		if (!same) {
			if (null != coverArtAsset) {
				coverArtAsset.listeners.remove(coverArtAssetListener);
			}
			final File file = getLocalCoverArtFile();
			coverArtAsset = new UrlAsset(this, url, file, null);
			coverArtAsset.listeners.addWeak(coverArtAssetListener);
		}
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDownloadParts(int count) {
		downloadParts = count;
	}

	public void setDownloadSize(long size) {
		downloadSize = size;
	}

	public void setDownloadURL(String url) {
		downloadURL = url;
	}

	public void setFree(boolean x) {
		isFree = x;
	}

	public void setIdentifier(String s) {
		identifier = s;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public void setIssueId(String s) {
		this.issueId = s;
	}

	public void setName(String s) {
		name = s;
	}

	public void setSellingDate(Date sellingDate) {
		this.sellingDate = sellingDate;
	}

	public void setSubscription(boolean x) {
		isSubscription = x;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	/**
	 * Writes issueId under both "issueID" and "bookRefId", issue under both "issue" and "isbn",
	 * and catalogType under both "catalogType" and "category", so create(Map) can read the result
	 * back.
	 */
	public Map<String, Object> toMap() {
		final Map<String, Object> map = new HashMap<String, Object>();
		final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));

		map.put("issueID",  issueId);
		// Null dates are left out rather than stored as null, so create reads them back as null.
		if (null != sellingDate)
			map.put("sellingDate", df.format(sellingDate));
		if (null != issueDate)
			map.put("issueDate", df.format(issueDate));
		map.put("identifier", identifier);
		map.put("isFree", isFree);
		map.put("isSubscription", isSubscription);
		map.put("catalogType", catalogType);
		map.put("category", catalogType);
		// Taken from the cover asset's URL, so it is null when no cover asset exists.
		map.put("coverURL", getCoverArtUrl());
		map.put("downloadURL", downloadURL);
		map.put("name", name);
		map.put("description", desc);
		map.put("issue", issue);
		map.put("parts", downloadParts);
		map.put("size", downloadSize);
		map.put("isbn", issue);
		map.put("bookRefId", issueId);
		map.put("direction", direction);

		return map;
	}

	@Override
	public String toString() {
		return "Issue " + issue;
	}

	@Override
	public void urlAssetValidateData(UrlAsset asset, Data data) throws Exception {
		// Called as the cover asset's delegate; throwing rejects downloaded data that is not an
		// image.
		if (!data.isImage()) {
			throw new Exception("Invalid image");
		}
	}
}
