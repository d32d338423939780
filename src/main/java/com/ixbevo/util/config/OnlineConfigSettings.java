/*
 * Holds a fixed table of three named settings, "prd", "dev" and "local", built once in the static
 * initializer. Each entry gives OnlineConfig.get a bundled backup path, a local storage path, a
 * remote URL and a validation key. The setters change the shared entry. Because get caches configs
 * by name, such a change only affects configs that are built afterwards.
 */
package com.ixbevo.util.config;

import java.util.HashMap;
import java.util.Map;

public class OnlineConfigSettings {
    /**
     * Final and filled in the static block, so the map is never null when getSettings runs.
     */
    final static Map<String, OnlineConfigSettings> settings = new HashMap<>();

    static {
        settings.put("prd", new OnlineConfigSettings("bundle:///AppConfig.json", "/App/AppConfig", "https://publish.example/ereader/config/AppConfigUAT.php", "copyright_tc"));
        settings.put("dev", new OnlineConfigSettings("bundle:///AppConfig-dev.json", "/App/AppConfig-dev", "https://publish.example/ereader/config/AppConfigDev.php", "copyright_tc"));
        // The "local" entry has no remote URL.
        settings.put("local", new OnlineConfigSettings("bundle:///AppConfig-local.json", "/App/AppConfig-local", null, "copyright_tc"));
    }

    public static OnlineConfigSettings getSettings(String name) {
        // Returns null for any name not in the table.
        return (settings != null) ? settings.get(name) : null;
    }

    String backupPath;

    String localPath;

    String remoteUrl;

    String validationKey;

    public OnlineConfigSettings(String backupPath, String localPath, String remoteUrl, String validationKey) {
        this.backupPath = backupPath;
        this.localPath = localPath;
        this.remoteUrl = remoteUrl;
        this.validationKey = validationKey;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getValidationKey() {
        return validationKey;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setValidationKey(String validationKey) {
        this.validationKey = validationKey;
    }
}
