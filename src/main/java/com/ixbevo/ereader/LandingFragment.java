/*
 * Builds the landing screen as one RecyclerView whose rows come from CoreData's landing menu and
 * advertisement data, wrapped as LandingCategory objects. ComplexRecyclerViewAdapter renders those
 * rows and calls back into this fragment's public methods, which forward each action to the
 * hosting activity through LandingListener. The host is taken from the container's context in
 * onCreateView and must implement LandingListener. crvadapter and mListener are set only in
 * onCreateView, so the forwarding methods rely on the view having been created.
 */
package com.ixbevo.ereader;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.Model.BookList;

import java.util.ArrayList;
import java.util.Iterator;

public class LandingFragment extends Fragment{
    ComplexRecyclerViewAdapter crvadapter;

    private LandingListener mListener;

    private ArrayList<AppConfig.CategoryMenu> landingMenu;

    private View view;
    private Context mContext;

    public LandingFragment() {
        // Required empty public constructor
    }

    /**
     * Each menu item is turned into one row, in menu order, after a leading advertisement row.
     * Items whose sectiontype is neither "menu" nor "list" are skipped. For example, menu types
     * [menu, list, other] give rows [ADV, CATEGORY, LIST].
     */
    private ArrayList<LandingCategory> getData(){
        landingMenu = CoreData.getLandingMenuJson();

        Iterator it = landingMenu.iterator();
        ArrayList<LandingCategory> retval = new ArrayList<>();

        // The advertisement section always comes first
        retval.add(new LandingCategory("","","ADV",CoreData.getAdvJson(),null,null, null));
        while (it.hasNext()) {
            AppConfig.CategoryMenu item = (AppConfig.CategoryMenu) it.next();
            if (item.sectiontype.equals("menu")) {
                // sectionmax must be a numeric string, or Integer.parseInt throws
                // NumberFormatException.
                retval.add(new LandingCategory(item.sectionname,item.sectioncode,"CATEGORY", item, Integer.parseInt(item.sectionmax),null,null));
            } else if (item.sectiontype.equals("list")) {
                // A list section needs at least one topbanner entry; only the first one's tablet
                // and phone paths are kept.
                retval.add(new LandingCategory(item.sectionname,item.sectioncode,"LIST",null,Integer.parseInt(item.sectionmax),item.topbanner.get(0).tablet,item.topbanner.get(0).phone));
            }
        }

        return retval;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = container.getContext();
        // The cast throws ClassCastException if the host context does not implement
        // LandingListener.
        mListener = (LandingListener)mContext;

        view = inflater.inflate(R.layout.frament_landing, container, false);

        crvadapter = new ComplexRecyclerViewAdapter(getData(), mContext, this);

        RecyclerView rv = view.findViewById(R.id.landingBottom);
        rv.setLayoutManager(new LinearLayoutManager(mContext));
        rv.setAdapter(crvadapter);
        // With nested scrolling off, the list scrolls with its parent rather than on its own.
        rv.setNestedScrollingEnabled(false);

        crvadapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // The adapter is asked to redo its banners after a configuration change such as a
        // rotation.
        crvadapter.updateBanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null if the view has not been created yet, so it is refreshed only when
        // it exists.
        if (crvadapter!=null) {
            crvadapter.notifyDataSetChanged();
        }

        // Tells the host to mark the "Landing" page in its bottom navigation each time this
        // fragment becomes visible.
        mListener.updateBottomNavigation("Landing");
    }

    @Override
    public void onDestroy() {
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

    @Override public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * menucode is passed through as the listener's extra argument.
     */
    public void showCategoryContent(String code, String name, String type, String menucode){
        mListener.showCategoryDetail(code, name, type, menucode);
    }

    public void bookDetail(BookList.EBooks mItem){
        mListener.showBookDetail(mItem);
    }

    /**
     * Delegates to the adapter, so it needs onCreateView to have run first.
     */
    public void updateAllBook(){
        crvadapter.updateAllBook();
    }

    public void showBookDetailByISBN(String ISBN){
        mListener.showBookDetailByISBN(ISBN);
    }

    public void showBookShelf(){
        mListener.showBookShelf();
    }

    public void showAdv(String url, Boolean external){
        mListener.openBrowser(url, external);
    }

    public interface LandingListener {
        void showCategoryDetail(String code, String name, String type, String extra);
        void showBookDetail(BookList.EBooks mItem);
        void showBookDetailByISBN(String ISBN);
        void showBookShelf();
        void openBrowser(String url, Boolean external);
        void backButtonShowHide(String visible);
        void trashButtonShowHide(String visible);
        void updateBottomNavigation(String pageCode);
    }

    /**
     * Shows only the position number it was created with.
     */
    public static class DummyFragment extends Fragment {

        private static final String ARGS_POSITION = "position";

        @NonNull
        public static DummyFragment newInstance(int position) {
            DummyFragment f = new DummyFragment();
            Bundle args = new Bundle();
            args.putInt(ARGS_POSITION, position);
            f.setArguments(args);
            return f;
        }

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_dummy, container, false);
            TextView text = v.findViewById(R.id.text);
            // getArguments is non-null only for instances made through newInstance.
            text.setText(String.valueOf(getArguments().getInt(ARGS_POSITION)));
            return v;
        }
    }

}
