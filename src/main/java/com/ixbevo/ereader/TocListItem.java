/*
 * One table-of-contents row holding a page number, title and author; it reports the LIST_ITEM row
 * type to TocArrayAdapter and fills the toc_list_content_item layout with its three strings.
 */
package com.ixbevo.ereader;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class TocListItem implements TocItem {

	private final String author;

	private final String title;

	private final String imageFileName;

	private final String page_no;

	public TocListItem(String author, String title, String imageFileName,
			String page_no) {
		this.author = author;
		this.title = title;
		this.imageFileName = imageFileName;
		this.page_no = page_no;
	}

	@Override
	public int getViewType() {
		return TocArrayAdapter.RowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {

		View view = null;
		// Reuses a recycled row when given one and inflates only when there is none; this assumes
		// convertView came from a LIST_ITEM row, so the ids below are present.
		if (convertView == null) {
			view = inflater.inflate(R.layout.toc_list_content_item, null);
		} else {
			view = convertView;
		}

		TextView textView = view.findViewById(R.id.toc_content_page);
		textView.setText(page_no);

		textView = view.findViewById(R.id.toc_content_title);
		textView.setText(title);

		textView = view.findViewById(R.id.toc_content_author);
		textView.setText(author);

		// The page number string becomes the view's tag, so whoever handles the row can read its
		// target page back from the view.
		view.setTag(page_no);
		
		return view;
	}
}
