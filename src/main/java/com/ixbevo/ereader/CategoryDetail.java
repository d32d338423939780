/*
 * Serializable value object holding a category's type, name, tablet and phone banner strings and
 * an untyped detail payload. All are set once in the constructor and read through getters, except
 * the name, which has no getter.
 */
package com.ixbevo.ereader;

import java.io.Serializable;

public class CategoryDetail implements Serializable {
    private String type;
    private String name;
    private String bannertablet;
    private String bannerphone;
    private Object detail;

    public CategoryDetail(String type, String name, String bannertablet, String bannerphone, Object detail) {
        this.type = type;
        this.name = name;
        this.bannertablet = bannertablet;
        this.bannerphone = bannerphone;
        this.detail = detail;
    }

    public String getBannerTablet() {
        return bannertablet;
    }

    public String getBannerPhone() {
        return bannerphone;
    }

    public Object getDetail() {
        return detail;
    }

    public String getType() {
        return type;
    }
}
