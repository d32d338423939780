/*
 * Shows an issue's table of contents and returns the chosen page to the caller. onCreate finds the
 * issue from the "issueId" extra and finishes at once if it is unknown. Otherwise it parses the
 * local TOC XML and flattens each group into a header row followed by its content rows. A tap on a
 * content row finishes with RESULT_OK and a "pageno" extra.
 */
package com.ixbevo.ereader;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Takes data from XMLParser to populate table of content screen
 * */

public class TocActivity extends Activity {

    ListView list;
    private Issue issue;

    @Override
    public void onContentChanged() {
        // Runs after setContentView, which happens only for a known issue, so the empty view is
        // wired whenever the layout exists.
        super.onContentChanged();
        View emptyView = findViewById(R.id.toc_empty);
        ListView listView = findViewById(R.id.toc_list);
        listView.setEmptyView(emptyView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String issueId = getIntent().getStringExtra("issueId");
        issue = BookShelf.getDefault().getIssueByIssueId(issueId);
        if (issue == null) {
            finish();
        } else {
            setContentView(R.layout.toc_layout);

            ActionBar actionBar = getActionBar();
            actionBar.setIcon(R.drawable.ic_action_storage);
            actionBar.setTitle(R.string.toc_title);
            File tocFile = issue.getLocalTocFile();
            XmlParser tocXml = new XmlParser(tocFile);

            // Call parser
            XmlPullParser parser = tocXml.getParser();
            try {
                ArrayList<Toc> groups = tocXml.parseXML(parser);
                List<TocItem> data = new ArrayList<>();

                // Groups and their entries keep document order. Each group's contents must be
                // non-null, because a NullPointerException here is not caught below.
                for (Toc headingItem : groups) {
                    data.add(new TocHeader(headingItem.header));
                    for (TocContent listItem : headingItem.contents) {
                        data.add(new TocListItem(listItem.name, listItem.description, listItem.imageFileName, listItem.page));
                    }

                }
                // Binding resources Array to ListAdapter
                TocArrayAdapter adapter =
                        new TocArrayAdapter(this, data);
                this.list = findViewById(R.id.toc_list);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                     @Override
                     public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                          // Get the page number from the row tag and return it as the result
                         String pagenoString = view.getTag().toString();
                         // Rows tagged "header" are ignored, so the activity stays open.
                         if (pagenoString.equals("header")) {
                             return;
                         }
                         // A tag that is not a number throws NumberFormatException.
                         int pageno = Integer.parseInt(pagenoString);
                         Intent i = new Intent();
                         // The TOC page is offset by two, e.g. "5" returns 7.
                         i.putExtra("pageno", pageno + 2);
                         setResult(RESULT_OK, i);
                         finish();
                     }

                 });

            } catch (XmlPullParserException | IOException e) {
                // On a parse failure no adapter is set, so the list shows its toc_empty view.
                e.printStackTrace();
            }

        }
    }
}
