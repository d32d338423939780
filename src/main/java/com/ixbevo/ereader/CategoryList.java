/*
 * Immutable row model for the landing list. It holds a type, a section code and name, the
 * category's name, code and image, and tablet and phone banner strings, each with its own getter.
 */
package com.ixbevo.ereader;

public class CategoryList {
    private String code;
    private String name;
    private String tabletbanner;
    private String phonebanner;
    private String image;
    private String type;
    private String sectionname;
    private String sectioncode;

    /**
     * Arguments come in a different order from the field declarations: type, section code, section
     * name, name, code, image, then tablet before phone banner. All eight are Strings, so the
     * compiler cannot catch a caller that swaps two of them.
     */
    public CategoryList(String type, String sectioncode, String sectionname, String name, String code, String image,
                        String tabletbanner, String phonebanner) {
        this.type = type;
        this.sectioncode = sectioncode;
        this.sectionname = sectionname;
        this.code = code;
        this.name = name;
        this.image = image;
        this.tabletbanner = tabletbanner;
        this.phonebanner = phonebanner;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    public String getSectionName() {
        return sectionname;
    }

    public String getSectionCode() {
        return sectioncode;
    }

    public String getTabletBanner() {
        return tabletbanner;
    }

    public String getPhoneBanner() {
        return phonebanner;
    }
}
