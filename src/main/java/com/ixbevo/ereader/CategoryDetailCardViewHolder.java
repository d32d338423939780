/*
 * RecyclerView holder for one book card. The constructor looks up the image, title, author, award,
 * e-book price, second book name and price views, and the no-book layout. The public issue,
 * purchased and bookDownloaded fields hold per-card state that the binding code sets.
 */
package com.ixbevo.ereader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevo.magazine.model.Issue;

public class CategoryDetailCardViewHolder extends RecyclerView.ViewHolder {

    public ImageView ivPic;
    public TextView bookTitle;
    public TextView ebookPrice;
    public TextView bookAuthor;
    public TextView bookAward;
    public TextView rbook;
    public TextView rbookPrice;


    public Issue issue;
    /**
     * Both flags are strings rather than booleans, and every new holder starts with each at "N".
     */
    public String purchased = "N";
    public String bookDownloaded = "N";
    public LinearLayout nobook;

    public CategoryDetailCardViewHolder(View view) {
        super(view);

        ivPic = view.findViewById(R.id.ivPic);
        bookTitle = view.findViewById(R.id.bookTitle);
        bookAuthor = view.findViewById(R.id.bookAuthor);
        bookAward = view.findViewById(R.id.bookAward);
        ebookPrice = view.findViewById(R.id.btn_EBookPrice);
        rbook = view.findViewById(R.id.rbookname);
        rbookPrice = view.findViewById(R.id.btn_RBookPrice);
        nobook = view.findViewById(R.id.nobook);
    }
}
