/*
 * Shows one book's details and lets the user buy, download or read it. The host activity must
 * implement BookDetailListener. onCreateView either takes a serialized book from the arguments or
 * fetches one by ISBN through getData. bookContent then fills the views, checks the BookShelf to
 * decide whether the book is purchased and downloaded, wires the two price buttons, and reports
 * that state to the host. A scroll listener tells the host to show or hide its "special" bar when
 * the cart row passes under the toolbar. onDestroyView hides that bar and removes the listener.
 */
package com.ixbevo.ereader.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixbevo.ereader.Adapter.BookPreviewRecyclerViewAdapter;
import com.ixbevo.ereader.CategoryDetail;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Config;
import com.ixbevo.ereader.Model.BookList;
import com.ixbevo.ereader.Network.APIManager;
import com.ixbevo.ereader.R;
import com.ixbevo.ereader.util.JsonUtils;
import com.ixbevo.ereader.util.UI;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;
import com.ixbevo.util.MapUtil;
import com.ixbevo.util.Network;
import com.ixbevo.util.NotificationCenter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookDetailFragment extends Fragment {
    private BookDetailListener mListener;
    private Context mContext;
    private View view;
    private Activity mActivity;
    /**
     * The host activity must implement this. onCreateView casts the container's context to it, so
     * any other host throws ClassCastException there.
     */
    public interface BookDetailListener {
        public void showBookShelf();
        public void backButtonShowHide(String value);
        public void shareButtonShowHide(String value);
        public void trashButtonShowHide(String value);
        public void openBookPreview(String bookImageUrl, int index, String bookPreviewNumbers);
        public void showHideDetailSpecial(Boolean value);
        public void updateDetailSpecial(BookList.EBooks value, String bookPurchased, String bookDownloaded, Issue issue);
    }
    private BookList.EBooks book;
    /**
     * Flags use "Y"/"N". bookPurchased becomes "Y" when the shelf holds an issue with the book's
     * identifier. bookDownloaded becomes "Y" only when that issue's local PDF file exists.
     */
    private String bookPurchased = "N";
    private String bookDownloaded = "N";
    private TextView bookAward;
    private TextView bookAuthor;
    private TextView bookContent;
    private TextView bookEPrice;
    private TextView bookRPrice;
    private TextView bookISBN;
    private ImageView bookImage;
    private TextView bookSellingPoint;
    private TextView bookPageCount;
    private RecyclerView recyclerviewBookPreview;
    private TextView bookPublisher;
    private TextView bookPublishDate;
    private String book_isbn;
    private TextView bookTitle;
    private TextView nobook;
    /**
     * This is the shelf entry for book.bookRefId. It stays null when the book is not purchased or
     * the shelf has no entry for it.
     */
    Issue issue ;
    private List<Issue> issues;
    private CategoryDetail data;
    private LinearLayout cartlayout;
    private NestedScrollView scrollview;
    /**
     * Reused as the output buffer of getLocationOnScreen; index 1 holds the on-screen y of
     * cartlayout.
     */
    private int[] location = new int[2];
    /**
     * Holds the last state sent to the host, so showHideDetailSpecial is called only when the
     * state changes.
     */
    private Boolean showSpecial = false;
    private Boolean scrolltotop = false;
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    /**
     * Builds one thumbnail URL per comma-separated preview page. For example, preview "3,7" with
     * isbn "978X" gives previewHDImgUrl+"978X_Page3_thumb.png" and
     * previewHDImgUrl+"978X_Page7_thumb.png".
     */
    private void getPreviewData(BookList.EBooks c)
    {
        ArrayList<String> thumbnailUrls = new ArrayList<String>() ;
        String [] previewPages = c.preview.split(",");

        for (int i=0;i < previewPages.length;i++)
        {
            String url = c.previewHDImgUrl + c.isbn + "_Page" + previewPages[i] + "_thumb.png";
            thumbnailUrls.add(url);
        }

        // The adapter receives this fragment so that a tapped thumbnail can call back
        // openBookPreview with its index.
        BookPreviewRecyclerViewAdapter adapter = new BookPreviewRecyclerViewAdapter(mContext,thumbnailUrls,this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerviewBookPreview.setLayoutManager(layoutManager);
        recyclerviewBookPreview.setAdapter(adapter);
        recyclerviewBookPreview.setNestedScrollingEnabled(false);
        adapter.notifyDataSetChanged();
    }
    /**
     * Requests the book by identifier and shows only the first ebook returned. A failure is
     * ignored, so the views keep their layout defaults.
     */
    private void getData(String isbn)
    {
        Callback<BookList> cb = new Callback<BookList>() {
            @Override
            public void onResponse(Call<BookList> call, Response<BookList> response) {
                BookList list = response.body();
                // A page the user has already left is not filled.
                if(isAdded() && list != null && list.ebooks != null && !list.ebooks.isEmpty()) {
                    book = list.ebooks.get(0);
                    bookContent();
                }
            }
            @Override
            public void onFailure(Call<BookList> call, Throwable t) {

            }
        };

        // These entries are sent as a JSON object: refdevice, the build environment code, and the
        // identifier.
        HashMap<String, String> para = new HashMap<String, String>();
        para.put("refdevice", "android");
        para.put("env", Config.BuildType.getCode());
        para.put("identifier", isbn);
        JsonObject param = JsonUtils.mapToJson(para);
        // Uses the first AppInfo's URL. This needs CoreData.setConfigData to have run with a
        // non-empty app list; otherwise it throws here.
        String bookListURL = CoreData.getAppJson().get(0).bookListURL;
        APIManager.getSharedInstance().getBookList(cb, bookListURL, param);
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The container must be non-null. Its context serves both as the Picasso and adapter
        // context and as the listener.
        mContext = container.getContext();
        mListener = (BookDetailFragment.BookDetailListener) mContext;

        view = inflater.inflate(R.layout.fragment_bookdetail, container, false);
        mListener.backButtonShowHide("");
        mListener.trashButtonShowHide("hide");


        // "BOOKDETAIL" carries a full book, which is shown at once with no request. Without it,
        // "ISBN" is used to fetch the book.
        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            book = (BookList.EBooks) bundle.getSerializable("BOOKDETAIL");
            book_isbn = (String) bundle.getSerializable("ISBN");
        }

        bookAward = view.findViewById(R.id.bookAward);
        bookAuthor = view.findViewById(R.id.bookAuthor);
        bookContent = view.findViewById(R.id.bookContent);
        bookEPrice = view.findViewById(R.id.btn_EBookPrice);
        bookRPrice = view.findViewById(R.id.btn_RBookPrice);
        bookISBN = view.findViewById(R.id.bookISBN);
        bookImage = view.findViewById(R.id.bookImage);
        bookSellingPoint =  view.findViewById(R.id.bookSellingPoint);
        bookPageCount = view.findViewById(R.id.bookPageCount);
        recyclerviewBookPreview = view.findViewById(R.id.bookPreview);
        bookPublisher = view.findViewById(R.id.bookPublisher);
        bookPublishDate = view.findViewById(R.id.bookPublishDate);
        bookTitle = view.findViewById(R.id.bookTitle);
        nobook = view.findViewById(R.id.nobook);

        if(book != null) {
            bookContent();
        } else {
            getData(book_isbn);
        }

        cartlayout = view.findViewById(R.id.cartlayout);

        scrollview = view.findViewById(R.id.scroll_view);
        // Shows the host's special bar once cartlayout's top rises above the bottom of toolbar
        // plus status bar. For example, with a 24 px status bar and a 56 px toolbar the threshold
        // is 80: y=79 shows it and y=80 hides it. When the fragment is not added, the listener
        // only asks the host to hide the bar.
        mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                if(BookDetailFragment.this.isAdded()) {
                    cartlayout.getLocationOnScreen(location);
                    // mActivity is set in onAttach. The toolbar is looked up in the activity
                    // because it is not part of this fragment's layout.
                    Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
                    if (location[1] < (toolbar.getHeight() + getStatusBarHeight())) {
                        if (!showSpecial) {
                            showSpecial = true;
                            mListener.showHideDetailSpecial(true);
                        }
                    } else {
                        if (showSpecial) {
                            showSpecial = false;
                            mListener.showHideDetailSpecial(false);
                        }
                    }
                }else{
                    mListener.showHideDetailSpecial(false);
                }
            }
        };
        // This is registered on the scroll view's observer and removed in onDestroyView with the
        // same listener instance.
        scrollview.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);

        getActivity().getSupportFragmentManager();
        return view;
    }

    /**
     * Reads the system "status_bar_height" dimension and returns 0 when the platform does not
     * define it.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Needs book to be non-null and the views already bound. It runs from onCreateView or from the
     * getData callback once the fragment is added.
     */
    private void bookContent()
    {
        // The loop stops at the first shelf issue whose identifier matches. A null shelf list
        // leaves the book unpurchased.
        issues = BookShelf.getDefault().getIssues();
        if(issues != null)
        {
            for(int i = 0; i < issues.size();i++)
            {

                if(issues.get(i).getIdentifier().equals(book.identifier))
                {
                    bookPurchased = "Y";
                    break;
                }
            }
        }
        Picasso.with(mContext).load(book.coverImgUrl).into(bookImage);

        // An empty recommendation hides the award label; otherwise the label shows the text.
        if (book.recommendation.equals("")) {
            bookAward.setVisibility(View.GONE);
        } else {
            bookAward.setText(book.recommendation);
        }

        bookAuthor.setText(book.author);

        bookContent.setText(book.description);
        bookISBN.setText(getResources().getString(R.string.isbn) + " : " + book.isbn);
        bookPageCount.setText(getResources().getString(R.string.pagecount) + " : " + book.pages);
        bookPublisher.setText(getResources().getString(R.string.publisher) + " : " + book.publisher);
        bookPublishDate.setText(getResources().getString(R.string.publishdate) + " : " + book.publishDate);

        // With no print price, the print button is hidden and the "no book" label is shown
        // instead.
        if (!book.bookprice.equals("")) {
            bookRPrice.setText(getResources().getString(R.string.rbook) + "\n" + getResources().getString(R.string.HKD) + book.bookprice);
            nobook.setVisibility(View.GONE);
        } else {
            bookRPrice.setVisibility(View.GONE);
            nobook.setVisibility(View.VISIBLE);
        }

        // measure(0,0) uses UNSPECIFIED specs, so the print button has a measured size before
        // layout. A purchased book's ebook button is then sized to match it.
        bookRPrice.measure(0,0);
        // Both branches show "read"; only bookDownloaded differs, based on whether the local PDF
        // exists. If no shelf issue is found, the button keeps its layout text and bookDownloaded
        // stays "N".
        if(bookPurchased.equals("Y"))
        {
            issue = BookShelf.getDefault().getIssueByIssueId(book.bookRefId);
            if (issue != null) {
                File localPdfFile = issue.getLocalPdfFile();
                issue.getDirection();
                if (localPdfFile != null && localPdfFile.isFile()) {
                    bookEPrice.setText(getResources().getString(R.string.read));
                    bookDownloaded = "Y";
                }else{
                    bookEPrice.setText(getResources().getString(R.string.read));
                    bookDownloaded = "N";
                }
            }
            bookEPrice.setTextSize(15);
            bookEPrice.setHeight(bookRPrice.getMeasuredHeight());
            bookEPrice.setWidth(bookRPrice.getMeasuredWidth());
        }
        else
            bookEPrice.setText(getResources().getString(R.string.ebook)+"\n"+getResources().getString(R.string.HKD)+ book.price);

        bookSellingPoint.setText(book.sellingPt);
        bookTitle.setText(book.name);

        // Opens bookURL with ACTION_VIEW, so any app that handles that URI shows it. A null URL
        // makes the tap do nothing.
        bookRPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(book.bookURL != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(book.bookURL));
                    mContext.startActivity(i);
                }
            }
        });

        // There are three outcomes. An unpurchased book posts a purchase command. A downloaded one
        // opens in the reader by bookRefId. A purchased but not downloaded one starts the download
        // and shows the shelf.
        bookEPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bookPurchased.equals("N"))
                {
                    // The first path segment of buyLink is used as the type and the last as the
                    // SKU. For example, the path "/ebook/x/123" gives type "ebook" and SKU "123".
                    String[] path = Uri.parse(book.buyLink).getPathSegments().toArray(new String[]{});
                    Uri.parse(book.buyLink).getHost();

                    // When offline, the tap posts nothing.
                    boolean didOpen =  Network.isConnected();

                    if (didOpen) {
                        String type = path[0];

                        Map<String, Object> userInfo = MapUtil.toMap("command", "ShopCommandPurchaseItem", "sku", path[path.length - 1], "type", type);
                        // Here "this" is the click listener, not the fragment, so it is what the
                        // notification carries as its sender.
                        NotificationCenter.getDefaultNotificationCenter().postNotification("ShopCommandNotification", this, userInfo);
                    }
                }else {
                    if(bookDownloaded.equals("Y")) {
                        UI.openBook(getActivity(), book.bookRefId);
                    }else{
                        // issue is set only when the shelf has an entry for bookRefId; the
                        // download then starts. The shelf is shown either way.
                        if (issue != null) {
                            issue.getDownloader(true).start();
                        }
                        mListener.showBookShelf();
                    }
                }
            }
        });

        // The host shows its share button only when the book has a share URL.
        if(book.shareURL != null)
            mListener.shareButtonShowHide("show");
        else
            mListener.shareButtonShowHide("hide");

        getPreviewData(book);
        // The host receives the same purchase, download and issue state, so its special bar acts
        // like this page's buttons.
        mListener.updateDetailSpecial(book,bookPurchased,bookDownloaded,issue);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Sets the scroll view's minimum height to the display height minus the action bar height,
        // for example 1920 - 168 = 1752 px. The action bar height is 0 when the theme does not
        // resolve actionBarSize.
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int contentHeight = metrics.heightPixels;

        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (mActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        scrollview.setMinimumHeight(contentHeight - actionBarHeight  );
    }

    /**
     * Called by the preview adapter. It forwards the preview base URL, the tapped index and the
     * raw comma-separated page list.
     */
    public void openBookPreview(int index)
    {
        mListener.openBookPreview(book.previewHDImgUrl,index, book.preview);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saved for the scroll listener and onActivityCreated, which need the activity's toolbar
        // and window.
        mActivity = getActivity();
    }

    @Override
    public void onDestroyView() {
        // Hides the host's special bar if it was shown, so the bar does not outlive this page.
        if(showSpecial)
        {
            showSpecial = false;
            mListener.showHideDetailSpecial(false);
        }
        scrollview.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        super.onDestroyView();
    }

    /**
     * Smoothly scrolls the detail page back to its top.
     */
    public void scrollToTop()
    {
        scrollview.smoothScrollTo(0, 0);
    }
}
