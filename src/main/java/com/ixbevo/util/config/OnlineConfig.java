/*
 * Keeps one named configuration per settings entry, with JSON content supplied by a
 * SelfCheckingUrlAsset that is given a backup file, a local storage file and a remote URL. get
 * builds and caches the config; setAsset makes it the asset's delegate and listener, asks for a
 * status check and loads whatever content is already available. Incoming data must pass
 * urlAssetValidateData: it has to parse as JSON and, when a validation key is set, contain that
 * key. When the asset reports a new version, load parses the content file into a SubstitutionMap,
 * and setValues posts ValuesDidChangeNotification.
 */
package com.ixbevo.util.config;

import com.ixbevo.util.Data;
import com.ixbevo.util.GsonUtil;
import com.ixbevo.util.Listener;
import com.ixbevo.util.MapUtil;
import com.ixbevo.util.NotificationCenter;
import com.ixbevo.util.SelfCheckingUrlAsset;
import com.ixbevo.util.Storage;
import com.ixbevo.util.SubstitutionMap;
import com.ixbevo.util.TypeUtil;
import com.ixbevo.util.UrlAsset;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class OnlineConfig implements Listener<UrlAsset>, UrlAsset.UrlAssetDelegate {
    /**
     * Cache keyed by settings name, so repeated get calls for one name return the same instance.
     */
    static Map<String, OnlineConfig> configs = new HashMap<>();

    /**
     * Stays null until some config calls setAsDefault, so getDefault can return null.
     */
    static OnlineConfig defaultConfig = null;

    public static final String ValuesDidChangeNotification = "ValuesDidChangeNotification";

    SelfCheckingUrlAsset asset;

    String name;

    String validationKey;

    SubstitutionMap values;

    public OnlineConfig() { }

    public static OnlineConfig get(String name) {
        // A cached config is returned even if its settings were changed after it was built.
        OnlineConfig config = configs.get(name);
        if (config != null) {
            return config;
        }

        // create new
        OnlineConfigSettings settings = OnlineConfigSettings.getSettings(name);
        // Unknown names return null and nothing is cached.
        if (settings == null) {
            return null;
        }

        config = new OnlineConfig();
        config.setName(name);
        config.setValidationKey(settings.getValidationKey());

        // setup asset
        String s;
        File file;
        s = settings.getBackupPath();
        if (s != null) {
            // Packaged assets are not plain files, so they are copied into the AssetsCopy storage
            // folder and that copy becomes the backup file.
            if (s.startsWith("bundle://") || s.startsWith("file://" + "/android_asset/")) {
                // copy asset to copy-dir
                s = TypeUtil.toURI(s).getPath();
                if (s.startsWith("/android_asset/")) {
                    // Drops the 15-character "/android_asset/" prefix, so "/android_asset/a.json"
                    // becomes the asset name "a.json".
                    s = s.substring(15);
                }
                File assetCopyDir = Storage.getFile("AssetsCopy");
                file = new File(assetCopyDir, s);
                try {
                    Storage.copyAssetToFile(s, file);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy leaves the asset without a backup file, but the config is
                    // still built.
                    file = null;
                }
            } else {
                file = TypeUtil.toFile(s);
            }
        } else {
            file = null;
        }

        s = settings.getLocalPath();
        // With no local path, no document file is passed to the asset.
        File documentFile = (s != null) ? Storage.getFile(s) : null;

        URL url = TypeUtil.toURL(settings.getRemoteUrl());

        SelfCheckingUrlAsset asset = new SelfCheckingUrlAsset(config, documentFile, "config_android.json", url, file, false);
        config.setAsset(asset);

        // Cached only after setAsset, so the first status check and load have already run.
        configs.put(name, config);

        return config;
    }

    public static OnlineConfig getDefault() {
        return defaultConfig;
    }

    public void checkForUpdate() {
        if (asset != null) {
            asset.checkStatus();
        }
    }

    public String getName() {
        return name;
    }

    public String getString(String name) {
        // Until content has loaded, every lookup returns null.
        if (values == null) {
            return null;
        }

        return values.getString(name);
    }

    public String getString(String name, Map<String,Object> substitutions) {
        if (values == null) {
            return null;
        }

        return values.getString(name, substitutions);
    }

    public SubstitutionMap getValues() {
        return values;
    }

    private void load() {
        // If the content file cannot be read as a map, the current values are kept and no
        // notification is posted.
        Map<String,Object> dictionary = GsonUtil.toMapOrNull(asset.getContentFile());
        if (dictionary != null) {
            setValues(SubstitutionMap.substitutionMapWithBaseValues(dictionary));
        }
    }

    @Override
    public void on(UrlAsset sender, Listener.Event event) {
        // Other asset events are ignored.
        if (event.is(SelfCheckingUrlAsset.EventNewVersionAvailable)) {
            load();
        }
    }

    @Override
    public void urlAssetValidateData(UrlAsset asset, Data data) throws Exception {
        // Rejects data that does not parse as JSON, so it never replaces the current content.
        Map<String,Object> dictionary = data.readJson();
        if (dictionary == null) {
            throw new Exception("Unable to parse config data");
        }

        // check whether specified key exists in dictionary
        if (validationKey != null && validationKey.length() > 0) {
            if (MapUtil.getObject(dictionary, validationKey, "/") == null) {
                throw new Exception("Failed to validate config data");
            }
        }
    }

    public void setAsDefault() {
        defaultConfig = this;
    }

    private void setAsset(SelfCheckingUrlAsset asset) {
        if (this.asset != null) {
            this.asset.listeners.addWeak(this);
            this.asset.delegate.setNull();
        }

        this.asset = asset;

        if (asset != null) {
            // Registering as delegate and listener before checkStatus means validation and
            // new-version events from this check reach this config.
            asset.delegate.setWeak(this);
            asset.listeners.addWeak(this);
            asset.checkStatus();
            load();
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    private void setValidationKey(String validationKey) {
        this.validationKey = validationKey;
    }

    public void setValues(SubstitutionMap values) {
        // Posts the notification on every call, even when the same map is set again.
        this.values = values;
        NotificationCenter.getDefaultNotificationCenter().postNotification(ValuesDidChangeNotification, this, null);
    }
}
