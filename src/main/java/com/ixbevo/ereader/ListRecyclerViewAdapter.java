/*
 * Shows a horizontal row of ebook cards from a BookList, with cover, title, author, an ebook
 * button and an optional print-book price. On each bind, the row's ebook identifier is compared
 * with the issues on the default BookShelf to set a purchased flag. For purchased books, the shelf
 * Issue is found by bookRefId and its local PDF is checked to set a downloaded flag. The click
 * listeners read those flags: they post a purchase command, open the book, or start a download and
 * show the shelf through the LandingFragment. A cover click asks the fragment to show book
 * details.
 */
package com.ixbevo.ereader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevo.ereader.Model.BookList;
import com.ixbevo.ereader.util.UI;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;
import com.ixbevo.util.GsonUtil;
import com.ixbevo.util.MapUtil;
import com.ixbevo.util.Network;
import com.ixbevo.util.NotificationCenter;
import com.ixbevo.util.UIUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ListRecyclerViewAdapter extends RecyclerView.Adapter<ListRecyclerViewAdapter.MyViewHolder> {
    private LandingFragment fragment;
    private BookList horizontalList;
    private Context mContext;
    private Integer maxCount;
    private List<Issue> issues;
    private BookShelf bookshelf;
    private String issuesJsonTmp;

    public ListRecyclerViewAdapter(BookList horizontallist, Context mContext, LandingFragment lFragment, Integer maxCount) {
        this.fragment = lFragment;
        this.horizontalList = horizontallist;
        this.mContext = mContext;
        this.maxCount = maxCount;

        // The constructor takes a snapshot of the shelf issues and keeps them in map form as JSON
        // in issuesJsonTmp, with downloadURL and parts passed to MapUtil.removeKeys.
        // onBindViewHolder reloads the issues itself.
        this.issues = BookShelf.getDefault().getIssues();
        List<Map<String, Object>> maps = Issue.toMaps(issues);
        MapUtil.removeKeys(maps, null, "downloadURL", "parts");
        this.issuesJsonTmp = GsonUtil.toString(maps);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_horizontal_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        //update data
        issues = BookShelf.getDefault().getIssues();
        if (issues != null) {
            // Both flags are reset before the search because holders are recycled. Without the
            // reset, a card could keep "Y" from a purchased book bound to it earlier.
            holder.purchased = "N";
            holder.bookDownloaded = "N";
            for (int i = 0; i < issues.size(); i++) {
                // Ownership is decided by identifier; the shelf Issue itself is looked up later by
                // bookRefId, a different field.
                if (issues.get(i).getIdentifier().equals(horizontalList.ebooks.get(position).identifier)) {
                    holder.purchased = "Y";
                    break;
                }
            }
        }

        int leftMargin, rightMargin;

        // The margins are given in dp and converted to pixels. At density 2.0 the first card gets
        // 20px left and 10px right, middle cards get 10px on each side, and the last card gets
        // 10px left and 20px right. That gives 10dp at both ends and 10dp between cards. A single
        // card takes the first branch.
        final float scale = mContext.getResources().getDisplayMetrics().density;
        if (position == 0) {
            leftMargin = (int) (10 * scale);
            rightMargin = (int) (5 * scale);
        } else if (position == getItemCount() - 1) {
            leftMargin = (int) (5 * scale);
            rightMargin = (int) (10 * scale);
        } else {
            leftMargin = (int) (5 * scale);
            rightMargin = leftMargin;
        }

        Picasso.with(mContext).load(horizontalList.ebooks.get(position).coverImgUrl).into(holder.imageView);
        holder.bookTitle.setText(horizontalList.ebooks.get(position).name);
        holder.bookAuthor.setText(horizontalList.ebooks.get(position).author);
        if (holder.purchased.equals("N")) {
            // Unpurchased books show the HKD label followed by the ebook price.
            holder.eBookPrice.setText(UIUtil.getResources().getString(R.string.HKD) + horizontalList.ebooks.get(position).price);
        } else {
            //check if downloaded
            holder.issue = BookShelf.getDefault().getIssueByIssueId(horizontalList.ebooks.get(position).bookRefId);
            // A purchased book that the shelf cannot resolve by bookRefId gets no issue; its
            // button then shows the shelf.
            if(holder.issue!=null) {
                File file = holder.issue.getLocalPdfFile();
                holder.issue.getDirection();
                if (file != null && file.isFile()) {
                    holder.eBookPrice.setText(UIUtil.getResources().getString(R.string.read));
                    //if file exist, prevent the file from downloading
                    holder.bookDownloaded = "Y";
                } else {
                    holder.eBookPrice.setText(UIUtil.getResources().getString(R.string.read));
                    holder.bookDownloaded = "N";
                }
            }
        }
        // An empty bookprice means there is no print edition: its label and price are hidden and
        // the nobook view is shown.
        if (!horizontalList.ebooks.get(position).bookprice.equals("")) {
            holder.rBookPrice.setText(UIUtil.getResources().getString(R.string.HKD) + horizontalList.ebooks.get(position).bookprice);
            holder.rBook.setVisibility(View.VISIBLE);
            holder.rBookPrice.setVisibility(View.VISIBLE);
            holder.nobook.setVisibility(View.GONE);
        } else {
            holder.rBook.setVisibility(View.GONE);
            holder.rBookPrice.setVisibility(View.GONE);
            holder.nobook.setVisibility(View.VISIBLE);
        }
        // The dp margins are applied as horizontal padding of the item layout; the vertical
        // padding is 10 pixels.
        holder.itemlayout.setPadding(leftMargin, 10, rightMargin, 10);

        holder.rBookPrice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(horizontalList.ebooks.get(position).bookURL!=null) {
                    // Opens bookURL in whichever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(horizontalList.ebooks.get(position).bookURL));
                    mContext.startActivity(intent);
                }
            }
        });


        holder.eBookPrice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (holder.purchased.equals("N")) {
                    // The purchase command takes its type from the first path segment of buyLink
                    // and its sku from the last. For the path /ebook/x/123, type is "ebook" and
                    // sku is "123". Nothing is posted while offline.
                    List<String> links = Uri.parse(horizontalList.ebooks.get(position).buyLink).getPathSegments();
                    Uri.parse(horizontalList.ebooks.get(position).buyLink).getHost();
                    if(Network.isConnected()) {
                        Map<String, Object> ShopCommandPurchaseItemmap = MapUtil.toMap(
                                "command", "ShopCommandPurchaseItem",
                                "sku", links.get(links.size() - 1),
                                "type", links.get(0));
                        NotificationCenter.getDefaultNotificationCenter().postNotification("ShopCommandNotification", this, ShopCommandPurchaseItemmap);
                    }
                } else {
                    // Purchased books open if the PDF is on disk. Otherwise a download starts, when
                    // the shelf has the book under its bookRefId, and the bookshelf is shown.
                    if (holder.bookDownloaded.equals("Y")) {
                        UI.openBook(mContext, horizontalList.ebooks.get(position).bookRefId);
                    } else {
                        if (holder.issue != null) {
                            holder.issue.getDownloader(true).start();
                        }
                        fragment.showBookShelf();
                    }
                }
            }
        });

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.bookDetail(horizontalList.ebooks.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is capped at maxCount when one is given: maxCount 5 with 8 ebooks shows 5, and
        // null shows all 8.
        if (maxCount != null) {
            return maxCount < horizontalList.ebooks.size() ? maxCount : horizontalList.ebooks.size();
        } else {
            return horizontalList.ebooks.size();
        }
    }

    /**
     * Holds the card views plus the per-bind state used by the click listeners. purchased and
     * bookDownloaded are "Y"/"N" strings set in onBindViewHolder, and issue is the shelf entry
     * resolved for purchased books.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView eBookPrice;
        TextView rBookPrice;
        TextView rBook;
        TextView bookTitle;
        TextView bookAuthor;
        LinearLayout itemlayout;
        LinearLayout nobook;
        Issue issue;
        String purchased = "N";
        String bookDownloaded = "N";

        public MyViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.bookImage);
            eBookPrice = itemView.findViewById(R.id.btn_EBookPrice);
            rBookPrice = itemView.findViewById(R.id.btn_RBookPrice);
            rBook = itemView.findViewById(R.id.RBook);
            bookTitle = itemView.findViewById(R.id.bookTitle);
            bookAuthor = itemView.findViewById(R.id.bookAuthor);
            itemlayout = itemView.findViewById(R.id.itemlayout);
            nobook = itemView.findViewById(R.id.nobook);

        }
    }

}
