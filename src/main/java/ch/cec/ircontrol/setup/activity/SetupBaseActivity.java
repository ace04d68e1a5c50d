/*
 * Builds the common screen frame for setup activities. It has a header row with a title, an icon
 * that can spin and a help button, then a black tab strip, a content area below the header, and a
 * Back/Continue bar that is built on request. onCreate sizes the header from the screen class,
 * then calls the subclass hooks onSetupTabs and onSetupContent, in that order. Busy feedback runs
 * as ThreadPool background loops that post small UI tasks, and each loop ends when its shared
 * flag, wheelSpinning or rainbowRunning, turns false.
 */
package ch.cec.ircontrol.setup.activity;

import androidx.core.content.ContextCompat;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.editor.TabButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.ViewAnimator;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftToggleButton;

import static android.util.TypedValue.COMPLEX_UNIT_PX;
import static ch.cec.ircontrol.widget.ScreenLayout.applyScale;
import static ch.cec.ircontrol.widget.ScreenLayout.getScreenHeight;
import static ch.cec.ircontrol.widget.ScreenLayout.getScreenWidth;
import static ch.cec.ircontrol.widget.ScreenLayout.isLargeScreen;
import static ch.cec.ircontrol.widget.ScreenLayout.textSize;

/**
 * Subclasses supply the tabs and the content. Both hooks run inside onCreate, after the header
 * height and the top margins of the tab strip and content area are set, so those layouts are ready
 * when the hooks are called.
 */
@SuppressWarnings("deprecation")
public abstract class SetupBaseActivity extends AppCompatActivity {
    /**
     * Unscaled sizes. The _L and _S variants are mostly chosen by isLargeScreen(), and each use
     * goes through applyScale or textSize before it reaches a view.
     */
    private static final int ROW_HEIGHT_L = 70;
    private static final int ROW_HEIGHT_S = 90;
    private static final int HEADER_TEXT_L = 30;
    private static final int HEADER_TEXT_S = 45;
    private static final int ROW_TEXT = 20;
    private static final int ROW_TEXT_S = 30;
    private static final int ROW_ICON_WIDTH_L = 70;
    private static final int ROW_ICON_GAP_L = 25;
    private static final int ROW_ICON_OFFSET_L = 15;
    private static final int ROW_ICON_OFFSET_S = 0;
    private static final int ROW_ICON_HEIGHT_L = 55;
    private static final int BUTTONBAR_ICON_WIDTH_L = 60;
    private static final int BUTTONBAR_ICON_WIDTH_S = 75;
    private static final int BUTTONBAR_ICON_HEIGHT_L = 45;
    private static final int BUTTONBAR_ICON_HEIGHT_S = 60;
    private static final int BUTTONBAR_ICON_GAP_L = 25;
    private static final int BUTTONBAR_ICON_GAP_S = 32;
    private static final int BUTTONBAR_MARGIN_L = 15;
    private static final int BUTTONBAR_MARGIN_S = 30;
    /**
     * Tab strip from R.id.gridlayout. addTab and addBlankTab place their views here.
     */
    private RelativeLayout gridLayout;
    /**
     * Area below the header that holds subclass content, the button bar and the rainbow bar.
     */
    private RelativeLayout contentLayout;
    private TabButton backButton;
    private TabButton continueButton;
    private RelativeLayout buttonBar;
    private RelativeLayout titleLayout;
    /**
     * Icon created by addTitle and turned by RotateWheelTask. It is set to null once it is found
     * not visible, which also ends WheelRotatorTask's loop.
     */
    ImageView gearWheel;
    /**
     * Polled by the rotator thread on each pass. setWheelSpinning changes it.
     */
    boolean wheelSpinning = false;
    /**
     * Left margin for the next tab. It grows by each tab's width, so tabs line up left to right in
     * the order they are added.
     */
    private int tabOffset = 0;
    private IconButton helpButton;
    private int headerHeight;
    /**
     * Guards showButtons so the bar and its layout listener are created once.
     */
    private boolean buttonsCreated = false;
    /**
     * Set by setInteractive. While it is true, each layout change of the content area posts
     * setInteractive(false) again.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean inactive = false;
    /**
     * Bar created by startRainbow. A second start replaces this reference with a new view.
     */
    ImageView rainbowView;
    /**
     * Travel distance of the bar. Zero means not yet computed, and MoveRainbowTask fills it in on
     * its first run.
     */
    int rainbowOffset;
    boolean rainbowRunning;
    long rainbowStartTime;

    /**
     * Creates the bottom bar inside the content layout: Back at the left, a disabled filler in the
     * middle and Continue at the right, each as tall as the header. It reads the header height and
     * the content layout set in onCreate, so it must run after onCreate.
     */
    private void buildButtonBar() {
        int height = getHeaderHeight();
        RelativeLayout layout = getContentLayout();
        buttonBar = new RelativeLayout(layout.getContext());
        // Initial top offset, measured up from the screen bottom: two row heights plus the header
        // height, scaled. For a large screen that is 70*2 plus the header height. The listener
        // below repositions the bar once the real bounds are known.
        int margin = (isLargeScreen() ? ROW_HEIGHT_L : ROW_HEIGHT_S) * 2 + height;
        int offset = getScreenHeight() - applyScale(margin);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.setMargins(0, offset, 0, 0);
        buttonBar.setLayoutParams(params);
        layout.addView(buttonBar);
        final OnLayoutChangeListener listener = new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keep the button bar anchored to the bottom of the layout
                if (buttonBar != null) {
                    LayoutParams params = (LayoutParams) buttonBar.getLayoutParams();
                    // Moves the bar when its top margin sits above the spot one row height from
                    // the layout's bottom, or when the bar is shorter than one row. For example, a
                    // layout 1000 px high with a scaled row of 70 px puts the margin at 930.
                    if (params.topMargin < bottom - applyScale(isLargeScreen() ? ROW_HEIGHT_L : ROW_HEIGHT_S) - top ||
                            buttonBar.getHeight() < applyScale(isLargeScreen() ? ROW_HEIGHT_L : ROW_HEIGHT_S)) {
                        params.topMargin = bottom - applyScale(isLargeScreen() ? ROW_HEIGHT_L : ROW_HEIGHT_S) - top;
                        buttonBar.setLayoutParams(params);
                    }
                }
                // Posting to the UI thread makes the navigation change run outside this layout
                // callback, and it repeats on every relayout while inactive.
                if (inactive) {
                    ThreadPool.postToUiThread(new NoOpTask() {
                        @Override
                        public void run() {
                            setInteractive(false);
                        }
                    });
                }
            }
        };
        layout.addOnLayoutChangeListener(listener);

        // Buttons are 170 units wide on large screens and 250 otherwise, before scaling. Text size
        // is 20 or 30 units.
        int buttonWidth = applyScale(170);
        int buttonText = ROW_TEXT;
        if (!isLargeScreen()) {
            buttonWidth = applyScale(250);
            buttonText = ROW_TEXT_S;
        }

        backButton = new TabButton(buttonBar.getContext());
        backButton.setText("Back");
        backButton.setTextSize(COMPLEX_UNIT_PX, textSize(buttonText));
        backButton.setCompoundDrawablePadding(applyScale(isLargeScreen() ? BUTTONBAR_ICON_GAP_L : BUTTONBAR_ICON_GAP_S));
        backButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        backButton.setPadding( 0, 0, applyScale(isLargeScreen() ? BUTTONBAR_MARGIN_L : BUTTONBAR_MARGIN_S), 0);
        backButton.setButtonBarStyle(true);
        // Back arrow bounds are left 15, top 0, right 60, bottom 45 on large screens and 15, 0,
        // 75, 60 otherwise, all scaled. setCompoundDrawables draws with the drawable's own bounds,
        // so they must be set first.
        Drawable arrow = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.go_previous);
        if (isLargeScreen())
            arrow.setBounds(applyScale(ROW_ICON_OFFSET_L), applyScale(ROW_ICON_OFFSET_S), applyScale(BUTTONBAR_ICON_WIDTH_L), applyScale(BUTTONBAR_ICON_HEIGHT_L));
        else
            arrow.setBounds(applyScale(ROW_ICON_OFFSET_L), applyScale(ROW_ICON_OFFSET_S), applyScale(BUTTONBAR_ICON_WIDTH_S), applyScale(BUTTONBAR_ICON_HEIGHT_S));
        backButton.setCompoundDrawables(arrow, null, null, null);
        // Clearing the transformation method shows the label as written instead of in the button
        // theme's all-caps style.
        backButton.setTransformationMethod(null);
        backButton.setTextColor(Color.WHITE);
        LayoutParams backParams = new LayoutParams(buttonWidth, height);
        backParams.setMargins(applyScale(ROW_ICON_OFFSET_S), applyScale(ROW_ICON_OFFSET_S), 0,0);
        backButton.setLayoutParams(backParams);
        buttonBar.addView(backButton);

        // Disabled filler whose side margins equal one button width, so it covers the gap between
        // Back and Continue and the bar shows one continuous tab background.
        Button button = new Button(buttonBar.getContext());
        button.setBackgroundResource(R.drawable.tabbutton);
        LayoutParams params2 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params2.setMargins(buttonWidth, applyScale(ROW_ICON_OFFSET_S), buttonWidth, 0);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button.setLayoutParams(params2);
        button.setEnabled(false);
        buttonBar.addView(button);

        continueButton = new TabButton(buttonBar.getContext());
        continueButton.setText("Continue");
        continueButton.setTextSize(COMPLEX_UNIT_PX, textSize(buttonText));
        continueButton.setCompoundDrawablePadding(applyScale(isLargeScreen() ? BUTTONBAR_ICON_GAP_L : BUTTONBAR_ICON_GAP_S));
        continueButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        continueButton.setPadding(applyScale(isLargeScreen() ? BUTTONBAR_MARGIN_L : BUTTONBAR_MARGIN_S), 0 , 0, 0);
        continueButton.setButtonBarStyle(true);
        // setContinueLabel writes to continueButton, so it can only run after the button is
        // assigned above.
        setContinueLabel("Continue", R.drawable.go_next);
        continueButton.setTransformationMethod(null);
        continueButton.setTextColor(Color.WHITE);
        LayoutParams continueParams = new LayoutParams(buttonWidth, height);
        continueParams.setMargins(applyScale(ROW_ICON_OFFSET_S), applyScale(ROW_ICON_OFFSET_S), 0, 0);
        continueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        continueButton.setLayoutParams(continueParams);
        buttonBar.addView(continueButton);

        // The bar fades in over 1000 ms after all three children are added.
        ViewAnimator.fadeIn(getButtonBar(), 1000);
    }


    /**
     * Adds a toggle tab at the current tabOffset in the tab strip and then advances the offset:
     * after a first tab of width 200, a second starts at 200. width is used as given, unscaled,
     * while the height is the scaled row height. The icon appears only on large screens. The tab
     * starts unchecked, and setTabChecked later switches its style.
     */
    @SuppressWarnings("SameParameterValue")
    protected ShiftToggleButton addTab(String title, int icon, int width) {
        int text = isLargeScreen() ? 18: 26;
        int height = isLargeScreen() ? ROW_HEIGHT_L : ROW_HEIGHT_S;
        ShiftToggleButton button = new ShiftToggleButton(this);
        button.setLabel(title, text);
        if (isLargeScreen()) {
            Drawable arrow = ContextCompat.getDrawable(getApplicationContext(), icon);
            arrow.setBounds(applyScale(ROW_ICON_OFFSET_L), applyScale(ROW_ICON_OFFSET_S), applyScale(ROW_ICON_WIDTH_L), applyScale(ROW_ICON_HEIGHT_L));
            button.setCompoundDrawablePadding(applyScale(ROW_ICON_GAP_L));
            button.setCompoundDrawables(arrow, null, null, null);
            button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        button.setTransformationMethod(null);
        button.setBackgroundResource(R.drawable.tabbutton);
        button.setTextColor(NamedColors.defaultColor);
        LayoutParams params = new LayoutParams(width, applyScale(height));
        params.setMargins(tabOffset, applyScale(ROW_ICON_OFFSET_S), 0, 0);
        button.setLayoutParams(params);
        gridLayout.addView(button);
        button.setChecked(false);
        tabOffset += width;
        return button;
    }


    /**
     * Called from onCreate with the tab strip and the header height as the tab start. It runs
     * before the help button is added and before onSetupContent.
     */
    public abstract void onSetupTabs(RelativeLayout layout, int yTabStart);


    /**
     * Called last in onCreate with the content area, whose top margin already equals the header
     * height.
     */
    public abstract void onSetupContent(RelativeLayout layout);


    /**
     * A checked tab gets larger white text (20 or 30 units). An unchecked tab gets smaller text in
     * the default color (18 or 26 units), the same size addTab gives its label.
     */
    protected void setTabChecked(ShiftToggleButton button, boolean checked) {
        int text = isLargeScreen() ? 20 : 30;
        int textSmall = isLargeScreen() ? 18 : 26;
        button.setChecked(checked);
        if (checked) {
            button.setTextSize(COMPLEX_UNIT_PX, textSize(text));
            button.setTextColor(Color.WHITE);
        }
        else {
            button.setTextSize(COMPLEX_UNIT_PX, textSize(textSmall));
            button.setTextColor(NamedColors.defaultColor);
        }
    }


    /**
     * Replaces the Continue text and its right-hand icon. continueButton stays null until
     * showButtons builds the bar. The icon bounds run from -15 to 30 units on large screens and
     * from -15 to 45 otherwise, all scaled, so the icon reaches left of its slot toward the text.
     */
    protected void setContinueLabel(String label, int icon) {
        continueButton.setText(label);
        Drawable arrow = ContextCompat.getDrawable(IRControlApplication.getInstance(), icon);
        if (isLargeScreen())
            arrow.setBounds(applyScale(-ROW_ICON_OFFSET_L), applyScale(ROW_ICON_OFFSET_S), applyScale(30), applyScale(BUTTONBAR_ICON_HEIGHT_L));
        else
            arrow.setBounds(applyScale(-ROW_ICON_OFFSET_L), applyScale(ROW_ICON_OFFSET_S), applyScale(45), applyScale(BUTTONBAR_ICON_HEIGHT_S));
        continueButton.setCompoundDrawables(null, null, arrow, null);
    }


    /**
     * Shows or hides the navigation bar and records the state. Once the button bar exists, its
     * layout listener hides the bar again after each layout change while inactive.
     */
    @SuppressWarnings("WeakerAccess")
    public void setInteractive(boolean interactive) {
        SystemUiHelper.setNavigationVisible(this, interactive);
        inactive = !interactive;
    }


    /**
     * Adds the icon and then the title twice to the header: first a black copy, then a white copy
     * drawn over it. The black copy sits 6 units right and down on large screens, and 10 right and
     * 10 down otherwise, so the white text gets a drop shadow. The icon is kept in gearWheel for
     * setWheelSpinning, and a later call replaces that reference.
     */
    public void addTitle(String title, int icon) {
        gearWheel = new ImageView(this);
        gearWheel.setImageResource(icon);
        LayoutParams params;
        if (isLargeScreen())
            params = new RelativeLayout.LayoutParams(applyScale(53), applyScale(53));
        else
            params = new RelativeLayout.LayoutParams(applyScale(73), applyScale(73));
        params.topMargin = applyScale(10);
        params.leftMargin = applyScale(20);
        gearWheel.setLayoutParams(params);
        titleLayout.addView(gearWheel);

        TextView titleText0 = new TextView(this);
        titleText0.setText(title);
        titleText0.setTextColor(Color.BLACK);
        if (isLargeScreen()) {
            titleText0.setTextSize(COMPLEX_UNIT_PX, textSize(HEADER_TEXT_L));
            params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = applyScale(18);
            params.leftMargin = applyScale(96);
        }
        else {
            titleText0.setTextSize(COMPLEX_UNIT_PX, textSize(HEADER_TEXT_S));
            params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = applyScale(22);
            params.leftMargin = applyScale(120);
        }
        titleText0.setLayoutParams(params);
        titleLayout.addView(titleText0);

        TextView titletext = new TextView(this);
        titletext.setText(title);
        titletext.setTextColor(Color.WHITE);
        if (isLargeScreen()) {
            titletext.setTextSize(COMPLEX_UNIT_PX, textSize(HEADER_TEXT_L));
            params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = applyScale(12);
            params.leftMargin = applyScale(90);
        }
        else {
            titletext.setTextSize(COMPLEX_UNIT_PX, textSize(HEADER_TEXT_S));
            params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = applyScale(12);
            params.leftMargin = applyScale(110);
        }
        titletext.setLayoutParams(params);
        titleLayout.addView(titletext);
    }


    /**
     * Repeated calls with the same value return early, so each spin starts only one rotator thread
     * and one rainbow bar. Starting needs gearWheel from addTitle, because WheelRotatorTask reads
     * its rotation when it is constructed. Stopping clears the flags that both loops poll.
     */
    @SuppressWarnings("WeakerAccess")
    public void setWheelSpinning(boolean spinning) {
        if (wheelSpinning == spinning)
            return;
        wheelSpinning = spinning;
        if (spinning) {
            startRainbow();
            ThreadPool.execute(new WheelRotatorTask(this), "Wheel Rotator");
        }
        else
            stopRainbow();
    }


    /**
     * Subclasses override this to return a help page for the language code. A null result hides
     * the help button at creation, and a tap then does nothing.
     */
    public String getHelpUrl(String language) {
        return null;
    }


    /**
     * Fills the tab strip from the current tabOffset to the right edge with plain tab background.
     * tabOffset does not advance, so a tab added after it would overlap it.
     */
    protected void addBlankTab() {
        int height = isLargeScreen() ? ROW_HEIGHT_L : ROW_HEIGHT_S;
        RelativeLayout tab = new RelativeLayout(this);
        tab.setBackgroundResource(R.drawable.tabbutton);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, applyScale(height));
        params.setMargins(tabOffset, applyScale(ROW_ICON_OFFSET_S), 0, 0);
        tab.setLayoutParams(params);
        gridLayout.addView(tab);
    }


    public void addGearTitle(String title) {
        addTitle(title, R.drawable.gearwheel);
    }


    /**
     * Builds the bar on the first call only. getBackButton and getContinueButton return null until
     * then.
     */
    public void showButtons() {
        if (buttonsCreated)
            return;
        buttonsCreated = true;
        buildButtonBar();
    }


    public TabButton getBackButton() {
        return backButton;
    }


    /**
     * Stops spinning before finishing, so both background loops see their flags cleared and stop
     * posting UI tasks.
     */
    @Override
    public void finish() {
        setWheelSpinning(false);
        super.finish();
    }


    public RelativeLayout getContentLayout() {
        return contentLayout;
    }


    public TabButton getContinueButton() {
        return continueButton;
    }


    public RelativeLayout getGridLayout() {
        return gridLayout;
    }


    public int getHeaderHeight() {
        return headerHeight;
    }


    @SuppressWarnings("WeakerAccess")
    public RelativeLayout getButtonBar() {
        return buttonBar;
    }


    /**
     * Adds a bar half the screen wide and 3 px high at the top of the content area. It stays
     * invisible until ShowRainbowTask runs, then the loop starts moving it.
     */
    public void startRainbow() {
        final RelativeLayout layout = getContentLayout();
        int width = getScreenWidth() / 2;
        rainbowView = new ImageView(layout.getContext());
        rainbowView.setImageResource(R.drawable.rainbow_h);
        rainbowView.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams params = new LayoutParams(width, 3);
        params.setMargins(0, applyScale(0), 0, 0);
        rainbowView.setLayoutParams(params);
        layout.addView(rainbowView);
        rainbowView.setVisibility(View.INVISIBLE);
        rainbowRunning = true;
        ThreadPool.execute(new RainbowTask(this, width), "Rainbow Progress");
    }


    /**
     * Clears the loop flag first so RainbowTask stops posting moves, then hides the bar on the UI
     * thread. A move already queued may still run once before the hide.
     */
    public void stopRainbow() {
        rainbowRunning = false;
        if (rainbowView != null)
            ThreadPool.postToUiThread(new NoOpTask() {
                @Override
                public void run() {
                    if (rainbowView != null)
                        rainbowView.setVisibility(View.INVISIBLE);
                }
            });
    }


    /**
     * Order matters here: metrics are refreshed before any scaling, the header height is fixed
     * before the tab hook receives it, and the content hook runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        if (MainActivity.getInstance() == null) {
            // Without a running main activity, restart it.
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Refreshes the metrics behind applyScale, isLargeScreen and textSize. Every size computed
        // below depends on them.
        ScreenLayout.updateMetrics(this);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.BLACK);
        }

        titleLayout = findViewById(R.id.titlelayout);
        titleLayout.setScrollContainer(false);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, isLargeScreen() ? applyScale(ROW_HEIGHT_L) : applyScale(ROW_HEIGHT_S));
        titleLayout.setLayoutParams(params);
        titleLayout.setFocusable(true);
        titleLayout.setFocusableInTouchMode(true);

        gridLayout = findViewById(R.id.gridlayout);
        gridLayout.setBackgroundColor(Color.BLACK);
        LayoutParams layParams = (LayoutParams)gridLayout.getLayoutParams();
        // The header is one scaled row, 70 units on large screens and 90 otherwise. The tab strip
        // and the content area both start below it.
        headerHeight = isLargeScreen() ? applyScale(ROW_HEIGHT_L) : applyScale(ROW_HEIGHT_S);
        layParams.topMargin = headerHeight;

        contentLayout = findViewById(R.id.content);
        LayoutParams layParams2 = (LayoutParams)contentLayout.getLayoutParams();
        layParams2.topMargin = headerHeight;

        // A failure to color the navigation bar is logged and does not stop setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setNavigationBarColor(Color.DKGRAY);
            } catch (Exception ex) {
                Log.logThrowable("Error while setting Navigation color)", LogCategory.CONFIGURATION, ex);
            }
        }

        // Passes the content's top margin, which equals headerHeight, as the tab start.
        onSetupTabs(gridLayout, layParams2.topMargin);

        int helpSize = isLargeScreen() ? 50 : 60;
        helpButton = new IconButton(titleLayout.getContext());
        helpButton.setBackgroundResource(R.drawable.systemhelp);
        params = new LayoutParams(applyScale(helpSize), applyScale(helpSize));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int topMargin = applyScale(10);
        int rightMargin = isLargeScreen() ? applyScale(20) : applyScale(20);
        params.setMargins(0, topMargin, rightMargin,0);
        helpButton.setLayoutParams(params);
        // Visibility is decided once here, while the click handler asks for the URL again on each
        // tap.
        String url = getHelpUrl(IRControlApplication.getLanguageCode());
        if (url == null)
            helpButton.setVisibility(View.INVISIBLE);
        titleLayout.addView(helpButton);
        helpButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                String url = getHelpUrl(IRControlApplication.getLanguageCode());
                if (url != null) {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Opens the URL through the application's current activity rather than this
                    // instance.
                    IRControlApplication.getCurrentActivity().startActivity(browser);
                }
            }
        });

        onSetupContent(contentLayout);
    }


    /**
     * Background loop that shows the bar once, then posts a move every 50 ms until rainbowRunning
     * turns false. The static nested tasks reach activity state through the explicit reference
     * they hold.
     */
    static class RainbowTask extends NoOpTask {
        final SetupBaseActivity activity;
        final int rowWidth;

        RainbowTask(SetupBaseActivity activity, int rowWidth) {
            this.activity = activity;
            this.rowWidth = rowWidth;
        }

        @Override
        public void run() {
            ThreadPool.postToUiThread(new ShowRainbowTask(this));
            while (activity.rainbowRunning) {
                ThreadPool.postToUiThread(new MoveRainbowTask(this));
                ThreadPool.sleepQuietly(50);
            }
        }
    }


    static class ShowRainbowTask extends NoOpTask {
        final RainbowTask task;

        ShowRainbowTask(RainbowTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.activity.rainbowView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sets x from a time phase. The offset is bar width plus screen width, so as diff goes from 0
     * to 1999 the left edge moves from -rowWidth toward the right screen edge. For example, a 1080
     * screen with a 540 bar and diff 1000 gives offset 1620, pos 810 and x 270.
     */
    static class MoveRainbowTask extends NoOpTask {
        final RainbowTask task;

        MoveRainbowTask(RainbowTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (task.activity.rainbowOffset == 0)
                task.activity.rainbowOffset = task.rowWidth + getScreenWidth();

            // Slides the bar across the screen once every two seconds
            int diff = (int)((new Date().getTime() - task.activity.rainbowStartTime) % 2000);
            // Multiplying before dividing keeps the integer fraction from truncating to zero.
            int pos = task.activity.rainbowOffset * diff / 2000;
            task.activity.rainbowView.setX(pos - task.rowWidth);
        }
    }


    /**
     * Raises its own thread priority, records the start time, then posts a rotation every 20 ms
     * until spinning stops or gearWheel is cleared. startRotation is read at construction, so
     * turning resumes from the wheel's current angle.
     */
    static class WheelRotatorTask extends NoOpTask {
        final SetupBaseActivity activity;
        long startTime;
        float startRotation;

        WheelRotatorTask(SetupBaseActivity activity) {
            this.activity = activity;
            startRotation = activity.gearWheel.getRotation();
        }

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            startTime = new Date().getTime();
            while (activity.gearWheel != null && activity.wheelSpinning) {
                ThreadPool.sleepQuietly(20);
                ThreadPool.postToUiThread(new RotateWheelTask(this));
            }
        }
    }


    static class RotateWheelTask extends NoOpTask {
        final WheelRotatorTask task;

        RotateWheelTask(WheelRotatorTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (task.activity.gearWheel == null)
                return;
            // A wheel that is not visible is dropped instead of turned, which also ends
            // WheelRotatorTask's loop.
            if (task.activity.gearWheel.getVisibility() == View.VISIBLE) {
                // Turns the wheel counter-clockwise by 5 degrees every 50 ms
                long diff = new Date().getTime() - task.startTime;
                // With startRotation 0 and diff 230 ms, 230/50 = 4 steps give 20 degrees, so the
                // rotation is set to 340. The modulo keeps degrees below 360.
                int degrees = ((int) (task.startRotation + 5 * (diff / 50))) % 360;
                task.activity.gearWheel.setRotation(360 - degrees);
            }
            else
                task.activity.gearWheel = null;
        }
    }
}
