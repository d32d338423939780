/*
 * Shows each ebook in a BookList as a card with its cover, title, author and two prices.
 * RecyclerView inflates a card per holder, and each bind fills it from bookslist.ebooks at that
 * position. The item count and every bind read bookslist.ebooks directly, so bookslist and its
 * ebooks list must be non-null before the list asks for rows.
 */
package com.ixbevo.ereader.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevo.ereader.Fragment.CategoryDetailFragment;
import com.ixbevo.ereader.Model.BookList;
import com.ixbevo.ereader.R;
import com.ixbevo.util.UIUtil;
import com.squareup.picasso.Picasso;

public class CategoryDetailRecyclerViewAdapter extends RecyclerView.Adapter<CategoryDetailRecyclerViewAdapter.MyViewHolder> {
    BookList bookslist;
    CategoryDetailFragment fragment;
    Context mContext;

    public CategoryDetailRecyclerViewAdapter(BookList bookslist, Context mContext,CategoryDetailFragment fragment) {
        this.bookslist = bookslist;
        this.mContext = mContext;
        this.fragment = fragment;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ImageView bannerImage;
        TextView bookTitle;
        TextView bookAuthor;
        TextView ebookPrice;
        TextView rbookPrice;
        LinearLayout itemlayout;


        /**
         * Looks up the card's views once per holder, so each bind only sets text and images on
         * them.
         */
        public MyViewHolder(View view){
            super(view);
            imageView = view.findViewById(R.id.bookImage);
            bookTitle = view.findViewById(R.id.bookTitle);
            bookAuthor = view.findViewById(R.id.bookAuthor);
            ebookPrice = view.findViewById(R.id.btn_EBookPrice);
            rbookPrice = view.findViewById(R.id.btn_RBookPrice);

        }
    }

    @Override
    public CategoryDetailRecyclerViewAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the parent's layout params, and
        // leaves attaching the row to RecyclerView.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_detail_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {


        // Picasso loads the cover from its URL in the background. A new load into a recycled
        // holder's ImageView replaces that view's earlier request.
        Picasso.with(mContext).load(bookslist.ebooks.get(position).coverImgUrl).into(holder.imageView);
        holder.bookTitle.setText(bookslist.ebooks.get(position).name);
        holder.bookAuthor.setText(bookslist.ebooks.get(position).author);
        // Each price is the HKD resource string joined directly to the raw field with no space. If
        // the resource were "HK$" and price "88", the button would read "HK$88". rbookPrice does
        // the same with bookprice.
        holder.ebookPrice.setText(UIUtil.getResources().getString(R.string.HKD)+bookslist.ebooks.get(position).price);
        holder.rbookPrice.setText(UIUtil.getResources().getString(R.string.HKD)+bookslist.ebooks.get(position).bookprice);



    }

    @Override
    public int getItemCount() {
        // The count comes from the shared list on each call, so rows appear or vanish only when
        // the list changes and the adapter is notified.
        return bookslist.ebooks.size();
    }
}
