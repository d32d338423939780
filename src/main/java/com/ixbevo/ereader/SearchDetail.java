/*
 * Immutable holder for one search result: a type, a name, tablet and phone banner strings and an
 * arbitrary detail object. Java serialization of an instance succeeds only if detail is itself
 * serializable or null.
 */
package com.ixbevo.ereader;

import java.io.Serializable;

public class SearchDetail implements Serializable{
    private String type, name, bannertablet, bannerphone;
    private Object detail;


    public SearchDetail(String type,String name,String bannertablet, String bannerphone,Object detail){
        this.type = type;
        this.name = name;
        this.bannertablet = bannertablet;
        this.bannerphone = bannerphone;
        this.detail = detail;
    }

    public String getBannerTablet(){
        return bannertablet;
    }
    public String getBannerPhone(){
        return bannerphone;
    }
    public Object getDetail(){
        return detail;
    }
    public String getType(){
        return type;
    }
}
