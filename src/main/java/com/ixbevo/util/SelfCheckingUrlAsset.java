/*
 * Keeps a locally unpacked copy of a downloadable file and periodically checks the remote copy for
 * changes. checkStatus is the entry point, and the scheduled checkTask and the network observer
 * also call it. When no content exists, it unpacks the backup and starts a download. Otherwise it
 * sends a HEAD request, and fireEvent compares that answer with the last-modified time stored in
 * meta.json. Finished downloads pass through fireEvent into extract, which writes them to the next
 * numbered folder under Contents and only then records the new version, so readers see the old
 * content until the switch.
 */
package com.ixbevo.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class SelfCheckingUrlAsset extends UrlAsset
{
    // --------------------------------------------------------------------------------------------
    public static final String EventNewVersionAvailable = "EventNewVersionAvailable";

    // --------------------------------------------------------------------------------------------
    protected final DelayedRunnable checkTask = new DelayedRunnable() {
        // Timer body posted by scheduleCheck. A timed check goes through checkStatus like an
        // explicit call, so it also starts by unposting itself.
        @Override
        public void main() {
            checkStatus();
        }
    };

    /**
     * Zero until setCheckInterval is called, so no periodic check is posted by default (see the
     * threshold in scheduleCheck).
     */
    protected long checkInterval;
    protected long checkIntervalVariance;

    protected File workFolder;
    protected String localFileName;
    protected boolean inflatable;

    /**
     * Set by checkStatus when content is missing while offline; the network observer turns it into
     * a refresh once connected.
     */
    boolean loadWhenConnected;
    /**
     * Set by checkStatus when content exists but the device is offline; the network observer
     * reruns checkStatus once connected.
     */
    private boolean checkWhenConnected;

    /**
     * True only while checkStatus extracts the backup, so that extract does not announce
     * EventNewVersionAvailable for bundled content.
     */
    private boolean isExtractingFromBackup;

    /**
     * Marks a HEAD request this class started. It stops a second request while one is pending and
     * lets fireEvent ignore HEAD events it did not ask for.
     */
    private boolean checkingHead;

    protected PersistentKeyValueStore metaDataStore;

    /**
     * Stays false until the constructor body ends, so an availability event fired earlier
     * (metaDataStore and workFolder are still null then) does not reach extract.
     */
    private boolean initFinished;
    // --------------------------------------------------------------------------------------------
    public SelfCheckingUrlAsset(UrlAssetDelegate delegate, File workFolder,
            String localFileName, URL url, File backupFile, boolean inflatable) {
        // Downloads land in workFolder/download.bin; extract later reads them through
        // getInputStream and moves them into a version folder.
        super(delegate, url, new File(workFolder, "download.bin"), backupFile);

        this.workFolder = workFolder;
        this.localFileName = localFileName;
        this.inflatable = inflatable;

        // Loaded before anything reads the version, because every content path depends on
        // getVersion.
        metaDataStore = new PersistentKeyValueStore(getMetaDataFile(), null);
        metaDataStore.load();

        // Field initializers such as networkObserver run after super() and before this body, so
        // the observer passed here is never null.
        NotificationCenter.getDefaultNotificationCenter().addWeakObserver(
                Network.NetworkStatusDidChangeNotification, networkObserver);
        initFinished = true;
    }

    // --------------------------------------------------------------------------------------------
    synchronized public void checkStatus() {
        // Cancels any pending timed check so that explicit and timed checks do not pile up; a
        // later HEAD answer reschedules one.
        checkTask.unpost();

        if (!getContentFile().isFile()) {
            // No content for the current version: seed it from the bundled backup first, then
            // still fetch the remote copy.
            if (backupFileExists()) {
                // extract backup
                isExtractingFromBackup = true;
                extract();
                isExtractingFromBackup = false;
            }

            // Skipped while a download is running, since its completion already leads to extract.
            if (!isDownloading()) {
                if (Network.isConnected()){
                    refresh(ThreadUtil.getDownloadExecutor());
                } else {
                    loadWhenConnected = true;
                }
            }

        } else {
            if (Network.isConnected()) {
                // Only one HEAD request at a time; the flag is cleared in fireEvent when the
                // answer arrives.
                if (!checkingHead) {
                    checkingHead = true;
                    requestHead(ThreadUtil.getDownloadExecutor());
                }
            } else {
                checkWhenConnected = true;
            }
        }

    }

    // --------------------------------------------------------------------------------------------
    private synchronized void extract() {
        InputStream inputStream = null;

        try {
            inputStream = getInputStream();

            // Writes to the next version, so the current folder stays intact until the metadata
            // switch. Example: with no metadata the version is 0, so the first extract writes
            // Contents/1 and stores version 1.
            int version = getVersion() + 1;
            boolean success = true;

            if (inflatable) {
                File extractTo = getExtractionFolder();
                // Unzips into workFolder/Inflate first; a failed unzip leaves success false, so
                // the version is not bumped.
                success = IoUtil.unzip(inputStream, extractTo);

                if (success) {
                    File versionFolder = getContentFolder(version);

                    // create parent folder
                    File parent = versionFolder.getParentFile();
                    if (!parent.isDirectory()) {
                        boolean created = parent.mkdirs();
                        if (! created) {
                            Log.w("HKEJ", "Failed to create folder " + parent);
                        }
                    }

                    // move extracted content to its version folder
                    // use rename, but use copy as fallback
                    Log.v("HKEJ", "Moving contents to " + versionFolder);
                    // renameTo can fail, for example across file systems, so a copy is the
                    // fallback; the Inflate folder is deleted after either path.
                    boolean renamed = extractTo.renameTo(versionFolder);
                    if (!renamed) {
                        Log.w("HKEJ", "Failed to move folder " + extractTo + " to "
                                + versionFolder + ", trying to copy to it");
                        //noinspection ResultOfMethodCallIgnored
                        IoUtil.copyFileOrDir(extractTo, versionFolder);
                    }
                }

                // Runs even when the unzip failed, so a half-extracted Inflate folder never
                // survives into the next attempt.
                IoUtil.deleteFile(extractTo);

            } else {
                File file = getContentFile(version);
                Log.v("HKEJ", "Moving contents to " + file);
                // The non-zip path keeps success true; if the write throws, the catch below skips
                // the version update instead.
                IoUtil.write(file, inputStream, true);
            }

            if (success) {
                // The remote last-modified time is stored with the version, so that later HEAD
                // answers are compared against the content actually installed.
                long lastModified = getLastModified();
                setVersion(version);
                setVersionLastModified(lastModified);
                // The version switch becomes persistent only here, after the content is in place;
                // getContentFile follows the new number from now on.
                metaDataStore.save();

                // ---------------
                if (!isExtractingFromBackup) {
                    fireEvent(EventNewVersionAvailable, null);
                }
            }

        } catch (Exception e) {
            Log.e("HKEJ", "Error extracting / copying downloaded content", e);

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                    /* ignore */
                }
            }
            // In finally, so clearLocalFile runs whether extraction succeeded, failed or threw.
            clearLocalFile();
        }

    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void fireEvent(String event, Object data) {
        // A completed download arrives here and is unpacked before the event is passed on to the
        // superclass.
        if (EventDataAvailabilityChange.equals(event)) {
            if (isDataAvailable() && initFinished) {
                extract();
            }

        } else if (EventHead.equals(event)) {
            // HEAD answers are handled only when checkStatus asked for them; each of the three
            // branches reschedules the next check.
            if (checkingHead) {
                checkingHead = false;
                long lastModified = getLastModified();
                // Zero is treated as an unknown date, so nothing is downloaded and the check is
                // simply repeated later.
                if (lastModified == 0) {
                    // unable to determine
                    scheduleCheck();
                    
                } else if (lastModified > getVersionLastModified()) {
                    // remote file is newer
                    refresh(ThreadUtil.getDownloadExecutor());
                    // The refresh result comes back through EventDataAvailabilityChange, and a
                    // check is still scheduled in case that download fails.
                    scheduleCheck();

                } else {
                    // up to date: check again later
                    scheduleCheck();
                }
            }
        }

        // Every event, including the two handled above, still goes to the superclass and its
        // delegate.
        super.fireEvent(event, data);
    }

    // --------------------------------------------------------------------------------------------
    public File getContentFile() {
        File path = getContentFolder();
        return new File(path, localFileName);
    }

    // --------------------------------------------------------------------------------------------
    public File getContentFile(int version) {
        File path = getContentFolder(version);
        return new File(path, localFileName);
    }

    // --------------------------------------------------------------------------------------------
    public File getContentFolder() {
        // Resolves against the stored version, so the result moves to the new folder only after
        // extract saves the metadata.
        return getContentFolder(getVersion());
    }

    // --------------------------------------------------------------------------------------------
    public File getContentFolder(int version) {
        final File contentFolder = new File(workFolder, "Contents");
        // Layout is workFolder/Contents/<version>; for example, version 3 gives Contents/3.
        return new File(contentFolder, version + "");
    }

    // --------------------------------------------------------------------------------------------
    public File getExtractionFolder() {
        return new File(workFolder, "Inflate");
    }

    // --------------------------------------------------------------------------------------------
    public File getMetaDataFile() {
        return new File(workFolder, "meta.json");
    }

    // --------------------------------------------------------------------------------------------
    public int getVersion() {
        // Zero when meta.json has no version; Contents/0 is never written by extract, so
        // hasContents stays false until a first extraction.
        return metaDataStore.getInt("version", 0);
    }

    // --------------------------------------------------------------------------------------------
    public long getVersionLastModified() {
        return metaDataStore.getLong("lastMod", 0);
    }

    // --------------------------------------------------------------------------------------------
    public boolean hasContents() {
        // True only when the file for the current version exists, whether it came from the backup
        // or from a download.
        return getContentFile().isFile();
    }

    // --------------------------------------------------------------------------------------------
    private final NotificationCenter.NotificationObserver networkObserver = new NotificationCenter.NotificationObserver() {
            @Override
            public boolean observeNotification(String name, Object sender, Object data) {
                // Events that arrive while offline are ignored; the flags stay set until a
                // connected notification comes.
                if (Network.isConnected()) {
                    // A pending full load replaces a pending check, so both flags are cleared and
                    // only the refresh runs.
                    if (loadWhenConnected){
                        loadWhenConnected = false;
                        checkWhenConnected = false;
                        refresh(ThreadUtil.getDownloadExecutor());
                    }

                    // Reached only when no load was pending, and it reruns the whole checkStatus
                    // decision.
                    if (checkWhenConnected){
                        checkWhenConnected = false;
                        checkStatus();
                    }
                }

                return false;
            }
        };

    // --------------------------------------------------------------------------------------------
    public void scheduleCheck() {
        final long minWaitTime = 10000;

        // Intervals at or below 10000 disable periodic checks.
        if (checkInterval > minWaitTime) {
            long delay = checkInterval;

            if (checkIntervalVariance != 0) {
                // Adds a random offset from the variance range. Example: an interval of 60000 with
                // a variance of 5000 gives a delay near 55000 to 65000.
                delay = delay + MathUtil.randomLong(-checkIntervalVariance, checkIntervalVariance);

                // Keeps the delay from dropping below the minimum. Example: an interval of 12000
                // with an offset of -5000 gives 7000, which is raised to 10000.
                if (delay < minWaitTime) {
                    delay = minWaitTime;
                }
            }

            // Runs checkTask on the main thread, which leads back to checkStatus.
            checkTask.postOnMainThreadDelayed(delay);
        }
    }

    // --------------------------------------------------------------------------------------------
    public void setCheckInterval(long interval, long variance) {
        // Values at or below the minimum stop new posts but do not unpost a check that is already
        // pending.
        checkInterval = interval;
        checkIntervalVariance = variance;

        // start delayed update again
        scheduleCheck();
    }

    // --------------------------------------------------------------------------------------------
    public void setVersion(int version) {
        // Changed in memory only; extract persists it with metaDataStore.save after the content is
        // in place.
        metaDataStore.put("version", version);
    }

    // --------------------------------------------------------------------------------------------
    public void setVersionLastModified(long dateTime) {
        metaDataStore.put("lastMod", dateTime);
    }

    // --------------------------------------------------------------------------------------------

}
