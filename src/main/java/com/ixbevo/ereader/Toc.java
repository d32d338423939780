package com.ixbevo.ereader;

import java.util.ArrayList;

/**
 *
 * Simple Objects to populate table of contents data from issue XML
 * */

public class Toc {
    /**
     * One section: a heading and the entries listed under it.
     */
    String header;
    ArrayList<TocContent> contents;
    TocContent content;
}
