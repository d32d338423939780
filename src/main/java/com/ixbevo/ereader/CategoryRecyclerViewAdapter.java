/*
 * Horizontal adapter for a category menu. Each item shows a PNG that Picasso loads from the local
 * category folder, gets padding that depends on whether it sits at an end, and on tap asks the
 * landing fragment to open that category. All data comes from the menu list passed in, and the
 * item count follows that list's size.
 */
package com.ixbevo.ereader;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixbevo.ereader.Model.AppConfig;
import com.squareup.picasso.Picasso;

import java.io.File;

@SuppressWarnings("ALL")
public class CategoryRecyclerViewAdapter extends RecyclerView.Adapter<CategoryRecyclerViewAdapter.MyViewHolder> {

    AppConfig.CategoryMenu horizontalList;
    Context mContext;
    LandingFragment fragment;

    public CategoryRecyclerViewAdapter(AppConfig.CategoryMenu horizontalList, Context context, LandingFragment fragment){
        this.horizontalList=horizontalList;
        this.mContext = context;
        this.fragment = fragment;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        LinearLayout itemlayout;
        public MyViewHolder(View view) {
            super(view);
            imageView=view.findViewById(R.id.categoryitem);
            itemlayout = view.findViewById(R.id.itemlayout);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_horizontal_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // Padding is set in dp and scaled by density, so the outer ends get 10dp and inner sides
        // 5dp. For example, at density 2.0 the first item gets left 20px and right 10px, and
        // neighbouring items end up 10dp apart.
        float density = mContext.getResources().getDisplayMetrics().density;

        int leftPadding, rightPadding;
        // With a single item, position 0 is also the last, but this first branch wins, so its
        // right side gets only 5dp.
        if(position == 0)
        {
            leftPadding = (int) (10*density);
            rightPadding = (int) (5*density);
        }else if(position == getItemCount()-1)
        {
            leftPadding = (int) (5*density);
            rightPadding = (int) (10*density);
        }else{
            leftPadding = (int) (5*density);
            rightPadding = leftPadding;
        }

        // The file name is the menu entry's imgName plus ".png", placed under Config.categoryPath,
        // which already ends in a slash.
        File imgFile = new File(Config.categoryPath + horizontalList.menu.get(position).imgName + ".png");

        Picasso.with(mContext)
                .load(imgFile)
                .into(holder.imageView);

        // Vertical padding is a raw 10 pixels and is not scaled by density, unlike the horizontal
        // values.
        holder.itemlayout.setPadding(leftPadding, 10, rightPadding, 10);

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The entry is read at click time through the captured position. Its first top
                // banner supplies the tablet and phone banners, so an empty topbanner list throws
                // IndexOutOfBoundsException here.
                fragment.showCategoryContent(horizontalList.menu.get(position).name, horizontalList.menu.get(position).code, horizontalList.menu.get(position).topbanner.get(0).tablet, horizontalList.menu.get(position).topbanner.get(0).phone);
            }
        });


    }

    @Override
    public int getItemCount() {
        return horizontalList.menu.size();
    }

}
