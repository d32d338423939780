/*
 * Runs a thread with its own Android Looper so that other threads can queue Runnables on it once
 * it has started. run() prepares the looper and publishes it under the object's lock; getLooper()
 * waits on that lock until the looper appears or quit() is called, and getHandler() lazily binds
 * one Handler to it. If quit() comes before the looper exists, the post methods all return false.
 */
package com.ixbevo.util;

import android.os.Handler;
import android.os.Looper;

public class LooperThread extends Thread {


    private Handler handler;
    private Looper looper;
    private boolean terminated = false;


    public synchronized Handler getHandler() {
        if (handler == null && !terminated) {
            Looper l = getLooper();
            if (l != null) {
                handler = new Handler(l);
            }
        }
        return handler;
    }


    public Looper getLooper() {
        synchronized (this) {
            // wait() releases the lock so run() can publish; an interrupt is swallowed and the
            // wait resumes, so a caller on an unstarted thread blocks until start() or quit().
            while (looper == null && !terminated) {
                try {
                    wait();
                } catch (InterruptedException e) {}
            }
        }
        return looper;
    }


    public boolean post(Runnable r) {
        if (r == null) return false;

        Handler h = getHandler();
        if (h == null) return false;

        return h.post(r);
    }


    public boolean postDelayed(Runnable r, long delay) {
        if (r == null) return false;

        Handler h = getHandler();
        if (h == null) return false;

        return h.postDelayed(r, delay);
    }

    public synchronized void quit() {
        terminated = true;
        if (looper != null) looper.quit();
        notifyAll();
    }


    @Override
    public void run() {
        Looper.prepare();

        synchronized (this) {
            // If quit() came before run(), the looper is not published, no handler is ever bound
            // to it, and the thread ends here instead of looping forever.
            if (terminated) return;
            looper = Looper.myLooper();
            notifyAll();
        }

        getHandler();  //-- ensure a handler is created

        Looper.loop();
    }


    public boolean unpost(Runnable r) {
        if (r == null) return false;

        Handler h = getHandler();
        if (h == null) return false;

        h.removeCallbacks(r);
        return true;
    }

}
