/*
 * Builds a grid of categories from CoreData's category menu: getData flattens each section into
 * one full-width "Banner" header item, then one "Detail" cell per menu entry, then blank padding
 * cells. onCreateView must set mContext, sizeCode and grid_recycler_view before it calls getData,
 * which uses all three. The adapter is given this fragment. openCategoryDetail forwards a chosen
 * category to the host activity, which is cast to CategoryListListener.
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

import com.ixbevo.ereader.Adapter.CategoryListAdapter;
import com.ixbevo.ereader.CategoryList;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.R;
import com.ixbevo.util.UIUtil;

import java.util.ArrayList;

public class CategoryListFragment extends Fragment {
    private Context mContext;
    private View view;
    private RecyclerView grid_recycler_view;
    private ArrayList<AppConfig.CategoryMenu> categoryMenu;
    private CategoryListAdapter categorylistadapter;
    private AppConfig.CategoryMenu categoryList;
    private String code;
    private CategoryListListener mListener;
    private int sizeCode;

    // ===================== Host activity interaction ========================
    public interface CategoryListListener{
        /**
         * Implemented by the host activity; of its three methods, only showCategoryDetail is
         * called in this file.
         */
        public void showCategoryDetail(String categoryName, String categoryCode, String tabletBanner, String phoneBanner);
        public void backButtonShowHide(String value);
        public void trashButtonShowHide(String value);
    }

    // ============================ Get data ===============================
    private void getData() {
        final ArrayList<CategoryList> items;
        items = new ArrayList<>();
        categoryMenu = CoreData.getCategoryMenuJson();
        for (AppConfig.CategoryMenu menu:categoryMenu) {
            // The section header carries only the section code and name; its entry name is empty
            // and its code, image and banners are null.
            items.add(new CategoryList("Banner", menu.sectioncode, menu.sectionname, "", null, null, null, null));
            for (int i = 0; i<menu.menu.size(); i++) {
                // Reads only the first top banner of each entry; an entry with an empty topbanner
                // list opens its category without a banner.
                AppConfig.TopBanner banner = menu.menu.get(i).topbanner.isEmpty() ? null : menu.menu.get(i).topbanner.get(0);
                items.add(new CategoryList("Detail", menu.sectioncode, menu.sectionname, menu.menu.get(i).name, menu.menu.get(i).code, menu.menu.get(i).imgName,
                        banner == null ? null : banner.tablet, banner == null ? null : banner.phone));
            }
            // Pad each section with empty cells so the grid row is filled
            if (UIUtil.getScreenLayoutSize() > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                // Pads the section's last row with blank cells. With 3 columns and 4 entries, 4 %
                // 3 == 1 adds two blanks, giving 6 cells in two full rows. With 2 columns and 3
                // entries, one blank is added.
                if (menu.menu.size()%3 == 1) {
                    items.add(new CategoryList("Detail", menu.sectioncode, menu.sectionname, "", null, null, null, null));
                    items.add(new CategoryList("Detail", menu.sectioncode, menu.sectionname, "", null, null, null, null));
                } else if (menu.menu.size()%3 == 2) {
                    items.add(new CategoryList("Detail", menu.sectioncode, menu.sectionname, "", null, null, null, null));
                }
            } else {
                if (menu.menu.size()%2 == 1) {
                    items.add(new CategoryList("Detail", menu.sectioncode, menu.sectionname, "", null, null, null, null));
                }
            }
        }
        categorylistadapter = new CategoryListAdapter(mContext, items, this);
        // The span count is 3 on screens larger than normal and 2 otherwise; a banner's span
        // equals the span count, so each header fills a whole row.
        if (sizeCode > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            GridLayoutManager  gridlayoutmanager = new GridLayoutManager(mContext, 3);
            gridlayoutmanager.setOrientation(GridLayoutManager.VERTICAL);
            gridlayoutmanager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // position indexes the same items list the adapter was built with, so the span
                    // lookup and the adapter agree on each row's type.
                    String type = items.get(position).getType();
                    switch(type) {
                        case "Banner":
                            return 3;
                        default:
                            return 1;
                    }
                }
            });
            grid_recycler_view.setLayoutManager(gridlayoutmanager);
            grid_recycler_view.setAdapter(categorylistadapter);
            grid_recycler_view.setNestedScrollingEnabled(false);
            categorylistadapter.notifyDataSetChanged();
        } else {
            GridLayoutManager gridlayoutmanager = new GridLayoutManager(mContext, 2);
            gridlayoutmanager.setOrientation(GridLayoutManager.VERTICAL);
            gridlayoutmanager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    String type = items.get(position).getType();
                    switch(type) {
                        case "Banner":
                            return 2;
                        default:
                            return 1;
                    }
                }
            });
            grid_recycler_view.setLayoutManager(gridlayoutmanager);
            grid_recycler_view.setAdapter(categorylistadapter);
            grid_recycler_view.setNestedScrollingEnabled(false);
            categorylistadapter.notifyDataSetChanged();
        }
    }

    // ========================= onCreateView method ============================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container's context is taken as the host, and it must implement CategoryListListener
        // or the cast throws ClassCastException.
        mContext = container.getContext();
        mListener = (CategoryListListener)mContext;
        // Must be set before getData, which picks the column count from it.
        sizeCode = UIUtil.getScreenLayoutSize();
        view = inflater.inflate(R.layout.fragment_categorylist, container, false);
        grid_recycler_view = view.findViewById(R.id.categoryListBottom);
        grid_recycler_view.setHasFixedSize(true);
        getData();
        getActivity().getSupportFragmentManager();
        return view;
    }

    /**
     * Passes the selected category's name, code and tablet and phone banner strings, unchanged, to
     * the host.
     */
    public void openCategoryDetail(String categoryName, String categoryCode, String tabletBanner, String phoneBanner) {
        mListener.showCategoryDetail(categoryName, categoryCode, tabletBanner, phoneBanner);
    }
}
