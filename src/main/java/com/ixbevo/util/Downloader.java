/*
 * Runs one HTTP request through IoUtil.download into a temporary file, lets the delegate validate
 * the file, then hands the file over to the destination Data and records the outcome. run calls
 * download and then tells the delegate it has finished, so the object can be handed to a thread.
 * cancel sets a volatile flag that the progress callback reports back to IoUtil. Progress, the
 * response and the error stay available through the getters afterwards.
 */
package com.ixbevo.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public
class Downloader
	implements Runnable
{
	public
	interface DownloaderDelegate
	{
		void downloaderDidFinish (Downloader downloader);
		void downloaderOnProgress (Downloader downloader, long currentBytes, long totalBytes, long contentLength);
		/**
		 * Throwing from this rejects the download: the exception becomes the downloader's error
		 * and the temporary file is deleted.
		 */
		void downloaderValidateData (Downloader downloader, Data data) throws Exception;
	}


	private static final String TAG = "HKEJ";
	/**
	 * Volatile because cancel may be called from a thread other than the one running download.
	 */
	private volatile boolean cancelled = false;
	private long downloadedBytesLength;
	private Exception error;
	private String method;
	private List<NameValuePair> parameters;
	private IoUtil.HttpResponse response;
	private boolean successful = false;
	private URL url;
	private Data destination;
	final
	public
	Ref<DownloaderDelegate> delegate = new Ref<DownloaderDelegate>();


	/**
	 * A null destination is replaced with a new Data, so download always has a handle to hand the
	 * file over to.
	 */
	public
	Downloader (String method, URL url, List<NameValuePair> parameters, Data destination)
	{
		// Parameter check
		if (destination == null)
			destination = new Data();

		this.method = method;
		this.url = url;
		this.parameters = parameters;
		this.destination = destination;
	}


	public
	void cancel ()
	{
		this.cancelled = true;
	}


	/**
	 * Turns an outcome into the return value and sets error. Success clears it and a given
	 * exception is stored. A cancel returns false and leaves error as it was, and any other
	 * failure records an "Unknown error".
	 */
	private
	boolean didDownload (boolean success, Exception error)
	{
		if (success == true)
		{
			this.error = null;
			return true; // No error
		}
		if (error != null)
		{
			this.error = error;
			return false;
		}
		// No I/O exception occurred, and success is set to false
		if (this.cancelled == true)
		{
			return false; // The operation has been cancelled by caller
		}

		// An undefined error occurred
		this.error = new Exception ("Unknown error");
		return false;
	}


	/**
	 * Returns true only if the request, the validation and the handover all succeed. It does not
	 * set successful, which only run updates. Every early return passes through the finally block,
	 * which deletes the temporary file unless the destination has taken it.
	 */
	public
	boolean download ()
	{
		// Create temporary file
		final File temp = Storage.getTempFile (null, null);
		if (temp == null)
			return this.didDownload (false, new Exception ("!!! Failed to allocate a temporary file"));

		boolean handedOverToDestination = false;
		try
		{
			// Start download
			try
			{
				Log.i (TAG, ">>> Downloading: " + url);

				this.response = IoUtil.download (
						this.method, this.url, null,
						this.parameters,
						new Data (temp), // Data destination will be populated by temp directly (see below)
						1, this.progressCallback);
				// didDownload then returns false, and it sets no error if cancel was called.
				if (this.response.cancelled == true)
				{
					Log.i (TAG, ">>> Download cancelled: " + url);
					return this.didDownload (false, null);
				}
			}
			catch (Exception e)
			{
				Log.e (TAG, "!!! Download failed: " + url, e);
				return this.didDownload (false, e); // An exception occurred while downloading
			}

			Log.i (TAG, ">>> Download finished: " + url);

			// Validate data
			try {
				DownloaderDelegate delegate = this.delegate.get();
				if (delegate != null)
				{
					// The delegate gets its own Data over the temporary file before the
					// destination owns it, so a rejected file never reaches the destination.
					delegate.downloaderValidateData (this, new Data (temp));
				}
			} catch (Exception e) {
				Log.e (TAG, "!!! Data validation failed: " + url, e);
				return this.didDownload (false, e);
			}

			// Hand over ownership of the temporary file to the destination handle
			try
			{
				this.destination.handOverFrom (temp);
				handedOverToDestination = true;
				// Points the response at the destination, so getResponse().data refers to the
				// handed-over file.
				if (this.response != null)
					this.response.data = this.destination;
			}
			catch (IOException e) {
				return this.didDownload (false, e);
			}

			return this.didDownload (true, null); // No I/O exception occurred
		}
		finally
		{
			// Delete the temporary file if it was not transferred to the data handle
			if (handedOverToDestination == false)
				temp.delete();
		}
	}


	public
	long getDownloadedBytesLength ()
	{
		return this.downloadedBytesLength;
	}


	public
	Exception getError ()
	{
		return this.error;
	}


	public
	String getMethod ()
	{
		return this.method;
	}


	public
	List<NameValuePair> getParameters ()
	{
		return this.parameters;
	}


	public
	IoUtil.HttpResponse getResponse ()
	{
		return this.response;
	}


	public
	Map<String, List<String>> getResponseHeaders ()
	{
		return (this.response == null)
				? null
				: this.response.headers;
	}


	public
	boolean isCancelled ()
	{
		return this.cancelled;
	}


	public
	boolean isSuccessful ()
	{
		return this.successful;
	}


	/**
	 * Passes IoUtil's progress reports on to the delegate. contentLength holds the value given to
	 * onStart and is -1 until then.
	 */
	private
	final IoUtil.ProgressCallback progressCallback = new IoUtil.ProgressCallback ()
	{
		long contentLength = -1;


		@Override
		public
		boolean isCancelled ()
		{
			return Downloader.this.cancelled;
		}


		@Override
		public
		void onProgress (long currentBytes, long totalBytes)
		{
			// Stores the running total that getDownloadedBytesLength returns.
			Downloader.this.downloadedBytesLength = totalBytes;

			DownloaderDelegate delegate = Downloader.this.delegate.get();
			if (delegate != null)
				delegate.downloaderOnProgress (Downloader.this, currentBytes, totalBytes, this.contentLength);
		}


		@Override
		public
		void onStart (long contentLength)
		{
			this.contentLength = contentLength;
		}
	};


	@Override
	public
	void run ()
	{
		// The delegate is called after successful is set, so inside downloaderDidFinish it can
		// read isSuccessful and getError.
		this.successful = this.download();

		DownloaderDelegate delegate = this.delegate.get();
		if (delegate != null)
			delegate.downloaderDidFinish (this);
	}


	void setCancelled (boolean cancelled)
	{
		this.cancelled = cancelled;
	}


	public
	void setMethod (String method)
	{
		this.method = method;
	}


	public
	void setParameters (List<NameValuePair> parameters)
	{
		this.parameters = parameters;
	}
}
