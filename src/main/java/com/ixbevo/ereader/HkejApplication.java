/*
 * Application subclass whose onCreate stores the application context and instance in static
 * fields, then initialises the app's helpers in a fixed order. Static getters give other code the
 * context and lazily read the version name and code from the package manager. Each value is cached
 * after its first successful read.
 */
package com.ixbevo.ereader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.util.Device;
import com.ixbevo.util.GAUtils;
import com.ixbevo.util.Log;
import com.ixbevo.util.Network;
import com.ixbevo.util.NotificationCenter;
import com.ixbevo.util.Storage;
import com.ixbevo.util.ThreadUtil;
import com.ixbevo.util.UIUtil;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

public class HkejApplication extends MultiDexApplication {

    /**
     * -1 means the code has not been read yet; getAppVersionCode caches a value only after a
     * successful lookup.
     */
    private static int appVersionCode = -1;
    private static String appVersion;
    private static final Map<String, Tracker> gaTrackers = new HashMap<String, Tracker>();
    private static Context context;
    private static HkejApplication instance;
    private Boolean memorystate = false;

    public static Context getAppContext() {
        return context;
    }

    /**
     * Double-checked lock: the field is tested again inside the class lock so that only one thread
     * queries the package manager. On failure the method returns "" without caching, so the next
     * call tries again. It needs context, which is set in onCreate.
     */
    public static String getAppVersion() {
        if (appVersion == null) {
            synchronized (HkejApplication.class) { //this will lock this class
                if (appVersion == null) {
                    try {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        appVersion = pInfo.versionName;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return "";
                    }
                }
            }
        }

        return appVersion;
    }

    /**
     * Same pattern as getAppVersion: when the lookup fails, it returns -1 and leaves the field at
     * -1.
     */
    public static int getAppVersionCode() {
        if (appVersionCode < 0) {
            synchronized (HkejApplication.class) {
                if (appVersionCode < 0) { // for sure
                    try {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        appVersionCode = pInfo.versionCode;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return -1;
                    }
                }
            }
        }

        return appVersionCode;
    }

    public static HkejApplication getInstance() {
        return instance;
    }

    public Boolean getMemoryState() { return memorystate; }
    public void setMemoryState(boolean memoryState) { this.memorystate = memoryState; }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        // The static context must be set before the init calls below, because getAppVersion, whose
        // result is passed to Config.init, reads it.
        HkejApplication.context = this.getApplicationContext();
        HkejApplication.instance = this;

        if (!Config.DEBUG) {
            Fabric.with(this, new Crashlytics());
        }

        // Logging follows the manifest's debuggable flag, not Config.DEBUG.
        boolean isDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        Log.setEnabled(isDebug);

        Device.init(context);
        ThreadUtil.init(Config.ThreadPoolMaxSize);
        Network.init(context);
        Storage.init(context);
        Config.init(context, HkejApplication.getAppVersion());
        CoreData.init(context);
        UIUtil.init(context);
        GAUtils.init(HkejApplication.context, Config.GoogleAnalyticTrackerId);

        // set WebView debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // WebView remote debugging is available only from KitKat on, and it is turned on only
            // for debuggable builds.
            if (isDebug) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // network reachability condition is changed
        NotificationCenter.getDefaultNotificationCenter().registerBroadcastForward(context, "android.net.conn.CONNECTIVITY_CHANGE");

    }

}
