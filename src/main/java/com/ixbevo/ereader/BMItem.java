package com.ixbevo.ereader;

/**
 * One bookmark: its page number and its label.
 */
public class BMItem {
    public int pageNo;
    public String itemName;

    public BMItem(int pageNo, String name) {
        this.pageNo = pageNo;
        itemName = name;
    }
}
