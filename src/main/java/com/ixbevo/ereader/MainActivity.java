/*
 * Hosts the reader's main screen: one container (maincontainer) whose page is swapped by
 * changeFragment, a bottom navigation bar that picks the top-level page, and toolbar buttons
 * (back, trash, finish, share, version label) that each page shows or hides. Fragments call back
 * through the listener methods implemented here, which mostly forward to changeFragment by a
 * string page name. NotificationCenter messages drive purchases, the switch to the shelf after a
 * purchase, and the switch between the offline page and Landing. Push bundles in the intent are
 * read in onResume, and feedback saved while offline is posted from a worker thread when the
 * connection returns. onCreate must have run its full branch before any other method, because
 * every view field and the billing manager are set there.
 */
package com.ixbevo.ereader;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevo.ereader.Activity.BookPreviewActivity;
import com.ixbevo.ereader.Activity.BrowserActivity;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Fragment.BookDetailFragment;
import com.ixbevo.ereader.Fragment.CategoryDetailFragment;
import com.ixbevo.ereader.Fragment.CategoryListFragment;
import com.ixbevo.ereader.Fragment.FeedbackFragment;
import com.ixbevo.ereader.Fragment.MoreInfoFragment;
import com.ixbevo.ereader.Fragment.NoNetworkFragment;
import com.ixbevo.ereader.Fragment.SearchFragment;
import com.ixbevo.ereader.Fragment.WebViewFragment;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.Model.BookList;
import com.ixbevo.ereader.util.IabMgr;
import com.ixbevo.ereader.util.UI;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;
import com.ixbevo.util.GooglePlayUtils;
import com.ixbevo.util.Listener;
import com.ixbevo.util.MapUtil;
import com.ixbevo.util.Network;
import com.ixbevo.util.NotificationCenter;
import com.ixbevo.util.UIUtil;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LandingFragment.LandingListener, CategoryDetailFragment.CategoryDetailListener, CategoryListFragment.CategoryListListener, BookDetailFragment.BookDetailListener, BookShelfFragment.BookShelfListener, SearchFragment.SearchListener, MoreInfoFragment.MoreInfoListener, NotificationCenter.NotificationObserver {

    /**
     * Set to each newly created activity in onCreate; the static gotoMain and gotoBookShelf switch
     * pages through it.
     */
    static MainActivity instance;
    /**
     * Shared by passFeedbackToService, which opens and disconnects it on the feedback worker
     * thread.
     */
    HttpURLConnection conn;
    private HkejApplication hkejApp;
    private CharSequence mTitle;
    private ImageView trashButton;
    private LinearLayout finishButton;
    private ImageView shareButton;
    private ImageView backButtonIcon;
    private TextView backButtonLabel;
    private BottomNavigationView bottomNavigationView;
    private LandingFragment mainFragment;
    private ShopFragment shopFragment;
    private IabMgr iab;
    private VersionInfo info;
    /**
     * Loaded once when the class is initialised; getSubmitURL scans it for the feedback entry.
     */
    private static ArrayList<AppConfig.MoreInfo> moreInfo = CoreData.getMoreInfoJson();
    /**
     * Comes from the launch extra "bookid" and defaults to "", so it is never null. When it is not
     * empty, onCreate opens that book's detail page, and checkPreview uses it once and then clears
     * it.
     */
    private String bookId = "";
    private TextView versioncode;
    private LinearLayout versionLayout;
    /**
     * Records the tab last chosen on the bottom bar, and nothing else. Pages opened by callbacks
     * do not change it, and onBackPressed uses it to re-highlight a tab after a pop.
     */
    private String currentFragment = "";


    /**
     * Cancels the push notification, shows its alert and verifies receipts when an {@code issueID} is included.
     */
    public void handlePush(Bundle result) {
        if (result == null) {
            return;
        }

        // The default of 0 means the bundle carries no id, so nothing is cancelled.
        int notificationId = result.getInt("notificationId", 0);
        if (notificationId != 0) {
            result.remove("notificationId");
            NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notifManager.cancel(notificationId);
        }
        String msg = result.getString("alert");
        String issueId = result.getString("issueID");
        // The alert is shown only when the text is neither null nor empty.
        if (!TextUtils.isEmpty(msg)) {
            UIUtil.alert(this,
                    getString(R.string.app_name),
                    msg,
                    "\u78ba\u5b9a",
                    true
            );
        }
        // Any issueID value, even an empty one, triggers the receipt check. Its content is not
        // read here.
        if (issueId != null) {
            BookShelf.getDefault().verifyReceipts();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        hkejApp = HkejApplication.getInstance();
        // getMemoryState returns a Boolean, and both null and false count as not restored.
        // restartApp ends the process, so none of the setup below runs in that case.
        if (hkejApp.getMemoryState() == null || !hkejApp.getMemoryState()) {
            // memory state not restored: restart the whole app
            finish();
            restartApp();
        } else {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_main);
            versionLayout = findViewById(R.id.versionLayout);
            versioncode = findViewById(R.id.versioncode);
            try {
                // Prefixes the installed versionName with "v", so a versionName of "2.1" shows as
                // "v2.1". If the package lookup fails, the label keeps its layout text and only a
                // stack trace is printed.
                versioncode.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Lets issue changes on the shelf refresh the Landing page through bookShelfListener.
            BookShelf.getDefault().listeners.addWeak(bookShelfListener);
            // A new version check runs on every creation, and onDestroy drops the reference.
            info = new VersionInfo(this);
            info.checkVersion();

            mTitle = getTitle();
            backButtonIcon = findViewById(R.id.btn_topback1);
            backButtonLabel = findViewById(R.id.btn_topback2);
            // The icon and the label both use the same handler, so either one acts as a back key.
            backButtonIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backButtonAction();
                }
            });
            backButtonLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backButtonAction();
                }
            });

            trashButton = findViewById(R.id.btn_toptrash);
            // Trash and finish both call trashButtonAction. updateTrashButton decides which of the
            // two is visible, depending on whether the shelf is in edit mode.
            trashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trashButtonAction();
                }
            });

            finishButton = findViewById(R.id.btn_finish);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trashButtonAction();
                }
            });

            shareButton = findViewById(R.id.btn_share);

            Bundle extras = getIntent().getExtras();
            // Get data via the key
            if (extras != null) {
                // A missing key gives "", which keeps the equals("") test below from failing on
                // null.
                bookId = extras.getString("bookid", "");
            }

            // create fragments
            createFragments();

            // init notification center
            NotificationCenter.getDefaultNotificationCenter().addWeakObserver("ShopCommandNotification", this);
            // Each of these names is dispatched in observeNotification.
            NotificationCenter.getDefaultNotificationCenter().addWeakObserver("android.net.conn.CONNECTIVITY_CHANGE", this);
            NotificationCenter.getDefaultNotificationCenter().addWeakObserver("ShopCommandPurchaseFinish", this);
            // get iab instance
            iab = new IabMgr(this, "shop");
            GooglePlayUtils.checkServices(this);

            // If the activity is already finishing here, the toolbar, bottom bar and first page
            // are left unset.
            if (isFinishing()) {
                return;
            }
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

            ActionBar actionBar = getSupportActionBar();
            // The toolbar was set just above, so getSupportActionBar is expected to return it
            // here.
            actionBar.setDisplayShowTitleEnabled(false);

            // bottom navigation bar
            bottomNavigationView_init();

            Boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
            // Phone layouts are locked to portrait. Layouts whose isTablet resource is true may
            // rotate.
            if (!tabletSize) {
                // Set portrait orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // Fragment details
            if (bookId.equals("")) {
                // A launch with a book id opens BookDetail3. That page is kept off the back stack,
                // so back from it falls into onBackPressed's empty-stack branch and loads Landing.
                changeFragment("Landing", null, null, null, null, null, null);
            } else {
                changeFragment("BookDetail3", null, null, null, bookId, null, null);
            }
            // check network connection status
            Network.isConnected();
        }
    }

    /**
     * Must run before any changeFragment call, because changeFragment and updateNavigationBarState
     * read bottomNavigationView.
     */
    public void bottomNavigationView_init() {
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        BottomNavigationViewHelper.removeShiftMode(bottomNavigationView);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomNavigationView.getLayoutParams();

        // changeFragment and onBackPressed animate translationY back to 0, which undoes any offset
        // applied to the bar.
        layoutParams.setBehavior(new BottomNavigationViewBehavior());
        // Set action to perform when any menu-items is selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_store:
                                // The tab is recorded before the switch. If changeFragment
                                // replaces the page with NoNetwork, currentFragment still names
                                // the chosen tab.
                                currentFragment = "Landing";
                                changeFragment("Landing", null, null, null, null, null, null);
                                return true;
                            case R.id.action_bookshelf:
                                currentFragment = "BookShelf";
                                changeFragment("BookShelf", null, null, null, null, null, null);
                                return true;
                            case R.id.action_search:
                                currentFragment = "Search";
                                changeFragment("Search", null, null, null, null, null, null);
                                return true;
                            case R.id.action_cate:
                                currentFragment = "CategoryList";
                                changeFragment("CategoryList", null, null, null, null, null, null);
                                return true;
                            case R.id.action_info:
                                currentFragment = "Info";
                                changeFragment("Info", null, null, null, null, null, null);
                                return true;
                        }
                        // An unknown item id returns false, so the bar does not mark it as
                        // selected.
                        return false;
                    }

                });
    }

    /**
     * Holds the reflection helper that turns off the bottom bar's shifting style.
     */
    public static class BottomNavigationViewHelper {

        public static void removeShiftMode(BottomNavigationView view) {
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
            try {
                // Reads the menu view's private field by name. If the field is absent, the catch
                // blocks below leave the bar in its default mode, and the item loop is skipped
                // along with the rest of the try.
                Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
                shiftingMode.setAccessible(true);
                shiftingMode.setBoolean(menuView, false);
                // The accessible flag is put back once the value has been written.
                shiftingMode.setAccessible(false);
                for (int i = 0; i < menuView.getChildCount(); i++) {
                    // Each child of the menu view is cast to an item view, and each item gets the
                    // non-shifting mode.
                    BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                    //noinspection RestrictedApi
                    item.setShiftingMode(false);
                    // set once again checked value, so view will be updated
                    //noinspection RestrictedApi
                    item.setChecked(item.getItemData().isChecked());
                }
            } catch (NoSuchFieldException e) {

            } catch (IllegalAccessException e) {

            }
        }
    }

    /**
     * Uses bookId once. After goPreview it is cleared, so a second call does nothing. shopFragment
     * is the instance made in createFragments and is nulled in onDestroy.
     */
    public void checkPreview() {
        if (!TextUtils.isEmpty(bookId)) {
            shopFragment.goPreview(bookId);
            bookId = "";
        }
    }

    private void createFragments() {
        shopFragment = new ShopFragment();
    }

    /**
     * Unlike the CategoryDetail case of changeFragment, this skips the network check, the button
     * resets and the back stack, and passes only the code with no name or banners.
     */
    public void showCategoryDetailContent(String categoryCode) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        CategoryDetailFragment categoryDetailFragment = new CategoryDetailFragment();
        Bundle categoryDetailBundle = new Bundle();
        categoryDetailBundle.putString("CODE", categoryCode);
        categoryDetailFragment.setArguments(categoryDetailBundle);
        transaction.replace(R.id.maincontainer, categoryDetailFragment);
        transaction.commit();
        updateNavigationBarState(R.id.action_cate);
    }

    /**
     * Only the arguments that a page reads are used: CategoryDetail uses title, code and both
     * banners; BookDetail uses books; BookDetail2 and BookDetail3 use ISBN; WebView uses the code.
     * Every toolbar extra is hidden first, and each case shows only what its page needs. An
     * unmatched name leaves the buttons hidden and never commits the empty transaction.
     */
    private void changeFragment(String fragmentName, String title, String categoryCode, BookList.EBooks books, String ISBN, String tabletBanner, String phoneBanner) {
        // check network connection status
        if ((!Network.isConnected()) && (!(fragmentName.equals("BookShelf")))) {
            fragmentName = "NoNetwork";
        }
        backButtonShowHide("hide");
        trashButtonShowHide("hide");
        shareButtonShowHide("hide");
        versionShowHide("hide");
        // Brings the bottom bar back to its resting position whenever the page changes.
        bottomNavigationView.animate().translationY(0);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        switch (fragmentName) {
            case "Landing":
                transaction.replace(R.id.maincontainer, new LandingFragment());
                transaction.commit();
                updateNavigationBarState(R.id.action_store);
                break;

            case "CategoryList":
                transaction.replace(R.id.maincontainer, new CategoryListFragment());
                transaction.commit();
                updateNavigationBarState(R.id.action_cate);
                break;

            case "CategoryDetail":
                CategoryDetailFragment categoryDetailFragment = new CategoryDetailFragment();
                Bundle categoryDetailBundle = new Bundle();
                categoryDetailBundle.putString("CODE", categoryCode);
                categoryDetailBundle.putString("NAME", title);
                categoryDetailBundle.putString("TABLETBANNER", tabletBanner);
                categoryDetailBundle.putString("PHONEBANNER", phoneBanner);
                categoryDetailFragment.setArguments(categoryDetailBundle);
                transaction.replace(R.id.maincontainer, categoryDetailFragment);
                // Pages pushed here (CategoryDetail, BookDetail, BookDetail2, WebView,
                // FeedbackForm) are popped by onBackPressed. The other cases replace the page
                // without a way back.
                transaction.addToBackStack(null);
                transaction.commit();
                backButtonShowHide("show");
                updateNavigationBarState(R.id.action_cate);
                break;

            case "BookDetail":
                BookDetailFragment bookDetailFragment = new BookDetailFragment();
                Bundle bookBundle = new Bundle();
                // The whole book object travels in the arguments as a Serializable under
                // "BOOKDETAIL".
                bookBundle.putSerializable("BOOKDETAIL", books);
                bookDetailFragment.setArguments(bookBundle);
                transaction.replace(R.id.maincontainer, bookDetailFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                // All three book detail variants highlight the category tab, whichever page opened
                // them.
                updateNavigationBarState(R.id.action_cate);
                break;

            case "BookDetail2":
                BookDetailFragment bookDetailFragment2 = new BookDetailFragment();
                Bundle ISBNBundle = new Bundle();
                ISBNBundle.putString("ISBN", ISBN);
                bookDetailFragment2.setArguments(ISBNBundle);
                transaction.replace(R.id.maincontainer, bookDetailFragment2);
                transaction.addToBackStack(null);
                transaction.commit();
                updateNavigationBarState(R.id.action_cate);
                break;

            case "BookDetail3":
                BookDetailFragment bookDetailFragment3 = new BookDetailFragment();
                Bundle ISBNBundle2 = new Bundle();
                ISBNBundle2.putString("ISBN", ISBN);
                bookDetailFragment3.setArguments(ISBNBundle2);
                transaction.replace(R.id.maincontainer, bookDetailFragment3);
                // The page opened at launch is committed without a back-stack entry.
                transaction.commit();
                updateNavigationBarState(R.id.action_cate);
                break;

            case "BookShelf":
                //Do not add transaction to backStack.
                transaction.replace(R.id.maincontainer, new BookShelfFragment());
                // This case is also reached from notification handlers and from the static
                // gotoBookShelf, which can run after the state has been saved. A plain commit()
                // throws at that point, while this variant allows the change and may lose it on
                // restore.
                transaction.commitAllowingStateLoss();
                // The trash button appears on the shelf page and on no other page.
                trashButtonShowHide("show");
                updateNavigationBarState(R.id.action_bookshelf);
                break;

            case "Search":
                transaction.replace(R.id.maincontainer, new SearchFragment());
                transaction.commit();
                updateNavigationBarState(R.id.action_search);
                break;

            case "Info":
                transaction.replace(R.id.maincontainer, new MoreInfoFragment());
                transaction.commit();
                // The version label is shown on the Info, WebView and FeedbackForm pages.
                versionShowHide("show");
                updateNavigationBarState(R.id.action_info);
                break;

            case "WebView":
                WebViewFragment webViewFragment = new WebViewFragment();
                Bundle titleBundle = new Bundle();
                titleBundle.putString("CODE", categoryCode);
                webViewFragment.setArguments(titleBundle);
                transaction.replace(R.id.maincontainer, webViewFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                backButtonShowHide("show");
                versionShowHide("show");
                updateNavigationBarState(R.id.action_info);
                break;

            case "FeedbackForm":
                transaction.replace(R.id.maincontainer, new FeedbackFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                versionShowHide("show");
                updateNavigationBarState(R.id.action_info);
                break;

            case "NoNetwork":
                // The offline page updates no tab, so the highlight stays on whatever was checked
                // before.
                transaction.replace(R.id.maincontainer, new NoNetworkFragment());
                transaction.commit();
                break;
        }
    }

    @Override
    public void showCategoryDetail(String categoryName, String categoryCode, String tabletBanner, String phoneBanner) {
        changeFragment("CategoryDetail", categoryName, categoryCode, null, null, tabletBanner, phoneBanner);
    }

    /**
     * Checks the first menu item whose id matches. An id with no item leaves every item as it was.
     */
    private void updateNavigationBarState(int selectedActionId) {
        Menu menu = bottomNavigationView.getMenu();
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == selectedActionId) {
                item.setChecked(true);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        bottomNavigationView.animate().translationY(0);
        // A count of 1 means the pop below returns to a root page, so the toolbar extras are
        // hidden before the pop.
        if (fm.getBackStackEntryCount() == 1) {
            trashButtonShowHide("hide");
            backButtonShowHide("hide");
            shareButtonShowHide("hide");
        }
        if (fm.getBackStackEntryCount() > 0) {
            Log.i("MainActivity", "popping backstack");
            fm.popBackStack();
            // The selected tab is set again after popping, because the page being restored does
            // not re-select it. Only "Landing" and "Search" are handled in updateBottomNavigation,
            // and any other value leaves the bar as it is.
            bugFixForFragmentOnResume();
        } else {
            trashButtonShowHide("hide");
            backButtonShowHide("hide");
            shareButtonShowHide("hide");
            // With an empty back stack, back reloads Landing and never calls super, so the back
            // key does not close this activity.
            changeFragment("Landing", null, null, null, null, null, null);
        }
    }

    public void bugFixForFragmentOnResume() { // re-syncs the nav bar with the last selected tab
        updateBottomNavigation(currentFragment);
    }

    @Override
    public void updateBottomNavigation(String fragment) {
        switch (fragment) {
            case "Landing":
                updateNavigationBarState(R.id.action_store);
                break;
            case "Search":
                updateNavigationBarState(R.id.action_search);
                break;
        }
    }

    @Override
    public void showBookDetail(BookList.EBooks book) {
        // Opens a detail page built from a full book object, pushed onto the back stack.
        changeFragment("BookDetail", null, null, book, null, null, null);
    }

    @Override
    public void showBookDetailByISBN(String ISBN) {
        // Opens a detail page that receives only the ISBN, also pushed onto the back stack.
        changeFragment("BookDetail2", null, null, null, ISBN, null, null);
    }

    @Override
    public void openBookPreview(String type, int index, String categoryCode) {
        // With CLEAR_TOP and SINGLE_TOP, an existing preview activity at the top of the task is
        // reused instead of stacking a second one.
        Intent intent = new Intent(this, BookPreviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("INDEX", index);
        // The category code goes under "LIST", and the type argument goes under "HOST".
        intent.putExtra("LIST", categoryCode);
        intent.putExtra("HOST", type);
        this.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // remove observers
        NotificationCenter.getDefaultNotificationCenter().removeObserver(this, "ShopCommandNotification");
        NotificationCenter.getDefaultNotificationCenter().removeObserver(this, "android.net.conn.CONNECTIVITY_CHANGE");
        // Drops shopFragment, so checkPreview can no longer be used after this.
        destroyFragments();
        // release resources
        iab.destroy();
        info = null;
    }

    private void destroyFragments() {
        //destroy shopFragment
        shopFragment = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A running activity brought back by a push notice reads the new intent in onResume.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs on first start and on every return. The push bundle is read from whichever intent
     * onNewIntent set last.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GooglePlayUtils.checkServices(this);
        if (isFinishing()) {
            return;
        }
        Intent intent = getIntent();
        Bundle pushBundle = intent.getBundleExtra("notification");
        // The extra is removed right after it is read, so a later resume with the same intent does
        // not show the alert or check receipts again.
        intent.removeExtra("notification");
        handlePush(pushBundle);
        // The inventory is queried only once the billing setup has reported success through
        // iabSetup.
        if (iab.iabSetup) {
            iab.queryInventory();
        }
    }

    @Override
    public boolean observeNotification(String name, Object sender, Object data) {
        // Returns true for the shop command and connectivity names. A purchase-finish message
        // still switches to the shelf but returns false, as does any other name.
        if (name.equals("ShopCommandNotification")) {
            Map map = (Map) data;
            String command = MapUtil.getString(map, "command", null);
            // Only the purchase command is acted on, using the map built by the e-book price
            // button in updateDetailSpecial. Its "type" entry is not read here.
            if (command.equals("ShopCommandPurchaseItem")) {
                String sku = MapUtil.getString(map, "sku", null);
                iab.purchaseItem(sku);
            }
            return true;
        } else if (name.equals("ShopCommandPurchaseFinish")) {//goto shelf
            changeFragment("BookShelf", null, null, null, null, null, null);
        } else if (name.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            if (!Network.isConnected()) {
                FragmentManager fragManager = getSupportFragmentManager();
                Fragment frag = fragManager.findFragmentById(R.id.maincontainer);
                // The shelf stays open when the connection drops, in line with changeFragment
                // exempting it from the offline swap.
                if ((frag instanceof BookShelfFragment) == false) {
                    changeFragment("NoNetwork", null, null, null, null, null, null);
                }
            } else {
                // Regaining the connection sends any feedback saved offline and always resets the
                // view to Landing, whichever page was open before.
                checkFeedbackRecord();
                changeFragment("Landing", null, null, null, null, null, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Reacts only to EventIssuesChanged, and only when Landing is the current page. Every other
     * event, and every other page, is ignored.
     */
    Listener<BookShelf> bookShelfListener = new Listener<BookShelf>() {
        @Override
        public void on(BookShelf source, Event type) {
            if (type.is("EventIssuesChanged")) {
                FragmentManager fragManager = getSupportFragmentManager();
                Fragment frag = fragManager.findFragmentById(R.id.maincontainer);
                if (frag instanceof LandingFragment) {
                    LandingFragment mainFrag = (LandingFragment) frag;
                    mainFrag.updateAllBook();
                }
            }
        }
    };

    /**
     * The toolbar's back icon and label go back one step, as the system back key does.
     */
    public void backButtonAction() {
        onBackPressed();
    }

    /**
     * Does nothing unless the shelf is the current page. The shelf then reports its edit state
     * back through updateTrashButton.
     */
    public void trashButtonAction() {
        FragmentManager fragManager = getSupportFragmentManager();
        Fragment frag = fragManager.findFragmentById(R.id.maincontainer);

        if (frag instanceof BookShelfFragment) {
            ((BookShelfFragment) frag).triggerTrash();
        }

    }

    /**
     * "hide" makes both trash and finish INVISIBLE, so they keep their space. Any other value
     * shows trash and leaves finish as it is.
     */
    public void trashButtonShowHide(String status) {
        if (status.equals("hide")) {
            trashButton.setVisibility(View.INVISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
        } else {
            trashButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateTrashButton(Boolean editing) {
        if (editing) {
            trashButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            trashButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        }
    }

    /**
     * An empty status sets visibility from the back stack: shown when at least one entry exists,
     * hidden otherwise. Strings other than "", "hide" and "show" change nothing.
     */
    public void backButtonShowHide(String status) {
        if (status.equals("")) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // reset visibility of back button
                backButtonIcon.setVisibility(View.VISIBLE);
                backButtonLabel.setVisibility(View.VISIBLE);
            } else {
                backButtonIcon.setVisibility(View.INVISIBLE);
                backButtonLabel.setVisibility(View.INVISIBLE);
            }
        } else if (status.equals("hide")) {
            backButtonIcon.setVisibility(View.INVISIBLE);
            backButtonLabel.setVisibility(View.INVISIBLE);
        } else if (status.equals("show")) {
            backButtonIcon.setVisibility(View.VISIBLE);
            backButtonLabel.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void showBookShelf() {
        changeFragment("BookShelf", null, null, null, null, null, null);
    }

    @Override
    public void openBrowser(String url, Boolean inApp) {
        if (inApp) {
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("URL", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    @Override
    public void showWebView(String categoryCode) {
        // The empty title is not read by the WebView case. Only categoryCode is passed on, under
        // "CODE".
        changeFragment("WebView", "", categoryCode, null, null, null, null);
    }

    /**
     * Works only after some MainActivity has run onCreate, since it goes through the static
     * instance.
     */
    public static void gotoMain() {
        instance.changeFragment("Landing", null, null, null, null, null, null);
    }

    public static void gotoBookShelf() {
        instance.changeFragment("BookShelf", null, null, null, null, null, null);
    }

    @Override
    public void showFeedbackForm() {
        changeFragment("FeedbackForm", null, null, null, null, null, null);
    }

    /**
     * Runs on the worker thread started by getFeedbackRecord. It POSTs the saved JSON to the
     * feedback URL and hands a 200 body to getResponseResult. Any other status leaves the record
     * in place for the next reconnection.
     */
    private void passFeedbackToService() {

        SharedPreferences pref = getSharedPreferences("Feedback", MODE_PRIVATE);
        String jsonString = pref.getString("SaveFeedback", "");
        if (jsonString != null) {
            try {
                // When no feedback entry exists, getSubmitURL returns null and new URL throws. The
                // outer catch logs that and keeps the record.
                URL url = new URL(getSubmitURL());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonString.getBytes());
                //clean up
                os.flush();
                os.close();
                conn.connect();
                int code = 0;

                try {
                    // Only HTTP 200 reads the body. Other codes skip it, and disconnect still runs
                    // in the finally block.
                    code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        StringBuilder result = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            // The lines are joined without separators, which JSON parsing does not
                            // need.
                            result.append(line);
                        }
                        getResponseResult(result.toString());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the saved feedback only when "success" reads back as the string "true". For example,
     * {"success":true} is coerced by getString to "true" and clears it, while {"success":"false"},
     * a missing key or malformed JSON keeps it.
     */
    protected void getResponseResult(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("success")) {
                String str = jsonObject.getString("success");
                if (str.equals("true")) {
                    SharedPreferences.Editor editor = getSharedPreferences("Feedback", MODE_PRIVATE).edit();
                    editor.remove("SaveFeedback");
                    // commit writes synchronously. That is acceptable here because this runs on
                    // the feedback worker thread.
                    editor.commit();
                }

            }
        } catch (JSONException e) {

        }
    }


    /**
     * If several entries have type "feedback", the last one wins. With none, the result is null.
     */
    public String getSubmitURL() {
        String url = null;
        for (AppConfig.MoreInfo moreInfo : moreInfo) {
            if (moreInfo.type.equals("feedback")) {
                url = moreInfo.details.url.passData;
            }
        }
        return url;
    }

    private void checkFeedbackRecord() {
        // Hops to the UI thread. The upload itself still runs on a separate thread started by
        // getFeedbackRecord.
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                getFeedbackRecord();
            }
        });
    }

    private void getFeedbackRecord() {
        SharedPreferences pref = getSharedPreferences("Feedback", MODE_PRIVATE);
        String jsonString = pref.getString("SaveFeedback", null);
        // A thread is started only when something was saved. passFeedbackToService reads the same
        // key again on that thread.
        if (jsonString != null) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // Gives the worker its own message queue. Looper.loop then keeps handling
                    // messages after passFeedbackToService returns.
                    Looper.prepare();
                    passFeedbackToService();
                    Looper.loop();
                }
            });
            thread.start();
        }
    }

    /**
     * Fills the detail header views, which are looked up in the activity's view tree, from the
     * book shown. purchased and downloaded are compared against "Y" and "N". The share button is
     * wired on every screen size, while the price buttons are wired only on large screens.
     */
    @Override
    public void updateDetailSpecial(final BookList.EBooks ebooks, final String purchased, final String downloaded, final Issue issue) {
        TextView detailTitle = findViewById(R.id.detailtitle);
        TextView detailAuthor = findViewById(R.id.detailauthor);
        TextView detailRPrice = findViewById(R.id.detailrprice);
        TextView detailEPrice = findViewById(R.id.detaileprice);
        TextView noBook = findViewById(R.id.nobook);
        LinearLayout detailSpecial = findViewById(R.id.detailspecial);
        ImageView detailImage = findViewById(R.id.detailimage);

        detailTitle.setText(ebooks.name);
        detailAuthor.setText(ebooks.author);
        Picasso.with(this).load(ebooks.coverImgUrl).into(detailImage);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no shareURL, a tap does nothing. Otherwise the URL is sent as plain text,
                // with the book name as the subject.
                if (ebooks.shareURL != null) {

                    Intent sharingIntent = new Intent();
                    String sharedBody = ebooks.shareURL;
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedBody);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, ebooks.name);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
                }
            }
        });

        // Screen layout sizes above normal (large and xlarge) get the price and purchase buttons.
        // Smaller screens only make the header scroll the detail page back to the top.
        if (UIUtil.getScreenLayoutSize() > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // An empty print price hides the print button and shows the no-book notice in its
            // place.
            if (!ebooks.bookprice.equals("")) {
                detailRPrice.setText(getResources().getString(R.string.rbook) + "\n" + getResources().getString(R.string.HKD) + ebooks.bookprice);
                noBook.setVisibility(View.GONE);
            } else {
                detailRPrice.setVisibility(View.GONE);
                noBook.setVisibility(View.VISIBLE);
            }

            // measure(0, 0) asks for the print button's natural size, so an owned book's "read"
            // button can copy that width and height below.
            detailRPrice.measure(0, 0);

            if (purchased.equals("Y")) {
                if (downloaded.equals("Y")) {
                    detailEPrice.setText(getResources().getString(R.string.read));
                } else {
                    detailEPrice.setText(getResources().getString(R.string.read));
                }
                detailEPrice.setTextSize(15);
                detailEPrice.setHeight(detailRPrice.getMeasuredHeight());
                detailEPrice.setWidth(detailRPrice.getMeasuredWidth());
            } else {
                // Unowned books show the e-book price label, for example the ebook string, a
                // newline, the HKD string and then "48", in smaller text.
                detailEPrice.setTextSize(12);
                detailEPrice.setText(getResources().getString(R.string.ebook) + "\n" + getResources().getString(R.string.HKD) + ebooks.price);
            }

            detailRPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The print button opens bookURL outside the app and does nothing when it is
                    // null.
                    if (ebooks.bookURL != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ebooks.bookURL));
                        startActivity(intent);
                    }
                }
            });

            detailEPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (purchased.equals("N")) {
                        // The buy link's first path segment becomes the type and its last becomes
                        // the sku. For a path of /book/123 that gives type "book" and sku "123".
                        // Offline taps post nothing.
                        List<String> segments = Uri.parse(ebooks.buyLink).getPathSegments();
                        String host = Uri.parse(ebooks.buyLink).getHost();
                        if (Network.isConnected()) {
                            String type = segments.get(0);
                            String sku = segments.get(segments.size() - 1);
                            Map<String, Object> map = MapUtil.toMap("command", "ShopCommandPurchaseItem", "sku", sku, "type", type);
                            // Received by observeNotification, which starts the purchase of the
                            // sku through the billing manager.
                            NotificationCenter.getDefaultNotificationCenter().postNotification("ShopCommandNotification",
                                    this, map);
                        }
                    } else {
                        if (downloaded.equals("Y")) {
                            // A book that is already downloaded opens directly by its bookRefId.
                            UI.openBook(MainActivity.this, ebooks.bookRefId);
                        } else {
                            // A book that is owned but not yet downloaded starts downloading, and
                            // the shelf is then shown so its progress is visible. Without a shelf
                            // entry for its bookRefId there is nothing to start, and the shelf shows
                            // what is owned.
                            if (issue != null) {
                                issue.getDownloader(true).start();
                            }
                            showBookShelf();
                        }
                    }
                }
            });
        } else {
            // On smaller screens, the header only scrolls the current detail page back to the top.
            detailSpecial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fragManager = getSupportFragmentManager();
                    Fragment frag = fragManager.findFragmentById(R.id.maincontainer);

                    if (frag instanceof BookDetailFragment) {
                        ((BookDetailFragment) frag).scrollToTop();
                    }
                }
            });
        }
    }

    /**
     * true shows the header and fades it in over 500 ms. false fades it out first, and only then
     * makes it INVISIBLE.
     */
    @Override
    public void showHideDetailSpecial(Boolean status) {
        final LinearLayout detailspecial = findViewById(R.id.detailspecial);
        if (status) {

            detailspecial.setVisibility(View.VISIBLE);
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(500);

            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(fadeIn);
            // setAnimation attaches the fade without starting it at once, so it plays when the
            // view is next drawn.
            detailspecial.setAnimation(animation);

        } else {
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setDuration(500);
            detailspecial.startAnimation(fadeOut);

            // The listener is attached just after startAnimation. That still works because the end
            // callback arrives at least 500 ms later.
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view stays visible while it fades and is hidden only when the fade ends,
                    // so the fade can be seen.
                    detailspecial.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    @Override
    public void shareButtonShowHide(String status) {
        // Any value other than "show" removes the share button from the layout with GONE.
        if (status.equals("show")) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the launcher activity in a fresh task, then ends the process. Static state such as
     * instance and moreInfo is rebuilt from scratch on the next start.
     */
    private void restartApp() {

        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mStartActivity);
        finish();
        System.exit(0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the result.
        Log.d("HKEJ-PURCHASE", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    }


    public void versionShowHide(String status) {
        // Any value other than "hide" shows the version label.
        if (status.equals("hide")) {
            versionLayout.setVisibility(View.INVISIBLE);
            versionLayout.setVisibility(View.INVISIBLE);
        } else {
            versionLayout.setVisibility(View.VISIBLE);
        }
    }

}
