/*
 * Builds a category screen from a flat list of CategoryList entries. Entries typed "Banner" become
 * section headers, and all others become image tiles. getItemViewType turns the type into 0 or 1,
 * and onCreateViewHolder picks the layout from that number. onBindViewHolder fills either a header
 * title or a tile whose image is a local PNG under Config.categoryPath. Tapping a tile passes its
 * name, code and both banners to the fragment's openCategoryDetail. Entries whose section code is
 * "Series" get a tinted background in both kinds of row.
 */
package com.ixbevo.ereader.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbevo.ereader.CategoryList;
import com.ixbevo.ereader.CategoryListCardViewHolder;
import com.ixbevo.ereader.Config;
import com.ixbevo.ereader.Fragment.CategoryListFragment;
import com.ixbevo.ereader.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class CategoryListAdapter extends RecyclerView.Adapter<CategoryListCardViewHolder> {

    private List<CategoryList> cardDataList;
    private Context mContext;
    private CategoryListFragment fragment;

    public CategoryListAdapter(Context context, List<CategoryList> list, CategoryListFragment fragment) {

        this.cardDataList = list;
        this.fragment = fragment;
        this.mContext = context;
    }

    @Override
    public CategoryListCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 must match what getItemViewType returns for "Banner", or a header could be
        // bound into a tile layout.
        int id = (viewType == 0) ? R.layout.category_list_banner_item : R.layout.category_list_item ;
        final View view = LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
        return new CategoryListCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryListCardViewHolder holder, final int position) {

        // Tests the type string itself instead of the view type. A null type throws here, and in
        // getItemViewType too.
        if(cardDataList.get(position).getType().equals("Banner")) {
            holder.bookTitle.setText(cardDataList.get(position).getSectionName());

            // Setting resource 0 clears the background, so a holder reused from a "Series" row
            // does not keep the tint.
            if (cardDataList.get(position).getSectionCode().equals("Series"))
                holder.bannerLayout.setBackgroundResource(R.color.colorSeriesBackground);
            else
                holder.bannerLayout.setBackgroundResource(0);
        } else {

            if (cardDataList.get(position).getSectionCode().equals("Series"))
                holder.bannerLayout.setBackgroundResource(R.color.colorSeriesBackground);
            else
                holder.bannerLayout.setBackgroundResource(0);

            // A tile with an empty name gets no image and no click listener, also when its
            // holder showed another tile before.
            if(!cardDataList.get(position).getName().equals("")){
                // The image path is the category folder, the entry's image name and ".png". An
                // image name "novel" gives categoryPath + "novel.png".
                File file = new File(Config.categoryPath+cardDataList.get(position).getImage()+".png");
                Picasso.with(mContext).load(file).into(holder.ivPic);

                // The listener reads cardDataList at click time by the captured position, so it
                // uses whatever entry sits there when tapped.
                holder.ivPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.openCategoryDetail(cardDataList.get(position).getName(), cardDataList.get(position).getCode(),cardDataList.get(position).getTabletBanner(),cardDataList.get(position).getPhoneBanner());
                    }
                });
            } else {
                // Cancelling stops a load begun by an earlier bind of this holder from landing in
                // the cleared view.
                Picasso.with(mContext).cancelRequest(holder.ivPic);
                holder.ivPic.setImageDrawable(null);
                holder.ivPic.setOnClickListener(null);
            }
        }

    }

    @Override
    public int getItemCount() {
        return cardDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than "Banner", including unknown ones, maps to 1, the tile layout.
        return (cardDataList.get(position).getType().equals("Banner")) ?0 :1;
    }



}
