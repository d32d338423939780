package com.ixbevo.ereader;

import android.content.res.Resources;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

/**
 * Base of activities that host a toolbar and a bottom navigation over scrolling content; tells
 * their fragments how the system bars and the toolbar are laid out.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Built lazily by getSystemBarTint and then kept for the life of the activity.
     */
    private SystemBarTintManager systemBarTint;

    /**
     * The bottom navigation of this activity's layout, or null if it has none.
     */
    public abstract BottomNavigation getBottomNavigation();

    /**
     * May return null, which hasAppBarLayout checks before it uses the toolbar.
     */
    public abstract Toolbar getToolbar();

    /**
     * Created on first use, so the window's content must be set by then.
     */
    public SystemBarTintManager getSystemBarTint() {
        if (systemBarTint == null) {
            systemBarTint = new SystemBarTintManager(this);
        }
        return systemBarTint;
    }

    public boolean hasTranslucentStatusBar() {
        // Reads the window's current flags, so the answer follows any flag set or cleared after
        // creation.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

    public boolean hasTranslucentNavigation() {
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
    }

    /**
     * Height of the system navigation bar; 0 when the platform defines none.
     */
    public int getNavigationBarHeight() {
        Resources resources = getResources();
        // Looked up by name among the platform's resources. An id of 0 means the dimension is not
        // defined.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * True when the toolbar sits in an AppBarLayout.
     */
    public boolean hasAppBarLayout() {
        Toolbar toolbar = getToolbar();
        return toolbar != null && toolbar.getParent() instanceof AppBarLayout;
    }

    /**
     * True when the AppBarLayout scrolls the toolbar away with the content, so no
     * ToolbarScrollHelper is needed.
     */
    public boolean hasManagedToolbarScroll() {
        if (!hasAppBarLayout()) return false;
        // hasAppBarLayout has already ruled out a null toolbar.
        ViewGroup.LayoutParams lp = getToolbar().getLayoutParams();
        // The other scroll flags only take effect together with SCROLL, so only that one is
        // tested.
        return lp instanceof AppBarLayout.LayoutParams
                && (((AppBarLayout.LayoutParams) lp).getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL) != 0;
    }
}
