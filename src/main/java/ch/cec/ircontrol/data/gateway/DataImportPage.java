/*
 * Runs a step-by-step import wizard over the contents of a ZipImport. buildContent turns the
 * importer's gateways, devices, images, pages, an optional license step and page menus into
 * InstallSteps, in that order, and shows the first one. Continue and Back slide steps in and out,
 * passing over steps whose isSkipped returns true. Each step's validation listener enables
 * Continue only while that step reports itself complete. On the last step, Continue calls
 * runInstallation, after a confirmation when the options step asks to delete all data; it saves
 * every step on a worker thread, links references between imported pages and then restarts the
 * current activity from the UI thread.
 */
package ch.cec.ircontrol.data.gateway;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.ccc.CccReporter;
import ch.cec.ircontrol.data.PageItem;
import ch.cec.ircontrol.data.WifiDirectManager;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.license.LicenseManager;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.activity.SetupPageBase;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

import java.util.ArrayList;

public class DataImportPage extends SetupPageBase {

	/**
	 * Wizard steps in display order; currentIndex indexes into this list and is shared by both
	 * button handlers and showStep.
	 */
	private ArrayList<InstallStep> steps = new ArrayList<>();
	private int currentIndex = 0;
	private ShiftButton previousButton;
	private ShiftButton nextButton;
	private TextView messageView;
	private RelativeLayout contentLayout;
	/**
	 * Set only when the delete-all confirmation is accepted. It makes runInstallation clear the
	 * existing setup first and remove Main.bak.xml afterward.
	 */
	private boolean deleteAllData = false;
	private ZipImport importer;

	public DataImportPage(ZipImport importer) {
		this.importer = importer;
		// Runs before buildContent reads getGateways, getDevices and the other item lists.
		this.importer.importAll();
	}

	private void runInstallation() {
		// Both buttons are disabled before the worker starts, so a second click cannot start
		// another run while this one is saving.
		if (previousButton != null) previousButton.setEnabled(false);
		if (nextButton != null) nextButton.setEnabled(false);
		getActivity().setWheelSpinning(true);
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void onError() {
				// The error text is set inside a task posted to the UI thread, because views may
				// only be changed there.
				ThreadPool.postToUiThread(new NoOpTask() {

					@Override
					public void run() {
						messageView.setText("Error while processing installation data");
						getActivity().setWheelSpinning(false);
					}

				});
			}

			@Override
			public void run() {
				CccReporter.reportEvent(importer.getZipFileName());
				Log.log("Process ipac import: " + importer.getZipFileName(), LogCategory.CONFIGURATION);
				if (deleteAllData) {
					// This must be checked before clearAll. The base configuration is installed in
					// place of the cleared data only when no imported page step has the name
					// "main".
					boolean hasMainPage = hasMainPageStep();
					SetupDataManager.getInstance().clearAll();
					if (!hasMainPage) {
						Activity currentActivity = IRControlApplication.getCurrentActivity();
						SetupDataManager.getInstance().installBaseConfiguration(currentActivity);
					}
				}
				ArrayList<PageWidget> widgets = new ArrayList<>();
				// Steps are saved in wizard order. PageWidgets with a page are collected so they can
				// be linked only after every step has been saved.
				for (InstallStep step : steps) {
					Log.log("Process Install Page " + step.getTitle(), LogCategory.CONFIGURATION);
					step.save();
					if (step instanceof PageWidget && ((PageWidget)step).getPage() != null) {
						widgets.add((PageWidget)step);
					}
				}
				// Every page widget, itself included, passes its id and file name to each page's
				// renameReferences. With three widgets that makes nine calls. The page's PAGE
				// section, if present, is then enabled.
				for (PageWidget w : widgets) {
					PageItem item = new PageItem(null, w.getPage());
					for (PageWidget w2 : widgets) {
						PageItem p2 = new PageItem(null, w2.getPage());
						item.renameReferences(p2, w2.getConfig().getAttribute("id"), w2.getPage().getFileName());
					}
					SetupPage page = item.getPage().getSection(PageType.PAGE);
					if (page != null) {
						page.getWidgetInfo().setEnabled(true);
					}
				}
				if (deleteAllData) {
					// The backup page is removed only after a delete-all import.
					SetupPage2 backup = SetupDataManager.getInstance().getSetup("Main.bak.xml");
					if (backup != null) {
						SetupDataManager.getInstance().removePage(backup);
					}
				}
				SetupDataManager.getInstance().saveIfNeeded();

				// Button and step references are dropped before the restart, so nothing from the
				// finished wizard is used again.
				if (previousButton != null) {
					previousButton.clear();
					previousButton = null;
				}
				if (nextButton != null) {
					nextButton.clear();
					nextButton = null;
				}
				steps.clear();
				widgets.clear();
				WifiDirectManager.getInstance().stop();
				// View removal, importer teardown and the restart are done on the UI thread. The
				// restart is posted through contentLayout, so it runs after the current UI task,
				// and the field can be nulled straight after posting.
				ThreadPool.postToUiThread(new NoOpTask() {

					@Override
					public void run() {
						contentLayout.removeAllViews();
						importer.destroy();
						importer = null;
						contentLayout.post(new Runnable() {

							@Override
							public void run() {
								IRControlApplication.getInstance().restartActivity(IRControlApplication.getCurrentActivity());
							}
						});
						contentLayout = null;
					}
				});
			}
		}, "Data Installer Process");
	}

	/**
	 * Returns true at the first PageWidget whose "name" attribute equals "main" exactly
	 * (case-sensitive). It returns false when no step matches or the list is empty.
	 */
	private boolean hasMainPageStep() {
		boolean found = false;
		for (InstallStep step : steps) {
			if (step instanceof PageWidget) {
				PageWidget pageWidget = (PageWidget) step;
				if ("main".equals(pageWidget.getConfig().getAttribute("name"))) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Back is disabled on index 0. The last index shows "Finish" with a check icon, and every
	 * other index shows "Continue". Continue starts disabled, but setValidationListener replays
	 * the step's stored state, so an already complete step enables it at once.
	 */
	private void showStep(int index) {
		if (index == 0) {
			previousButton.setEnabled(false);
		} else {
			previousButton.setEnabled(true);
		}
		int resId;
		String text;
		if (index == steps.size() - 1) {
			resId = R.drawable.checkicon;
			text = "Finish";
		} else {
			resId = R.drawable.go_next;
			text = "Continue";
		}
		setContinueButton(text, resId);
		nextButton.setEnabled(false);
		final InstallStep step = steps.get(index);
		step.setValidationListener(new FormBuilder.StateChangeListener() {

			@Override
			public void onStateChanged(Validator validator, boolean isValid) {
				nextButton.setEnabled(isValid);
			}
		});
		contentLayout.addView(step);
		// The navigation bar is brought to the front so that the newly added step does not cover
		// it.
		getActivity().getContentLayout().bringChildToFront(getNavigationBar());
	}

	@Override
	public void buildContent(final RelativeLayout contentLayout) {

		// On screens at most 720 wide, the scale base is set to 720.
		if (ScreenLayout.getScreenWidth() <= 720) {
			ScreenLayout.setScale(720);
		}
		addCancelButton();
		// Sleep mode forces sensor portrait; any other mode locks the current orientation.
		if (IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			lockOrientation();
		}
		showMessage("Data Import", R.drawable.import_data);
		setSystemNavigationVisible(false);
		showNavigationBar();
		this.contentLayout = contentLayout;
		// The order of these loops sets the wizard order. Gateway, device and page widgets fill
		// the parent with a scaled right margin of 10; image, license and option steps keep their
		// own layout params.
		for (ZipImport.Item item : importer.getGateways()) {
			GatewaySetupWidget pageWidget = new GatewaySetupWidget(contentLayout.getContext(), item);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.rightMargin = ScreenLayout.applyScale(10);
			pageWidget.setLayoutParams(params);
			pageWidget.buildView();
			steps.add(pageWidget);
		}
		for (ZipImport.Item item : importer.getDevices()) {
			HarmonyDeviceWidget pageWidget = new HarmonyDeviceWidget(contentLayout.getContext(), item);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.rightMargin = ScreenLayout.applyScale(10);
			pageWidget.setLayoutParams(params);
			pageWidget.buildView();
			steps.add(pageWidget);
		}
		for (ZipImport.Item item : importer.getImages()) {
			InstallStep imageImport = new PictureImport(contentLayout.getContext(), item);
			imageImport.buildView();
			steps.add(imageImport);
		}
		for (ZipImport.Item item : importer.getPages()) {
			PageWidget pageWidget = new PageWidget(contentLayout.getContext(), item);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.rightMargin = ScreenLayout.applyScale(10);
			pageWidget.setLayoutParams(params);
			pageWidget.buildView();
			steps.add(pageWidget);
		}
		// The license step is added only in sleep mode and only when no license is present.
		if (IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP && !LicenseManager.hasLicense()) {
			final IpacLicenseWidget licenseWidget = new IpacLicenseWidget(contentLayout.getContext());
			licenseWidget.buildView();
			steps.add(licenseWidget);
		}
		for (ZipImport.Item item : importer.getPageMenus()) {
			final InstallOptionsWidget optionsWidget = new InstallOptionsWidget(contentLayout.getContext(), item);
			optionsWidget.buildView();
			steps.add(optionsWidget);
		}
		nextButton = getContinueButton();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(120), ScreenLayout.applyScale(60));
		nextButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				// When not on the last step, onHide is called on the current step and its listener
				// is detached, so it can no longer toggle Continue. The step then slides left and
				// is removed when the animation ends.
				if (currentIndex != steps.size() - 1) {
					final InstallStep step = steps.get(currentIndex);
					step.onHide();
					step.setValidationListener(null);
					step.animate().translationX(-ScreenLayout.getScreenWidth()).setDuration(700).setListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							DataImportPage.this.contentLayout.removeView(step);
						}
					}).start();
					// advance past all steps that are marked to be skipped
					while (true) {
						// onShow is also called on steps that are passed over. The loop stops at
						// the first step whose isSkipped() returns false, or at the last step.
						currentIndex++;
						// Example: with steps 0 to 3, at index 0, and steps 1 and 2 skipped, the
						// index moves through 1, 2 and 3. onShow is called on all three, and
						// showStep(3) runs. The shown step starts one screen width to the right
						// and slides to x 0.
						final InstallStep next = steps.get(currentIndex);
						next.onShow();
						if (!next.isSkipped() || currentIndex == steps.size() - 1) {
							showStep(currentIndex);
							next.setX(ScreenLayout.getScreenWidth());
							next.animate().x(0).setDuration(700).setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									next.setPivotX(0);
								}
							}).start();
							break;
						}
					}
				} else {
					// Finish on the last step asks for confirmation only if that step is an
					// InstallOptionsWidget requesting deletion. deleteAllData is set only on Yes;
					// on No, nothing runs.
					final InstallStep step = steps.get(steps.size() - 1);
					if (step instanceof InstallOptionsWidget && ((InstallOptionsWidget)step).getDeleteAllData()) {
						Activity currentActivity = IRControlApplication.getCurrentActivity();
						YesNoDialog2 dialog = new YesNoDialog2(currentActivity) {

							@Override
							public void onYesClicked() {
								super.onYesClicked();
								deleteAllData = true;
								runInstallation();
							}
						};
						dialog.addMessage("Do you really want to delete all previously registered data?");
						dialog.setTitle("Delete All Data");
						dialog.show();
					} else {
						runInstallation();
					}
				}
			}
		});
		previousButton = getBackButton();
		previousButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				// Back slides the current step off to the right and removes it. Unlike Continue,
				// it calls neither onHide nor onShow. The loop stops at the first non-skipped step
				// or at index 0. Animating x to 0 brings that step back from the left, where the
				// forward slide moved it.
				final InstallStep step = steps.get(currentIndex);
				step.setValidationListener(null);
				step.animate().x(ScreenLayout.getScreenWidth()).setDuration(700).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						DataImportPage.this.contentLayout.removeView(step);
					}
				}).start();
				// go back past all steps that are marked to be skipped
				while (true) {
					currentIndex--;
					final InstallStep previous = steps.get(currentIndex);
					if (!previous.isSkipped() || currentIndex == 0) {
						showStep(currentIndex);
						previous.animate().x(0).setDuration(700).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								previous.setPivotX(0);
							}
						}).start();
						break;
					}
				}
			}
		});
		// This label sits 20 from the left and 120 above the bottom, in a 580 by 50 box (all
		// scaled). It is written only when runInstallation fails.
		messageView = new TextView(contentLayout.getContext());
		messageView.setTextColor(Color.BLACK);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(20));
		RelativeLayout.LayoutParams mp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(580), ScreenLayout.applyScale(50));
		mp.leftMargin = ScreenLayout.applyScale(20);
		mp.bottomMargin = ScreenLayout.applyScale(120);
		mp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		messageView.setLayoutParams(mp);
		contentLayout.addView(messageView);

		// currentIndex is 0 here on first build, so the first step is shown.
		showStep(currentIndex);
	}

}
