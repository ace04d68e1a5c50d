/*
 * Converts design-unit sizes to pixels for the current screen. Static state holds the visible
 * screen size, the status bar height and three scale percentages. That state is filled by
 * updateMetrics; until it runs, the zero values make applyScale and scalePercent return sizes
 * unchanged. Each instance wraps one layout's design width and height. scaleSize scales mainly by
 * width and scalePercent mainly by height or by a column percentage. Unless scaling is disabled,
 * each takes the smaller of the width and height results. Static clamp helpers move windows back
 * on screen, swapping the stored dimensions when they disagree with the current orientation.
 */
package ch.cec.ircontrol.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public class ScreenLayout {

    /**
     * Width of the visible display frame and its bottom edge, both set by updateMetrics.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int statusBarHeight;
    /**
     * Percent scale from the real display size; altScale is a 70 dp value only set in sleep mode,
     * and currentScale is the one all static scaling uses.
     */
    private static int baseScale;
    private static int altScale;
    private static int currentScale;

    /**
     * Per-layout percent scale from configure, used by scaleHeight in place of currentScale when
     * non-zero.
     */
    private int scale;

    /**
     * Design size of the layout; zero arguments are replaced by the screen size in configure.
     */
    private int width;
    private int height;

    private static DisplayMetrics metrics;
    private static double diagonalInches;
    /**
     * Flips the result of isLargeScreen each time toggleLargeOverride runs.
     */
    private static boolean largeOverride;

    /**
     * Switches scaleSize, scalePercent and scaleFloat to the column-percentage formula.
     */
    private boolean percentMode = false;
    private boolean noScale = false;

    /**
     * When false, scaleSize and scalePercent use only their primary axis instead of the smaller of
     * both.
     */
    private boolean scalingEnabled = true;

    /**
     * Divides pixels by dots per inch on each axis and combines them by Pythagoras: 1920x1200 at
     * 320 dpi gives 6 by 3.75 inches and a diagonal of about 7.08.
     */
    private static double computeDiagonalInches(Activity a) {
        // Compute screen size in inches
        DisplayMetrics dm = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        double diagonalInches = Math.sqrt(Math.pow(screenWidth / dm.xdpi, 2) + Math.pow(screenHeight / dm.ydpi, 2));
        return diagonalInches;
    }

    /**
     * Multiplies by densityDpi over the 160 dpi baseline and rounds: at 320 dpi, 10 becomes 20.
     */
    public static float densityScale(float scale) {
        float density = Resources.getSystem().getDisplayMetrics().densityDpi;
        density = density / (float)DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(scale * density);
    }

    /**
     * Chooses by the smaller side: 1200x1920 has 1200, which is not above 1200 but above 1100, so
     * it gives 105.
     */
    public static int pickColumnWidth(int screenHeight, int screenWidth) {
        int size = Math.min(screenHeight, screenWidth);
        if (size > 1200) {
            return 130;
        } else if (size > 1100) {
            return 105;
        } else {
            return 70;
        }
    }

    /**
     * A window that overflows is right-aligned, one wider than the screen starts at 0, and
     * clampRight centers it. With a layout width of 1280 and a window 400 wide, px 1000 becomes
     * 880, or 440 when clampRight is set.
     */
    public static int clampHorizontal(int px, int width, boolean clampRight) {
        int layoutWidth = screenWidth;
        Configuration config = IRControlApplication.getInstance().getResources().getConfiguration();
        int rotation = config.orientation;
        if (screenWidth < screenHeight && rotation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutWidth = screenHeight;
        }
        if (screenWidth > screenHeight && rotation == Configuration.ORIENTATION_PORTRAIT) {
            layoutWidth = screenHeight;
        }
        if (px + width > layoutWidth || clampRight) {
            if (width > layoutWidth) {
                Log.logWithoutThrowable("Windows size to large to display", LogCategory.UI);
                px = 0;
            }
            else if (clampRight) {
                px = (layoutWidth - width) / 2;
            }
            else {
                px = layoutWidth - width;
            }
        }
        if (px < 0) {
            px = 0;
        }
        return px;
    }

    /**
     * MATCH_PARENT, WRAP_CONTENT and noScale pass through unchanged. Otherwise the size is scaled
     * by screen width over design width and capped by the height-scaled result. Example: screen
     * 1920 wide, design 1280, size 100 gives 150 before the cap.
     */
    public int scaleSize(int sz) {
        if (sz == ViewGroup.LayoutParams.MATCH_PARENT || sz == ViewGroup.LayoutParams.WRAP_CONTENT || noScale) {
            return sz;
        }
        if (percentMode) {
            return scalePercent(sz);
        }
        if (width == 0)
            // No layout width
            return sz;
        else {
            // Scale the size to the screen width ...
            int scaledW1 = scaleWidth(sz);
            if (scalingEnabled) {
                // and screen height ...
                int scaledH = scaleHeight(sz);
                // and choose the smaller
                if (scaledW1 > scaledH)
                    scaledW1 = scaledH;
            }
            return scaledW1;
        }
    }

    /**
     * Reserves pickColumnWidth * 10 / 7 at the bottom, for example 150 px when the column is 105.
     * The status bar counts in the overflow test but not in the new position. Example: layout
     * height 1200 leaves 1050; a window 300 high at py 800 with a 48 px bar needs 1148, so py
     * becomes 750.
     */
    public static int clampVertical(int py, int height, boolean clampBottom) {
        int layoutHeight = screenHeight;
        Configuration config = IRControlApplication.getInstance().getResources().getConfiguration();
        int rotation = config.orientation;
        if (screenWidth < screenHeight && rotation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutHeight = screenWidth;
        }
        if (screenWidth > screenHeight && rotation == Configuration.ORIENTATION_PORTRAIT) {
            layoutHeight = screenWidth;
        }

        int status_bar_height = getStatusBarHeight();
        layoutHeight -= pickColumnWidth(screenHeight, screenWidth) * 10 / 7;

        if (py + height + status_bar_height > layoutHeight || clampBottom) {
            if (height + status_bar_height > layoutHeight) {
                Log.logWithoutThrowable("Windows size to large to display", LogCategory.UI);
                py = 0;
            }
            else if (clampBottom) {
                py = (layoutHeight - height) / 2;
            }
            else {
                py = layoutHeight - height;
            }
        }
        if (py < 0) {
            py = 0;
        }
        return py;
    }

    /**
     * Initialization of screen height, screen width, scale and status bar height from the activity.
     */
    public static void updateMetrics(Activity a) {
        // The diagonal is measured once and kept for later calls.
        if (diagonalInches == 0)
            diagonalInches = computeDiagonalInches(a);
        Rect rectgle= new Rect();
        Window window= a.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        // Height is the frame's bottom edge, so it includes any area above the frame, while width
        // is just the frame's width.
        screenHeight = rectgle.bottom;
        screenWidth = rectgle.width();
        metrics = a.getApplicationContext().getResources().getDisplayMetrics();
        // The smaller of two ratios against a 1280x800 reference: 1920x1200 gives 150, while
        // 1280x720 gives min(100, 90) = 90.
        baseScale = 100 * Math.max(metrics.widthPixels, metrics.heightPixels) / 1280;
        baseScale = Math.min(baseScale, 100* Math.min(metrics.widthPixels, metrics.heightPixels) / 800);
        currentScale = baseScale;
        if (IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP) {
            altScale = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metrics);
            int minDim = Math.min(getScreenWidth(), getScreenHeight());
            // Sleep mode uses the 70 dp value outright below 720 px on the short side, otherwise
            // the average of it and the base scale.
            currentScale = minDim < 720 ? altScale : (currentScale + altScale) / 2;
        }

        int resourceId = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = a.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * The alternate scale is applied only in sleep mode; any other call restores the base scale.
     */
    public static void setAltScale(boolean alt) {
        if (alt && IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP) {
            currentScale = altScale;
        }
        else {
            currentScale = baseScale;
        }
    }

    /**
     * Looks the value up on every call and falls back to 36 px when the resource id is not found.
     */
    public int readStatusBarHeight() {
        int statusBarHeight = 36;
        int resourceId = IRControlApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = IRControlApplication.getInstance().getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Equals size * currentScale / 100 in pixels: size 16 at scale 150 gives 24.
     */
    public static float textSize(int size) {
        return (float) size * currentScale / 150.0f * 1.5f;
    }

    /**
     * Widths above 1200 all map to 480 except those above 2000, which get 640.
     */
    public static int pickSizeForWidth(int width) {
        if (width > 2000) {
            return 640;
        }
        else if (width > 1900) {
            return 480;
        }
        else if (width > 1200) {
            return 480;
        }
        else if (width > 800) {
            return 330;
        } else if (width > 600) {
            return 260;
        } else {
            return 180;
        }
    }

    public static int getScale() {
        return currentScale;
    }

    /**
     * Depends on the metrics stored by updateMetrics.
     */
    public static int dpToPx(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dp, metrics);
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Integer ratio of screen width to design width; callers must ensure width is non-zero.
     */
    private int scaleWidth(int sz) {
        return sz * screenWidth / width;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public ScreenLayout(int width, int height, int scale) {
        configure(width, height, scale);
    }

    /**
     * Before taking the ratio, both heights lose a reserved band of 70 units plus the status bar,
     * expressed in units via pc. Example: a 48 px bar at scale 150 gives pc = 32, so the screen
     * side is 1200 - 150 * 102 / 100 = 1047. A design height of 800 at sc 100 gives 698, so size
     * 100 becomes 150.
     */
    private int scaleHeight(int sz) {
        int pc = 100 * readStatusBarHeight() / ((currentScale != 0) ? currentScale : 100);
        int sc = (scale != 0) ? scale : currentScale;
        return sz * (screenHeight - currentScale * (70 + pc) / 100) / (height - (70 + pc) * sc / 100);
    }

    public static int getBaseScale() {
        return baseScale;
    }

    /**
     * A zero currentScale means updateMetrics has not run, so the size is returned unchanged; at
     * 150, 360 becomes 540.
     */
    public static int applyScale(int sz) {
        if (currentScale == 0)
            return sz;
        else
            return sz * currentScale / 100;
    }

    public static int scaleValue(int sz) {
        return applyScale(sz);
    }

    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    /**
     * Derives the scale from screen width over a reference width: 1920 over 1280 gives 150;
     * newScale must be non-zero.
     */
    public static void setScale(int newScale) {
        currentScale = 100 * screenWidth /newScale;
    }

    public static boolean isPortrait() {
        Configuration config = IRControlApplication.getInstance().getResources().getConfiguration();
        int rotation = config.orientation;
        return (rotation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Over 8 inches counts as large; the exclusive-or inverts the answer while the override is on.
     */
    public static boolean isLargeScreen() {
        return (diagonalInches > 8) ^ largeOverride;
    }

    /**
     * Keeps the base scale when it is larger, else moves the alternate a third of the way toward
     * it: base 150 and alt 210 give 190.
     */
    public static void selectScale() {
        if (baseScale > altScale)
            currentScale = baseScale;
        else
            currentScale = altScale - (altScale - baseScale) / 3;
    }

    public static void toggleLargeOverride() {
        largeOverride = !largeOverride;
    }

    /**
     * Same ratios as the integer scalers times 1.5, computed in float. In percent mode with a 90
     * percent column, scale 150 and a 1280x800 layout, column 70 gives 10 * 135 / 70 * 1.5, about
     * 28.9.
     */
    public float scaleFloat(int value) {
        if (percentMode) {
            return (float) value * ((isLargeScreen() ? 70 : 90) * currentScale / 100) / pickColumnWidth(height, width) * 1.5f;
        }
        else {
            if (noScale) {
                return 1.5f * value;
            }
            return (float) value * screenWidth / width * 1.5f;
        }
    }

    public void disableScaling() {
        scalingEnabled = false;
    }

    public void setNoScale(boolean noScale) {
        this.noScale = noScale;
    }

    /**
     * The scale is computed from the raw arguments, not the defaulted fields, so a zero width or
     * height gives 0 and falls back to the passed scale. A 1280x800 layout gives min(100, 100) =
     * 100.
     */
    public void configure(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        // Initial sizes
        if (this.width == 0)
            this.width = screenWidth;
        if (this.height == 0)
            this.height = screenHeight;
        this.scale = 100 * Math.max(width, height) / 1280;
        this.scale = Math.min(this.scale, 100* Math.min(width, height) / 800);
        if (this.scale == 0)
            this.scale = scale;
        if (height > 0 && width > 0) {
            int dy = screenHeight - scaleSize(height);
            int dx = screenWidth - scalePercent(width);
            int hRatio = 100 * dy / height;
            int wRatio = 100 * dx / width;
            boolean portrait = isPortrait();
        }
    }

    public int getHeight() {
        return height;
    }

    public void setPercentMode(boolean percentMode) {
        this.percentMode = percentMode;
    }

    public int getScaleValue() {
        return scale;
    }

    public int getWidth() {
        return width;
    }

    /**
     * In percent mode the size is multiplied by the column percentage of the current scale and
     * divided by the column width. A non-large screen at scale 150 gives 135, and a 1280x800
     * layout has column 70, so 10 becomes 19. Otherwise the size is height-scaled, capped by the
     * width-scaled result.
     */
    public int scalePercent(int sz) {
        if (sz == ViewGroup.LayoutParams.MATCH_PARENT || sz == ViewGroup.LayoutParams.WRAP_CONTENT || noScale) {
            return sz;
        }
        if (currentScale == 0)
            return sz;
        else if (percentMode) {
            // Multiply size by column percentage, then divide by column size
            sz =  sz * ((isLargeScreen() ? 70 : 90) * currentScale / 100) / pickColumnWidth(height, width);
        }
        else {
            // Scale the size to the screen height ...
            int scaledW = scaleHeight(sz);
            if (scalingEnabled) {
                // and screen width ...
                int scaledH = scaleWidth(sz);
                // and choose the smaller
                if (scaledW > scaledH)
                    scaledW = scaledH;
            }
            sz = scaledW;
        }
        return sz;
    }
}
