/*
 * Simple holder pairing an image id string with a text string, both set by the package-private
 * constructor.
 */
package com.ixbevo.ereader;

public class Data {
    public String imageId;
    public String txt;

    Data(String imageId, String txt){
        this.imageId = imageId;
        this.txt = txt;
    }
}
