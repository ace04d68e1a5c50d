/*
 * Base view for one import wizard step. buildView wraps a scroll view around an inner layout,
 * which subclasses fill in attachContent. buildLayout writes the item's "title" and "text"
 * attributes onto that layout with a two-column FormBuilder and returns the y position below them.
 * Completion state reaches the wizard through setComplete and setValidationListener, while onShow,
 * onHide, save and isSkipped are the hooks the wizard calls.
 */
package ch.cec.ircontrol.data.gateway;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.setup.activity.SystemUiHelper;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

public abstract class InstallStep extends RelativeLayout {

	private ZipImport.Item config;
	private RelativeLayout contentLayout;
	private FormBuilder.StateChangeListener validationListener;
	/**
	 * Kept even while no listener is attached, so that setValidationListener can replay it later.
	 */
	private boolean complete = false;

	public InstallStep(Context context, ZipImport.Item config) {
		super(context);
		this.config = config;
	}

	/**
	 * String.split drops trailing empty strings, so "a\n" counts as 1 line and "a\n\nb" as 3. An
	 * empty string counts as 1.
	 */
	private int countLines(String text) {
		String[] lines = text.split("[\n]");
		return lines.length;
	}

	protected int buildLayout() {

		// Uses the inner layout, which buildView assigns just before attachContent. Call this from
		// attachContent or later.
		FormBuilder formBuilder = new FormBuilder(contentLayout, 2);
		formBuilder.setDarkTheme();
		formBuilder.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		if (ScreenLayout.isLargeScreen()) {
			formBuilder.setColumnWidths(new int[] {ScreenLayout.applyScale(700), ScreenLayout.applyScale(1)});
		} else {
			formBuilder.setColumnWidths(new int[] {ScreenLayout.applyScale(ScreenLayout.isPortrait() ? 720 : 1170), ScreenLayout.applyScale(1)});
		}
		String title = getTitle();
		if (!StringUtils.isEmpty(title)) {
			formBuilder.addVerticalSpace(10);
			formBuilder.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 26 : 36));
			formBuilder.setMarginLeft(ScreenLayout.applyScale(20));
			formBuilder.addSimpleLabel(title);
			formBuilder.nextRow();
			// The negative space pulls the text row up toward the title.
			formBuilder.addVerticalSpace(-ScreenLayout.applyScale(10));
		}
		String text = getText();
		if (!StringUtils.isEmpty(text)) {
			formBuilder.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
			TextView infoLabel = formBuilder.addSimpleLabel(text);
			// Text of at most 150 characters on large screens (120 otherwise) and at most two
			// lines gets a two-line label. For example, 100 characters with one newline stays
			// short. Longer text gets five lines plus extra space: 80 scaled in portrait, 50 in
			// landscape.
			if (text.length() <= (ScreenLayout.isLargeScreen() ? 150 : 120) && countLines(text) <= 2) {
				infoLabel.setMaxLines(2);
				infoLabel.getLayoutParams().height = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 60 : 80);
			} else {
				infoLabel.setMaxLines(5);
				int offset;
				if (ScreenLayout.isPortrait()) {
					infoLabel.getLayoutParams().height = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 120 : 190);
					offset = ScreenLayout.applyScale(80);
				} else {
					infoLabel.getLayoutParams().height = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 110 : 120);
					offset = ScreenLayout.applyScale(50);
				}
				formBuilder.addVerticalSpace(offset);
			}
			formBuilder.nextRow();
		}
		// Subclasses use this y value to place their own controls below the title and text.
		return formBuilder.getCurrentY();
	}

	public abstract void attachContent(RelativeLayout cl);

	public void buildView() {
		ScrollView scrollView = new LockableScrollView(getContext());
		scrollView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(scrollView);
		contentLayout = new RelativeLayout(scrollView.getContext());
		scrollView.addView(contentLayout);
		attachContent(contentLayout);
		scrollView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Whenever the scroll view's bottom grows, the system navigation is hidden again.
				// This is done in a task posted to the UI thread.
				if (oldBottom < bottom) {
					ThreadPool.postToUiThread(new NoOpTask() {
						
						@Override
						public void run() {
							Activity currentActivity = IRControlApplication.getCurrentActivity();
							SystemUiHelper.setNavigationVisible(currentActivity, false);
						}
					});
				}
			}
		});
	}

	public void onShow() {
	}

	public void onHide() {
	}
	
	public abstract void save();

	/**
	 * Returns the item's skip flag. The wizard passes over steps that return true here.
	 */
	public boolean isSkipped() {
		return config.isSkip();
	}

	public ZipImport.Item getConfig() {
		return config;
	}

	protected String getText() {
		return config.getAttribute("text");
	}

	protected String getTitle() {
		return config.getAttribute("title");
	}

	public void setComplete(boolean complete) {
		if (validationListener != null) {
			// The listener is told before the field changes and always receives a null validator.
			validationListener.onStateChanged(null, complete);
		}
		this.complete = complete;
	}

	public void setValidationListener(FormBuilder.StateChangeListener validationListener) {
		this.validationListener = validationListener;
		// Attaching a listener immediately replays the stored state; a null listener only
		// detaches.
		if (this.validationListener != null) {
			setComplete(complete);
		}
	}
}
