/*
 * Schedules this object through ThreadUtil, on the main thread or in the background, and tracks
 * whether a post is pending and when it is due; subclasses put their work in main. Each post
 * method unposts first, so posting again replaces a pending post. run clears the state before main
 * runs.
 */
package com.ixbevo.util;

public
abstract class DelayedRunnable
	implements Runnable
{
	/**
	 * Expected fire time in epoch milliseconds, or 0 when nothing is pending.
	 */
	long fireDate = 0;
	boolean isScheduled = false;


	public
	synchronized boolean isScheduled ()
	{
		return isScheduled;
	}


	public
	synchronized void postInBackgroundDelayed (long delayMillis)
	{
		this.unpost();
		// isScheduled holds whatever ThreadUtil reports, and fireDate is set only when it reports
		// true.
		isScheduled = ThreadUtil.postInBackgroundDelayed (this, delayMillis);
		this.fireDate = isScheduled ? (System.currentTimeMillis() + delayMillis) : 0;
	}


	public
	synchronized void postOnMainThread ()
	{
		this.unpost();
		isScheduled = ThreadUtil.postOnMainThread (this);
		this.fireDate = isScheduled ? System.currentTimeMillis() : 0;
	}


	public
	synchronized void postOnMainThreadDelayed (long delayMillis)
	{
		this.unpost();
		isScheduled = ThreadUtil.postOnMainThreadDelayed (this, delayMillis);
		this.fireDate = isScheduled ? (System.currentTimeMillis() + delayMillis) : 0;
	}


	public
	abstract
	void main ();


	public
	final
	void run ()
	{
		// The schedule state is cleared before main runs, so a post made while main runs is
		// scheduled anew rather than dropped.
		synchronized (this)
		{
			this.isScheduled = false;
			this.fireDate = 0;
		}
		this.main ();
	}


	public
	synchronized void runOrPostOnMainThread ()
	{
		isScheduled = ThreadUtil.runOrPostOnMainThread (this);
		this.fireDate = isScheduled ? System.currentTimeMillis() : 0;
	}


	public
	synchronized void unpost ()
	{
		ThreadUtil.unpostOnMainThread (this);
		ThreadUtil.unpostInBackground (this);
		this.isScheduled = false;
		this.fireDate = 0;
	}
}
