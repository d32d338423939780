/*
 * Robolectric tests that drive MainActivity, after StartApp.launch, through its bottom tabs, the
 * landing banner, category and book pages, the preview gallery and the info tiles. The AppTestUtil
 * helpers switch tabs (tab), report the current page and the visible texts, and run the looper for
 * a set time (idle) or until a condition holds (waitFor). The bookDetail helper walks from launch
 * to a book's detail page and is shared by two tests. shownBanner turns the banner pager to a page
 * and returns its image. filledDot reads which dot the indicator draws in white.
 */
package com.ixbevo.ereader;

import static com.ixbevo.ereader.AppTestUtil.click;
import static com.ixbevo.ereader.AppTestUtil.connection;
import static com.ixbevo.ereader.AppTestUtil.dropForward;
import static com.ixbevo.ereader.AppTestUtil.idle;
import static com.ixbevo.ereader.AppTestUtil.page;
import static com.ixbevo.ereader.AppTestUtil.tab;
import static com.ixbevo.ereader.AppTestUtil.texts;
import static com.ixbevo.ereader.AppTestUtil.tile;
import static com.ixbevo.ereader.AppTestUtil.views;
import static com.ixbevo.ereader.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevo.ereader.Activity.BookPreviewActivity;
import com.ixbevo.ereader.Activity.BrowserActivity;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Fragment.BookDetailFragment;
import com.ixbevo.ereader.Fragment.CategoryDetailFragment;
import com.ixbevo.ereader.Fragment.CategoryListFragment;
import com.ixbevo.ereader.Fragment.FeedbackPreviewFragment;
import com.ixbevo.ereader.Fragment.MoreInfoFragment;
import com.ixbevo.ereader.Fragment.NoNetworkFragment;
import com.ixbevo.ereader.Fragment.SearchFragment;
import com.ixbevo.ereader.Fragment.WebViewFragment;
import com.ixbevo.ereader.util.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StartApp;

/**
 * MainActivity's tabs and the pages reached from them, from the launcher on, with the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @After
    public void dropForwarder() {
        // Runs after every test, so no state from one test carries into the next.
        dropForward();
    }

    @Test
    public void eachTabOpensAndOfflineOnlyTheShelfDoes() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        assertTrue(page(main) instanceof LandingFragment);
        tab(main, R.id.action_cate);
        assertTrue(page(main) instanceof CategoryListFragment);
        assertTrue(texts(main).contains("系列"));
        tab(main, R.id.action_search);
        assertTrue(page(main) instanceof SearchFragment);
        tab(main, R.id.action_bookshelf);
        assertTrue(page(main) instanceof BookShelfFragment);
        tab(main, R.id.action_info);
        assertTrue(page(main) instanceof MoreInfoFragment);
        // The info tab's grid has three tiles; tiles 1 and 2 are used in
        // infoTilesOpenTheGuideAndTheFeedbackPreview.
        assertEquals(3, ((GridView) main.findViewById(R.id.gridview)).getChildCount());
        assertTrue(texts(main).contains("v1.0.0")); // the version label, on this tab only
        tab(main, R.id.action_store);
        assertTrue(page(main) instanceof LandingFragment);
        assertTrue(texts(main).contains("所有(2)") && !texts(main).contains("v1.0.0"));

        // losing the connection replaces any page but the shelf, and no other tab opens; its return goes to the landing
        tab(main, R.id.action_cate);
        // Passing null takes the connection away; the returned NetworkInfo is kept so it can be
        // passed back at the end to restore the connection.
        NetworkInfo online = connection(main, null);
        assertTrue(page(main) instanceof NoNetworkFragment);
        tab(main, R.id.action_bookshelf);
        assertTrue(page(main) instanceof BookShelfFragment);
        // A second loss of connection while the shelf is showing must leave the shelf in place.
        connection(main, null);
        assertTrue(page(main) instanceof BookShelfFragment);
        tab(main, R.id.action_search);
        // While offline, any tab other than the shelf leads to NoNetworkFragment.
        assertTrue(page(main) instanceof NoNetworkFragment);
        connection(main, online);
        // Restoring the connection goes to the landing page, not back to the tab that was last
        // chosen.
        assertTrue(page(main) instanceof LandingFragment);
    }

    @Test
    public void landingBannerTurnsByItself() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        ViewPager banner = (ViewPager) main.findViewById(R.id.issue_view_pager);
        int page = banner.getCurrentItem();
        idle(3000);
        assertEquals(page + 1, banner.getCurrentItem());
        // Waits one 3000 ms step for each page left after page + 1. With 4 pages starting at 0:
        // the first idle goes to 1, then 3000 × 3 = 9000 ms turns 1→2→3→0.
        idle(3000L * (banner.getAdapter().getCount() - page - 1));
        assertEquals(0, banner.getCurrentItem()); // from the last page back to the first
    }

    @Test
    public void categoryListsItsBooksAndToolbarBackGoesBackOneStep() throws Exception {
        MainActivity main = bookDetail();
        List<String> shown = texts(main);
        assertTrue(shown.toString(), shown.contains("ISBN : 9789620000011"));

        // On the book detail page, btn_topback1 goes back one step to the category detail;
        // btn_topback2 then goes back to the category list.
        main.findViewById(R.id.btn_topback1).performClick();
        idle(100);
        assertTrue(page(main) instanceof CategoryDetailFragment);
        main.findViewById(R.id.btn_topback2).performClick();
        idle(100);
        assertTrue(page(main) instanceof CategoryListFragment);
        // On the category list the first back button is hidden.
        assertFalse(main.findViewById(R.id.btn_topback1).isShown());
        // 財經's tile, recycled for the empty one that fills the series row, opens nothing
        RecyclerView tiles = (RecyclerView) main.findViewById(R.id.categoryListBottom);
        RecyclerView.Adapter adapter = tiles.getAdapter();
        // The holder is made and bound by hand to copy RecyclerView reuse: it is bound to position
        // 1 (財經) and then to the last, empty position. A click must not still act on the first
        // binding.
        RecyclerView.ViewHolder tile = adapter.createViewHolder(tiles, adapter.getItemViewType(1));
        adapter.bindViewHolder(tile, 1);
        adapter.bindViewHolder(tile, adapter.getItemCount() - 1);
        tile.itemView.findViewById(R.id.ivPic).performClick();
        idle(100);
        assertTrue(page(main) instanceof CategoryListFragment);
        // Back from the category list goes to the landing page.
        main.onBackPressed();
        idle(100);
        assertTrue(page(main) instanceof LandingFragment);
    }

    @Test
    public void aCategoryWithoutATopBannerListsAndOpens() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        // Cleared before the category tab opens, so the detail page is built without a top banner.
        CoreData.getCategoryMenuJson().get(0).menu.get(0).topbanner.clear(); // 財經's
        tab(main, R.id.action_cate);
        ((RecyclerView) main.findViewById(R.id.categoryListBottom)).getChildAt(1).findViewById(R.id.ivPic).performClick();
        waitFor(10000, () -> texts(main).contains("投資入門"));
        assertTrue(page(main) instanceof CategoryDetailFragment);
    }

    @Test
    public void previewThumbnailOpensTheGalleryWhoseDotsFollowThePager() throws Exception {
        MainActivity main = bookDetail();
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.bookPreview);
        // Two thumbnails, one for each preview page.
        assertEquals(2, strip.getChildCount()); // preview "1,2"
        strip.getChildAt(1).findViewById(R.id.ivPic).performClick();
        BookPreviewActivity gallery = Robolectric.buildActivity(BookPreviewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.bookdetail_preview_viewpager);
        CirclePageIndicator dots = (CirclePageIndicator) gallery.findViewById(R.id.bookdetail_preview_indicator);
        // The gallery opens at the tapped thumbnail's index, which is 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("1 of 2", filledDot(dots));
        pager.setCurrentItem(0);
        // Changing the page redraws the dots, with the white dot moving to page 0.
        assertEquals("0 of 2", filledDot(dots));
        gallery.findViewById(R.id.bookdetail_preview_close).performClick();
        // The close button finishes the gallery.
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void infoTilesOpenTheGuideAndTheFeedbackPreview() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        tab(main, R.id.action_info);
        tile(main, 1).performClick(); // "guide", a web page unzipped at start
        idle(100);
        WebView web = (WebView) main.findViewById(R.id.webview);
        assertTrue(page(main) instanceof WebViewFragment);
        // The assertion message carries the URL that was actually loaded.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/guide/index.html"));
        main.onBackPressed();
        idle(100);

        tile(main, 2).performClick(); // "feedback"
        idle(100);
        ViewGroup form = (ViewGroup) main.findViewById(R.id.feedback_root_view);
        List<EditText> fields = views(form, EditText.class);
        // The first field takes the message and the second takes the mail address.
        fields.get(0).setText("請加快更新");
        fields.get(1).setText("reader@mail.example");
        // Clicks the view in the form whose text is "下一步".
        click(form, "下一步");
        idle(100);
        assertTrue(page(main) instanceof FeedbackPreviewFragment);
        ListView list = (ListView) main.findViewById(R.id.feedback_list_view);
        List<String> rows = StartApp.visibleTexts(list);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("請加快更新", "reader@mail.example", "沒有提供")));
        // the heading's row, recycled for the first answer's, shows that answer in the answer's size
        View answer = list.getAdapter().getView(1, null, list);
        // The view for row 0 (the heading) is passed as the convertView for row 1. The recycled
        // row must show the answer's detail, and its first TextView must have the same text size
        // as a freshly made row 1, with delta 0.
        View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        TextView detail = (TextView) recycled.findViewById(R.id.feedback_list_detail);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals("請加快更新", detail.getText().toString());
        assertEquals(views(answer, TextView.class).get(0).getTextSize(), views(recycled, TextView.class).get(0).getTextSize(), 0);
    }

    @Test
    public void landingBannersAndAllLinkOpenWhatTheirTypeSays() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        shownBanner(main, 0).performClick(); // type "book": that book's detail
        waitFor(10000, () -> texts(main).contains("ISBN : 9789620000011"));
        assertTrue(page(main) instanceof BookDetailFragment);
        main.onBackPressed();
        idle(500);

        shownBanner(main, 1).performClick(); // type "list": that category
        waitFor(10000, () -> texts(main).contains("投資入門"));
        assertTrue(page(main) instanceof CategoryDetailFragment);
        main.onBackPressed();
        idle(500);

        shownBanner(main, 2).performClick(); // type "adv", inappbrowser: the in-app browser
        // The adv banner starts an activity instead of changing the page, so the started intent is
        // checked rather than the fragment.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The URL travels in the "URL" string extra.
        assertEquals("https://publish.example/ereader/web/about/index.html", browser.getStringExtra("URL"));

        waitFor(10000, () -> texts(main).contains("所有(2)"));
        // Clicks the text "所有(2)" inside the main container; it opens the whole finance category,
        // which lists both books.
        click(main.findViewById(R.id.maincontainer), "所有(2)"); // the finance strip's whole category
        waitFor(10000, () -> texts(main).contains("投資入門") && texts(main).contains("香港經濟年鑑"));
        assertTrue(page(main) instanceof CategoryDetailFragment);
    }

    /** From the launcher: the category tab, its first tile (財經), then the card of its book B001. */
    private static MainActivity bookDetail() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        tab(main, R.id.action_cate);
        RecyclerView tiles = (RecyclerView) main.findViewById(R.id.categoryListBottom);
        tiles.getChildAt(1).findViewById(R.id.ivPic).performClick();
        waitFor(10000, () -> texts(main).contains("投資入門"));
        assertTrue(page(main) instanceof CategoryDetailFragment);
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.categoryDetailBottom);
        assertEquals(3, cards.getAdapter().getItemCount()); // the banner and the 2 finance books of the 5
        cards.getChildAt(1).findViewById(R.id.ivPic).performClick();
        // Waits 500 ms so the fragment change from the click can finish.
        idle(500);
        assertTrue(page(main) instanceof BookDetailFragment);
        return main;
    }

    /** The landing banner pager's page i, turned to. */
    private static View shownBanner(MainActivity main, int i) {
        ViewPager banner = (ViewPager) main.findViewById(R.id.issue_view_pager);
        // Turns the pager without smooth scrolling, so only 100 ms of idling is needed.
        banner.setCurrentItem(i, false);
        idle(100);
        // The pager's child order does not follow page order, so the child is found by position.
        // Pages sit side by side, so page i starts at i × width; with width 1080, page 2 starts at
        // left 2160.
        for (int c = 0; c < banner.getChildCount(); c++) {
            if (banner.getChildAt(c).getLeft() == i * banner.getWidth()) {
                return views(banner.getChildAt(c), ImageView.class).get(0);
            }
        }
        // Reached when the pager has not made a view for page i.
        throw new AssertionError("banner " + i + " not made");
    }

    /** Which of the drawn dots is white (the current page), e.g. "1 of 2". */
    private static String filledDot(CirclePageIndicator dots) {
        final List<Integer> colours = new ArrayList<>();
        // This Canvas draws nothing: it only records the paint colour of each drawCircle call, in
        // the order the indicator draws them.
        dots.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        // The white dot's index and the number of circles drawn, e.g. "1 of 2". If no circle is
        // white, the index is -1.
        return colours.indexOf(Color.WHITE) + " of " + colours.size();
    }
}
