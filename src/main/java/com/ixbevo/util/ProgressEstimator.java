/*
 * Estimates the remaining time of a transfer from the byte counts given to onReceive. Bytes are
 * grouped into windows of at least updateInterval ms. Each window's rate updates an exponentially
 * smoothed speed, from which expectedFinishDate is projected, and getDescription turns that into
 * text. The first onReceive only starts the clock. After that, every call re-arms a main-thread
 * timer that calls onReceive again with zero new bytes once a speed exists, so the estimate keeps
 * updating while data stalls. finish and stop cancel that timer.
 */
package com.ixbevo.util;

import android.text.format.DateUtils;

/**
 * A very simple ETA estimator. The speed is smoothed with an exponential
 * moving average.
 */
public class ProgressEstimator {

    private long carryOver;
    private long expectedDataLength;
    private long expectedFinishDate;
    private boolean finished;
    private float progress;
    private long receivedDataLength;
    private long refDate;

    /**
     * Null until the first full window completes, which means no estimate is available yet.
     */
    private Double speed; //bytes per ms

    private boolean started;
    /**
     * Weight of the newest window: with 0.25, the new speed is 0.25 × window rate + 0.75 × old
     * speed.
     */
    private double smoothingFactor = 0.25;
    private long updateInterval = 1000;

    private final DelayedRunnable updateTimer = new DelayedRunnable() {
        @Override
        public void main() {
            // Passing zero new bytes with unchanged totals lets a stalled transfer pull the
            // smoothed speed down.
            if (speed != null)
                onReceive(0, receivedDataLength, expectedDataLength);
        }
    };

    private void calculateExpectedFinishDate() {

        long dataRemaining = expectedDataLength - receivedDataLength;

        if (finished || speed == null)
            expectedFinishDate = 0;
        else
            expectedFinishDate = System.currentTimeMillis() + (long) (dataRemaining / speed);

    }

    public void finish() {
        started = false;
        finished = true;
        updateTimer.unpost();
    }

    /**
     * @param detailLevel
     * @return "已停止" | "已完成" | "計算中..." | a duration description | "即將"
     */
    public String getDescription(int detailLevel) {

        if (finished) {
            return "已完成";
        }

        if (!started) {
            return "已停止";
        }

        if (expectedFinishDate > 0) {

            long delta = expectedFinishDate - System.currentTimeMillis();
            // Estimates more than a day away are shown as still calculating.
            if (delta > DateUtils.DAY_IN_MILLIS) return "計算中...";

            String desc = DateUtil.describeDuration(delta, detailLevel);
            // When describeDuration returns null, the text "即將" (soon) is shown instead.
            return desc != null ? desc : "即將";

        } else
            return "計算中...";

    }

    public float getProgress() {
        return progress;
    }

    public double getSmoothingFactor() {
        return smoothingFactor;
    }

    public boolean isStarted() {
        return started;
    }

    public void onReceive(long bytesDelta, long bytesReceived, long bytesExpected) {

        if (finished)
            return;

        setProgress(bytesReceived, bytesExpected);

        long now = System.currentTimeMillis();

        if (refDate > 0) {

            long elapsed = now - refDate;

            // Windows shorter than the interval only accumulate bytes, so speed is never computed
            // over a tiny elapsed time.
            if (elapsed < updateInterval) {
                carryOver += bytesDelta;
            } else {

                // For example, 3,000 carried bytes plus 1,000 new bytes over 2,000 ms gives 2.0
                // bytes/ms; with an old speed of 1.0 and factor 0.25, speed becomes 1.25.
                double newSpeed = (double) (carryOver + bytesDelta) / elapsed;

                if (speed == null)
                    speed = newSpeed;
                else
                    speed = smoothingFactor * newSpeed + (1 - smoothingFactor) * speed;

                refDate = now;
                carryOver = 0L;

                calculateExpectedFinishDate();

            }

        } else {
            // The first call only sets the reference time; its bytesDelta is not counted.
            start();
        }

        updateTimer.postOnMainThreadDelayed(updateInterval);

    }

    public void setProgress(long bytesReceived, long bytesExpected) {
        receivedDataLength = bytesReceived;
        expectedDataLength = bytesExpected;
        // An expected length of zero or less gives progress 0, avoiding division by zero.
        progress = bytesExpected > 0 ? (float) bytesReceived / bytesExpected : 0;
    }

    public void setSmoothingFactor(double value) {
        smoothingFactor = value;
    }

    /**
     * Resets the window and estimate but keeps speed, so a restarted transfer begins from the
     * previous average.
     */
    public void start() {
        refDate = System.currentTimeMillis();
        carryOver = 0L;
        expectedFinishDate = 0L;
        finished = false;
        started = true;
        updateTimer.unpost();
    }

    public void stop() {
        // A zero refDate makes the next onReceive call start() again.
        refDate = 0;
        carryOver = 0L;
        expectedFinishDate = 0L;
        started = false;
        updateTimer.unpost();
    }

}
