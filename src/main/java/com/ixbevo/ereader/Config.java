/*
 * Holds app-wide constants and static state: the build type and its code, service endpoints, time
 * intervals and local folders under the app's files directory. init must run first, with a
 * Context, to set the folder paths, create the folders and make the build type's online config the
 * default. getUrl then reads a URL template from that default config. It fills the template from
 * getUrlParams plus any caller parameters, and picks a phone or tablet shop key by screen size.
 */
package com.ixbevo.ereader;

import android.content.Context;
import android.content.res.Configuration;

import com.ixbevo.util.Device;
import com.ixbevo.util.Log;
import com.ixbevo.util.Size;
import com.ixbevo.util.StringUtil;
import com.ixbevo.util.UIUtil;
import com.ixbevo.util.config.OnlineConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Config {

    // Push Notification Registration Id
    public static String pushRegistration="";

    public static final boolean LogEnabled = false;

    public static final String config_url = "https://publish.news.example/ereader/prd/config_android.json";
    /**
     * Each build type carries a short code, which getCode supplies to URL parameters, request
     * bodies and the OnlineConfig lookup.
     */
    public enum EJBuildType {
        DevTest("DEV"),
        Production("PRD"),
        UatTest("UAT");

        String code;

        EJBuildType(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

    /**
     * Fixed to Production, so every BuildType.getCode() call yields "PRD".
     */
    public static final EJBuildType BuildType = EJBuildType.Production;

    public static final String SubscriptionSku = "com.ixbevo.magazine.test.subscription1year";
    public static final int ThreadPoolMaxSize = 4;
    public static final String ShopCommandNotification = "ShopCommandNotification";
    public static final String ShopCommandPurchaseItem = "ShopCommandPurchaseItem";
    public static final String ShopCommandPurchaseFinish = "ShopCommandPurchaseFinish";
    public static final String ShopCommandOpenBookShelf = "ShopCommandOpenBookShelf";
    /**
     * All intervals are in milliseconds. Activity switching is 5,000, version checks are
     * 43,200,000 (12 hours) apart, and the version alert is 86,390,000 (23 h 59 min 50 s).
     */
    public static final long AppActivitySwitchingMaxInterval = 5 * 1000L;  // millisecond
    public static final long VersionCheckInterval = 12 * 60 * 60 * 1000L;  // millisecond
    public static final long VersionAlertInterval = 23 * 60 * 60 * 1000L + 59 * 60 * 1000L + 50 * 1000L;  // millisecond
    public static final int MaxDownloadTrial = 10;
    public static final String UrlPurchasedToken = "https://publish.news.example/ereader/service/purchase.php";
    public static final String UrlPurchasedIssues = "https://publish.news.example/ereader/service/API_PurchasedEbooks.php";

    public static final String GoogleAnalyticTrackerId = "GA_TRACKER_ID_PLACEHOLDER";
    public static final String EncrSeed = "ENCRYPTION_SEED_PLACEHOLDER";


    public static final Boolean DEBUG = false;

    private static Context appContext;
    private static String appVersion;
    public static JSONObject configJSON;
    public static File dir;
    public static String appConfigPath = "";
    public static String categoryPath = "";
    public static String inflatePath = "";

    /**
     * Returns null when no default OnlineConfig is set, as before init or when init found no
     * config for the build type. Caller parameters are laid over the standard ones, so a caller
     * key with the same name wins.
     */
    public static String getUrl(String id, Map<String, Object> params) {
        OnlineConfig config = OnlineConfig.getDefault();
        if (config == null) {
            return null;
        }

        Map<String, Object> urlParams = Config.getUrlParams();
        if (params != null) {
            urlParams.putAll(params);
        }

        String key = id;
        // Only the shop URL has screen-specific keys. Small screens, normal screens and any
        // unknown size use the phone key, while large and xlarge screens use the tablet key.
        if ("urls/shop".equals(id)) {
            int screenType = UIUtil.getScreenLayoutSize();
            if (screenType == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                key = "urls/shop_phone";
            } else if (screenType == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                key = "urls/shop_phone";
            } else if (screenType == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                key = "urls/shop_tablet";
            } else if (screenType == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                key = "urls/shop_tablet";
            } else {
                key = "urls/shop_phone";
            }
        }

        String url = config.getString(key, urlParams);
        Log.w("EReader", "URL: " + url);
        return url;
    }

    public static String getUrlForVersionCheck() {
        return getUrl("urls/versionCheck", null);
    }

    /**
     * Builds a new map on each call, so getUrl can add to it freely. Text values are URI-encoded
     * and tablet is "Y" or "N". Screen width, height and density are added only when a display is
     * available.
     */
    public static Map<String, Object> getUrlParams() {
        Map<String, Object> urlParams = new HashMap<>();

        urlParams.put("app", StringUtil.encodeURIComponent(HkejApplication.getAppContext().getPackageName()));
        urlParams.put("appVer", StringUtil.encodeURIComponent(HkejApplication.getAppVersion()));

        urlParams.put("isIdfv", 0);
        urlParams.put("model", StringUtil.encodeURIComponent(Device.getAndroidModel()));
        urlParams.put("os", "android");
        urlParams.put("osVer", StringUtil.encodeURIComponent(Device.getAndroidVersion()));
        urlParams.put("buildType", Config.BuildType.getCode());

        boolean isTablet = UIUtil.isTablet();
        urlParams.put("tablet", isTablet ? "Y" : "N");
        if (UIUtil.getDisplay() != null) {
            Size size = UIUtil.getDisplaySize(true);
            urlParams.put("screenWidth", size.width);
            urlParams.put("screenHeight", size.height);
            urlParams.put("resScale", UIUtil.getDisplayDensity());
        }
        // The timestamp and the hex form of a random double's bits make each generated URL differ
        // from call to call.
        urlParams.put("ts", System.currentTimeMillis());
        urlParams.put("rnd", Long.toHexString(Double.doubleToLongBits(Math.random())));

        return urlParams;
    }

    /**
     * Reads assets/config.json as UTF-8 in a single read sized by available(). It needs init to
     * have set appContext first, and it returns null after printing the stack trace if opening or
     * reading fails.
     */
    public static String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = Config.appContext.getAssets().open("config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public static void readConfigFile(){
        List<String> files = new ArrayList<>();

        File[] filepath = new File(Config.dir.toString()).listFiles();
        for(int i =0; i < filepath.length; i++)
        {
            File f = filepath[i];
            files.add(f.getAbsolutePath());
        }
    }

    /**
     * Order matters: dir must be set before dirChecker runs, because dirChecker builds its paths
     * from dir. The three path strings end in a slash so callers can append file names directly,
     * for example categoryPath + "news.png".
     */
    public static void init(Context context, String ver) {
        appContext = context;
        appVersion = ver;

        Config.dir = Config.appContext.getFilesDir();

        Config.appConfigPath = Config.dir.toString() + "/Config/";
        Config.dirChecker("Config");

        Config.categoryPath = Config.dir.toString() + "/Category/";
        Config.dirChecker("Category");

        Config.inflatePath = Config.dir.toString() + "/Inflate/";
        Config.dirChecker("Inflate");

        // If no config exists for the build code, setAsDefault is not called, and getUrl returns
        // null unless a default was set some other way.
        OnlineConfig config = OnlineConfig.get(BuildType.getCode());
        if (config != null) {
            config.setAsDefault();
        }
    }

    /**
     * Creates the folder, and any missing parents under the files directory, only when it is not
     * already a directory. The result of mkdirs is not checked.
     */
    public static void dirChecker(String dirs) {
        File f = new File(Config.dir + "/" + dirs);
        if(!f.isDirectory())
        {
            f.mkdirs();
        }
    }
}
