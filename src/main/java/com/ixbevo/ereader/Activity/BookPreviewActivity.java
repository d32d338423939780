/*
 * Shows a full-screen pager of book page images, built from a comma-separated page list and a host
 * prefix passed in the intent's extras. It opens at the page given by INDEX, ties a dot indicator
 * to the pager, and finishes when the close image is tapped.
 */
package com.ixbevo.ereader.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.ixbevo.ereader.Adapter.BookDetailPreviewAdapter;
import com.ixbevo.ereader.R;
import com.ixbevo.ereader.util.CirclePageIndicator;

import java.util.ArrayList;

public class BookPreviewActivity extends Activity {

    private BookDetailPreviewAdapter bookdetailadapter;
    private ViewPager viewpager;
    private ImageView close;
    private ImageView bookimage;
    private Integer index;
    private String list;
    private String host;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookdetail_preview_layout);

        ArrayList<String> imageUrls = new ArrayList<String>();

        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            index = extras.getInt("INDEX");
            list = extras.getString("LIST");
            host = extras.getString("HOST");
        }

        String[] pages = list.split(",");

        // Each comma-separated entry becomes one page URL, so host "h/" with list "3,5" yields
        // "h/Page3.jpg" and "h/Page5.jpg", in list order.
        for(int i = 0; i< pages.length;i++){
            imageUrls.add(host+"Page"+pages[i]+".jpg");
        }

        viewpager = findViewById(R.id.bookdetail_preview_viewpager);
        bookdetailadapter = new BookDetailPreviewAdapter(this,imageUrls);
        viewpager.setAdapter(bookdetailadapter);
        // INDEX counts positions in the built URL list, not page numbers, so 1 with list "3,5"
        // opens Page5.
        viewpager.setCurrentItem(index);

        CirclePageIndicator indicator = findViewById(R.id.bookdetail_preview_indicator);
        indicator.setViewPager(viewpager);

        close = findViewById(R.id.bookdetail_preview_close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }



}
