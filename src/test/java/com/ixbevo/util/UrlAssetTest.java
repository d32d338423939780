/*
 * Tests the URL-backed assets. A failed fetch can be retried, and a failed refresh keeps an
 * existing local copy available. Setting an interval refresh twice leaves one scheduled task, and
 * destroying the asset cancels it. A copy found current is checked again after each interval. Work
 * runs on ThreadUtil's download executor and on the classes' own schedulers, so the tests wait by
 * polling states such as getError, isDataAvailable and isDownloading. The last test answers HTTP
 * by hand on a raw socket and counts the requests, to see each check reach the server.
 */
package com.ixbevo.util;

import static com.ixbevo.ereader.AppTestUtil.dropForward;
import static com.ixbevo.ereader.AppTestUtil.idle;
import static com.ixbevo.ereader.AppTestUtil.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Assets and resources kept from a URL: retrying, refreshing at an interval and checking for a newer copy. */
@RunWith(RobolectricTestRunner.class)
public class UrlAssetTest {

    @After
    public void tearDown() {
        dropForward();
    }

    @Test
    public void aRetryAfterAFailedDownloadDownloadsAgain() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        File source = new File(folder, "source.json");
        // copy.json is the local target; source.json does not exist yet.
        UrlAsset asset = UrlAsset.createWithUrlAndLocalFile(null, source.toURI().toURL(), new File(folder, "copy.json"));
        asset.refresh(ThreadUtil.getDownloadExecutor());
        waitFor(5000, () -> asset.getError() != null);  // the source isn't there yet
        IoUtil.write(source, "{}", true);
        // retry has to start a new download rather than keep the first error.
        asset.retry();
        waitFor(5000, asset::isDataAvailable);
    }

    @Test
    public void aFailedRefreshKeepsTheLocalCopyAvailable() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        File copy = new File(folder, "Version.json");
        IoUtil.write(copy, "{}", true);
        // The URL names a file that does not exist, so the refresh fails, while copy already holds
        // content.
        UrlResource resource = UrlResource.createWithUrlAndLocalFile(null, new File(folder, "missing.json").toURI().toURL(), copy);
        boolean[] toldAvailable = {false};
        // The observer records whether the data counted as available when it was called.
        resource.addDataObserver(res -> toldAvailable[0] = res.isDataAvailable(), false, false);
        resource.refresh(ThreadUtil.getDownloadExecutor());
        waitFor(5000, () -> !resource.isDownloading());
        assertNotNull(resource.getError());
        // The refresh failed, yet observers were told the data is available, and it stays
        // available from the old copy.
        assertTrue(toldAvailable[0] && resource.isDataAvailable());
    }

    @Test
    public void aRepeatingRefreshSetAgainOrDestroyedNoLongerRuns() throws Exception {
        URL url = new URL("https://config.example/ereader/prd/config_android.json");
        long hour = 3600 * 1000;
        ScheduledThreadPoolExecutor assets = UrlAsset.getScheduledThreadPoolExecutor();
        // Tasks from other tests may still sit on this shared scheduler, so counts are taken
        // relative to the number before.
        long before = pending(assets);
        UrlAsset asset = UrlAsset.createWithUrlAndLocalFile(null, url, null);
        asset.refreshAtInterval(hour, hour, true, ThreadUtil.getDownloadExecutor());
        // Setting the interval again replaces the first task: one more pending than before, not
        // two.
        asset.refreshAtInterval(hour, hour, true, ThreadUtil.getDownloadExecutor());
        assertEquals(before + 1, pending(assets));
        asset.destroy();
        // destroy cancels the task, bringing the count back to where it was.
        assertEquals(before, pending(assets));

        // UrlResource has a scheduler of its own, checked the same way.
        ScheduledThreadPoolExecutor resources = UrlResource.getScheduledThreadPoolExecutor();
        before = pending(resources);
        UrlResource resource = UrlResource.createWithUrlAndLocalFile(null, url, null);
        resource.refreshAtInterval(hour, hour, true, ThreadUtil.getDownloadExecutor());
        resource.refreshAtInterval(hour, hour, true, ThreadUtil.getDownloadExecutor());
        assertEquals(before + 1, pending(resources));
        resource.destroy();
        assertEquals(before, pending(resources));
    }

    @Test
    public void aCopyFoundCurrentIsCheckedAgainAfterEachInterval() throws Exception {
        // HttpServer would send "Last-modified", a name that the JVM's connection (unlike Android's) tells apart
        AtomicInteger checks = new AtomicInteger();
        // Port 0 picks a free port, bound to localhost only.
        ServerSocket server = new ServerSocket(0, 0, InetAddress.getByName("localhost"));
        Thread answering = new Thread(() -> {
            for (;;) {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
                    String line;
                    // Reads the request up to the blank line that ends its headers; a GET carries
                    // no body.
                    do {
                        line = request.readLine();
                    } while (line != null && !line.isEmpty());
                    // Counted once the headers are in, so each count is one whole request.
                    checks.incrementAndGet();
                    // Every answer dates the server's file before the local copy and has an empty
                    // body. Connection: close makes each check open a new connection, which
                    // reaches accept again.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nLast-Modified: Thu, 01 Jan 2015 00:00:00 GMT\r\n"
                            + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
                } catch (IOException e) {
                    return;  // closed
                }
            }
        });
        // A daemon thread, so the accept loop cannot keep the JVM running.
        answering.setDaemon(true);
        answering.start();
        try {
            URL url = new URL("http://localhost:" + server.getLocalPort() + "/config_android.json");
            File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config");
            SelfCheckingUrlAsset asset = new SelfCheckingUrlAsset(null, folder, "config_android.json", url, null, false);
            IoUtil.write(asset.getContentFile(), "{}", true);
            // Marks the copy as modified now, later than the served Last-Modified, so every check
            // finds it current.
            asset.setVersionLastModified(System.currentTimeMillis());  // the copy is newer than the server's file
            asset.setCheckInterval(20000, 0);
            // Lets the first 20 s interval pass, so the first check falls due.
            idle(20000);
            // After a check finds the copy current, the next check must still be scheduled.
            waitFor(5000, () -> checks.get() == 1 && asset.checkTask.isScheduled());
            idle(20000);
            // A second request after another interval shows that the check repeats.
            waitFor(5000, () -> checks.get() == 2);
        } finally {
            // Closing the socket makes accept throw, which ends the answering thread.
            server.close();
        }
    }

    /** The refreshes that the scheduler will still run. */
    private static long pending(ScheduledThreadPoolExecutor scheduler) {
        // A ScheduledThreadPoolExecutor can keep cancelled tasks in its queue, so only those not
        // cancelled are counted.
        return scheduler.getQueue().stream().filter(task -> !((Future<?>) task).isCancelled()).count();
    }
}
