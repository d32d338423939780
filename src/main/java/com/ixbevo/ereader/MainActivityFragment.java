/*
 * Home screen: a vertical RecyclerView with one row per landing section from CoreData, headed by
 * an ad banner through SmartRecyclerAdapter. onCreateView inflates the banner header,
 * onViewCreated finds the RecyclerView, and onActivityCreated fills displayBookList with
 * placeholders before building the adapter. When a bottom navigation exists, adapter creation
 * waits for its first layout so the last row's margin can use the measured height. displayBookList
 * is shared by the row adapter and getAPIData's callback, which swaps a section's placeholder for
 * a BookList. The banner starts in onResume and pauses in onDestroy.
 */
package com.ixbevo.ereader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.headerfooter.songhang.library.SmartRecyclerAdapter;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.Model.BookList;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.picasso.Picasso;
import com.zhouwei.mzbanner.MZBannerView;
import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import it.sephiroth.android.library.bottomnavigation.BottomBehavior;
import it.sephiroth.android.library.bottomnavigation.BottomNavigation;
import it.sephiroth.android.library.bottomnavigation.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivityFragment extends Fragment {

    private static final String TAG = MainActivityFragment.class.getSimpleName();
    private SystemBarTintManager.SystemBarConfig config;
    /**
     * The section list is read from CoreData when the fragment is constructed. Its order fixes the
     * row order and the indices used in displayBookList.
     */
    ArrayList<AppConfig.CategoryMenu> landingList = CoreData.getLandingMenuJson();
    CoordinatorLayout mCoordinatorLayout;
    RecyclerView mRecyclerView;
    /**
     * Has one slot per landing section. Each slot holds the section's type String as a placeholder
     * until a BookList replaces it.
     */
    ArrayList<Object> displayBookList;
    RecyclerView.Adapter adapter;
    SmartRecyclerAdapter smartRecyclerAdapter;
    ViewGroup mRoot;
    LinearLayout rootLayout;
    private View headerView;
    private MZBannerView mNormalViewPager;
    private ToolbarScrollHelper scrollHelper;

    public MainActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The header is inflated without a parent because it is attached later as the recycler
        // header in createAdapter.
        headerView = inflater.inflate(R.layout.main_banner, null);
        initView(headerView);

        return inflater.inflate(R.layout.fragment_main, container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.RecyclerView);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final BaseActivity activity = (BaseActivity) getActivity();

        config = activity.getSystemBarTint().getConfig();

        if (mRoot instanceof CoordinatorLayout) {
            mCoordinatorLayout = (CoordinatorLayout) mRoot;
        }

        // This must run before any createAdapter call, because Adapter.getItemCount reads
        // displayBookList.
        defaultDisplayList();

        // Both heights count only when the bar is translucent, since only then does content draw
        // under it; otherwise they are 0.
        final int navigationHeight = activity.hasTranslucentNavigation()
            ? config.getNavigationBarHeight()
            : 0;

        final int actionbarHeight = activity.hasTranslucentStatusBar()
            ? config.getActionBarHeight()
            : 0;

        MiscUtils.log(TAG, Log.VERBOSE, "navigationHeight: " + navigationHeight);
        MiscUtils.log(TAG, Log.VERBOSE, "actionbarHeight: " + actionbarHeight);

        final BottomNavigation navigation = activity.getBottomNavigation();

        // when a bottom navigation view is available, we should create the
        // adapter only when it's been measured. if it has a BottomBehavior and
        // it is scrollable maintain the same top padding
        if (null != navigation) {

            navigation.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener is removed at once, so the adapter is built only on the first
                    // layout pass.
                    navigation.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    ViewGroup.LayoutParams lp = navigation.getLayoutParams();
                    CoordinatorLayout.Behavior behavior = null;

                    if (lp instanceof CoordinatorLayout.LayoutParams) {
                        behavior = ((CoordinatorLayout.LayoutParams) lp).getBehavior();
                    }

                    if( behavior instanceof BottomBehavior ) {
                        BottomBehavior bBehavior = (BottomBehavior) behavior;
                        boolean isScrollable = bBehavior.isScrollable();
                        // With a scrollable BottomBehavior, the system navigation bar height is
                        // used when translucent, and the configured navigationHeight when that is
                        // 0. A fixed bar uses its own measured height, so a 56dp bar at density 3
                        // reserves 168px under the last row.
                        int bottomViewHeight = activity.hasTranslucentNavigation()
                            ? activity.getNavigationBarHeight()
                            : 0;

                        MiscUtils.log(TAG, Log.VERBOSE, "scrollable: " + isScrollable);

                        if (isScrollable) {
                            if( bottomViewHeight <= 0 ) {
                                bottomViewHeight = navigationHeight;
                            }
                        } else {
                            bottomViewHeight = navigation.getNavigationHeight();
                        }

                        createAdapter(bottomViewHeight, activity.hasManagedToolbarScroll());
                    } else {
                        // Without a BottomBehavior, and also when there is no bottom navigation,
                        // the system navigation height and the activity's app bar flag are used.
                        createAdapter(navigationHeight, activity.hasAppBarLayout());
                    }
                }
            });
        } else {
            createAdapter(navigationHeight, activity.hasAppBarLayout());
        }


        // if hasManagedToolbarScroll is false ( means we have an appbarLayout instead )
        // let's create a scroll helper instance.
        if (!activity.hasManagedToolbarScroll()) {
            // Adapter reads scrollHelper.getToolbarHeight() to offset the first row when there is
            // no app bar layout.
            scrollHelper = new ToolbarScrollHelper(activity, activity.getToolbar());
            scrollHelper.initialize(mRecyclerView);
        }


    }
    private void initView(View view) {
        rootLayout = view.findViewById(R.id.main_root_view);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // The banner hides its indicator and gets one page per entry from CoreData.getAdvJson,
        // each built by BannerViewPagerHolder.
        mNormalViewPager = rootLayout.findViewById(R.id.normal_viewPager);
        mNormalViewPager.setIndicatorVisible(false);
        mNormalViewPager.setBannerPageClickListener(new MZBannerView.BannerPageClickListener() {
            @Override
            public void onPageClick(View view, int i) {
            }
        });
        mNormalViewPager.setPages(CoreData.getAdvJson(), new MZHolderCreator<BannerViewPagerHolder>() {
                @Override
                public BannerViewPagerHolder createViewHolder() {
                    return new BannerViewPagerHolder();
                }
            });

    }
    @Override
    public void onResume() {
        super.onResume();
        mNormalViewPager.start();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mNormalViewPager.pause();
    }

    /**
     * Installs a vertical LinearLayoutManager and the section Adapter wrapped in
     * SmartRecyclerAdapter, with the banner as header. navigationHeight is added to the last row's
     * bottom margin, and hasAppBarLayout decides the first row's top offset.
     */
    private void createAdapter(final int navigationHeight, boolean hasAppBarLayout) {


        MiscUtils.log(getClass().getSimpleName(), Log.INFO, "createAdapter(" + navigationHeight + ")");
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new Adapter(getContext(), navigationHeight, hasAppBarLayout, landingList);
        smartRecyclerAdapter = new SmartRecyclerAdapter(adapter);
        smartRecyclerAdapter.setHeaderView(headerView);

        mRecyclerView.setAdapter(smartRecyclerAdapter);
    }

    public void scrollToTop() {
        mRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * Binds one row per displayBookList slot, taking each row's title and type from dataList at
     * the same index. This relies on both lists having the same size and order, which
     * defaultDisplayList ensures.
     */
    private class Adapter extends RecyclerView.Adapter<MainPageViewHolder> {



        private final int navigationHeight;
        private ArrayList<AppConfig.CategoryMenu> dataList = null;
        private final boolean hasAppBarLayout;
        private final Picasso picasso;
        View view;

        public Adapter(Context context, int navigationHeight, boolean hasAppBarLayout, ArrayList<AppConfig.CategoryMenu> dataList) {
            this.navigationHeight = navigationHeight;
            this.dataList = dataList ;
            this.hasAppBarLayout  = hasAppBarLayout;
            picasso = Picasso.with(context);
        }

        @Override
        public MainPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            view = LayoutInflater.from(getContext()).inflate(R.layout.main_category_item, parent, false);
            final MainPageViewHolder holder = new MainPageViewHolder(view);

            holder.btnShowList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return holder;
        }


        @Override
        public void onBindViewHolder(MainPageViewHolder holder, int position) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            // Margins are recomputed on every bind because rows are recycled. The starting point
            // is marginBottom as captured from the inflated layout, so values do not build up.
            params.topMargin = 0;

            if (position == (getItemCount() - 1)) {
                // The last row clears the bottom bar: with a layout margin of 16 and a
                // navigationHeight of 144, its bottom margin is 160. With a single row this branch
                // wins, so that row gets no toolbar offset.
                params.bottomMargin = holder.marginBottom + navigationHeight;
            } else if (position == 0) {
                // Without an app bar layout, the first row is pushed below the toolbar.
                if (!hasAppBarLayout) {
                    params.topMargin = scrollHelper.getToolbarHeight();
                    params.bottomMargin = holder.marginBottom;
                } else {
                    params.bottomMargin = holder.marginBottom;
                }

            } else {
                params.bottomMargin = holder.marginBottom;
            }

            AppConfig.CategoryMenu m = dataList.get(position);

            holder.title.setText(m.sectionname);
            // Menu sections never show the "show all" button.
            if(m.sectiontype.equals("menu")) {
                holder.btnShowList.setVisibility(View.GONE);
            } else {
                Object obj = displayBookList.get(position);
                // The button appears only after the slot holds a BookList; while the placeholder
                // String is there, it keeps whatever visibility the holder last had. The label
                // ends with the ebook count in parentheses, for example 12 books shows (12).
                if(!(obj instanceof String) && !landingList.get(position).sectiontype.equals("menu")) {
                    BookList bookList = (BookList)obj;
                    ArrayList<BookList.EBooks> ebooks = bookList.ebooks;
                    holder.btnShowList.setVisibility(View.VISIBLE);
                    holder.btnShowList.setText("所有("+ebooks.size()+")");
                }
            }


        }

        @Override
        public int getItemCount() {
            // 返回数据总数
            return displayBookList.size();
        }
    }

    static class MainPageViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final Button btnShowList;
        final int marginBottom;

        public MainPageViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.list_title);
            // The bottom margin from the inflated XML is captured once and kept as the baseline
            // for every later bind.
            marginBottom = ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).bottomMargin;

            btnShowList = itemView.findViewById(R.id.btn_show_all);
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<MainListViewHolder> {

        private final Picasso picasso;
        ArrayList<BookList.EBooks> ebooks;

        public ListAdapter(Context context, ArrayList<BookList.EBooks> ebooks) {
            this.ebooks = ebooks;

            picasso = Picasso.with(context);
        }

        @Override
        public MainListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(getContext()).inflate(R.layout.main_book_item, parent, false);
            final MainListViewHolder holder = new MainListViewHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(MainListViewHolder holder, int position) {
            // As in Adapter, margins are reset per bind, and the first row is pushed below the
            // toolbar by scrollHelper's height.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            params.topMargin = 0;

            if (position == (getItemCount() - 1)) {
                params.bottomMargin = holder.marginBottom;
            } else if (position == 0) {
                params.topMargin = scrollHelper.getToolbarHeight();
                } else {
                params.bottomMargin = holder.marginBottom;
            }

            holder.title.setText("hihi");
        }

        @Override
        public int getItemCount() {
            return ebooks.size();
        }
    }

    static class MainListViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final int marginBottom;

        public MainListViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.test_title);
            marginBottom = ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).bottomMargin;
        }
    }

    /**
     * For each "list" section, builds request parameters: refdevice, env, an empty year, and the
     * section's own field name mapped to its section code.
     */
    public void getAPIData() {

        for(int i = 0; i<landingList.size(); i++) {
            AppConfig.CategoryMenu m = landingList.get(i);
            if(m.sectiontype.equals("list")) {
                String sectionCode = m.sectioncode;
                String sectionField = m.sectionfield;

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("refdevice", "Android");
                params.put("env", "UAT");
                params.put("year", "");
                params.put(sectionField, sectionCode);
                // The index is copied into a final local so the anonymous callback can write back
                // to the matching slot.
                final int finalI = i;
                new Callback<BookList>() {
                    @Override
                    public void onResponse(Call<BookList> call, Response<BookList> response) {
                        ArrayList<Object> bookList = displayBookList;
                        BookList object = response.body();
                        // An error status comes with no body: the slot keeps its placeholder.
                        if (object == null) {
                            return;
                        }
                        // The BookList replaces the placeholder at the section's index, which
                        // matches its row in landingList. The whole list is then rebound, so that
                        // row's button can show its count.
                        bookList.set(finalI, object);
                        displayBookList = bookList;
                        adapter.notifyDataSetChanged();
                    }
                    @Override
                    public void onFailure(Call<BookList> call, Throwable t) {

                    }
                };
            }

        }
    }
    /**
     * Resets every slot to its section's type String. Adapter treats these as "not loaded yet".
     */
    public void defaultDisplayList() {
        ArrayList<Object> order = new ArrayList<>();
        for(int i = 0; i<landingList.size(); i++) {
            order.add(landingList.get(i).sectiontype);
        }
        displayBookList = order;
    }
    /**
     * Builds each banner page. createView must run before onBind on the same holder, because
     * onBind loads AppAdv.image with Picasso into the ImageView found in createView.
     */
    public static final class BannerViewPagerHolder implements MZViewHolder<AppConfig.AppAdv> {
        private ImageView mImageView;
        @Override
        public View createView(Context context) {
            // 返回page的布局
            View view = LayoutInflater.from(context).inflate(R.layout.normal_banner_item, null);
            mImageView = view.findViewById(R.id.normal_banner_image);
            return view;
        }
        @Override
        public void onBind(Context context, int position, AppConfig.AppAdv data) {
            // 数据绑定
            Picasso.with(context).load(data.image).into(mImageView);
        }
    }
}
