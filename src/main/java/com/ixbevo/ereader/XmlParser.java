/*
 * Reads a table-of-contents XML file into a list of Toc groups, each holding TocContent entries.
 * getParser loads the file into memory and returns a pull parser for it, or null on error.
 * parseXML walks that parser's events, filling the current group and content. It appends a content
 * on its end tag and a group on its end tag, so callers pass it a fresh, non-null parser from
 * getParser.
 */
package com.ixbevo.ereader;

import com.ixbevo.util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {

    File xml = null;

    public XmlParser(File xmlfile){
        xml = xmlfile;
    }

    /**
     * Returns null if the file cannot be read or the parser cannot be created; the file is read
     * whole and closed before the parser reads it.
     */
    public XmlPullParser getParser(){

        XmlPullParser parser = null;
        try {
            XmlPullParser newParser = XmlPullParserFactory.newInstance().newPullParser();
            // The whole file is read into memory, so nothing stays open while parsing.
            ByteArrayInputStream fin = new ByteArrayInputStream(IoUtil.read(xml));
            // With namespace processing off, getName returns tag names exactly as written, prefix
            // included.
            newParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document itself.
            newParser.setInput(fin, null);
            parser = newParser;

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parser;
    }

    public ArrayList<Toc> parseXML(XmlPullParser parser) throws XmlPullParserException,IOException
    {
        // The list is created only at START_DOCUMENT, so the parser must begin at the document
        // start, as a fresh one from getParser does.
        ArrayList<Toc> groups = null;
        int eventType = parser.getEventType();
        Toc currentGroup = null;
        TocContent currentContent = null;

        while (eventType != XmlPullParser.END_DOCUMENT){
            String name = null;
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    groups = new ArrayList();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    // Tags before the first group are ignored, and name, description,
                    // imageFileName and page are read only after a content tag has started.
                    if (name.equals("group")){
                        currentGroup = new Toc();
                    } else if (currentGroup != null){
                        if (name.equals("header")){
                            // nextText reads the element's text and stops on its end tag, so the
                            // loop's next call moves past that end tag without handling it.
                            currentGroup.header = parser.nextText();
                        } else if (name.equals("contents")){
                            currentGroup.contents = new ArrayList();
                        } else if (name.equals("content")){
                            currentContent = new TocContent();
                        } else if (currentContent != null){
                            if (name.equals("name")){
                                currentContent.name = parser.nextText();
                            } else if (name.equals("description")){
                                currentContent.description = parser.nextText();
                            } else if (name.equals("imageFileName")){
                                currentContent.imageFileName = parser.nextText();
                            } else if (name.equals("page")){
                                currentContent.page = parser.nextText();
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    // End tags match case-insensitively, while the start tags above match exactly.
                    if (name.equalsIgnoreCase("content") && currentContent != null) {
                        currentGroup.contents.add(currentContent);
                    }
                    if (name.equalsIgnoreCase("group") && currentGroup != null){
                        groups.add(currentGroup);
                    }
                    break;
            }
            eventType = parser.next();
        }
        return groups;
    }

    /**
     * Prints each group's header, then each content's name, description, image file name and page,
     * one value per line, to standard output.
     */
    private void printToc(ArrayList<Toc> tocList){

        for (Toc toc: tocList){
            System.out.println(toc.header);
            for (TocContent content: toc.contents){
                System.out.println(content.name);
                System.out.println(content.description);
                System.out.println(content.imageFileName);
                System.out.println(content.page);
            }
        }
    }
}
