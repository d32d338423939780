/*
 * Package-private field holder for one table-of-contents entry, read directly by TocActivity when
 * it builds list rows.
 */
package com.ixbevo.ereader;

public class TocContent {
    String name;
    String description;
    String imageFileName;
    String page;
}
