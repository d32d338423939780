/*
 * Shows one category as a list of items: a banner first, then one item per book from the book-list
 * service. onCreateView reads the category code and banner URLs from the arguments and calls
 * getData. getData puts the banner at position 0 and requests the category's books. Its callback
 * appends one "Detail" item per book and calls showList, which builds the adapter and the grid. On
 * large screens, and after a configuration change, the banner spans the full row. Adapter taps
 * come back through bookDetail and showBookShelf and go on to the host activity, which must
 * implement CategoryDetailListener.
 */
package com.ixbevo.ereader.Fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.ixbevo.ereader.Adapter.CategoryDetailAdapter;
import com.ixbevo.ereader.CategoryDetail;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Config;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.Model.BookList;
import com.ixbevo.ereader.Network.APIManager;
import com.ixbevo.ereader.R;
import com.ixbevo.ereader.util.ItemOffsetDecoration;
import com.ixbevo.ereader.util.JsonUtils;
import com.ixbevo.util.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryDetailFragment extends Fragment {

    private CategoryDetailListener mListener;
    private Context mContext;
    private View view;
    private String code;
    private String name;
    private AppConfig.CategoryMenu categoryList;
    private CategoryDetailAdapter categorydetailadapter;
    private ArrayList<AppConfig.CategoryMenu> landingMenu;
    private String tabletbanner;
    private String phonebanner;
    private AppConfig.AppMenu currCategory;

    private RecyclerView grid_recycler_view;
    /**
     * This is the screen layout size captured when the view is created.
     */
    private int sizeCode;

    /**
     * The host activity must implement this; onCreateView casts the container's context to it.
     */
    public interface CategoryDetailListener {
        public void showBookDetail(BookList.EBooks book);
        public void showBookShelf();
        public void backButtonShowHide(String value);
        public void trashButtonShowHide(String value);
    }
    /**
     * Both callbacks share the items list, which already holds the banner. That way a failure
     * still shows the banner.
     */
    private void getData(final String category)
    {
        final ArrayList<CategoryDetail> items = new ArrayList<CategoryDetail>();
        landingMenu = CoreData.getLandingMenuJson();
        landingMenu.iterator();
        // The banner must stay at position 0, because every span lookup here widens only that
        // position.
        items.add(new CategoryDetail("Banner", category, tabletbanner, phonebanner, null));
        Callback<BookList> cb = new Callback<BookList>() {
            @Override
            public void onResponse(Call<BookList> call, Response<BookList> response) {
                BookList list = response.body();
                // An error status comes with no body: the request failed. Assumes a body has a
                // non-null ebooks list; an empty list shows only the banner.
                if (list == null) {
                    onFailure(call, null);
                    return;
                }
                // Books are appended in the order the service returns them.
                for(int i = 0 ; i < list.ebooks.size();i++) {
                    items.add(new CategoryDetail("Detail", category, null, null, list.ebooks.get(i)));
                }
                showList(items);
            }
            @Override
            public void onFailure(Call<BookList> call, Throwable t) {
                // The banner shows, and the user is told that the books did not come.
                if (isAdded()) {
                    showList(items);
                    UIUtil.alert(mContext, R.string.no_conn, R.string.conn_check, R.string.conn_btn_title, null, true);
                }
            }
        };
        // These entries are sent as a JSON object: refdevice, the build environment code, and the
        // category code.
        HashMap<String, String> para = new HashMap<String, String>();
        para.put("refdevice", "android");
        para.put("env", Config.BuildType.getCode());
        para.put("category", category);
        JsonObject param = JsonUtils.mapToJson(para);
        // Uses the first AppInfo's URL, so the configuration must be loaded into CoreData with a
        // non-empty app list.
        String bookListURL = CoreData.getAppJson().get(0).bookListURL;
        APIManager.getSharedInstance().getBookList(cb, bookListURL, param);

    }

    /**
     * Screens larger than SCREENLAYOUT_SIZE_NORMAL get 2 columns in portrait and 3 in landscape,
     * with the banner spanning them all. For example, 7 books in landscape give a banner row, then
     * rows of 3, 3 and 1. Other screens use a single column, so every item takes a full row.
     */
    public void showList(final ArrayList<CategoryDetail> items){

        categorydetailadapter = new CategoryDetailAdapter(mContext,items,this);
        if(UIUtil.getScreenLayoutSize() > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            final int column = UIUtil.isDeviceOrientationPortrait() ? 2 : 3;
            GridLayoutManager mLayoutManager = new GridLayoutManager(mContext, column);
            mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if(position == 0)
                        return column;
                    else
                        return 1;
                }
            });
            grid_recycler_view.addItemDecoration(new ItemOffsetDecoration(6));
            grid_recycler_view.setLayoutManager(mLayoutManager);
            grid_recycler_view.setAdapter(categorydetailadapter);
            grid_recycler_view.setNestedScrollingEnabled(false);
            categorydetailadapter.notifyDataSetChanged();
        }
        else
        {
            int column = 1;
            GridLayoutManager mLayoutManager = new GridLayoutManager(mContext, column);
            mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
            grid_recycler_view.addItemDecoration(new ItemOffsetDecoration(6));
            grid_recycler_view.setLayoutManager(mLayoutManager);
            grid_recycler_view.setAdapter(categorydetailadapter);
            grid_recycler_view.setNestedScrollingEnabled(false);
            categorydetailadapter.notifyDataSetChanged();
        }
    }

    /**
     * The container must be non-null, because its context supplies both the adapter context and
     * the listener.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = container.getContext();
        mListener = (CategoryDetailFragment.CategoryDetailListener) mContext;
        sizeCode = UIUtil.getScreenLayoutSize();
        view = inflater.inflate(R.layout.fragment_categorydetail, container, false);
        mListener.backButtonShowHide("show");
        mListener.trashButtonShowHide("hide");


        // "CODE" selects the category to request. The two banner URLs go into the banner item, one
        // for tablets and one for phones.
        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            code = bundle.getString("CODE");
            name = bundle.getString("NAME");
            tabletbanner = bundle.getString("TABLETBANNER");
            phonebanner = bundle.getString("PHONEBANNER");
        }

        grid_recycler_view = view.findViewById(R.id.categoryDetailBottom);
        // Changes in the items do not change the RecyclerView's own size, so it need not
        // re-measure itself.
        grid_recycler_view.setHasFixedSize(true);

        getData(code);

        getActivity().getSupportFragmentManager();
        return view;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds the grid for the new orientation with the banner spanning the full row; this runs
     * on all screen sizes, so a phone switches to 2 or 3 columns here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            final int column = 2;
            GridLayoutManager mLayoutManager = new GridLayoutManager(mContext, column);
            mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if(position == 0)
                        return column;
                    else
                        return 1;
                }
            });
            // Setting a new layout manager lays out the existing items again with the new column
            // count, while keeping the adapter and decorations.
            grid_recycler_view.setLayoutManager(mLayoutManager);
            // Before the book list has come there is no adapter yet; showList sets the columns then.
            if (categorydetailadapter != null) {
                categorydetailadapter.notifyDataSetChanged();
            }
        }else{
            final int column = 3;
            GridLayoutManager mLayoutManager = new GridLayoutManager(mContext, column);
            mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                                 @Override
                                                 public int getSpanSize(int position) {
                                                     if(position == 0)
                                                         return column;
                                                     else
                                                         return 1;
                                                 }
                                             }
            );
            grid_recycler_view.setLayoutManager(mLayoutManager);
            if (categorydetailadapter != null) {
                categorydetailadapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Called by the adapter when a book is tapped; it passes the book to the host.
     */
    public void bookDetail(BookList.EBooks book)
    {
       mListener.showBookDetail(book);
    }
    /**
     * Called by the adapter and passed to the host, which shows the shelf.
     */
    public void showBookShelf()
    {
        mListener.showBookShelf();
    }
}
