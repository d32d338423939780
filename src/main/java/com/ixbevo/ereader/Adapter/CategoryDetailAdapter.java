/*
 * Binds category entries into two card kinds: banners (view type 0) and book cards (view type 1).
 * For a book card it checks the bookshelf's issues to decide whether the book is purchased. It
 * then fills the title, author, award and a print-price link, and sets up an ebook button. That
 * button either posts a purchase notification, opens the downloaded book, or starts the download
 * and switches to the bookshelf. The holder's purchased, bookDownloaded and issue fields carry
 * state from binding to the button's click handler.
 */
package com.ixbevo.ereader.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbevo.ereader.CategoryDetail;
import com.ixbevo.ereader.CategoryDetailCardViewHolder;
import com.ixbevo.ereader.Fragment.CategoryDetailFragment;
import com.ixbevo.ereader.Model.BookList;
import com.ixbevo.ereader.R;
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

public class CategoryDetailAdapter extends RecyclerView.Adapter<CategoryDetailCardViewHolder> {

    private Context mContext;
    private List<CategoryDetail> cardDataList;
    private CategoryDetailFragment fragment;
    private List<Issue> issues;
    private Issue issue;

    /**
     * Read once when the adapter is built; it picks the tablet or phone banner image.
     */
    private int sizeCode;

    public interface CategoryDetailAdapterCallback {
        void onItemClicked(CategoryDetail data);
    }

    public CategoryDetailAdapter(Context context, List<CategoryDetail> cardDataList, CategoryDetailFragment fragment){
        this.cardDataList = cardDataList;
        this.mContext = context;
        this.fragment = fragment;
        // Refreshed again on every bind, so a purchase made after construction still shows up.
        this.issues = BookShelf.getDefault().getIssues();
        sizeCode = UIUtil.getScreenLayoutSize();
    }

    @Override
    public CategoryDetailCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View layout;
        // The view type comes from getItemViewType: 0 for a banner, anything else for a book card.
        if(viewType == 0){
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_detail_banner_item, parent, false);
        }else{
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_detail_item, parent, false);
        }
        return new CategoryDetailCardViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(CategoryDetailCardViewHolder holder,final int position){
        final CategoryDetail data = cardDataList.get(position);
        // The cast runs before the banner check, so every entry's detail, banners included, must
        // be a BookList.EBooks, or binding throws.
        final BookList.EBooks book = (BookList.EBooks) data.getDetail();
        issues = BookShelf.getDefault().getIssues();
        if(cardDataList.get(position).getType().equals("Banner")){
            // Larger than a normal screen gets the tablet banner
            if (sizeCode > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                Picasso.with(mContext).load(data.getBannerTablet()).into(holder.ivPic);
            }else{
                Picasso.with(mContext).load(data.getBannerPhone()).into(holder.ivPic);
            }
        }else{

            // Holders are reused, so both flags are reset before the match below, or a previous
            // row's "Y" would carry over.
            holder.purchased = "N";
            holder.bookDownloaded = "N";
            if(issues != null){
                // Purchase is matched on the issue identifier; the first match is enough.
                for(int i=0;i<issues.size();i++){
                    if(issues.get(i).getIdentifier().equals(book.identifier)){
                        holder.purchased = "Y";
                        break;
                    }
                }
            }
            // An empty recommendation hides the award label; any other text is shown in it.
            if(book.recommendation.equals("")){
                holder.bookAward.setVisibility(View.GONE);
            }else {
                holder.bookAward.setVisibility(View.VISIBLE);
                holder.bookAward.setText(book.recommendation);
            }
            holder.bookTitle.setText(book.name);
            holder.bookAuthor.setText(book.author);

            // A non-empty print price shows the price link and hides the no-print view; an empty
            // one does the reverse.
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
            if(holder.purchased.equals("Y")){
                // The shelf issue is looked up by bookRefId, while the purchase check above used
                // identifier.
                holder.issue = BookShelf.getDefault().getIssueByIssueId(book.bookRefId);
                if (holder.issue != null) {

                    File f = holder.issue.getLocalPdfFile();
                    holder.issue.getDirection();

                    // Both branches show the same "read" label; only bookDownloaded differs, and
                    // that flag decides what the button does.
                    if (f != null && f.isFile()) {
                        holder.ebookPrice.setText(UIUtil.getResources().getString(R.string.read));
                        holder.bookDownloaded = "Y";
                    } else {
                        holder.ebookPrice.setText(UIUtil.getResources().getString(R.string.read));
                        holder.bookDownloaded = "N";
                    }
                }
            }else{
                holder.ebookPrice.setText(UIUtil.getResources().getString(R.string.HKD) + book.price);
            }

            Picasso.with(mContext).load(book.coverImgUrl).into(holder.ivPic);

            holder.ivPic.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    fragment.bookDetail(book);
                }
            });
            holder.ebookPrice.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The flags are read when the button is tapped, so they reflect the most
                    // recent bind of this holder.
                    if (holder.purchased.equals("N")){

                        // The first path segment is taken as the item type and the last as the
                        // SKU: a path "/ebook/abc/123" gives type "ebook" and sku "123".
                        List<String> bookid = Uri.parse(book.buyLink).getPathSegments();
                        String bookHost = Uri.parse(book.buyLink).getHost();
                        // When offline, tapping an unpurchased book does nothing.
                        if(Network.isConnected()) {
                            String bookType = bookid.get(0);
                            String sku = bookid.get(bookid.size() - 1);
                            // The purchase is requested by posting a ShopCommandNotification that
                            // carries the command name, SKU and type.
                            Map<String, Object> parameter = MapUtil.toMap("command", "ShopCommandPurchaseItem","sku", sku, "type", bookType);
                            NotificationCenter.getDefaultNotificationCenter().postNotification("ShopCommandNotification", this, parameter);
                        }
                    }else{
                        if(holder.bookDownloaded.equals("Y")){
                            UI.openBook(mContext, book.bookRefId);
                        }else {
                            // Not downloaded yet: start the download, when an issue matched
                            // bookRefId, and switch to the bookshelf.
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
                public void onClick(View v) {
                    // With a bookURL set, the link opens in whichever app handles ACTION_VIEW.
                    if(book.bookURL !=null){
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(book.bookURL));
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount(){
        return cardDataList.size();
    }

    @Override
    public int getItemViewType(int position){
        // The "Banner" type string here must match the check in onBindViewHolder, so view types
        // and layouts line up.
        if(cardDataList.get(position).getType().equals("Banner")){
            return 0;
        }else{
            return 1;
        }
    }
}
