/*
 * Lets the user search the full book list by author or name. onCreateView requests the list from
 * the server with getData, and each search filters it locally into SearchDetail items shown in a
 * RecyclerView grid. A search asked for before the list arrives sets waitingSearch, and the
 * response callback runs it once searchReady is set. startSearch widens the field and clears the
 * results, cancelSearch narrows it and clears them again, and showSearchResult fills them and
 * hides the keyboard. The host activity must implement SearchListener.
 */
package com.ixbevo.ereader.Fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixbevo.ereader.Adapter.SearchDetailAdapter;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Config;
import com.ixbevo.ereader.Model.BookList;
import com.ixbevo.ereader.Network.APIManager;
import com.ixbevo.ereader.R;
import com.ixbevo.ereader.SearchDetail;
import com.ixbevo.ereader.util.HeaderlessItemOffsetDecoration;
import com.ixbevo.ereader.util.JsonUtils;
import com.ixbevo.util.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends Fragment {
    private Context mContext;
    private View view;
    private NestedScrollView mainscrollView;
    private TextView resultCount;
    private LinearLayout searchLayout;
    private EditText searchText;
    private TextView btnCancelSearch, btnStartSearch;
    private RecyclerView grid_recycler_view;
    private GridLayoutManager gridLayoutManager;
    private ArrayList<SearchDetail> items = new ArrayList<SearchDetail>();
    private SearchDetailAdapter searchdetailadapter;
    /**
     * While true, the focus listener ignores focus changes; cancelSearch sets it only around its
     * own clearFocus, while showSearchResult leaves it set.
     */
    private Boolean clearFocusOnly = false;
    /**
     * Set by the book-list response, even when the body had no books; until then searches are only
     * queued.
     */
    private Boolean searchReady = false;
    private Boolean targetFocusOnly = false;
    /**
     * A search requested before searchReady; the response runs it once and clears it.
     */
    private Boolean waitingSearch = false;
    private SearchListener mListener;
    private ArrayList<BookList.EBooks> books;

    private void getData(){

        Callback callback = new Callback<BookList>(){
            @Override
            public void onResponse(Call<BookList> call, Response<BookList> response) {
                BookList bookList = response.body();

                // books stays null until a response with ebooks arrives; an error status comes
                // with no body.
                if (bookList != null && bookList.ebooks != null){
                    books = bookList.ebooks;
                }

                searchReady = true;

                // A search requested before the data arrived runs now, unless the user has left
                // the page.
                if (waitingSearch && isAdded()){
                    showSearchResult();
                    waitingSearch = false;
                }
            }

            // Failure does nothing: searchReady stays false, so later searches are only queued and
            // a waiting one is not run.
            @Override
            public void onFailure(Call<BookList> call, Throwable t) {

            }
        };

        // The request body is {"refdevice":"android","env":<build type code>}, sent to the
        // book-list URL of the first app config entry.
        HashMap<String,String> map=new HashMap<>();
        map.put("refdevice","android");
        map.put("env", Config.BuildType.getCode());
        JsonObject requestBody = JsonUtils.mapToJson(map);
        String httpUrl = CoreData.getAppJson().get(0).bookListURL;
        APIManager.getSharedInstance().getBookList(callback, httpUrl, requestBody);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mContext = container.getContext();
        mListener = (SearchListener) mContext;
        // The view is kept across onCreateView calls, so inflation, recycler setup and the key
        // listener happen once, while the listeners below are set again on the reused views.
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_search, container, false);
            mainscrollView = view.findViewById(R.id.scroll_view);
            resultCount = view.findViewById(R.id.resultCount);
            searchLayout = view.findViewById(R.id.searchtext_layout);
            searchText = view.findViewById(R.id.searchtext);
            btnCancelSearch = view.findViewById(R.id.btnCancelSearch);
            btnStartSearch = view.findViewById(R.id.btnStartSearch);
            grid_recycler_view = view.findViewById(R.id.searchDetailBottom);
            grid_recycler_view.setHasFixedSize(true);
            recyclerViewInit();

                searchText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        //If the keyevent is a key-down event on the "enter" button
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) {

                            //Perform action on key press
                            if (searchReady){
                                showSearchResult();
                            } else {
                                waitingSearch = true;
                            }
                            // Returning true consumes Enter so the EditText does not handle it as
                            // well.
                            return true;
                        }
                        return false;
                    }
                });
        }

        // Tapping the bar makes the field focusable again, since cancelSearch and showSearchResult
        // make it non-focusable, and starts a new search.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setFocusableInTouchMode(true);
                startSearch();
            }
        });

        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only a focus gain that code has not flagged starts a search; code that clears
                // focus sets clearFocusOnly first.
                if (!clearFocusOnly && !targetFocusOnly) {
                    if (hasFocus) {
                        startSearch();
                        clearFocusOnly = false;
                        targetFocusOnly = false;

                    }
                }
            }
        });

        btnCancelSearch.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSearch();
            }
        });

        btnStartSearch.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (searchReady){
                    showSearchResult();
                } else {
                    waitingSearch = true;
                }
            }
        });

        searchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchText.setFocusableInTouchMode(true);

                // Index 2 of getCompoundDrawables is the right drawable (the order is left, top,
                // right, bottom).
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(searchText.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                        // Hit test for the right icon: with getRight 1000 and an icon 48 wide, a
                        // release at raw x 952 or more counts, and startSearch then clears the
                        // text.
                        if (event.getRawX() >= (searchText.getRight() - searchText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            startSearch();
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
               // The close icon on the right appears only while there is text, so the hit test
               // above only fires when text exists.
               if (searchText.getText().length() > 0){
                   searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.searchmagnifier, 0, R.drawable.searchclose, 0);
               } else {
                   searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.searchmagnifier, 0, 0, 0);
               }
            }
        });

        // Runs on every onCreateView, so each return to this page fetches the book list again.
        getData();
        return view;
    }

    private void resetSearch() {
        searchText.setText("");
    }

    private void startSearch() {
        // Starting a search discards any typed text and earlier results: the field fills the row,
        // both buttons appear, and a fresh empty adapter shows a count of 0.
        searchText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
        searchText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        searchText.setText("");
        searchText.setFocusable(true);
        searchText.requestFocus();
        btnCancelSearch.setVisibility(View.VISIBLE);
        btnStartSearch.setVisibility(View.VISIBLE);
        // clear result
        items = new ArrayList<SearchDetail>();
        searchdetailadapter = new SearchDetailAdapter(mContext, items, SearchFragment.this);
        grid_recycler_view.setAdapter(searchdetailadapter);
        searchdetailadapter.notifyDataSetChanged();
        grid_recycler_view.invalidate();
        resultCount.setText(getResources().getString(R.string.resultCount) + " (0)");

        // Shows the keyboard for whichever view now has focus, normally the field focused just
        // above.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(getActivity().getCurrentFocus(), 0);
    }

    private void cancelSearch() {
        searchText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
        searchText.setGravity(Gravity.CENTER_VERTICAL);
        btnCancelSearch.setVisibility(View.GONE);
        btnStartSearch.setVisibility(View.GONE);
        searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.searchmagnifier, 0, 0, 0);
        // Set before clearFocus so the focus listener ignores this change, and cleared again once
        // the reset is done.
        clearFocusOnly = true;
        searchText.clearFocus();
        // Stays non-focusable until a tap on the bar or the text makes it focusable again.
        searchText.setFocusable(false);
        searchText.setText("");

        items = new ArrayList<SearchDetail>();
        searchdetailadapter = new SearchDetailAdapter(mContext, items, SearchFragment.this);
        grid_recycler_view.setAdapter(searchdetailadapter);
        searchdetailadapter.notifyDataSetChanged();
        grid_recycler_view.invalidate();
        clearFocusOnly = false;
        resultCount.setText(getResources().getString(R.string.resultCount) + " (0)");

        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Case-insensitive substring match on author or name. An empty keyword, or no book list from
     * the server, gives zero results.
     */
    private void showSearchResult() {
        // Example: "Sea" becomes "sea" and matches both a book named "The Sea Wolf" and one whose
        // author is "Seaton".
        String keyword = searchText.getText().toString().toLowerCase();
        items.clear();
        if (!keyword.equals("") && books != null) {
            for (BookList.EBooks book:books){
                // author and name are dereferenced directly, so every book in the list must have
                // both.
                if (book.author.toLowerCase().contains(keyword) || book.name.toLowerCase().contains(keyword)) {
                    items.add(new SearchDetail("Detail", "", null, null , book));
                }
            }
        }
        resultCount.setText(getResources().getString(R.string.resultCount) + "(" + items.size() +")");
        if (items != null) {
            // A new adapter is built over the refilled items list each time, rather than notifying
            // the current one.
            searchdetailadapter = new SearchDetailAdapter(mContext, items, SearchFragment.this);
            grid_recycler_view.setAdapter(searchdetailadapter);
            searchdetailadapter.notifyDataSetChanged();
            grid_recycler_view.invalidate();

            // hide keyboard
            View currentFocusView = getActivity().getCurrentFocus();
            if (currentFocusView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
                // Keeps the focus listener from restarting a search when focus is cleared next; it
                // stays set afterwards, so later focus gains also skip startSearch.
                clearFocusOnly = true;
                searchText.clearFocus();
                searchText.setFocusable(false);
            }
        }
    }

    /**
     * Called once, when the view is first inflated, so the spacing decoration is added only once.
     */
    public void recyclerViewInit() {

        searchdetailadapter = new SearchDetailAdapter(mContext, items, SearchFragment.this);

        Integer spanCount;

        // set grid span count for portrait or landscape mode.
        if(UIUtil.getScreenLayoutSize() > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // Large screens
            if(UIUtil.isDeviceOrientationPortrait()) {
                spanCount = 2;
            } else {
                spanCount = 3;
            }
        } else {
            // Phones
            spanCount = 1;
        }

        gridLayoutManager = new GridLayoutManager(mContext, spanCount);
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        int spacing = 6;
        grid_recycler_view.addItemDecoration(new HeaderlessItemOffsetDecoration(spacing));
        grid_recycler_view.setLayoutManager(gridLayoutManager);
        grid_recycler_view.setAdapter(searchdetailadapter);
        // Scrolling is left to the enclosing NestedScrollView, so the list moves with the rest of
        // the page.
        grid_recycler_view.setNestedScrollingEnabled(false);
        searchdetailadapter.notifyDataSetChanged();
    }

    /**
     * Forwards a book chosen in the results to the host activity.
     */
    public void bookDetail(BookList.EBooks book) {
        mListener.showBookDetail(book);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unlike recyclerViewInit, screen size is not checked here: every device gets 2 columns in
        // portrait and 3 in landscape after a configuration change.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            GridLayoutManager gridLayoutManager =  new GridLayoutManager(mContext, 2);
            gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            grid_recycler_view.setLayoutManager(gridLayoutManager);
            searchdetailadapter.notifyDataSetChanged();

        }else{
            GridLayoutManager gridLayoutManager =  new GridLayoutManager(mContext, 3);
            gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            grid_recycler_view.setLayoutManager(gridLayoutManager);
            searchdetailadapter.notifyDataSetChanged();
        }
    }

    public void showBookShelf() {
        mListener.showBookShelf();
    }

    public interface SearchListener {
        public void showBookDetail(BookList.EBooks book);
        public void updateBottomNavigation(String currentItem);
        public void showBookShelf();
    }
}
