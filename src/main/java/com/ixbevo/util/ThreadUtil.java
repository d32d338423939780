/*
 * Gives the app shared places to run work: three lazily created PausableExecutor pools for
 * downloads, low-priority tasks and small tasks, a background LooperThread, and a Handler for
 * posting to the thread that called init. init must run first: it records the download pool size,
 * which is read when that pool is first built, creates the Handler, and starts the background
 * thread that postInBackground, postInBackgroundDelayed and unpostInBackground rely on.
 * postOnMainThread and its delayed form return false for a null runnable or before init.
 */
package com.ixbevo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadUtil {

    private static LooperThread backgroundLooperThread;

    private static PausableExecutor downloadExecutor;
    private static PausableExecutor lowPriorityDownloadExecutor;
    private static PausableExecutor smallTaskExecutor;

    private static Handler mainHandler;
    /**
     * Read only when the download pool is first built, so a later init does not change an existing
     * pool; until init runs it is 0.
     */
    private static int maxDownloadPoolSize;

    public static void executeDownload(Runnable r) {
        if (r == null) {
            return;
        }

        getDownloadExecutor().submit(r);
    }

    public static void executeLowPriorityTask(Runnable r) {
        if (r == null) {
            return;
        }

        getLowPriorityExecutor().submit(r);
    }

    public static void executeSmallTask(Runnable r) {
        if (r == null) {
            return;
        }

        getSmallTaskExecutor().submit(r);
    }

    public static PausableExecutor getDownloadExecutor() {
        // The outer check lets calls after creation skip the lock; the inner check, under the
        // lock, stops two threads that both saw null from building two pools.
        if (downloadExecutor == null) {
            synchronized(ThreadUtil.class) {
                if (downloadExecutor == null) {
                    downloadExecutor = new PausableExecutor(maxDownloadPoolSize,
                            new RejectedExecutionHandler() { // executor's reject policy
                                @Override
                                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                                    Log.wtf("HKEJ", "Rejected to execute task!");
                                }
                            });
                }
            }
        }

        return downloadExecutor;
    }

    public static PausableExecutor getLowPriorityExecutor() {
        if (lowPriorityDownloadExecutor == null) {
            synchronized(ThreadUtil.class) {
                if (lowPriorityDownloadExecutor == null) {
                    lowPriorityDownloadExecutor = new PausableExecutor(
                            2,
                            new RejectedExecutionHandler() { // executor's reject policy
                                @Override
                                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                                    Log.wtf("HKEJ", "Rejected to execute task!");
                                }
                            });
                }
            }
        }

        return lowPriorityDownloadExecutor;
    }

    public static PausableExecutor getSmallTaskExecutor() {
        if (smallTaskExecutor == null) {
            synchronized(ThreadUtil.class) {
                if (smallTaskExecutor == null) {
                    smallTaskExecutor = new PausableExecutor(
                            2,
                            new RejectedExecutionHandler() { // executor's reject policy
                                @Override
                                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                                    Log.wtf("HKEJ", "Rejected to execute task!");
                                }
                            });
                }
            }
        }

        return smallTaskExecutor;
    }

    public static String getStackTraceDescription(String separator, int lastDepth) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace == null) {
            return null;
        }

        // At most lastDepth + 1 frames are written, each as method name and line number in
        // brackets; lastDepth 1 gives something like "load [42]", the separator, then "run [17]",
        // and a negative lastDepth gives the empty string.
        StringBuilder sb = new StringBuilder();

        // skip the frames of getStackTrace, this method and its caller
        for (int i = 3; i < stackTrace.length && (i - 3) <= lastDepth; i++) {
            StackTraceElement ste = stackTrace[i];
            if (i > 3) {
                sb.append(separator);
            }
            sb.append(ste.getMethodName());
            sb.append(" [");
            sb.append(ste.getLineNumber());
            sb.append("]");
        }

        return sb.toString();
    }

    public static void init(int maxDownloadPoolSize) {
        // The no-argument Handler binds to the looper of the calling thread, so init must be
        // called on the main thread for the main-thread helpers to post there, and on a thread
        // without a looper it throws.
        mainHandler = new Handler();
        ThreadUtil.maxDownloadPoolSize = maxDownloadPoolSize;

        // Each call starts a new background thread and replaces the reference to the previous one.
        ThreadUtil.backgroundLooperThread = new LooperThread();
        backgroundLooperThread.start();
    }

    public static boolean isMainThread() {
        // True only on the thread that runs the main looper; a background thread with its own
        // looper still returns false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean postInBackground(final Runnable r) {
        // backgroundLooperThread is assigned only in init, so init must have run before any
        // background post or unpost.
        return backgroundLooperThread.post(r);
    }

    public static boolean postInBackgroundDelayed(final Runnable r, long delayMillis) {
        return backgroundLooperThread.postDelayed(r, delayMillis);
    }

    public static boolean postOnMainThread(final Runnable r) {
        if (r == null || mainHandler == null) {
            return false;
        }

        return mainHandler.post(r);
    }

    public static boolean postOnMainThreadDelayed(final Runnable r, long delayMillis) {
        if (r == null || mainHandler == null) {
            return false;
        }

        return mainHandler.postDelayed(r, delayMillis);
    }

    public static boolean runOrPostOnMainThread(final Runnable r) {
        // On the main thread the runnable finishes before this returns; elsewhere it is only
        // queued, so a true result does not mean it has run yet.
        if (isMainThread()) { // if we are on UI thread

            r.run(); // directly run the runnable

            return true;
        } else { // not in UI thread now

            if (mainHandler == null) {
                return false;
            }

            return mainHandler.post(r); // post the runnable to run on UI thread
        }
    }

    public static boolean unpostInBackground(Runnable r) {
        return backgroundLooperThread.unpost(r);
    }

    public static boolean unpostOnMainThread(Runnable r) {
        if (r == null || mainHandler == null) {
            return false;
        }

        // removeCallbacks drops every pending post of this runnable, delayed ones included, and
        // true is returned whether or not any was pending.
        try {
            mainHandler.removeCallbacks(r);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
}
