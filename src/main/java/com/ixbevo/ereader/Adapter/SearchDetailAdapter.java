/*
 * Renders search results as book cards, where each SearchDetail's detail is cast to
 * BookList.EBooks. Each bind checks the default BookShelf for an issue with the same identifier to
 * mark the book purchased. For a purchased book, it then checks whether the issue's PDF is on disk
 * to mark it downloaded. The ebook button shows either the price or the "read" label, and its tap
 * posts a purchase command, opens the book, or starts the download and shows the shelf. The
 * holder's purchased and bookDownloaded strings carry this state from the bind to the click
 * listeners. The printed-book button opens bookURL in a browser, and a cover tap asks the fragment
 * for the book detail.
 */
package com.ixbevo.ereader.Adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbevo.ereader.Fragment.SearchFragment;
import com.ixbevo.ereader.Model.BookList;
import com.ixbevo.ereader.R;
import com.ixbevo.ereader.SearchDetail;
import com.ixbevo.ereader.CategoryDetailCardViewHolder;
import com.ixbevo.ereader.util.UI;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;
import com.ixbevo.util.MapUtil;
import com.ixbevo.util.Network;
import com.ixbevo.util.NotificationCenter;
import com.ixbevo.util.UIUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SearchDetailAdapter extends RecyclerView.Adapter<CategoryDetailCardViewHolder> {

    private List<SearchDetail> cardDataList;
    private Context mContext;
    private SearchFragment fragment;
    List<Issue> issues;



    public SearchDetailAdapter(Context context, List<SearchDetail> list, SearchFragment fragment) {

        this.cardDataList = list;
        this.mContext = context;
        this.fragment = fragment;
        // Takes a first snapshot of the shelf. onBindViewHolder reloads it on every bind anyway.
        issues = BookShelf.getDefault().getIssues();
    }

    @Override
    public CategoryDetailCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_detail_item, parent, false);
        return new CategoryDetailCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CategoryDetailCardViewHolder holder, final int position) {

        // A detail that is not an EBooks throws ClassCastException here.
        final BookList.EBooks book = (BookList.EBooks) cardDataList.get(position).getDetail();

        // Rereading the shelf on each bind lets purchases made since construction show when rows
        // are rebound.
        issues = BookShelf.getDefault().getIssues();

        // Both flags reset to "N" before the search, because a recycled holder still carries the
        // flags of the book it showed before.
        holder.purchased = "N";
        holder.bookDownloaded = "N";
        if (issues != null) {
            // A linear scan that stops at the first issue whose identifier equals the book's
            // identifier.
            for (int i = 0; i < issues.size(); i++) {
                Issue issue = issues.get(i);
                if (issue.getIdentifier().equals(book.identifier)) {
                    holder.purchased = "Y";
                    break;

                }
            }
        }

        // An empty recommendation hides the award label, and any other text shows in it.
        if (book.recommendation.equals("")) {
            holder.bookAward.setVisibility(View.GONE);


        } else {
            holder.bookAward.setVisibility(View.VISIBLE);
            holder.bookAward.setText(book.recommendation);
        }

        holder.bookTitle.setText(book.name);
        holder.bookAuthor.setText(book.author);
        holder.rbookPrice.setText(UIUtil.getResources().getString(R.string.HKD) + book.bookprice);

        // An unpurchased book shows its ebook price. A purchased one shows the read label instead.
        if (holder.purchased.equals("N")) {
            holder.ebookPrice.setText(UIUtil.getResources().getString(R.string.HKD) + book.price);

        } else {
            // The issue is found by bookRefId, not by identifier. When it is null, bookDownloaded
            // stays "N", so a tap takes the download path without starting anything.
            holder.issue = BookShelf.getDefault().getIssueByIssueId(book.bookRefId);
            if (holder.issue != null) {
                File pdf = holder.issue.getLocalPdfFile();
                holder.issue.getDirection();

                // Both branches show the same label. Only bookDownloaded differs, and it decides
                // whether a tap opens the book or downloads it.
                if (pdf != null && pdf.isFile()) {
                    holder.ebookPrice.setText(UIUtil.getResources().getString(R.string.read));
                    holder.bookDownloaded = "Y";

                } else {
                    holder.ebookPrice.setText(UIUtil.getResources().getString(R.string.read));
                    holder.bookDownloaded = "N";

                }
            }
        }

        // An empty printed-book price hides the printed-price views and shows the nobook view
        // instead.
        if (!book.bookprice.equals("")) {
            holder.rbookPrice.setText(UIUtil.getResources().getString(R.string.HKD) + book.bookprice);
            holder.rbook.setVisibility(View.VISIBLE);
            holder.rbookPrice.setVisibility(View.VISIBLE);
            holder.nobook.setVisibility(View.GONE);

        } else {
            holder.rbook.setVisibility(View.GONE);
            holder.rbookPrice.setVisibility(View.GONE);
            holder.nobook.setVisibility(View.VISIBLE);
        }

        Picasso.with(mContext).load(book.coverImgUrl).into(holder.ivPic);

        holder.ivPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.bookDetail(book);
            }
        });

        holder.ebookPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.purchased.equals("N")) {

                    // The buy link's path gives the purchase type and SKU. With a path
                    // /ebook/shop/123, type is "ebook" and sku is "123".
                    List<String> segments = Uri.parse(book.buyLink).getPathSegments();
                    Uri.parse(book.buyLink).getHost();

                    // When the device is offline, the tap does nothing at all.
                    if (Network.isConnected()) {
                        String type = segments.get(0);
                        String sku = segments.get(segments.size() - 1);
                        Map<String, Object> map = MapUtil.toMap("command", "ShopCommandPurchaseItem", "sku", sku, "type", type);
                        // The sender passed is the anonymous click listener, and the map carries
                        // the command name, SKU and type.
                        NotificationCenter.getDefaultNotificationCenter().postNotification("ShopCommandNotification",this,map);
                    }
                } else {

                    // A downloaded book opens right away; otherwise its download starts, when the
                    // shelf has it under its bookRefId, and the shelf screen is shown.
                    if(holder.bookDownloaded.equals("Y")) {
                        UI.openBook(mContext, book.bookRefId);
                    } else{
                        if (holder.issue != null) {
                            holder.issue.getDownloader(true).start();
                        }
                        fragment.showBookShelf();
                    }

                }
            }
        });

        holder.rbookPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the printed-book URL in whatever app handles ACTION_VIEW. A null URL makes
                // the tap do nothing.
                if(book.bookURL!=null){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(book.bookURL));
                    mContext.startActivity(browserIntent);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return cardDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every card uses the same layout, so the default single view type is kept.
        return super.getItemViewType(position);
    }

    public interface SearchDetailAdapterCallback {
        void onItemClicked(SearchDetail cardData);
    }


}
