/*
 * Recycler adapter for a horizontal row of preview thumbnails, one per image URL in the list.
 * Binding gives the first and last items a wider outer padding, loads the image with Picasso and
 * sends taps to the fragment's openBookPreview with the item's position.
 */
package com.ixbevo.ereader.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbevo.ereader.Fragment.BookDetailFragment;
import com.ixbevo.ereader.R;
import com.ixbevo.ereader.ViewHolder.BookPreviewViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BookPreviewRecyclerViewAdapter extends RecyclerView.Adapter<BookPreviewViewHolder>{

    private Context mContext;
    private List<String> dataList;
    private BookDetailFragment fragment;


    public BookPreviewRecyclerViewAdapter(Context context, List<String> dataList, BookDetailFragment fragment){
        this.dataList = dataList;
        this.fragment = fragment;
        this.mContext = context;
    }

    @Override
    public BookPreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookdetail_preview_item_1, parent, false);
        return new BookPreviewViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(BookPreviewViewHolder holder, final int position){
        // Density converts the dp amounts below to pixels: at density 2.0 the first item gets 40
        // px at the start and 20 px at the end.
        float d = mContext.getResources().getDisplayMetrics().density;

        int startPadding;
        int endPadding;

        // With a single item, position 0 is also the last one; this branch wins, so its end
        // padding stays 10 dp.
        if(position == 0){
            startPadding = (int)(20 * d);
            endPadding = (int)(10 * d);
        }else if(position == getItemCount()-1){
            startPadding = (int)(10 * d);
            endPadding = (int)(20 * d);
        }else{
            startPadding = (int)(10 * d);
            endPadding = (int)(10 * d);
        }
        // The top and bottom value of 10 is in raw pixels and is not scaled by density.
        holder.itemlayout.setPadding(startPadding,10,endPadding,10);
        Picasso.with(mContext).load(dataList.get(position)).into(holder.ivPic);
        holder.ivPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time, so it indexes the same list that
                // openBookPreview receives.
                fragment.openBookPreview(position);
            }
        });
    }

    @Override
    public int getItemCount(){
        return dataList.size();
    }

}
