/*
 * Lists the bookmarks of one issue, found from the issueId extra, and returns the chosen page to
 * the caller as an activity result. Bookmarks are read once, already sorted by page, into a list
 * that the adapter also edits when a row is removed.
 */
package com.ixbevo.ereader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;

import java.util.ArrayList;

public class BookMarkActivity extends Activity {
    Issue issue;
    ArrayList<BMItem> bmItem = new ArrayList<BMItem>();

    BMItem[] bms = null;
    ListView list;

    private void loadBMSToArrayList(BMItem[] m) {

        for (int i = 0; i < m.length; ++i) {
            bmItem.add(m[i]);
        }
    }

    /**
     * Runs when setContentView installs the layout, so the empty view is attached to the list
     * before it is shown.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        View empty = findViewById(R.id.empty);
        ListView list = findViewById(R.id.bm_list);
        list.setEmptyView(empty);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String issueId = getIntent().getStringExtra("issueId");
        issue = BookShelf.getDefault().getIssueByIssueId(issueId);
        // Without a matching issue there is no PDF path to read bookmarks from, so the activity
        // closes at once.
        if (issue == null) {
            finish();
            return;
        }

        String pdfPath = issue.getLocalPdfFile().getAbsolutePath();

        setTitle(issue.getName());
        getActionBar().setIcon(R.drawable.ic_action_view_as_list);

        BookmarkMgr bookMarkMgr = new BookmarkMgr(this);
        bms = bookMarkMgr.queryBM(pdfPath);

        loadBMSToArrayList(bms);

        setContentView(R.layout.bookmark_layout);

        BMArrayAdapter adapter = new BMArrayAdapter(this, R.layout.bm_list_item, bmItem, pdfPath);

        list = findViewById(R.id.bm_list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView pg = view.findViewById(R.id.textViewItem);
                // The tag holds the page number the adapter set. The result adds one to it, so a
                // bookmark stored on page 4 returns pageno 5.
                int pageNo = Integer.parseInt(pg.getTag().toString());

                Intent result = new Intent();
                result.putExtra("pageno", pageNo + 1);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
