/*
 * Static helpers for Android UI code: finding, moving and sizing views and their layout rules,
 * building alert, choice, text and progress dialogs, converting between dp, px and pt, reading
 * display and screen facts, and setting up WebViews. Many helpers take the view, activity or
 * context they act on and return null, false, 0 or a fallback such as black when it is null or
 * missing, so callers can chain them without checks. The display, resource and unit helpers read
 * the context stored by init instead, so init has to run before them. Several results are cached
 * in static fields on first success, such as density, version code and a landscape-support flag.
 * Orientation turns a sensor angle into one of four screen quadrants, measured from the display's
 * natural orientation.
 */
package com.ixbevo.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * All members are static, so the cached fields below are shared by every caller in the process and
 * keep their values until the class is unloaded.
 */
public class UIUtil {
	/**
	 * Callback for promptForText: onOk receives the edited text, and onCancel runs both for the
	 * negative button and when the dialog itself is cancelled.
	 */
	public static interface InputPromptCallback {
		public void onOk(String value);
		public void onCancel();
	}
	
	/**
	 * The rotation values count quarter turns in the order Up, Right, Down, Left, with -1 reserved
	 * for None, which stands for no usable sensor angle.
	 */
	public static enum Orientation {
		Up(0),
		Right(1),
		Down(2),
		Left(3),
		None(-1),
		;
		
		/**
		 * Package-private and set once by the constructor; read through getRotation.
		 */
		int rotation;
		private Orientation(int rotation) {
			this.rotation = rotation;
		}
		public int getRotation() {
			return rotation;
		}
		
		/**
		 * None is neither landscape nor portrait, so both checks return false for it.
		 */
		public boolean isLandscape() {
			return this == Left || this == Right;
		}
		public boolean isPortrait() {
			return this == Up || this == Down;
		}
		/**
		 * Splits the circle into four 90-degree sectors centred on 0, 90, 180 and 270. On a
		 * portrait-natural device 100 gives Right and 320 gives Up. Each non-negative call also
		 * queries the display through isDefaultPortrait.
		 */
		public static Orientation getOrientation(int degree) {
			// Shifts the sensor angle by 90 degrees on devices whose natural orientation is
			// landscape, so 0 always means portrait up. Example: 30 becomes -60, which wraps to
			// 300 and gives Left. A negative angle is not shifted.
			if (degree >= 0 && !isDefaultPortrait()) {
				degree -= 90;
				// One pass is enough here, because the angle was non-negative before the 90 was
				// taken off.
				while (degree < 0) {
					degree += 360;
				}
			}
			
			// A negative angle means the sensor reported no usable angle.
			if (degree < 0) {
				return UIUtil.Orientation.None;
			} else if (degree < 45) {
				return UIUtil.Orientation.Up;
			} else if (degree < 135) {
				return UIUtil.Orientation.Right;
			} else if (degree < 225) {
				return UIUtil.Orientation.Down;
			} else if (degree < 315) {
				return UIUtil.Orientation.Left;
			} else {
				return UIUtil.Orientation.Up;
			}
		}
		
		/**
		 * Tests whether an angle still lies in the given quadrant after widening it by threshold
		 * degrees on both sides. A caller can then keep its current orientation until the angle
		 * moves that far past a boundary. A negative angle counts as a match, so a missing reading
		 * never changes the result, while None never matches.
		 */
		public static boolean isSameOrientation(Orientation orientation, int degree, int threshold) {
			if (degree < 0) {
				return true;
			}
			
			// Same natural-orientation shift as getOrientation, so both methods compare angles in
			// the same frame.
			if (!isDefaultPortrait()) {
				degree -= 90;
				while (degree < 0) {
					degree += 360;
				}
			}
			
			boolean same;
			// With a threshold of 10, Up accepts angles above 305 or below 55, Right accepts 36 to
			// 144, Down 126 to 234, and Left 216 to 324. The widened sectors overlap, so one angle
			// can match two orientations.
			if (orientation == UIUtil.Orientation.Up) {
				// the range for up wraps around 0 degrees
				same = (degree > 315 - threshold) || (degree < 45 + threshold);
			} else if (orientation == UIUtil.Orientation.Right) {
				same = (degree > 45 - threshold) && (degree < 135 + threshold);
			} else if (orientation == UIUtil.Orientation.Down) {
				same = (degree > 135 - threshold) && (degree < 225 + threshold);
			} else if (orientation == UIUtil.Orientation.Left) {
				same = (degree > 225 - threshold) && (degree < 315 + threshold);
			} else {
				same = false;
			}
			
			return same;
		}
	}
	
	/**
	 * Set only by init. Helpers that depend on it return null, 0, false or a fallback while it is
	 * unset, except the few that dereference it directly.
	 */
	private static Context appContext;
	/**
	 * Density cached by convertPixelToDip on its first call that has metrics. Zero means not yet
	 * read, and the cached value is then reused even if the display density later changes.
	 */
	private static float screenDensity;
	/**
	 * Stores the context exactly as given; it stays referenced by the static field until init is
	 * called again.
	 */
	public static void init(Context context) {
		appContext = context;
	}
	
	/**
	 * Reuses the view's RelativeLayout params when it has them, overriding only the non-null
	 * sizes; otherwise it builds new params in which a null width or height becomes 0 pixels.
	 * Either way the view gets the centre-in-parent rule before it is moved into the layout.
	 */
	public static void addViewToRelativeLayoutCentered(RelativeLayout layout, View view, Integer width, Integer height) {
		if (view == null ||layout == null) {
			return;
		}
		
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)layoutParams;
			relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			if (width != null) {
				relativeLayoutParams.width = width;
			}
			if (height != null) {
				relativeLayoutParams.height = height;
			}
		} else {
			RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(width == null ? 0 : width, height == null ? 0 : height);
			layoutParams = relativeLayoutParams;
			relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		}
		view.setLayoutParams(layoutParams);

		addViewToViewGroup(layout, view);
	}
	
	/**
	 * Moves a view under a new parent. Nothing happens when the view is already a direct child of
	 * that parent. A null parent only detaches the view.
	 */
	public static void addViewToViewGroup(ViewGroup parent, View child) {
		if (child == null) {
			return;
		}
		
		if (child.getParent() == parent) {
			//already in parent
			return;
		}
		
		// otherwise remove it from current parent
		UIUtil.removeView(child);
		
		if (parent != null) {
			parent.addView(child);
		}
	}
	
	/**
	 * Places a view at x, y by using them as its left and top margins, and sets its width and
	 * height in pixels. Existing margin params are reused. New params are made only when the view
	 * has none and the parent is a FrameLayout or RelativeLayout; in every other case nothing is
	 * changed and the view is not added.
	 */
	public static void addViewToViewGroup(ViewGroup parent, View child, int x, int y, int width, int height) {
		if (child == null) {
			return;
		}
		
		ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
		ViewGroup.MarginLayoutParams marginLayoutParams = null;
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
		} else {
			if (layoutParams == null) {
				if (parent instanceof FrameLayout) {
					marginLayoutParams = new FrameLayout.LayoutParams(width, height);
				} else if (parent instanceof RelativeLayout) {
					marginLayoutParams = new RelativeLayout.LayoutParams(width, height);
				}
			}
		}
		
		if (marginLayoutParams != null) {
			marginLayoutParams.width = width;
			marginLayoutParams.height = height;
			marginLayoutParams.setMargins(x, y, 0, 0);
			child.setLayoutParams(marginLayoutParams);

			addViewToViewGroup(parent, child);
		}
	}
	
	/**
	 * A resource id of 0 means no title or no message, and a button id of 0 falls back to the
	 * literal "OK". No cancel button or dismiss listener is set.
	 */
	public static AlertDialog alert(final Context context, int titleRes, int messageRes, int buttonRes, final DialogInterface.OnClickListener onOk, final boolean show) {
		if (context == null) {
			return null;
		}
		
		Resources res = context.getResources();
		return alert(context, titleRes == 0 ? null : res.getString(titleRes), messageRes == 0 ? null : res.getString(messageRes), buttonRes == 0 ? "OK" : res.getString(buttonRes), onOk, null, null, null, show);
	}
	
	/**
	 * One-button alert with a default no-op click action.
	 */
	public static AlertDialog alert(final Context context, String title, String message, String buttonText, final boolean show) {
		return alert(context, title, message, buttonText, null, null, null, null, show);
	}
	
	/**
	 * Builds the general alert dialog and returns it, shown or unshown, so a caller can show it
	 * later when show is false. Null listeners are replaced with empty ones.
	 */
	public static AlertDialog alert(
			final Context context,
			String title,
			String message,
			String okText,
			final DialogInterface.OnClickListener onOk,
			String cancelText,
			final DialogInterface.OnClickListener onCancel,
			final DialogInterface.OnDismissListener onDismiss,
			final boolean show) {
		
		if (context == null) {
			return null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		DialogInterface.OnClickListener okListener = onOk == null ? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing
			}
		} : onOk;
		// TextUtils.isEmpty treats null and "" alike, so either one gets the built-in default
		// label.
		builder.setPositiveButton(TextUtils.isEmpty(okText) ? "確定" : okText, okListener);
		builder.setCancelable(true);
		// A null cancelText means no negative button at all, while "" still adds one with the
		// built-in default label.
		if (cancelText != null) {
			DialogInterface.OnClickListener cancelListener = onCancel == null ? new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing
				}
			} : onCancel;
			builder.setNegativeButton( TextUtils.isEmpty(cancelText) ? "取消" : cancelText, cancelListener);
		}
		
		AlertDialog dialog = builder.create();
		// Passing null here clears any dismiss listener.
		dialog.setOnDismissListener(onDismiss);
		// The window feature has to be requested before the dialog's content is installed, which
		// happens on show, so this runs between create and show.
		if (title == null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		if (show) {
			dialog.show();
		}

		return dialog;
	}
	
	/**
	 * Splits text into lines by measured width only, ignoring word boundaries and newline
	 * characters. Each line is the longest run of characters that fits, so if every character
	 * measures 10 px and availableWidth is 25, "abcde" becomes "ab", "cd", "e". Returns null, not
	 * an empty list, for null or empty text.
	 */
	public static ArrayList<String> breakLines(String text, Typeface typeface, float textSize, float availableWidth) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		
		// A fresh Paint is built on each call; a null typeface leaves the default one.
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		
		ArrayList<String> lines = new ArrayList<String>();
		int startIndex = 0;
		int textLength = text.length();
		int endIndex;
		while (startIndex < textLength) {
			// breakText returns how many characters fit in availableWidth, and each line starts
			// where the previous one ended. If not even one character fits, the line takes one
			// character anyway, so startIndex always advances.
			int length = paint.breakText(text, startIndex, textLength, true, availableWidth, null);
			if (length == 0) {
				// charCount keeps a surrogate pair together, so a forced one-character line never
				// splits a supplementary character.
				length = Character.charCount(text.codePointAt(startIndex));
			}
			endIndex = startIndex + length;
			String lineText = text.substring(startIndex, endIndex);
			lines.add(lineText);
			startIndex = endIndex;
		}
		
		return lines;
	}
	
	/**
	 * Reads fresh metrics on each call. Before init it returns the input unchanged, 1 to 1. At
	 * density 2.0, 16 dp gives 32 px.
	 */
	public static float convertDipToPixels(float dip) {
		DisplayMetrics displayMetrics = UIUtil.getCurrentDisplayMetrics();
		if (displayMetrics == null) {
			return dip;
		}
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, displayMetrics);
	}
	
	/**
	 * Unlike convertDipToPixels it divides by the density cached in screenDensity after the first
	 * call. At density 3.0, 48 px gives 16 dp.
	 */
	public static float convertPixelToDip(float pixels) {
		DisplayMetrics displayMetrics = UIUtil.getCurrentDisplayMetrics();
		if (displayMetrics == null) {
			return pixels;
		}
		if (screenDensity <= 0) {
			screenDensity = displayMetrics.density;
		}
		return pixels / screenDensity;
	}
	
	public static float convertPixelToPt(float pixels) {
		// Gets pixels per point by converting one point. Points are 1/72 inch measured with xdpi,
		// so at an xdpi of 288 one point is 4 px and 20 px becomes 5 pt. A zero result returns the
		// input as is.
		float ptInPx = UIUtil.convertPtToPixels(1);
		if (ptInPx == 0) {
			return pixels;
		}
		return pixels / ptInPx;
	}
	
	/**
	 * Based on the display's xdpi rather than its density bucket, so points and dp do not scale
	 * together.
	 */
	public static float convertPtToPixels(float pts) {
		DisplayMetrics displayMetrics = UIUtil.getCurrentDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pts, displayMetrics);
	}
	
	/**
	 * A null context falls back to the stored app context. Below API 11 the older text clipboard
	 * is used and label is ignored. Any exception, including a null context or a missing service,
	 * gives false.
	 */
	@SuppressLint("NewApi")
	public static boolean copyToClipboard(Context context, String label, String text) {
		try {
			if (context == null) {
				context = getAppContext();
			}
			if (Build.VERSION.SDK_INT < 11) {
				ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);  
				clipboardManager.setText(text);
			} else {
				android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setPrimaryClip(ClipData.newPlainText(label, text));
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Same effect as removeView, without reporting whether anything was removed.
	 */
	public static void detach(View view) {
		// detach a child, no matter where it is
		ViewGroup parent = getParentViewGroup(view);
		if (parent == null) {
			return;
		}
		
		parent.removeView(view);
	}

	/**
	 * Logs the view's class as level 0 and then each parent's class with its level number. Parents
	 * that are not views are logged too, and the walk stops when getParent returns null.
	 */
	public static void dumpAscendantViewHier(String tag, ViewGroup view) {
		int count = 0;
		ViewParent viewParent = view;
		while (viewParent != null) {
			if (count == 0) {
				Log.d(tag, "View self: " + viewParent.getClass());
			} else {
				Log.d(tag, "View parent level " + count + ": " + viewParent.getClass());
			}
			viewParent = viewParent.getParent();
			count++;
		}
	}

	/**
	 * Logs the view and then every descendant, depth first, parent before children. Each entry
	 * shows its hash as eight hex digits, its left, top, width and height in dp (divided by
	 * density and truncated, so 90 px at density 3 shows as 30), its class, its toString and a
	 * WebView marker.
	 */
	public static void dumpDescendantViewHier(String tag, ViewGroup view) {
		if (view == null) {
			Log.i(tag, "View is null");
			return;
		}
		
		float density = UIUtil.getDisplayDensity();
		String id = String.format("%08x", view.hashCode());
		String rect = ((int)(view.getLeft() / density)) + "," + ((int)(view.getTop() / density)) + " " + ((int)(view.getWidth() / density)) + "x" + ((int)(view.getHeight() / density));
		Log.d(tag, "0x" + id + " @ " + rect + " " + view.getClass().toString() + view + (view instanceof WebView ? " (WebView)" : ""));

		UIUtil.dumpDescendantViewHier(tag, view, 1);
	}
	
	/**
	 * Recursive step; level sets how many ".." prefixes mark the depth. The caller has already
	 * checked parent for null.
	 */
	private static void dumpDescendantViewHier(String tag, ViewGroup parent, int level) {
		int childCount = parent.getChildCount();
		float density = UIUtil.getDisplayDensity();
		for (int i = 0; i < childCount; i++) {
			View view = parent.getChildAt(i);
			String id = String.format("%08x", view.hashCode());
			String rect = ((int)(view.getLeft() / density)) + "," + ((int)(view.getTop() / density)) + " " + ((int)(view.getWidth() / density)) + "x" + ((int)(view.getHeight() / density));
			Log.d(tag, StringUtil.repeat("..", level) + "0x" + id + " @ " + rect + " " + view.getClass().toString() + view + (view instanceof WebView ? " (WebView)" : ""));
			if (view instanceof ViewGroup) {
				UIUtil.dumpDescendantViewHier(tag, (ViewGroup)view, level + 1);
			}
		}
	}
	
	/**
	 * Depth-first search that tests the given group itself first, then recurses into child groups
	 * only. A child that is not a ViewGroup is never tested, so a leaf view of the wanted class is
	 * not found.
	 */
	public static <T> T findDescendant(ViewGroup parent, Class<T> clazz) {
		if (parent == null || clazz == null) {
			return null;
		}
		
		if (clazz.isInstance(parent)) {
			// The unchecked cast is guarded by the isInstance test above.
			return (T)parent;
		}
		
		int childCount = parent.getChildCount();
		for (int childIndex = 0; childIndex < childCount; childIndex++) {
			View child = parent.getChildAt(childIndex);
			if (child instanceof ViewGroup) {
				T view = findDescendant((ViewGroup)child, clazz);
				if (view != null) {
					return view;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null when the activity is finishing, the id is not found (isInstance is false for
	 * null) or the view has another type.
	 */
	public static <T> T findViewById(Activity activity, int id, Class<T> clazz) {
		if (activity == null || activity.isFinishing() || clazz == null) {
			return null;
		}
		View view = activity.findViewById(id);
		if (!clazz.isInstance(view)) {
			return null;
		}
		return (T)view;
	}
	
	public static View findViewById(ViewGroup view, int id) {
		if (view == null) {
			return null;
		}

		return view.findViewById(id);
	}
	
	/**
	 * Same checks as the activity version, searched within the group, which includes the group
	 * itself.
	 */
	public static <T> T findViewById(ViewGroup view, int id, Class<T> clazz) {
		if (view == null || clazz == null) {
			return null;
		}
		
		View v = view.findViewById(id);
		if (!clazz.isInstance(v)) {
			return null;
		}
		return (T)v;
	}
	
	/**
	 * Null both when the id is missing and when the view found is not a ViewGroup.
	 */
	public static ViewGroup findViewGroupById(ViewGroup view, int id) {
		View v = findViewById(view, id);
		if (v instanceof ViewGroup) {
			return (ViewGroup)v;
		}
		return null;
	}

	/**
	 * Scales the inner size to fit inside the outer one with its aspect ratio kept and centres it.
	 * Outer 100x100 with inner 200x100 gives ratio 2 > 1, so the width becomes 100, the height 50
	 * and the top 25, giving (0,25,100,75). Each size is truncated to int for the zero test, so
	 * any size below 1, such as 0.5, returns null.
	 */
	public static RectF fitRect(float outerWidth, float outerHeight, float innerWidth, float innerHeight) {
		if ((int)outerWidth == 0 || (int)outerHeight == 0 || (int)innerWidth == 0 || (int)innerHeight == 0) {
			return null;
		}

		float leftOffset;
		float topOffset;
		float scaledWidth;
		float scaledHeight;

		// A wider inner shape fills the outer width. Otherwise it fills the outer height, so outer
		// 100x100 with inner 50x100 gives width 50 and left 25.
		if (innerWidth / innerHeight > outerWidth / outerHeight) {
			// center vertically
			leftOffset = 0;
			scaledWidth = outerWidth;
			scaledHeight = innerHeight * (outerWidth / innerWidth);
			topOffset = (outerHeight - scaledHeight) / 2;
		} else {
			// center horizontally
			topOffset = 0;
			scaledHeight = outerHeight;
			scaledWidth = innerWidth * (outerHeight / innerHeight);
			leftOffset = (outerWidth - scaledWidth) / 2;
		}

		return new RectF(leftOffset, topOffset, leftOffset + scaledWidth, topOffset + scaledHeight);
	}

	/**
	 * -1 means not yet read. A failed lookup leaves it at -1, so the next call tries again.
	 */
	private static int appVersionCode = -1;
	public static int getAppVersionCode(Context context) {
		if (appVersionCode < 0) {
			// Any failure, including a null context, is swallowed and gives -1 or the cached
			// value.
			try {
				context = context.getApplicationContext();
				appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
			} catch (Exception e) {
			}
		}
		return appVersionCode;
	}
	
	public static Context getAppContext() {
		return appContext;
	}
	
	/**
	 * Scratch bitmap, canvas and bounds created on the first call that needs them and reused by
	 * every later call.
	 */
	private static Bitmap getBackgroundColor_tmpBitmap;
	private static Canvas getBackgroundColor_tmpCanvas;
	private static Rect getBackgroundColor_tmpBounds;
	/**
	 * Finds a drawable's colour by type: null gives transparent, a PaintDrawable gives its paint
	 * colour, a StateListDrawable recurses into its current state, and anything else is rendered
	 * into the scratch bitmap for sampling.
	 */
	public static int getBackgroundColor(Drawable backgroundDrawable) {
		// test drawable in a 33x33 box on its pixel at [16,16]
		if (backgroundDrawable == null) {
			// No background, e.g. a view without one, shows through.
			return Color.TRANSPARENT;
		} else if (backgroundDrawable instanceof PaintDrawable) {
			Paint paint = ((PaintDrawable)backgroundDrawable).getPaint();
			if (paint == null) {
				return Color.BLACK;
			} else {
				return paint.getColor();
			}
		} else if (backgroundDrawable instanceof StateListDrawable) {
			// getCurrent returns the drawable for the state list's current state, which may itself
			// need any of the cases above.
			return getBackgroundColor(((StateListDrawable)backgroundDrawable).getCurrent());
		} else {
			if (getBackgroundColor_tmpBitmap == null) {
				getBackgroundColor_tmpBitmap = Bitmap.createBitmap(33, 33, Bitmap.Config.ARGB_8888);
				getBackgroundColor_tmpCanvas = new Canvas(getBackgroundColor_tmpBitmap);
				getBackgroundColor_tmpBounds = new Rect();
			}
			// The drawable's real bounds are saved before drawing and restored afterwards, so its
			// placement on screen is unchanged.
			getBackgroundColor_tmpBounds.set(backgroundDrawable.getBounds());
			backgroundDrawable.setBounds(0, 0, 33, 33);
			backgroundDrawable.draw(getBackgroundColor_tmpCanvas);
			int color = getBackgroundColor_tmpBitmap.getPixel(16, 16);
			backgroundDrawable.setBounds(getBackgroundColor_tmpBounds);
			return color;
		}
	}
	
	/**
	 * A null view gives 0, the same value as Color.TRANSPARENT.
	 */
	public static int getBackgroundColor(View view) {
		if (view == null) {
			return 0;
		}

		Drawable backgroundDrawable = view.getBackground();
		return getBackgroundColor(backgroundDrawable);
	}
	
	/**
	 * Turns a flat index into row = index / columns and column = index % columns; with 3 columns,
	 * index 7 is row 2, column 1. numberOfColumns must be non-zero or the division throws.
	 */
	public static RectF getCellRect(int numberOfColumns, int cellIndex, float cellWidth, float cellHeight, float hSpacing, float vSpacing) {
		return UIUtil.getCellRect(numberOfColumns, cellIndex / numberOfColumns, cellIndex % numberOfColumns, cellWidth, cellHeight, hSpacing, vSpacing);
	}
	
	/**
	 * Each cell is offset by whole cell-plus-spacing steps: cellWidth 100 and hSpacing 10 put
	 * column 1 at left 110, right 210.
	 */
	public static RectF getCellRect(int numberOfColumns, int row, int column, float cellWidth, float cellHeight, float hSpacing, float vSpacing) {
		RectF rect = new RectF();
		rect.left = (hSpacing + cellWidth) * column;
		rect.top = (vSpacing + cellHeight) * row;
		rect.right = rect.left + cellWidth;
		rect.bottom = rect.top + cellHeight;

		return rect;
	}

	public static ViewGroup getChildViewGroupAt(ViewGroup parent, int index) {
		// The range check returns null instead of letting getChildAt fail on a bad index.
		if (parent == null || index < 0 || index >= parent.getChildCount()) {
			return null;
		}
		View child = parent.getChildAt(index);
		if (child instanceof ViewGroup) {
			return (ViewGroup)child;
		}
		return null;
	}
	
	/**
	 * Resolves through the app context's resources, giving black before init.
	 */
	public static int getColor(int colorResId) {
		Resources res = getResources();
		if (res == null) {
			return Color.BLACK;
		}
		return res.getColor(colorResId);
	}
	
	/**
	 * Builds new metrics from the default display on each call. getMetrics may leave out system
	 * bars, unlike getDisplaySize, and the result is null before init.
	 */
	public static DisplayMetrics getCurrentDisplayMetrics() {
		Display display = getDisplay();
		if (display == null) {
			return null;
		}
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics;
	}
	
	/**
	 * Reads the app context without a null check, so init must have run first.
	 */
	public static String getDeviceScreenLayoutSizeAsString() {
		int layoutValue = UIUtil.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		if (layoutValue == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return "xlarge";
		} else if (layoutValue == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return "large";
		} else if (layoutValue == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			return "normal";
		} else if (layoutValue == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			return "small";
		} else {
			return "undefined";
		}
	}
	
	/**
	 * Returns 0 before init.
	 */
	public static float getDimension(int dimenResId) {
		Resources res = getResources();
		if (res == null) {
			return 0;
		}
		return res.getDimension(dimenResId);
	}
	
	/**
	 * getDimensionPixelOffset truncates, so a dimension of 10.7 px gives 10.
	 */
	public static int getDimensionInt(int dimenResId) {
		Resources res = getResources();
		if (res == null) {
			return 0;
		}
		return res.getDimensionPixelOffset(dimenResId);
	}
	
	/**
	 * Null before init or when no window service is available.
	 */
	public static Display getDisplay() {
		Context context = appContext;
		if (context == null) {
			return null;
		}
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return null;
		}
		return wm.getDefaultDisplay();
	}
	
	/**
	 * Cached on the first call that obtains metrics. While it is unavailable the method returns
	 * 1.0 and tries again on the next call.
	 */
	private static DisplayMetrics displayMetricsRef;
	public static float getDisplayDensity() {
		if (displayMetricsRef == null) {
			displayMetricsRef = getCurrentDisplayMetrics();
		}

		if (displayMetricsRef == null) {
			return 1.0f;
		}

		return displayMetricsRef.density;
	}
	
	/**
	 * Starts from the metrics size, then asks the display for its full size by reflection:
	 * getRawWidth and getRawHeight on API 14 to 16, getRealSize on 17 and above. A reflection
	 * failure keeps the metrics size. inDips divides by the cached density, so 1080x1920 at
	 * density 3 gives 360x640. Metrics are dereferenced directly, so init must have run.
	 */
	public static Size getDisplaySize(boolean inDips) {
		Display display = getDisplay();
		DisplayMetrics metrics = getCurrentDisplayMetrics();
		
		float height = metrics.heightPixels;
		float width = metrics.widthPixels;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH  &&  Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// android 14 - 16
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				width = (Integer) mGetRawW.invoke(display);
				height = (Integer) mGetRawH.invoke(display);
			} catch (Exception ex) {
				// ignore
			}
		} else if (Build.VERSION.SDK_INT >= 17) {
			// android 17 and above
			try {
				Point realSize = new Point();
				Method getRealSize = Display.class.getMethod("getRealSize", new Class[] {Point.class});
				getRealSize.invoke(display, realSize);
				
				width = realSize.x;
				height = realSize.y;
			} catch (Exception ex) {
				// ignore
			}
		}
		
		if (inDips) {
			float density = UIUtil.getDisplayDensity();
			width /= density;
			height /= density;
		}
		return new Size(width, height);
	}
	
	/**
	 * Null for a finishing activity, which makes the inflate helpers return null too.
	 */
	public static LayoutInflater getLayoutInflater(Context context) {
		if (context == null) {
			return null;
		} else if (context instanceof Activity) {
			Activity activity = (Activity)context;
			if (activity.isFinishing()) {
				return null;
			}
		}
		
		return (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Null when the view has no parent or its parent is not a ViewGroup, as at the top of a
	 * hierarchy.
	 */
	public static ViewGroup getParentViewGroup(View view) {
		if (view == null) {
			return null;
		}
		
		ViewParent parent = view.getParent();
		if (!(parent instanceof ViewGroup)) {
			return null;
		}
		return (ViewGroup)parent;
	}

	/**
	 * Position relative to the view's parent from its last layout; all zeros before layout.
	 */
	public static RectF getRect(View view) {
		if (view == null) {
			return null;
		}
		return new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	/**
	 * Adds up left and top from the found view through each ancestor below parent, giving the
	 * view's origin in parent's coordinates. A view at (10,20) in a group at (5,5) gives (15,25).
	 * Scroll offsets and translations are not included, and the width and height come from the
	 * found view.
	 */
	public static RectF getRect(ViewGroup parent, int id) {
		if (parent == null) {
			return null;
		}
		
		View view = parent.findViewById(id);
		if (view == null) {
			return null;
		}
		
		RectF totalRect = new RectF();
		
		// get this view's own dimension
		RectF viewRect = UIUtil.getRect(view);
		
		// start with first pass
		RectF currentRect = viewRect;
		while (currentRect != null) {
			// add x, y to totalRect
			totalRect.left += currentRect.left;
			totalRect.top += currentRect.top;
			
			// go to parent
			ViewParent viewParent = view.getParent();
			// Stops at parent, whose own offset is not added, or at a parent that is not a
			// ViewGroup.
			if (!(viewParent instanceof ViewGroup) || viewParent == parent) {
				break;
			}
			view = (View)viewParent;
			currentRect = UIUtil.getRect(view);
		}

		//set right, bottom
		totalRect.right = totalRect.left + viewRect.width();
		totalRect.bottom = totalRect.top + viewRect.height();
		
		return totalRect;
	}

	public static Resources getResources() {
		Context context = UIUtil.getAppContext();
		if (context == null) {
			return null;
		}
		return context.getResources();
	}
	
	/**
	 * Returns the window's content frame (android.R.id.content), not the decor view itself. Any
	 * exception, such as a missing window, gives null.
	 */
	public static View getRootView(Activity activity) {
		if (activity == null) {
			return null;
		}
		
		try {
			return activity.getWindow().getDecorView().findViewById(android.R.id.content);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static View getRootView(Dialog dialog) {
		if (dialog == null) {
			return null;
		}
		
		try {
			return dialog.getWindow().getDecorView().findViewById(android.R.id.content);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Null when there is no content view or it is not a ViewGroup.
	 */
	public static ViewGroup getRootViewGroup(Activity activity) {
		View view = UIUtil.getRootView(activity);
		if (!(view instanceof ViewGroup)) {
			return null;
		}
		return (ViewGroup)view;
	}
	
	public static ViewGroup getRootViewGroup(Dialog dialog) {
		View view = UIUtil.getRootView(dialog);
		if (!(view instanceof ViewGroup)) {
			return null;
		}
		return (ViewGroup)view;
	}
	
	/**
	 * Returns only the size bits of screenLayout. 0, which equals SCREENLAYOUT_SIZE_UNDEFINED, is
	 * returned for any missing piece.
	 */
	public static int getScreenLayoutSize() {
		Context context = appContext;
		if (context == null) {
			return 0;
		}
		
		Resources resources = context.getResources();
		if (resources == null) {
			return 0;
		}
		
		Configuration config = resources.getConfiguration();
		if (config == null) {
			return 0; 
		}
		
		return config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
	
	/**
	 * Matches short or long codes ignoring case. The literal is the receiver of equalsIgnoreCase,
	 * so a null code simply falls through to UNDEFINED.
	 */
	public static int getScreenLayoutSizeForCode(String code) {
		if ("s".equalsIgnoreCase(code) || "small".equalsIgnoreCase(code)) {
			return Configuration.SCREENLAYOUT_SIZE_SMALL;
		} else if ("m".equalsIgnoreCase(code) || "normal".equalsIgnoreCase(code)) {
			return Configuration.SCREENLAYOUT_SIZE_NORMAL;
		} else if ("l".equalsIgnoreCase(code) || "large".equalsIgnoreCase(code)) {
			return Configuration.SCREENLAYOUT_SIZE_LARGE;
		} else if ("xl".equalsIgnoreCase(code) || "xlarge".equalsIgnoreCase(code)) {
			return Configuration.SCREENLAYOUT_SIZE_XLARGE;
		} else {
			return Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
		}
	}
	
	/**
	 * Null before init.
	 */
	public static String getString(int stringId) {
		Resources res = getResources();
		if (res == null) {
			return null;
		}
		return res.getString(stringId);
	}
	
	/**
	 * Sum of the top and bottom margins; 0 when the params carry no margins.
	 */
	public static int getVerticalMargin(View view) {
		if (view == null) {
			return 0;
		}
		
		int vMargin = 0;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams)params;
			vMargin = mParams.topMargin + mParams.bottomMargin;
		}
		
		return vMargin;
	}
	
	public static int getVerticalPadding(View view) {
		if (view == null) {
			return 0;
		}
		
		return view.getPaddingTop() + view.getPaddingBottom();
	}
	
	/**
	 * A missing parent or id reports GONE, so callers cannot tell a missing view from a hidden
	 * one.
	 */
	public static int getVisibility(ViewGroup parent, int id) {
		if (parent == null) {
			return View.GONE;
		}
		
		View view = parent.findViewById(id);
		if (view == null) {
			return View.GONE;
		}
		return view.getVisibility();
	}
	
	/**
	 * Checks direct children only, by identity.
	 */
	public static boolean hasChild(ViewGroup parent, View child) {
		if (parent == null || child == null) {
			return false;
		}
		
		int childCount = parent.getChildCount();
		for (int childIndex = 0; childIndex < childCount; childIndex++) {
			if (parent.getChildAt(childIndex) == child) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasPhone() {
		Context context = getAppContext();
		if (context == null) {
			return false;	
		}
		
		PackageManager pm = context.getPackageManager();
		return pm != null ? pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) : false;
	}
	
	/**
	 * The token usually comes from a view's getWindowToken; a null token does nothing.
	 */
	public static void hideKeyboard(Context context, IBinder windowToken) {
		if (context == null || windowToken == null) {
			return;
		}
		
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}
	
	/**
	 * Inflates with parent supplying layout params but without attaching. Returns null when the
	 * context is unusable or the root has another type; clazz must not be null.
	 */
	public static <T> T inflate(Context context, int resource, Class<T> clazz, ViewGroup parent) {
		LayoutInflater inflater = getLayoutInflater(context);
		if (inflater == null) {
			return null;
		}
		View view = inflater.inflate(resource, parent, false);
		if (!clazz.isInstance(view)) {
			return null;
		}
		return (T)view;
	}
	
	/**
	 * With attachToRoot true and a non-null parent, LayoutInflater returns the parent rather than
	 * the inflated view.
	 */
	public static View inflate(Context context, int resource, ViewGroup parent, boolean attachToRoot) {
		LayoutInflater inflater = getLayoutInflater(context);
		if (inflater == null) {
			return null;
		}
		return inflater.inflate(resource, parent, attachToRoot);
	}
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public static void initWebViewSettings(WebView webView, boolean enableZoom, boolean setLoadWithOverviewMode, boolean setWideViewport) {
		if (webView == null || webView.isInEditMode()) {
			return;
		}
		
		WebSettings settings = webView.getSettings();
		if (settings == null) {
			return;
		}
		settings.setLoadWithOverviewMode(setLoadWithOverviewMode);
		settings.setUseWideViewPort(setWideViewport);
		
		settings.setSupportZoom(enableZoom);
		settings.setBuiltInZoomControls(enableZoom);

		settings.setJavaScriptEnabled(true);
		
		settings.setAllowFileAccess(true);
		
		if (Build.VERSION.SDK_INT >= 11) {
			settings.setAllowContentAccess(true);
		}
		
		// these settings allow javascript in local files to access other local files, but not content from other origins
		if (Build.VERSION.SDK_INT >= 16) {
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setAllowFileAccessFromFileURLs(true);
		}
		
		if (Build.VERSION.SDK_INT >= 17) {
			// Lets media start playing without a user gesture.
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
	}
	
	/**
	 * Reads the system auto-rotate setting. Any failure, including a missing context before init,
	 * is logged and counts as off.
	 */
	public static boolean isAutoRotateOn() {
		int isAutoRotateOn = 0;

		try {
			isAutoRotateOn = Settings.System.getInt(UIUtil.getAppContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Exception ex) {
			Log.e("HKEJ", "Error getting auto-rotate setting", ex);
		}

		return isAutoRotateOn != 0;
	}
	
	/**
	 * An activity counts as valid unless it is finishing; any other context counts as valid when
	 * it is non-null, so null gives false.
	 */
	public static boolean isContextValid(Context context) {
		if (context instanceof Activity) {
			return !((Activity)context).isFinishing();
		} else {
			return context != null;
		}
	}

	// whether the device's natural orientation is portrait
	public static boolean isDefaultPortrait() {
		// Swaps width and height when the screen is turned 90 or 270 degrees, which recovers the
		// natural dimensions. A device whose natural shape is landscape shows 800x1280 at rotation
		// 90, which gives width 1280 and height 800, so false. A square display counts as
		// portrait.
		Display display = UIUtil.getDisplay();
		
		int width = 0;
		int height = 0;
		switch (display.getRotation()) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			width = display.getWidth();
			height = display.getHeight();
			break;

		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			width = display.getHeight();
			height = display.getWidth();
			break;
		}

		return height >= width;
	}
	
	/**
	 * Current rather than natural orientation; a square display counts as not portrait here,
	 * unlike in isDefaultPortrait.
	 */
	public static boolean isDeviceOrientationPortrait() {
		DisplayMetrics metrics = UIUtil.getCurrentDisplayMetrics();
		return metrics.heightPixels > metrics.widthPixels;
	}
	
	/**
	 * Large or xlarge screens count as tablets; before init the size is 0, so false.
	 */
	public static boolean isTablet() {
		int screenLayoutSize = UIUtil.getScreenLayoutSize();
		
		boolean isTablet = (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) ||
			(screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE);
		
		return isTablet;
	}
	
	/**
	 * Width in pixels for the given typeface and size; 0 for null or empty text.
	 */
	public static float measureText(String text, Typeface typeface, float textSize) {
		if (TextUtils.isEmpty(text)) {
			return 0;
		}
		
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		
		return paint.measureText(text);
	}
	
	/**
	 * Returns the view found, or null, so callers can keep a reference. A null listener clears any
	 * click listener.
	 */
	public static View onClick(Activity activity, int id, View.OnClickListener listener) {
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		
		View view = activity.findViewById(id);
		if (view != null) {
			view.setOnClickListener(listener);
		}
		
		return view;
	}
	
	public static void onClick(View view, View.OnClickListener listener) {
		if (view == null) {
			return;
		}
		view.setOnClickListener(listener);
	}
	
	public static View onClick(ViewGroup parent, int id, View.OnClickListener listener) {
		if (parent == null) {
			return null;
		}
		
		View view = parent.findViewById(id);
		if (view != null) {
			view.setOnClickListener(listener);
		}
		
		return view;
	}
	
	/**
	 * A resource id of 0 becomes a null string for the title, message or button.
	 */
	public static AlertDialog promptForAgreement(
			final Context context,
			int titleResId,
			int messageResId,
			int positiveTextResId,
			int negativeTextResId,
			final DialogInterface.OnClickListener onPositiveClick,
			final DialogInterface.OnClickListener onNegativeClick) {
		
		if (context == null) {
			return null;
		}
		
		Resources res = context.getResources();
		AlertDialog dialog = UIUtil.promptForAgreement(
			context,
			titleResId == 0 ? null : res.getString(titleResId),
			messageResId == 0 ? null : res.getString(messageResId),
			positiveTextResId == 0 ? null : res.getString(positiveTextResId),
			negativeTextResId == 0 ? null : res.getString(negativeTextResId),
			onPositiveClick,
			onNegativeClick
		);
		
		return dialog;
	}

	/**
	 * Always shows the dialog and sets both buttons, with null listeners replaced by empty ones.
	 * It stays cancelable but has no cancel listener, so back or an outside touch calls neither
	 * listener.
	 */
	public static AlertDialog promptForAgreement(
			final Context context,
			String title,
			String message,
			String positiveText,
			String negativeText,
			final DialogInterface.OnClickListener onPositiveClick,
			final DialogInterface.OnClickListener onNegativeClick) {
		
		if (context == null) {
			return null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		
		DialogInterface.OnClickListener positiveClick = onPositiveClick == null ? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing
			}
		} : onPositiveClick;
		DialogInterface.OnClickListener negativeClick = onNegativeClick == null ? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing
			}
		} : onNegativeClick;
		
		builder.setCancelable(true);
		
		builder.setPositiveButton(positiveText, positiveClick);
		builder.setNegativeButton(negativeText, negativeClick);
			
		AlertDialog dialog = builder.create();
		if (title == null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		dialog.show();

		return dialog;
	}
	
	/**
	 * onSelect receives the tapped item index as which, while the positive button receives a
	 * button constant instead, so a caller tracks the selection through onSelect. A selectedIndex
	 * of -1 leaves no item checked.
	 */
	public static AlertDialog promptForSingleChoice(
			final Context context,
			String title,
			String[] items,
			int selectedIndex,
			String positiveText,
			String negativeText,
			final DialogInterface.OnClickListener onPositiveClick,
			final DialogInterface.OnClickListener onNegativeClick,
			final DialogInterface.OnClickListener onSelect) {
		
		if (context == null) {
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		
		DialogInterface.OnClickListener positiveClick = onPositiveClick == null ? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing
			}
		} : onPositiveClick;
		DialogInterface.OnClickListener negativeClick = onNegativeClick == null ? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing
			}
		} : onNegativeClick;
		
		builder.setCancelable(true);
		
		builder.setPositiveButton(positiveText, positiveClick);
		builder.setNegativeButton(negativeText, negativeClick);
		
		builder.setSingleChoiceItems(items, selectedIndex, onSelect);
			
		AlertDialog dialog = builder.create();
		if (title == null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		dialog.show();

		return dialog;
	}
	
	/**
	 * Uses an EditText as the dialog's view, prefilled with defaultText. OK passes its text to
	 * callback.onOk; the cancel button and a cancel by back or outside touch both call onCancel.
	 * callback may be null.
	 */
	public static AlertDialog promptForText(
			final Context context,
			String title,
			String message,
			String defaultText,
			String okText,
			String cancelText,
			final InputPromptCallback callback) {
		
		final EditText input = new EditText(context);
		input.setText(defaultText);

		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setView(input)
			.setPositiveButton(okText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Editable value = input.getText();
					
					if (callback != null) {
						// Editable is converted to a plain String, and null is passed through
						// unchanged.
						callback.onOk(value == null ? null : value.toString());
					}
				}
			})
			.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (callback != null) {
						callback.onCancel();
					}
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (callback != null) {
						callback.onCancel();
					}
				}
			})
			.create();

		if (title == null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		dialog.show();
		
		return dialog;
	}
	
	/**
	 * On API 11 and above the user can restart at once through restartApplication, whose flags
	 * need that level; older versions only show a notice with no restart action.
	 */
	public static void promptToRestart(final Activity activity) {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			UIUtil.alert(activity, null, "要現在重新啟動應用程式？", "重新啟動", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UIUtil.restartApplication(activity);
				}
			}, "稍後", null, null, true);
		} else {
			UIUtil.alert(activity, null, "請重新啟動應用程式", "OK", null, null, null, null, true);
		}
	}
	
	/**
	 * True only when the view was removed from a ViewGroup parent.
	 */
	public static boolean removeView(View view) {
		if (view != null) {
			ViewParent parent = view.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup)parent).removeView(view);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the package's launch activity with NEW_TASK and CLEAR_TASK, which clears the current
	 * task. The process keeps running, so static state in this class survives the restart.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void restartApplication(Activity activity){
		Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(mStartActivity);
	}
	
	/**
	 * WebView calls belong on the main thread, so the load goes through ThreadUtil. The code is
	 * appended to "javascript:" without escaping, and any result is ignored.
	 */
	public static void runJavascript(WebView webView, final String javascriptCode) {
		if (webView == null) {
			return;
		}

		final WebView targetWebView = webView;
		
		// load the script as a javascript: url on the main thread
		ThreadUtil.runOrPostOnMainThread(new Runnable() {
			public void run() {
				targetWebView.loadUrl("javascript:" + javascriptCode);
			}
		});
	}
	
	/**
	 * Its main() makes a WebView on the first run, keeps it in the field and reuses it later.
	 * pauseTimers acts for every WebView in the process.
	 */
	private static DelayedRunnable turnOffWebViewsTask = new DelayedRunnable() {
		WebView webView;
		
		@Override
		public void main() {
			Log.e("HKEJ", "Disabling web views");
			
			// create a webview just to pause the timers of all web views
			if (webView == null) {
				// Built from the app context, so init must have run.
				webView = new WebView(UIUtil.getAppContext());
			}
			webView.pauseTimers();
		}
	};
	
	/**
	 * Skips a finishing activity and a missing id.
	 */
	public static void setBackgroundColor(Activity activity, int id, int color) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		
		View view = activity.findViewById(id);
		if (view == null) {
			return;
		}
		
		view.setBackgroundColor(color);
	}
	
	public static void setBackgroundColor(View view, int color) {
		if (view == null) {
			return;
		}
		
		view.setBackgroundColor(color);
	}
	
	/**
	 * No-op when parent or the id is missing.
	 */
	public static void setBackgroundColor(ViewGroup parent, int id, int color) {
		if (parent == null) {
			return;
		}
		
		View view = parent.findViewById(id);
		if (view == null) {
			return;
		}
		
		view.setBackgroundColor(color);
	}
	
	/**
	 * Goes through getColor, so before init the text turns black.
	 */
	public static void setColor(TextView textView, int colorResId) {
		if (textView == null) {
			return;
		}
		textView.setTextColor(getColor(colorResId));
	}
	
	/**
	 * Parses a colour state list from XML resources. Any failure, including a missing context
	 * before init, is logged and leaves the text colour as it was.
	 */
	public static void setColorStateList(TextView textView, int colorStateListResId) {
		if (textView == null) {
			return;
		}
		
		try {
			XmlResourceParser parser = getResources().getXml(colorStateListResId); 
			ColorStateList colorStateList = ColorStateList.createFromXml(getResources(), parser);
			
			textView.setTextColor(colorStateList);
		} catch (Exception e) {
			Log.e("HKEJ", "Failed to read color state list", e);
		}
	}
	
	/**
	 * Changes only the view itself; its children keep their enabled state.
	 */
	public static void setEnabled(ViewGroup parent, int id, boolean enabled) {
		if (parent == null) {
			return;
		}
		
		View view = parent.findViewById(id);
		if (view == null) {
			return;
		}
		
		view.setEnabled(enabled);
	}
	
	/**
	 * Does nothing when the id is missing or the view is not an ImageView.
	 */
	public static void setImage(Activity activity, int id, Bitmap bitmap) {
		ImageView imageView = UIUtil.findViewById(activity, id, ImageView.class);
		if (imageView == null) {
			return;
		}
		imageView.setImageBitmap(bitmap);
    }
	
	public static void setImage(Activity activity, int id, int resourceId) {
		ImageView imageView = UIUtil.findViewById(activity, id, ImageView.class);
		if (imageView == null) {
			return;
		}
		imageView.setImageResource(resourceId);
    }
	
	public static void setImage(ViewGroup parent, int id, Bitmap bitmap) {
		ImageView imageView = UIUtil.findViewById(parent, id, ImageView.class);
		if (imageView == null) {
			return;
		}
		imageView.setImageBitmap(bitmap);
    }
	
	public static void setImage(ViewGroup parent, int id, int resourceId) {
		ImageView imageView = UIUtil.findViewById(parent, id, ImageView.class);
		if (imageView == null) {
			return;
		}
		imageView.setImageResource(resourceId);
    }
	
	/**
	 * A non-zero anchorId places the view above that anchor and clears align-parent-bottom. A zero
	 * anchorId clears the above rule and aligns the view to the parent's bottom. Params are
	 * reapplied only when a rule changed, so a repeat call requests no layout and returns false.
	 * Views without RelativeLayout params are left alone.
	 */
	public static boolean setLayoutAboveOrAlignParentBottom(View view, int anchorId) {
		if (view == null) {
			return false;
		}
		
		boolean changed = false;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)params;

			if (rParams.getRules()[RelativeLayout.ABOVE] != anchorId) {
				changed = true;
			}
			rParams.addRule(RelativeLayout.ABOVE, anchorId);
			
			// RelativeLayout stores a rule of 0 as cleared and TRUE as set.
			int bottomResult = anchorId == 0 ? RelativeLayout.TRUE : 0;
			if (rParams.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != bottomResult) {
				changed = true;
			}
			rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, bottomResult);

			if (changed) {
				view.setLayoutParams(rParams);
			}
		}
		
		return changed;
	}
	
	/**
	 * For each side, null leaves the rule untouched, true sets it and false clears it. The return
	 * value is true only when at least one rule changed value.
	 */
	public static boolean setLayoutAlignParent(View view, Boolean top, Boolean right, Boolean bottom, Boolean left) {
		if (view == null) {
			return false;
		}
		
		boolean changed = false;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)params;
			if (top != null) {
				int result = top ? RelativeLayout.TRUE : 0;
				if (rParams.getRules()[RelativeLayout.ALIGN_PARENT_TOP] != result) {
					changed = true;
				}
				rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, result);
			}
			if (right != null) {
				int result = right ? RelativeLayout.TRUE : 0;
				if (rParams.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != result) {
					changed = true;
				}
				rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, result);
			}
			if (bottom != null) {
				int result = bottom ? RelativeLayout.TRUE : 0;
				if (rParams.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != result) {
					changed = true;
				}
				rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, result);
			}
			if (left != null) {
				int result = left ? RelativeLayout.TRUE : 0;
				if (rParams.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != result) {
					changed = true;
				}
				rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, result);
			}

			if (changed) {
				view.setLayoutParams(rParams);
			}
		}
		
		return changed;
	}
	
	/**
	 * anchorId 0 clears the below rule.
	 */
	public static boolean setLayoutBelow(ViewGroup parent, int id, int anchorId) {
		if (parent == null) {
			return false;
		}
		
		View view = parent.findViewById(id);
		if (view == null) {
			return false;
		}

		boolean changed = false;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)params;
			if (rParams.getRules()[RelativeLayout.BELOW] != anchorId) {
				changed = true;
				rParams.addRule(RelativeLayout.BELOW, anchorId);
			}
			
			if (changed) {
				view.setLayoutParams(rParams);
			}
		}
		
		return changed;
	}
	
	/**
	 * Arguments run top, right, bottom, left, and null keeps that margin. With convertToPx the
	 * values are dp and are truncated after conversion: 7 dp at density 1.5 gives 10. Only views
	 * with margin params are changed.
	 */
	public static boolean setLayoutMargin(View view, Integer top, Integer right, Integer bottom, Integer left, boolean convertToPx) {
		if (view == null) {
			return false;
		}

		boolean changed = false;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams)params;
			if (top != null) {
				int value = convertToPx ? (int)convertDipToPixels(top) : top;
				if (mParams.topMargin != value) {
					changed = true;
				}
				mParams.topMargin = value;
			}
			if (right != null) {
				int value = convertToPx ? (int)convertDipToPixels(right) : right;
				if (mParams.rightMargin != value) {
					changed = true;
				}
				mParams.rightMargin = value;
			}
			if (bottom != null) {
				int value = convertToPx ? (int)convertDipToPixels(bottom) : bottom;
				if (mParams.bottomMargin != value) {
					changed = true;
				}
				mParams.bottomMargin = value;
			}
			if (left != null) {
				int value = convertToPx ? (int)convertDipToPixels(left) : left;
				if (mParams.leftMargin != value) {
					changed = true;
				}
				mParams.leftMargin = value;
			}
			if (changed) {
				view.setLayoutParams(mParams);
			}
		}
		
		return changed;
	}

	
	/**
	 * Any params type works. MATCH_PARENT (-1) and WRAP_CONTENT (-2) must be passed with
	 * convertToPx false, since -1 dp at density 3 would become -3, which is neither.
	 */
	public static boolean setLayoutSize(View view, Integer width, Integer height, boolean convertToPx) {
		if (view == null) {
			return false;
		}

		boolean changed = false;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			if (width != null) {
				int value = convertToPx ? (int)convertDipToPixels(width) : width;
				if (params.width != value) {
					changed = true;
				}
				params.width = value;
			}
			if (height != null) {
				int value = convertToPx ? (int)convertDipToPixels(height) : height;
				if (params.height != value) {
					changed = true;
				}
				params.height = value;
			}
			if (changed) {
				view.setLayoutParams(params);
			}
		}
		
		return changed;
	}

	/**
	 * Arguments run top, right, bottom, left, and null keeps the current padding. setPadding is
	 * called only when some side differs, so an unchanged call returns false and requests no
	 * layout.
	 */
	public static boolean setPadding(View view, Integer top, Integer right, Integer bottom, Integer left, boolean convertToPx) {
		if (view == null) {
			return false;
		}
		
		int currentTop = view.getPaddingTop();
		int currentRight = view.getPaddingRight();
		int currentBottom = view.getPaddingBottom();
		int currentLeft = view.getPaddingLeft();
		
		boolean changed = false;
	
		int newValue;
		if (top != null) {
			newValue = convertToPx ? (int)convertDipToPixels(top) : top;
			if (currentTop != newValue) {
				changed = true;
			} else {
				newValue = currentTop;
			}
		} else {
			newValue = currentTop;
		}
		currentTop = newValue;

		if (right != null) {
			newValue = convertToPx ? (int)convertDipToPixels(right) : right;
			if (currentRight != newValue) {
				changed = true;
			} else {
				newValue = currentRight;
			}
		} else {
			newValue = currentRight;
		}
		currentRight = newValue;

		if (bottom != null) {
			newValue = convertToPx ? (int)convertDipToPixels(bottom) : bottom;
			if (currentBottom != newValue) {
				changed = true;
			} else {
				newValue = currentBottom;
			}
		} else {
			newValue = currentBottom;
		}
		currentBottom = newValue;

		if (left != null) {
			newValue = convertToPx ? (int)convertDipToPixels(left) : left;
			if (currentLeft != newValue) {
				changed = true;
			} else {
				newValue = currentLeft;
			}
		} else {
			newValue = currentLeft;
		}
		currentLeft = newValue;

		if (changed) {
			// View.setPadding takes left, top, right, bottom, so the values are reordered here.
			view.setPadding(currentLeft, currentTop, currentRight, currentBottom);
		}
		
		return changed;
	}
	
	/**
	 * Replaces any existing params, dropping earlier rules and margins.
	 */
	public static RelativeLayout.LayoutParams setRelativeLayout(View view, int width, int height) {
		if (view == null) {
			return null;
		}
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		view.setLayoutParams(params);
		return params;
	}
	
	/**
	 * A null size gives 0x0. Size and Edges values are truncated to int. The margin goes on the
	 * new params and the padding straight onto the view; the new params replace any rules or
	 * margins set before.
	 */
	public static RelativeLayout.LayoutParams setRelativeLayout(View view, Size size, Edges padding, Edges margin) {
		if (view == null) {
			return null;
		}
		
		int width = size == null ? 0 : (int)size.width;
		int height = size == null ? 0 : (int)size.height;
		
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		if (margin != null) {
			params.setMargins(
				(int)margin.left,
				(int)margin.top,
				(int)margin.right,
				(int)margin.bottom
			);
		}
		
		if (padding != null) {
			view.setPadding(
				(int)padding.left,
				(int)padding.top,
				(int)padding.right,
				(int)padding.bottom
			);
		}
		
		view.setLayoutParams(params);
		return params;
	}
	
	/**
	 * Skips a finishing activity and views that are not TextViews, which include buttons and edit
	 * fields.
	 */
	public static void setText(Activity activity, int id, String text, boolean setVisibility) {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		View view = activity.findViewById(id);
		if (view instanceof TextView) {
			setText((TextView)view, text, setVisibility);
		}
	}
	
	/**
	 * With setVisibility, null or empty text hides the view as GONE and any other text makes it
	 * VISIBLE.
	 */
	public static void setText(TextView textView, String text, boolean setVisibility) {
		if (textView == null) {
			return;
		}
		
		textView.setText(text);
		if (setVisibility) {
			textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}
	}

	public static void setText(ViewGroup parent, int id, String text, boolean setVisibility) {
		if (parent == null) {
			return;
		}
		
		View view = parent.findViewById(id);
		if (view instanceof TextView) {
			setText((TextView)view, text, setVisibility);
		}
	}
	
	/**
	 * Unlike setText, this does not check whether the activity is finishing.
	 */
	public static void setVisibility(Activity activity, int id, int visibility) {
		if (activity == null) {
			return;
		}
		
		View view = activity.findViewById(id);
		if (view == null) {
			return;
		}
		
		view.setVisibility(visibility);
	}
	
	public static void setVisibility(View view, int visibility) {
		if (view == null) {
			return;
		}
		
		view.setVisibility(visibility);
	}
	
	public static void setVisibility(ViewGroup parent, int id, int visibility) {
		if (parent == null) {
			return;
		}
		
		View view = parent.findViewById(id);
		if (view == null) {
			return;
		}
		
		view.setVisibility(visibility);
	}
	
	/**
	 * Width is in raw pixels with no conversion; returns true only when it changed.
	 */
	public static boolean setWidth(View view, int width) {
		if (view == null) {
			return false;
		}
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			if (params.width != width) {
				params.width = width;
				view.setLayoutParams(params);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Focus is requested first because the input method attaches to the focused view.
	 */
	public static void showKeyboard(Context context, View view) {
		if (context == null || view == null) {
			return;
		}

		view.requestFocus();
		
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, 0);
		}
	}
	
	/**
	 * A resource id of 0 becomes a null title or message. No cancel button is added, so the dialog
	 * is cancelable only when onCancel is non-null.
	 */
	public static ProgressDialog showProgressDialog(
			final Context context,
			boolean spinnerDialog,
			int titleResId,
			int messageResId,
			DialogInterface.OnCancelListener onCancel) {

		if (context == null) {
			return null;
		}

		Resources res = context.getResources();
		ProgressDialog dialog = UIUtil.showProgressDialog(
			context,
			spinnerDialog,
			titleResId == 0 ? null : res.getString(titleResId),
			messageResId == 0 ? null : res.getString(messageResId),
			null,
			onCancel);

		return dialog;
	}
	
	/**
	 * Shows the dialog at once. It is cancelable only when a cancel listener or cancel text is
	 * given.
	 */
	public static ProgressDialog showProgressDialog(
			final Context context,
			final boolean spinnerDialog,
			final String title,
			final String message,
			final String cancelText,
			final DialogInterface.OnCancelListener onCancel) {
		
		if (context == null) {
			return null;
		}

		ProgressDialog progressDialog = new ProgressDialog(context);
		if (title != null) {
			progressDialog.setTitle(title);
		} else {
			// A null title removes the title bar; this has to be requested before show installs
			// the content.
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(spinnerDialog ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(onCancel != null || cancelText != null);
		progressDialog.setOnCancelListener(onCancel);
		if (cancelText != null) {
			// A button press dismisses the dialog rather than cancelling it, so the click listener
			// forwards to onCancel itself; with onCancel null the button only closes the dialog.
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, onCancel == null ? null : new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onCancel.onCancel(dialog);
				}
			});
		}
		progressDialog.show();
		
		return progressDialog;
	}

	/**
	 * Null means not yet checked; after the first call it holds the cached answer.
	 */
	private static Boolean supportsLandscapeRight;
	/**
	 * Tests whether the platform defines SCREEN_ORIENTATION_SENSOR_LANDSCAPE by looking the field
	 * up by reflection. A failed lookup caches false.
	 */
	public static boolean supportsLandscapeRight() {
		if (supportsLandscapeRight != null) {
			return supportsLandscapeRight;
		}

		supportsLandscapeRight = false;
		
		try {
			ActivityInfo.class.getField("SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
			supportsLandscapeRight = true;
		} catch (Exception ex) {
			// ignore
		}
		
		return supportsLandscapeRight;
	}
	
	/**
	 * Drops the alpha byte, so 0x80FF8000 becomes "#FF8000" and 0xFF0000FF becomes "#0000FF".
	 */
	public static String toHexColorString(int color) {
		return String.format("#%06X", color & 0x00ffffff);
	}

	/**
	 * Cell size when numberOfCells cells share totalSize with spacing between neighbours only: 320
	 * across 3 cells with spacing 10 gives (320 - 20) / 3 = 100. Zero cells gives 0, and spacing
	 * wider than the total gives a negative size.
	 */
	public static float getCellSize(int numberOfCells, float totalSize, float spacing) {
		if (numberOfCells == 0) {
			return 0;
		}
		return (totalSize - ((numberOfCells - 1) * spacing)) / numberOfCells;
	}
}
