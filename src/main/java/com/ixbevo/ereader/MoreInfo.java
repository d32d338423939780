/*
 * Wraps one AppConfig.MoreInfo, set at construction and returned unchanged by getInfo.
 */
package com.ixbevo.ereader;

import com.ixbevo.ereader.Model.AppConfig;

public class MoreInfo {
    AppConfig.MoreInfo info;
    public MoreInfo(AppConfig.MoreInfo info) {
        this.info = info;
    }

    public AppConfig.MoreInfo getInfo() {
        return info;
    }
}
