/*
 * Drives the landing page's vertical list by turning each LandingCategory row into one of five
 * view types, chosen from its type string. The types are an auto-scrolling advert pager, a
 * category banner, a horizontal category menu, a horizontal book list filled by a network request,
 * and a category detail. getItemViewType maps the string to a type, onCreateViewHolder inflates a
 * layout for that type, and onBindViewHolder dispatches to a configure method. The last advert
 * pager, banner adapter and book list adapter are kept in fields, and updateBanner and
 * updateAllBook act on them.
 */
package com.ixbevo.ereader;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.ixbevo.ereader.Adapter.CategoryDetailRecyclerViewAdapter;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.Model.BookList;
import com.ixbevo.ereader.Network.APIManager;
import com.ixbevo.ereader.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ComplexRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes. getItemViewType returns one of these, and both onCreateViewHolder and
     * onBindViewHolder switch on the same values.
     */
    private final int ADV = 0;
    private final int CATEGORYBANNER = 1;
    private final int CATEGORYMENU = 2;
    private final int LIST = 3;
    private final int CATEGORYDETAIL = 4;

    private List<LandingCategory> items;
    private Context mContext;
    private LandingFragment fragment;
    ListRecyclerViewAdapter listHorizontalAdapter;
    CategoryDetailRecyclerViewAdapter categoryDetailAdapter;

    public ComplexRecyclerViewAdapter(List<LandingCategory> data, Context context, LandingFragment fragment) {
        this.mContext = context;
        this.items = data;
        this.fragment= fragment;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Type strings are matched exactly and case-sensitively; for example, "LIST" gives 3. Any
     * other string yields -1, for which onCreateViewHolder returns a null holder, and a null type
     * throws NullPointerException.
     */
    @Override
    public int getItemViewType(int position) {

        String type = items.get(position).getType();
        if (type.equals("ADV")) {
            return ADV;
        } else if (type.equals("LIST")) {
            return LIST;
        } else if (type.equals("CATEGORY")) {
            return CATEGORYMENU;
        } else if(type.equals("CATEGORYBANNER")){
            return CATEGORYBANNER;
        } else if(type.equals("CATEGORYDETAIL")){
            return CATEGORYDETAIL;
        }

        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v;
        switch (viewType) {
            case ADV:
                v = inflater.inflate(R.layout.landing_adv_layout, viewGroup, false);
                viewHolder = new AdvViewHolder(v);
                break;
            case CATEGORYBANNER:
                v = inflater.inflate(R.layout.category_banner_layout, viewGroup, false);
                viewHolder = new CategoryBannerViewHolder(v);
                break;
            case CATEGORYMENU:
                v = inflater.inflate(R.layout.category_horizontal_layout, viewGroup, false);
                viewHolder = new CategoryMenuViewHolder(v);
                break;
            case LIST:
                v = inflater.inflate(R.layout.list_horizontal_layout, viewGroup, false);
                viewHolder = new BookListViewHolder(v);
                break;
            case CATEGORYDETAIL:
                v = inflater.inflate(R.layout.category_detail_layout, viewGroup, false);
                viewHolder = new CategoryDetailViewHolder(v);
                break;
            default:
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Switches on the holder's own view type instead of recomputing it from position, so each
        // cast matches the class built in onCreateViewHolder.
        switch (viewHolder.getItemViewType()) {
            case ADV:
                AdvViewHolder advHolder = (AdvViewHolder) viewHolder;
                configureAdvViewHolder(advHolder, position);
                break;
            case CATEGORYBANNER:
                CategoryBannerViewHolder bannerHolder = (CategoryBannerViewHolder) viewHolder;
                configureCategoryBannerViewHolder(bannerHolder, position);
                break;
            case CATEGORYMENU:
                CategoryMenuViewHolder menuHolder = (CategoryMenuViewHolder) viewHolder;
                configureCategoryMenuViewHolder(menuHolder, position);
                break;
            case LIST:
                BookListViewHolder listHolder = (BookListViewHolder) viewHolder;
                configureBookListViewHolder(listHolder, position);
                break;
            case CATEGORYDETAIL:
                CategoryDetailViewHolder detailHolder = (CategoryDetailViewHolder) viewHolder;
                configureCategoryDetailViewHolder(detailHolder, position);
                break;
            default:
                break;
        }
    }

    /**
     * Shared by configureAdvViewHolder and updateBanner. They hold whatever the most recent advert
     * bind created and stay null until an ADV row is bound.
     */
    BannerAdapter bannerAdapter;
    InfiniteViewPager2 mViewPager;

    /**
     * Builds a fresh banner adapter from CoreData's advert JSON on every bind and starts
     * auto-scroll on the first page. The second setAutoScrollTime call leaves the rotation at 3000
     * ms.
     */
    private void configureAdvViewHolder(AdvViewHolder advHolder, int position) {
        /* advertisement horizontal list view */
        mViewPager = advHolder.getViewPager();
        bannerAdapter = new BannerAdapter(mContext, fragment);
        bannerAdapter.setDataList(CoreData.getAdvJson());
        mViewPager.setAdapter(bannerAdapter);
        mViewPager.setAutoScrollTime(100);
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.startAutoScroll();
        mViewPager.setCurrentItem(0);
        mViewPager.setAutoScrollTime(3000);
        bannerAdapter.notifyDataSetChanged();
    }

    /**
     * Reattaches the stored banner adapter and restarts auto-scroll while keeping the current
     * page: the index is read before setAdapter and restored after it. It must be called only
     * after an ADV row has been bound, because mViewPager is null before that.
     */
    public void updateBanner(){
        int currentPosition = mViewPager.getCurrentItem();
        mViewPager.setAdapter(bannerAdapter);
        mViewPager.setAutoScrollTime(3000);    //set banner rotation time to 3 sec
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.startAutoScroll();
        mViewPager.setCurrentItem(currentPosition);
        bannerAdapter.notifyDataSetChanged();
    }

    private void configureCategoryBannerViewHolder(CategoryBannerViewHolder bannerHolder, int position) {
        //Do nothing
    }

    /**
     * The row's object must be an AppConfig.CategoryMenu. A new CategoryRecyclerViewAdapter is
     * built on each bind, and nested scrolling is turned off on the inner horizontal list.
     */
    private void configureCategoryMenuViewHolder(CategoryMenuViewHolder menuHolder, int position) {
        LandingCategory currentItem = items.get(position);
        //get category menu
        AppConfig.CategoryMenu horizontal = (AppConfig.CategoryMenu) currentItem.getObject();
        RecyclerView recyclerView = menuHolder.getRecyclerview();
        CategoryRecyclerViewAdapter horizontalAdapter = new CategoryRecyclerViewAdapter(horizontal, mContext, fragment);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(horizontalAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        menuHolder.getTitle().setText(currentItem.getName());

    }

    /**
     * The title and the "all" link are set straight away, but the inner book list appears only
     * when the request succeeds. A failed or dropped request therefore leaves the earlier inner
     * list and count of a recycled holder in place.
     */
    private void configureBookListViewHolder(final BookListViewHolder listHolder, int position) {
        final LandingCategory data = items.get(position);
        // Each bind fires a new request; a late response for a holder since rebound to another
        // row is dropped, as is an error status's empty body.
        Callback<BookList> callback = new Callback<BookList> (){
            @Override
            public void onResponse(Call<BookList> call, Response<BookList> response) {
                if (response.body() != null && listHolder.getLayoutPosition() == position) {
                    displayCategoryList(response.body(), listHolder, data.getMaxCount());
                }
            }

            @Override
            public void onFailure(Call<BookList> call, Throwable t) {

            }

        };

        //parameters sent with the book list request
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // In the request body, the device is fixed to android, env is the build type code ("PRD"
        // for Production) and category is the row's code. The map is then converted to a
        // JsonObject for the API call.
        paramMap.put("refdevice", "android");
        paramMap.put("env", Config.BuildType.getCode());
        paramMap.put("category", data.getCode());
        JsonObject params = JsonUtils.mapToJson(paramMap);
        // The endpoint comes from the first entry of the app JSON, so that list must be non-empty
        // whenever a LIST row binds.
        String bookList_URL = CoreData.getAppJson().get(0).bookListURL;
        APIManager.getSharedInstance().getBookList(callback, bookList_URL, params);

        listHolder.getTitle().setText(data.getName());
        // Tapping the result count opens the full category with the row's own name, code and
        // banners. It works even if the book request has not finished.
        listHolder.getResultCount().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.showCategoryContent(data.getName(), data.getCode(),  data.getTabletBanner(), data.getPhoneBanner());
            }
        });

    }

    /**
     * Called from the response callback. Each call replaces listHorizontalAdapter, so that field
     * refers only to the most recently loaded list; maxCount is passed to the inner adapter
     * unchanged.
     */
    public void displayCategoryList(BookList bookList, BookListViewHolder listHolder, Integer maxCount){
        RecyclerView recyclerView = listHolder.getRecyclerview();
        listHorizontalAdapter = new ListRecyclerViewAdapter(bookList, mContext, fragment, maxCount);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(listHorizontalAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        // The label counts every e-book in the response regardless of maxCount; for example, 12
        // e-books give "所有(12)".
        listHolder.getResultCount().setText("所有("+bookList.ebooks.size()+")");
    }



    /**
     * Refreshes only the latest book list adapter; lists in other rows are not notified. Calling
     * it before any list has loaded throws NullPointerException.
     */
    public void updateAllBook() {
        listHorizontalAdapter.notifyDataSetChanged();
    }

    private void configureCategoryDetailViewHolder(CategoryDetailViewHolder detailHolder, int position) {
        //Do nothing
    }

}
