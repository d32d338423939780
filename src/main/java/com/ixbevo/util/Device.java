/*
 * Caches device facts in static fields. The model and OS version are read lazily from Build, the
 * category comes from the screen layout size, and the device ID is set only by init. getAndroidId
 * returns null until init has run with a Context.
 */
package com.ixbevo.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Device
{
	private static String androidId = null;
	private static String androidModel = null;
	private static String androidVersion = null;

	private static String deviceCategory = null; // phone or tablet


	static
	public
	String getAndroidId ()
	{
		return Device.androidId;
	}


	static
	public
	String getAndroidModel ()
	{
		if (Device.androidModel == null)
			Device.androidModel = Build.MODEL;

		return Device.androidModel;
	}


	static
	public
	String getAndroidVersion ()
	{
		if (Device.androidVersion == null)
			Device.androidVersion = Build.VERSION.RELEASE;

		return Device.androidVersion;
	}


	static
	public
	String getDeviceCategory ()
	{
		if (deviceCategory == null)
		{
			// Screen layout sizes above normal count as tablets; the result is cached after the first
			// call.
			deviceCategory =
					UIUtil.getScreenLayoutSize() > Configuration.SCREENLAYOUT_SIZE_NORMAL
							? "tablet"
							: "phone";
		}
		
		return deviceCategory;
	}


	static
	public
	void init (Context context)
	{
		// The class lock stops concurrent init calls from both resolving the ID; once set, the ID
		// is never replaced.
		synchronized (Device.class)
		{
			if (Device.androidId == null)
			{
				// The telephony device ID is tried first. Any exception is swallowed so that the
				// code falls through to the secure-settings ID.
				try {
					TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE);
					if ((telephonyManager != null) && (telephonyManager.getDeviceId() != null))
						Device.androidId = telephonyManager.getDeviceId();
				} catch (Exception e) {}
			}

			// Reached when there is no telephony service, when the service returned null, or when
			// the call threw.
			if (Device.androidId == null)
			{
				try {
					Device.androidId = Settings.Secure.getString (context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				} catch (Exception e) {}
			}
		}
	}
}
