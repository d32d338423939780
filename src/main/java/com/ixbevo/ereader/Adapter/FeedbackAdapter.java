/*
 * A ListView adapter for feedback questions, where each row shows the question's displayName in
 * black. In preview mode, the row whose code is "title" becomes a large bold heading with its
 * detail line hidden. The other rows show the answer stored in mAnswerList under the question's
 * code, or a fixed placeholder text when the answer is missing or empty. Outside preview, only the
 * title is set and the detail line keeps what the layout or an earlier bind left. Rows are
 * recycled, with a ViewHolder kept in each row's tag.
 */
package com.ixbevo.ereader.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixbevo.ereader.Model.Feedback;
import com.ixbevo.ereader.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedbackAdapter extends BaseAdapter {

    public static final String TAG = "FeedbackAdapter";
    private ArrayList<Feedback> mDataSource;
    private LayoutInflater mInflater;
    /**
     * Answers are keyed by feedback code. The adapter keeps the map it was given and reads it
     * during getView, so entries put there later show on the next redraw.
     */
    private HashMap<String, String> mAnswerList;
    private Context mContext;
    int selectPosition;
    int highlightPos = -1;
    private boolean mIsPreview;

    public FeedbackAdapter(Context context, ArrayList<Feedback> items, HashMap<String,String> answerList, FragmentCommunication fc, boolean isPreview) {
        mContext = context;
        mAnswerList = answerList;
        mDataSource = items;
        // The inflater comes from the context's system service and is reused for every new row.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIsPreview = isPreview;
    }

    public interface FragmentCommunication {
        public void respond(int pos,String feedbackItemCode, String selectType);
        public void saveButtonRecord(int pos,String feedbackItemCode, boolean isChecked);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, so ids do not stay with an item when the list changes.
        return position;
    }

    private static class ViewHolder {
        public TextView titleTextView;
        public TextView detailTextView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        final ViewHolder holder;

        // Inflates and looks up the views only when the ListView offers no recycled row. Otherwise
        // it reuses the holder stored in the recycled row's tag.
        if (convertView == null) {
            rowView = mInflater.inflate(R.layout.list_item_feedback, parent, false);

            holder = new ViewHolder();
            holder.titleTextView = rowView.findViewById(R.id.feedback_list_title);
            holder.detailTextView = rowView.findViewById(R.id.feedback_list_detail);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        TextView titleTextView = holder.titleTextView;
        TextView detailTextView = holder.detailTextView;
        Feedback feedback = (Feedback) getItem(position);
        titleTextView.setText(feedback.displayName);
        // The color is set on every bind, so a recycled row never keeps another color.
        titleTextView.setTextColor(Color.BLACK);
        if(mIsPreview){
            if(feedback.code.equals("title")){
                // setTextSize with one argument uses scaled pixels, so the heading is 28sp.
                titleTextView.setTextSize(28);
                titleTextView.setTypeface(null, Typeface.BOLD);
                detailTextView.setVisibility(View.GONE);

            }else{
                // A row used for the heading before gets the layout's size and detail line back.
                titleTextView.setTextSize(18);
                titleTextView.setTypeface(null, Typeface.BOLD);
                detailTextView.setVisibility(View.VISIBLE);
                // A missing key gives null, and an empty string is treated the same way. A code
                // "q1" mapped to "" shows the placeholder text.
                String answer= mAnswerList.get(feedback.code);
                if(answer != null&&!answer.equals("")){
                    detailTextView.setText(answer);
                }else{
                    detailTextView.setText("沒有提供");
                }

            }
        }
        return rowView;
    }
}
