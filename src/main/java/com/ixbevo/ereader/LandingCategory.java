/*
 * Holds one immutable row of the landing screen. The type is "ADV", "CATEGORY" or "LIST" when
 * built by LandingFragment; obj, maxCount and the two banner paths are filled only for the kinds
 * that use them and are otherwise null.
 */
package com.ixbevo.ereader;

public class LandingCategory {
    private String name;
    private String code;
    private String type;

    /**
     * The advertisement data for an ADV row or the source menu item for a CATEGORY row; null for
     * LIST rows.
     */
    private Object obj;
    private Integer maxCount;
    private String tabletbanner;
    private String phonebanner;

    public LandingCategory(String name, String code, String type, Object obj, Integer maxCount, String tabletbanner, String phonebanner){
        this.name = name;
        this.code = code;
        this.type = type;
        this.obj = obj;
        this.maxCount = maxCount;
        this.tabletbanner = tabletbanner;
        this.phonebanner = phonebanner;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public Object getObject() {
        return obj;
    }

    public Integer getMaxCount() {
        return maxCount;
    }

    public String getTabletBanner() {
        return tabletbanner;
    }

    public String getPhoneBanner() {
        return phonebanner;
    }

}
