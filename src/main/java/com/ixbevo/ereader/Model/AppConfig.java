/*
 * Gson model of the app configuration JSON, with each field mapped to its key through
 * @SerializedName. The root holds five lists: app endpoints, ads, category menus, landing menus
 * and more-info items. The inner classes describe the shape of each list's elements, down to
 * banners, menus and form details. Every leaf is a String or a boxed Boolean, so a key missing
 * from the JSON leaves the field null rather than a default, and numeric-looking values stay text
 * that must be parsed where they are used.
 */
package com.ixbevo.ereader.Model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class AppConfig implements Serializable {
    @SerializedName("app")
    public ArrayList<AppInfo> app;

    public class AppInfo implements Serializable{
        @SerializedName("hostURL")
        public String hostURL;
        @SerializedName("bookListURL")
        public String bookListURL;
        @SerializedName("articleURL")
        public String articleURL;
        @SerializedName("alertURL")
        public String alertURL;
        /**
         * Kept as a String, so a value such as "300" needs Integer.parseInt before use; a
         * non-numeric value fails at that point, not while Gson parses the config.
         */
        @SerializedName("alertMessageCheckInterval")
        public String alertMessageCheckInterval;
        @SerializedName("gaTrackingId")
        public String gaTrackingId;
        @SerializedName("pushRegistrationURL")
        public String pushRegistrationURL;
        @SerializedName("subscribeHelpURL")
        public String subscribeHelpURL;
        @SerializedName("versionCheck")
        public String versionCheck;
        @SerializedName("iconURL")
        public String iconURL;
    }

    public class AppInfoIcon {
        @SerializedName("url")
        public ArrayList<AppInfoIconType> url;
    }

    public class AppInfoIconType implements Serializable{
        @SerializedName("icon")
        public String icon;
        @SerializedName("faq")
        public String faq;
        @SerializedName("tutorial")
        public String tutorial;
        @SerializedName("aboutus")
        public String aboutus;
    }

    @SerializedName("adv")
    public ArrayList<AppAdv> adv;

    public class AppAdv implements Serializable{
        @SerializedName("type")
        public String type;
        @SerializedName("code")
        public String code;
        @SerializedName("name")
        public String name;
        @SerializedName("image")
        public String image;
        @SerializedName("url")
        public String url;
        /**
         * A boxed Boolean, so an absent key gives null, and unboxing it into a boolean without a
         * null check throws NullPointerException.
         */
        @SerializedName("inappbrowser")
        public Boolean inappbrowser;
        @SerializedName("topbanner")
        public ArrayList<TopBanner> topbanner;
        @SerializedName("field")
        public String field;
        @SerializedName("ts")
        public String ts;
    }

    /**
     * One banner shape shared by AppAdv, CategoryMenu and AppMenu, with separate phone and tablet
     * values.
     */
    public class TopBanner implements Serializable{
        @SerializedName("phone")
        public String phone;
        @SerializedName("tablet")
        public String tablet;
    }

    @SerializedName("categorymenu")
    public ArrayList<CategoryMenu> categorymenu;

    /**
     * A section with its own banners and its own list of AppMenu entries; landingmenu is also
     * typed with this class, so both JSON arrays must share this shape.
     */
    public class CategoryMenu implements Serializable{
        @SerializedName("sectionname")
        public String sectionname;
        @SerializedName("sectioncode")
        public String sectioncode;
        @SerializedName("sectiontype")
        public String sectiontype;
        @SerializedName("sectionfield")
        public String sectionfield;
        @SerializedName("sectionurl")
        public String sectionurl;
        @SerializedName("sectionmax")
        public String sectionmax;
        @SerializedName("topbanner")
        public ArrayList<TopBanner> topbanner;
        @SerializedName("menu")
        public ArrayList<AppMenu> menu;
    }

    public class AppMenu implements Serializable{
        @SerializedName("type")
        public String type;
        @SerializedName("name")
        public String name;
        @SerializedName("code")
        public String code;
        @SerializedName("imgName")
        public String imgName;
        @SerializedName("field")
        public String field;
        @SerializedName("topbanner")
        public ArrayList<TopBanner> topbanner;
    }

    @SerializedName("landingmenu")
    public ArrayList<CategoryMenu> landingmenu;

    @SerializedName("moreinfo")
    public ArrayList<MoreInfo> moreinfo;

    public class MoreInfo implements Serializable{
        @SerializedName("type")
        public String type;
        @SerializedName("name")
        public String name;
        @SerializedName("code")
        public String code;
        @SerializedName("sectioncode")
        public String sectioncode;
        @SerializedName("url")
        public String url;
        @SerializedName("inappbrowser")
        public Boolean inappbrowser;
        @SerializedName("imgName")
        public String imgName;
        /**
         * Feedback reads details.feedbackForm only for more-info items whose type is "feedback",
         * so those items need a details object with that list.
         */
        @SerializedName("details")
        public MenuDetails details;
        @SerializedName("ts")
        public String ts;
    }

    public class MenuDetails implements Serializable{
        @SerializedName("url")
        public DetailsUrl url;
        @SerializedName("content")
        public String content;
        /**
         * A raw ArrayList, so Gson fills it with LinkedTreeMap objects and turns JSON numbers into
         * Double; Feedback relies on this when it casts each element to LinkedTreeMap and reads
         * keys by name.
         */
        @SerializedName("feedbackForm")
        public ArrayList feedbackForm;
    }

    public class DetailsUrl implements Serializable{
        @SerializedName("form")
        public String form;
        @SerializedName("passData")
        public String passData;
    }
}
