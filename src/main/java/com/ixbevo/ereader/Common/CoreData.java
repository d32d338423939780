/*
 * Holds the app configuration in static fields so any screen can read it without passing it
 * around. setConfigData copies the five lists out of an AppConfig, and the getters hand back those
 * same list references. Until setConfigData has run, every getter returns null, so callers that
 * index into a list need the configuration loaded first.
 */
package com.ixbevo.ereader.Common;

import android.content.Context;

import com.ixbevo.ereader.Model.AppConfig;

import java.util.ArrayList;

public class CoreData {
    static ArrayList<AppConfig.AppInfo> appJson ;
    static ArrayList<AppConfig.MoreInfo> moreInfoJson ;
    static ArrayList<AppConfig.AppAdv> advJson;
    static ArrayList<AppConfig.CategoryMenu> categoryMenuJson;
	static ArrayList<AppConfig.CategoryMenu> landingMenuJson;


    private static Context appContext;

    public static void init(Context context)
    {
        appContext = context;
    }

    /**
     * Replaces all five lists in one call. A later call overwrites an earlier one, and a list
     * missing from appConfig becomes null here.
     */
    public  static void setConfigData(AppConfig appConfig)
    {
        appJson = appConfig.app;
        moreInfoJson = appConfig.moreinfo;
        advJson = appConfig.adv;
        categoryMenuJson = appConfig.categorymenu;
        landingMenuJson = appConfig.landingmenu;

    }

    public static ArrayList<AppConfig.AppInfo> getAppJson()
    {
        return appJson;
    }

    public static ArrayList<AppConfig.MoreInfo> getMoreInfoJson()
    {
        return moreInfoJson;
    }

    public static ArrayList<AppConfig.AppAdv> getAdvJson()
    {
        return advJson;
    }

    public static ArrayList<AppConfig.CategoryMenu> getCategoryMenuJson()
    {
        return categoryMenuJson;
    }

    public static ArrayList<AppConfig.CategoryMenu> getLandingMenuJson()
    {
        return landingMenuJson;
    }
}
