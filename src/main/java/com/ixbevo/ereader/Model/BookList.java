/*
 * Gson model of the book-list response: one "ebooks" array whose elements map each JSON key onto a
 * String field of EBooks. Prices, page counts, dates and flags such as isFree are all kept as
 * text, so comparisons or arithmetic need parsing first. Any key that is absent for a book leaves
 * that field null.
 */
package com.ixbevo.ereader.Model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class BookList {

    /**
     * If the response has no "ebooks" key, this stays null rather than empty, so check it for null
     * before iterating.
     */
    @SerializedName("ebooks")
    public ArrayList<EBooks> ebooks;

    /**
     * Leaves ebooks null; it is set only when Gson fills the object from a response.
     */
    public BookList() {

    }

    public class EBooks implements Serializable {
        @SerializedName("bookRefId")
        public String bookRefId;

        @SerializedName("isbn")
        public String isbn;

        @SerializedName("identifier")
        public String identifier;

        @SerializedName("name")
        public String name;

        @SerializedName("publishDate")
        public String publishDate;

        @SerializedName("issueDate")
        public String issueDate;

        @SerializedName("coverImgUrl")
        public String coverImgUrl;

        @SerializedName("shareURL")
        public String shareURL;

        @SerializedName("coverImgHDUrl")
        public String coverImgHDUrl;

        @SerializedName("buyLink")
        public String buyLink;

        @SerializedName("readLink")
        public String readLink;

       @SerializedName("pages")
        public String pages;

        @SerializedName("price")
        public String price;

        @SerializedName("bookprice")
        public String bookprice;

        @SerializedName("preview")
        public String preview;

        @SerializedName("previewImgUrl")
        public String previewImgUrl;

        @SerializedName("previewHDImgUrl")
        public String previewHDImgUrl;

        /**
         * These flags hold text, not booleans, so a check on them has to compare strings.
         */
        @SerializedName("isFree")
        public String isFree;

        @SerializedName("isSubscription")
        public String isSubscription;

        @SerializedName("sellingPt")
        public String sellingPt;

        @SerializedName("sellingDate")
        public String sellingDate;

        @SerializedName("recommendation")
        public String recommendation;

        @SerializedName("description")
        public String description;

        @SerializedName("author")
        public String author;

        @SerializedName("publisher")
        public String publisher;

        @SerializedName("topic")
        public String topic;

        @SerializedName("coverURL")
        public String coverURL;

        @SerializedName("bookURL")
        public String bookURL;

        @SerializedName("catalogType")
        public String catalogType;

        @SerializedName("subLink")
        public String subLink;

        @SerializedName("direction")
        public String direction;

        @SerializedName("year")
        public String year;
    }

}
