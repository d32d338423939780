package com.ixbevo.ereader;

/**
 * One bookmark: itemId holds the page number, itemName the label.
 */
public class BMItem {
    public int itemId;
    public String itemName;

    public BMItem(int id, String name) {
        itemId = id;
        itemName = name;
    }
}
