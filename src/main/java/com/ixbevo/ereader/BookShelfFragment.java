/*
 * Shows the issues of the shared BookShelf as a grid of cover views. The whole grid is rebuilt
 * when the view is created, when the shelf reports changed issues, and when the configuration
 * changes. Each rebuild discards the old covers and adds one cover per issue. Each cover gets a
 * 1-based index that decides its column padding, and empty covers are then added to fill the last
 * row. The fragment listens to every cover it adds and opens a book on its openIssue event. It
 * also pushes edit mode to all covers and to the host, which must implement BookShelfListener.
 */
package com.ixbevo.ereader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbevo.ereader.util.UI;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;
import com.ixbevo.magazine.model.Receipt;
import com.ixbevo.magazine.view.CoverView;
import com.ixbevo.util.Listener;
import com.ixbevo.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class BookShelfFragment extends Fragment implements Listener<CoverView> {

    /**
     * Callbacks the host activity provides. Of these, the fragment itself calls only
     * updateTrashButton, whenever edit mode flips.
     */
    public interface BookShelfListener {
        void backButtonShowHide(String fragmentName);
        void updateTrashButton(Boolean isEditing);
        void trashButtonShowHide(String fragmentName);
    }
    /**
     * Null until the first rebuild and again after onDestroyView. It holds real and empty covers
     * alike, in grid order.
     */
    private ArrayList<CoverView> coverViews;
    private ViewGroup scrollView;
    private ViewGroup coverViewsContainer;
    private boolean isEditing;

    private TextView emptyText;
    private Activity mActivity;
    private Context mContext;
    private BookShelfListener mListener;
    private ViewGroup mainView;

    /**
     * Registered weakly in onCreateView and removed in onDestroyView, so issue changes rebuild the
     * grid while the view exists.
     */
    Listener<BookShelf> bookShelfListener = new Listener<BookShelf>() {
        @Override
        public void on(BookShelf arg, Event event) {
            if (event.is("EventIssuesChanged")) {
                rebuildCoverViews();
            }
        }
    };
    private List<Receipt> receipts = new ArrayList<Receipt>();
    /**
     * Set by each public addCoverView call and read right afterwards to pad that same cover.
     */
    Integer padding;
    private Integer issueNum;
    /**
     * These are the cover canvas height (with default_w as its width), the cell width used on
     * large screens, and the smallest column gap allowed there. A 340-wide cell is 340 / 500 * 663
     * = 450 pixels tall after truncation.
     */
    private Integer default_h = Integer.valueOf(663);
    private Integer default_image_w = Integer.valueOf(340);
    private Integer default_w = Integer.valueOf(500);
    private Integer minPadding = Integer.valueOf(48);

    /**
     * Registers the fragment as a weak listener so it receives the cover's openIssue event. The
     * cover is then appended to both the list and the container, keeping the two in the same
     * order.
     */
    private void addCoverView(CoverView coverView) {

        if (coverView == null) {
            return;
        }

        coverView.listeners.addWeak(this);

        if (coverViews == null) {
            coverViews = new ArrayList<CoverView>();
        }
        coverViews.add(coverView);
        coverViewsContainer.addView(coverView);
    }

    public void addCoverView(Issue issue,Integer index,Integer size) {

        // Also inflated for a null issue, so empty filler covers take up cells like real ones.
        CoverView coverView = UIUtil.inflate(mActivity, R.layout.cover_view,
                CoverView.class, coverViewsContainer);

        RelativeLayout rLayout = coverView.findViewById(R.id.coverA);

        int numOfCol = 4;

        DisplayMetrics displayDm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayDm);
        int h = displayDm.heightPixels;
        int w = displayDm.widthPixels;

        DisplayMetrics dm=UIUtil.getCurrentDisplayMetrics();

        // Screens larger than normal fit as many 340-pixel cells as the width allows, in either
        // orientation.
        if (UIUtil.getScreenLayoutSize() > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                numOfCol = dm.widthPixels / default_image_w;
            } else {
                numOfCol = dm.widthPixels / default_image_w;
            }

            int cellWidth = default_image_w;
            int cellHeight = (int) ((float) default_image_w / (float) default_w * (float) default_h);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth,cellHeight);
            rLayout.setLayoutParams(params);
            // Columns are dropped until the even gap reaches 48. With a width of 1400, four
            // columns leave (1400 - 1360) / 5 = 8, so three are used instead, with (1400 - 1020) /
            // 4 = 95.
            padding = (w - numOfCol * cellWidth) / (numOfCol + 1);
            while (padding < minPadding) {
                numOfCol = numOfCol - 1;
                padding = (w - numOfCol * cellWidth) / (numOfCol + 1);
            }
        } else {
            numOfCol = 2;
            int columnWidth = default_image_w;
            int imageWidth = default_image_w;
            int canvasWidth = default_w;
            int canvasHeight = default_h;
            padding = minPadding;
            // Small screens use two columns and 48-pixel gaps, deriving cell size from the width.
            // At 1080 pixels wide, each image is (1080 - 144) / 2 = 468 wide and 468 / 500 * 663 =
            // 620 tall.
            int imgWidth = (dm.widthPixels - (numOfCol + 1) * padding) / numOfCol;
            int imgHeight = (int) (((float) imgWidth / (float) canvasWidth) * (float) canvasHeight);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgWidth,imgHeight);
            rLayout.setLayoutParams(params);

        }

        // Outer columns get full padding on their outer edge, half padding between columns
        CoverView coverContent = coverView.findViewById(R.id.coverContent);
        // The index is 1-based. With four columns, index 5 falls in the first column, 8 in the
        // last, and 6 and 7 in the middle. Every cover also gets a top padding of 100.
        if (index % numOfCol == 1) {
            coverContent.setPadding(padding,100,padding / 2,0) ;

        } else if ((index) % numOfCol  == 0) {
                coverContent.setPadding(padding/2,100,padding,0) ;

        } else {
                coverContent.setPadding(padding/2,100,padding/2,0) ;
        }

        coverView.setIssue(issue);

        addCoverView(coverView);
    }

    /**
     * Matches by Issue.equals. Returns null when either argument is null or nothing matches.
     */
    private CoverView findCoverViewByIssue(List<CoverView> coverViews,
            Issue issue) {
        if (issue == null || coverViews == null) {
            return null;
        }
        for (CoverView coverView : coverViews) {
            if (issue.equals(coverView.getIssue())) {
                return coverView;
            }
        }
        return null;
    }

    private int getPadding() {
        int size = UIUtil.getScreenLayoutSize();
        int w;
        float total_width = UI.getScreenWidthInDp(getActivity());
        float density = getResources().getDisplayMetrics().density;
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            w = 180;
        } else {
            w = 130;
        }
        int numberOfItem = (int) (total_width / w);
        int space = 8+8;
        int total_space = numberOfItem * (w + space);
        int remain_space = (int) (total_width - total_space);
        int p = remain_space / 2;
        return (int) (p * density + 0.5f);
    }

    /**
     * Only the openIssue event does anything; it opens the sender's issue by its id.
     */
    @Override
    public void on(CoverView sender, Event event) {
        if (event.is("openIssue")) {
            UI.openBook(getActivity(), sender.getIssue().getIssueId());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for this fragment's onOptionsItemSelected to receive the edit item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mContext = container.getContext();
        // The container's context must implement BookShelfListener, or this cast throws
        // ClassCastException.
        mListener = (BookShelfListener)mContext;
        mainView = (ViewGroup) inflater.inflate(R.layout.fragment_bookshelf,
                container, false);
        coverViewsContainer = mainView.findViewById(R.id.container);

        BookShelf.getDefault().listeners.addWeak(bookShelfListener);

        rebuildCoverViews();

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The covers are destroyed and the list is cleared, so the next rebuild has no old views
        // to detach.
        BookShelf.getDefault().listeners.remove(bookShelfListener);

        if (coverViews != null) {
            for (CoverView coverView : coverViews) {
                coverView.destroy();
            }
            coverViews = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.bs_action_edit:
            // The title and icon are chosen from the state before toggling. Entering edit mode
            // shows the finish title with no icon; leaving it restores the delete icon.
            if (!isEditing) {
                item.setIcon(null);
                item.setTitle(mActivity.getResources().getString(R.string.action_bookshelf_finish_edit_title));
            } else {
                item.setIcon(R.drawable.ic_action_delete);
                item.setTitle(mActivity.getResources().getString(R.string.action_bookshelf_edit_title));
            }
            toggleEditMode(coverViewsContainer);
            return false;
        }
        return false;
    }

    public void rebuildCoverViews() {
        List<Issue> issues = BookShelf.getDefault().getIssues();
        // Starts at 1 so the first cover passes the first-column test index % numOfCol == 1.
        Integer issueCount = 1;

        if (coverViews != null) {
            for (CoverView coverView : coverViews) {
                UIUtil.removeView(coverView);
            }
        }

        ArrayList<CoverView> oldCoverViews = coverViews;
        coverViews = new ArrayList<CoverView>();

        if (issues != null) {
            for (Issue issue : issues) {
                findCoverViewByIssue(oldCoverViews, issue);
                addCoverView(issue, issueCount++, issues.size());
            }
        }

        // Fill the last row with empty cover views
        if (issues != null && issues.size() > 0) {
            // Large portrait screens pad the issue count to a multiple of 4, large landscape
            // screens to a multiple of 6, and other screens to a multiple of 2. For example, seven
            // issues add one filler in portrait and five in landscape.
            int colNum = 2;
            if (UIUtil.getScreenLayoutSize() > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                if (UIUtil.isDeviceOrientationPortrait()) {
                    if (issues.size() % 4 > 0) {
                        for (int i = 0; i < (4 - (issues.size() % 4)); i++) {
                            addCoverView(null, issueCount++, issues.size());
                        }
                    }
                } else {
                    if (issues.size() % 6 > 0) {
                        for (int i = 0; i < (6 - (issues.size() % 6)); i++) {
                            addCoverView(null, issueCount++, issues.size());
                        }
                    }
                }
            } else {
                if ((issues.size() % colNum) == 1) {
                    addCoverView(null, issueCount++, issues.size());
                }
            }
        }

        // The blind is shown only when no covers were added, which happens only when the shelf has
        // no issues.
        int visibility =
                coverViews.size() == 0 ? View.VISIBLE : View.GONE;

        UIUtil.setVisibility(mainView, R.id.blind, visibility);
    }

    public void removeEmptyTextView() {
        coverViewsContainer.removeView(emptyText);
    }

    /**
     * Flips edit mode, tells the host so it can update its trash button, then applies the new
     * state to every cover, fillers included.
     */
    public void toggleEditMode(View view) {
        isEditing = !isEditing;

        mListener.updateTrashButton(isEditing);

        if (coverViews != null) {
            for (CoverView coverView : coverViews) {
                coverView.setEditing(isEditing);
            }
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding recomputes column count and cell sizes for the new screen layout.
        rebuildCoverViews();
    }

    /**
     * Toggles edit mode the same way the edit menu item does, but leaves that item's title and
     * icon unchanged.
     */
    public void triggerTrash() {
        toggleEditMode(coverViewsContainer);
    }
}
