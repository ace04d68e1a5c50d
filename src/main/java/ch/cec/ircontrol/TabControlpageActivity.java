/*
 * Hosts a control page built from its page file. onCreate inflates the frame, wires the two drawer
 * buttons and the pager listener, and builds the page named by the intent when there is one.
 * showPage swaps the PageBuilder. It passes the page's appearance settings through applySetting
 * first, then renders the header, the context menu, the page and every tab into RelativeLayouts
 * collected in pages, which both the pager adapter and the dot indicator read. The controller is
 * registered on the EventBus after building. It is unregistered and destroyed on the next showPage
 * or in onDestroy, and it is resumed and paused together with the activity.
 */
package ch.cec.ircontrol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.setup.SetupMenu;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.ControlledViewPager;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;

/**
 * Shows a control page: its header in the title bar, its context menu in the START drawer, the
 * setup menu in the END drawer, and the page with its tab pages in a pager with a page indicator.
 * PageAction starts it with the page file in the extra "ControlFile".
 */
public class TabControlpageActivity extends AppCompatActivity implements PageView {

	/**
	 * The builder of the shown page; it is null until showPage runs, which is why the lifecycle
	 * methods check it.
	 */
	protected PageBuilder controller;
	protected DrawerLayout drawer;
	protected RelativeLayout mainLayout;
	protected RelativeLayout titleLayout;
	protected RelativeLayout contextLayout;
	private ControlledViewPager pager;
	private LinearLayout pageIndicator;
	private ImageButton setupButton;
	private ImageButton menuButton;
	/**
	 * Layouts in pager order: index 0 is the page and index i + 1 is tab i. The adapter reads this
	 * list live, and showPage fills it completely before the new adapter is set.
	 */
	private final ArrayList<RelativeLayout> pages = new ArrayList<RelativeLayout>();
	/**
	 * Set by a widget with its own levels; while it is not null it takes every back press.
	 */
	private View.OnClickListener backClickListener;
	/**
	 * Indicator colours and visibility, changed through applySetting and read by showIndicator on
	 * every redraw.
	 */
	private int indicatorOnColor = Color.WHITE;
	private int indicatorOffColor = Color.GRAY;
	private boolean indicatorVisible = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Done before showPage below, which is the first point where pages are built.
		ScreenLayout.updateMetrics(this);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		mainLayout = (RelativeLayout) findViewById(R.id.maincontent);
		titleLayout = (RelativeLayout) findViewById(R.id.titlelayout);
		contextLayout = (RelativeLayout) findViewById(R.id.contextlayout);
		pager = (ControlledViewPager) findViewById(R.id.pager);
		pageIndicator = (LinearLayout) findViewById(R.id.pageindicator);
		setupButton = (ImageButton) findViewById(R.id.setupbutton);
		menuButton = (ImageButton) findViewById(R.id.menubutton);
		// The SetupMenu fills the setup layout of the END drawer; no reference to it is kept here.
		new SetupMenu(this, drawer, (RelativeLayout) findViewById(R.id.setuplayout));
		setupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawer.openDrawer(Gravity.END);
			}
		});
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawer.openDrawer(Gravity.START);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Redraws all dots so that the selected page's dot takes the on colour.
				showIndicator();
			}
		});
		// Without the extra nothing is built here; MainActivity builds its page later through
		// showPage.
		String file = (String) getIntent().getSerializableExtra("ControlFile");
		if (file != null) {
			showPage(file);
		}
	}

	/**
	 * Builds the page file: header, context menu, the page and each of its tabs (layout index 0
	 * is the page, 1.. its tabs), and applies the page's settings before the widgets are built.
	 */
	protected void showPage(String file) {
		// The old builder is detached from the event bus and destroyed first, so it gets no events
		// for a page that is being replaced.
		if (controller != null) {
			EventBus.removeListener(controller);
			controller.destroy();
		}
		// Cleared before any addPageLayout call, so that layout index 0 is again the new page.
		pages.clear();
		controller = new PageBuilder(file);
		controller.setRenderer(new Loader(Loader.Mode.MAIN));
		controller.loadContext();
		// Settings come before rendering, because the screen distortion setting changes the
		// controller's scaling, which only affects widgets built afterwards; the controller is
		// already set, so that branch can reach it.
		applyPageSettings(controller.getFragmentConfig(PageType.PAGE));
		controller.renderFragment(PageType.HEADER, titleLayout);
		// Only the context layout is cleared here; the header is rendered into titleLayout as it
		// stands.
		contextLayout.removeAllViews();
		controller.renderFragment(PageType.CONTEXT, contextLayout);
		controller.setLayout(0, addPageLayout());
		controller.build(controller.getScreenMetrics(), controller.getLayout(0));
		controller.loadTabs();
		String[] tabs = controller.getTabFiles();
		// Tab i gets layout index i + 1; with two tab files, pages holds three layouts, 0 for the
		// page and 1 and 2 for the tabs. Each tab builds with its own screen metrics into the
		// layout that the main controller keeps.
		for (int i = 0; i < tabs.length; i++) {
			PageBuilder tab = new PageBuilder(tabs[i]);
			tab.setRenderer(new Loader(Loader.Mode.MAIN));
			controller.putSubPage(i, tab);
			controller.setLayout(i + 1, addPageLayout());
			tab.build(tab.getScreenMetrics(), controller.getLayout(i + 1));
		}
		// A new adapter is set for each page file. It hands out the same RelativeLayout objects
		// stored in pages, so a layout is added to and removed from the pager but never rebuilt.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself, so identity decides the match.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Drawn after the pages exist, since the indicator depends on the page count.
		showIndicator();
		// Registered only after everything is built, so events never reach a half-built page.
		EventBus.addListener(controller);
	}

	private RelativeLayout addPageLayout() {
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pages.add(layout);
		return layout;
	}

	private void applyPageSettings(BackgroundWidget page) {
		// Bitmaps and colours are applied only when the page sets them, otherwise the current
		// button image or colour is kept; the visibility flags are always applied.
		if (StringUtils.isNotEmpty(page.getSetupButton())) {
			applySetting("setupbutton.bitmap", page.getSetupButton());
		}
		applySetting("setupbutton.visible", Boolean.toString(page.isSetupButtonVisible()));
		if (StringUtils.isNotEmpty(page.getMenuButton())) {
			applySetting("menubutton.bitmap", page.getMenuButton());
		}
		applySetting("menubutton.visible", Boolean.toString(page.isMenuButtonVisible()));
		if (StringUtils.isNotEmpty(page.getPageIndicatorOnColor())) {
			applySetting("pageindicator.on.color", page.getPageIndicatorOnColor());
		}
		if (StringUtils.isNotEmpty(page.getPageIndicatorOffColor())) {
			applySetting("pageindicator.off.color", page.getPageIndicatorOffColor());
		}
		applySetting("pageindicator.visible", Boolean.toString(page.isPageIndicatorVisible()));
		if (StringUtils.isNotEmpty(page.getNavigationColor())) {
			applySetting("navigation.color", page.getNavigationColor());
		}
		applySetting("navigation.visible", Boolean.toString(page.isNavigationVisible()));
		applySetting("screenndistortion", Boolean.toString(page.isScreenDistortion()));
	}

	/**
	 * Applies one of the page's appearance settings (BackgroundWidget forwards the editor's
	 * changes here). Bitmaps are picture paths in the files folder; colours are #RRGGBB texts.
	 */
	public void applySetting(String name, String value) {
		// A name that matches none of the branches is ignored.
		if ("setupbutton.bitmap".equals(name)) {
			setButtonBitmap(setupButton, value);
		} else if ("setupbutton.visible".equals(name)) {
			// Only the exact text "false" hides the button; any other value, including null, shows
			// it.
			setupButton.setVisibility("false".equals(value) ? View.GONE : View.VISIBLE);
		} else if ("menubutton.bitmap".equals(name)) {
			setButtonBitmap(menuButton, value);
		} else if ("menubutton.visible".equals(name)) {
			menuButton.setVisibility("false".equals(value) ? View.GONE : View.VISIBLE);
		} else if ("pageindicator.on.color".equals(name)) {
			// Color.parseColor throws IllegalArgumentException for a text that is neither #RRGGBB,
			// #AARRGGBB nor a supported colour name.
			indicatorOnColor = Color.parseColor(value);
			showIndicator();
		} else if ("pageindicator.off.color".equals(name)) {
			indicatorOffColor = Color.parseColor(value);
			showIndicator();
		} else if ("pageindicator.visible".equals(name)) {
			indicatorVisible = !"false".equals(value);
			showIndicator();
		} else if ("navigation.color".equals(name)) {
			getWindow().setNavigationBarColor(Color.parseColor(value));
		} else if ("navigation.visible".equals(name)) {
			View decor = getWindow().getDecorView();
			// "false" adds the hide-navigation and sticky-immersive flags to the current ones; any
			// other value clears only those two flags and keeps the rest.
			int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decor.setSystemUiVisibility("false".equals(value) ? decor.getSystemUiVisibility() | flags
					: decor.getSystemUiVisibility() & ~flags);
		} else if ("screenndistortion".equals(name)) {
			// Without the distortion correction each size follows one screen axis only; with it
			// the smaller of the width and height scaling is used. It holds for widgets built
			// after this call.
			if (!"true".equals(value) && controller != null) {
				// No branch turns scaling back on; the value true leaves the metrics as they are.
				controller.getScreenMetrics().disableScaling();
			}
		}
	}

	private void setButtonBitmap(ImageButton button, String picture) {
		// decodeFile returns null for a missing or unreadable picture, and the button then keeps
		// the image it already has.
		Bitmap bitmap = BitmapFactory.decodeFile(IRControlApplication.getFilePath(picture));
		if (bitmap != null) {
			button.setImageBitmap(bitmap);
		}
	}

	/** One dot per page while the page has tabs; the shown page's dot has the "on" colour. */
	private void showIndicator() {
		pageIndicator.removeAllViews();
		// With a single page (no tabs) no dots are drawn; the old views are removed first so that
		// a hidden indicator leaves nothing behind.
		if (!indicatorVisible || pages.size() < 2) {
			return;
		}
		// Example: if applyScale(12) gives 18, each dot is 18 px with 9 px margins on every side,
		// so a page with three tabs takes 4 × 36 = 144 px across.
		int size = ScreenLayout.applyScale(12);
		for (int i = 0; i < pages.size(); i++) {
			View dot = new View(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(size / 2, size / 2, size / 2, size / 2);
			dot.setLayoutParams(lp);
			dot.setBackgroundColor(i == pager.getCurrentItem() ? indicatorOnColor : indicatorOffColor);
			pageIndicator.addView(dot);
		}
	}

	@Override
	public View getView() {
		return mainLayout;
	}

	@Override
	public void setBackClickListener(View.OnClickListener listener) {
		backClickListener = listener;
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
	}

	@Override
	public PageBuilder getController() {
		return controller;
	}

	@Override
	public boolean isPageAvailable(String pageName) {
		// A page counts as available when DeviceStore has a setup under that name.
		return DeviceStore.getInstance().getSetup(pageName) != null;
	}

	@Override
	public void onBackPressed() {
		// A widget that shows its own levels (a browser) takes the back key first; a page
		// that locks the app exit keeps it.
		if (backClickListener != null) {
			// The listener receives mainLayout as the clicked view.
			backClickListener.onClick(mainLayout);
		} else if (drawer.isDrawerOpen(Gravity.START) || drawer.isDrawerOpen(Gravity.END)) {
			drawer.closeDrawers();
		} else if (controller == null || !controller.isAppExitLocked()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controller != null) {
			// Fragments of the shown page follow the activity's resume and pause.
			controller.resumeFragments();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (controller != null) {
			controller.pauseFragments();
		}
	}

	@Override
	protected void onDestroy() {
		// Same teardown as in showPage, so the last page's builder also leaves the event bus.
		if (controller != null) {
			EventBus.removeListener(controller);
			controller.destroy();
		}
		super.onDestroy();
	}
}
