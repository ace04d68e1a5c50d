/*
 * Builds the page for adding a device. A combo box lists the registered device types. Picking one
 * creates that gateway class, gives it an id and attaches its editor to a form inside a scroll
 * view. When the new gateway is secured and exactly one target type is registered for its class, a
 * target object is also created, and an embedded EditTargetActivity adds toggles whose selection
 * fades out the visible content and builds new content. The fields gateway, gatewayEditor, device
 * and targetPage are shared by these steps, and loadGateway replaces or clears them each time the
 * type changes. On Ok the editor is committed, any target is saved under the gateway, and the
 * gateway is reported.
 */
package ch.cec.ircontrol.setup.activity;

import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.ccc.CccReporter;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.device.TargetRegistry;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.DeviceRegistry;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.widget.ScreenLayout;

public class DeviceEditActivity extends SetupPageBase {

	/**
	 * Target object created by loadGateway for a secured gateway; stays null when no target page
	 * is built, and onOk then saves only the gateway.
	 */
	private Device2 device;
	/**
	 * Gateway instance of the type chosen in the combo box, created and given an id by
	 * loadGateway.
	 */
	private BaseGateway2 gateway;

	private FormBuilder form;
	private ComboBox typeSpinner;
	private EditItem gatewayEditor;
	/**
	 * Chosen type; together with a non-null gateway it lets a later buildContent reselect the type
	 * and restore the existing editor instead of creating a new gateway.
	 */
	private DeviceRegistry.DeviceType selectedGateway;

	/**
	 * The layout handed to buildContent; contentLayout is a child of it that onToggleSelected
	 * replaces on each toggle.
	 */
	private RelativeLayout rootLayout;
	private RelativeLayout contentLayout;

	private RelativeLayout deviceContainer;
	private LockableScrollView scrollView;
	private RelativeLayout formContainer;

	/**
	 * Embedded target page; non-null only after createTargetPage, and reset to null whenever
	 * another type is loaded.
	 */
	private EditTargetActivity targetPage;

	public DeviceEditActivity() {
		setTransition(DataActivity.Transition.up_right);
	}

	/**
	 * The anonymous subclass sends addButton and addToggleButton to this page, so the target
	 * page's toggles appear in this page's button bar. Its Ok button, toggle selection, title and
	 * setupTargetPage are empty, so this page keeps control of them.
	 */
	private void createTargetPage() {
		targetPage = new EditTargetActivity() {
			@Override
			public Button addButton(String label, int x, int y) {
				return DeviceEditActivity.this.addButton(label, x, y);
			}
			@Override
			public ToggleButton addToggleButton(String label, int x, int y) {
				return DeviceEditActivity.this.addToggleButton(label, x, y);
			}
			public void addOkButton(int x) {}
			public void selectToggle(ToggleButton toggle) {}
			public void setTitle(String title) {}
			
			@Override
			protected void setupTargetPage() {}
		};
		// The target page gets the new target, the gateway, and an editor in create mode that is
		// bound to that gateway before it builds its content.
		targetPage.setTarget(device);
		targetPage.device = gateway;
		targetPage.targetEditor = device.createEditor();
		targetPage.targetEditor.setEditState(EditMode.create);
		targetPage.targetEditor.setGateway(gateway);
		targetPage.setActivity(getActivity());
		// The page is given the activity first, then builds its content into the content layout.
		targetPage.buildContent(contentLayout);
		alignSpacer();
		// Marks the first toggle when the target page added any; with none, no toggle is marked.
		ToggleButton[] toggles = getToggleButtons();
		if(toggles.length > 0)
			highlightToggle(toggles[0]);
	}

	/**
	 * Buttons, the device rows and any previous target and device are cleared first, so switching
	 * type never leaves the old gateway's fields or toggles behind. The form is then pointed at
	 * deviceContainer so the gateway rows go below the type row.
	 */
	private void loadGateway() {
		clearButtons();
		deviceContainer.removeAllViews();
		targetPage = null;
		device = null;
		form.setContainer(deviceContainer);
		
		try {
			// The type's class is created with newInstance, which needs a public no-argument
			// constructor; a failed cast or construction is logged.
			selectedGateway = (DeviceRegistry.DeviceType) typeSpinner.getSelectedItem();
			gateway = (BaseGateway2) selectedGateway.getDeviceClass().newInstance();
			gateway.setId(SetupDataManager.makeGatewayId(gateway));
			
			gatewayEditor = gateway.getEditItem();
			gatewayEditor.setEditState(EditMode.create);
			gatewayEditor.attach(form);
			gatewayEditor.reset();
			// Editors that implement ButtonBuilderAware get this page so they can add their own
			// buttons.
			if(gatewayEditor instanceof ButtonBuilderAware)
				((ButtonBuilderAware) gatewayEditor).setButtonBuilder(this);
			// With the editor as validator, the form's state listener enables Ok only while the
			// gateway fields are valid.
			form.setValidator(gatewayEditor);
			form.refresh();
			alignSpacer();
		} catch (Exception e) {
			Log.logThrowable("Error while crating gateway", LogCategory.CONFIGURATION, e);
		}

		if(gateway.isSecured()) {
			// draw target page
			TargetRegistry.TargetInfo[] targets = SetupDataManager.getInstance().getDeviceTypes(gateway.getClass());
			// Only exactly one registered target type creates a device and target page; zero or
			// several leave both null.
			if(targets.length == 1) {
				try {
					device = (Device2) targets[0].getType().newInstance();
					createTargetPage();
				} catch (Exception e) {
					Log.logThrowable("Error while creating Device object", LogCategory.CONFIGURATION, e);
				}
			}
		}
	}
	
	/**
	 * Rebinds the existing gateway editor to the freshly built form without creating a new
	 * gateway, then rebuilds the target page, if any, into the new content layout.
	 */
	private void refreshGateway() {
		gatewayEditor.attach(form);
		gatewayEditor.reset();
		if(gatewayEditor instanceof ButtonBuilderAware)
			((ButtonBuilderAware) gatewayEditor).setButtonBuilder(this);
		form.setValidator(gatewayEditor);
		form.refresh();
		
		if(targetPage!=null)
			targetPage.buildContent(contentLayout);
	}

	/**
	 * Rebuilds the type selector and gateway form into the current contentLayout when the target
	 * toggle is chosen. Unlike buildContent it sets no title or Ok button, and it always rebinds
	 * gatewayEditor.
	 */
	private void buildTypeForm() {
		scrollView = new LockableScrollView(contentLayout.getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(700), RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(ScreenLayout.scaleValue(13), ScreenLayout.scaleValue(20), 0, 0);
		scrollView.setLayoutParams(params);
		contentLayout.addView(scrollView);
		
		formContainer = new RelativeLayout(contentLayout.getContext());
		scrollView.addView(formContainer);

		// Three columns, the last one narrow (46 scaled).
		form = new FormBuilder(formContainer, 3);
		form.setDarkTheme();

		form.setStateListener(new FormBuilder.StateChangeListener() {
			public void onStateChanged(Validator validator, boolean valid) {
				getOkButton().setEnabled(valid);
			}
		});
		
		// Large screens use 175/350/46 columns and text size 20; others use 260/460/46 and text
		// size 28.
		if(ScreenLayout.isLargeScreen()) {
			form.setColumnWidths(new int[]{ScreenLayout.scaleValue(175), ScreenLayout.scaleValue(350), ScreenLayout.scaleValue(46)});
			form.setTextSize(ScreenLayout.textSize(20));
		} else {
			form.setColumnWidths(new int[]{ScreenLayout.scaleValue(260), ScreenLayout.scaleValue(460), ScreenLayout.scaleValue(46)});
			form.setTextSize(ScreenLayout.textSize(28));
		}

		form.addSimpleLabel("Device Type");
		typeSpinner = form.addComboBoxInline();
		typeSpinner.setInput(DeviceRegistry.getDeviceTypes());
		
		// The earlier type is reselected before the listener is added, so restoring it cannot
		// trigger loadGateway through this listener.
		if(selectedGateway!=null && gateway!=null)
			typeSpinner.setSelectedItem(selectedGateway);
		typeSpinner.addSelectionListener(new ComboBox.SelectionListener() {
			public void onSelectionChanged(Object source, int index) {
				// Y goes back to 0 because the gateway rows are placed in deviceContainer, whose
				// own top margin already sits below the type row.
				form.setCurrentY(0);
				loadGateway();
			}
		});
		form.nextRow();
		
		deviceContainer = new RelativeLayout(formContainer.getContext());
		RelativeLayout.LayoutParams paramsFirst = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(700), RelativeLayout.LayoutParams.MATCH_PARENT);
		// The container's top margin is the form's Y after the type row, so the gateway fields
		// start just beneath it.
		paramsFirst.setMargins(0, form.getCurrentY(), 0, 0);
		deviceContainer.setLayoutParams(paramsFirst);
		formContainer.addView(deviceContainer);

		gatewayEditor.attach(form);
		gatewayEditor.reset();
		form.setValidator(gatewayEditor);
		form.refresh();
	}

	@Override
	protected void onHideContent() {
		super.onHideContent();
		if(gatewayEditor!=null)
			gatewayEditor.commit();
	}

	public BaseGateway2 getGateway() {
		return gateway;
	}

	@Override
	public String getHelpUrl(String currentLanguage) {
		if(gateway!=null)
			return DeviceRegistry.getManualUrl(gateway, currentLanguage);
		else {
			if("de".equals(currentLanguage))
				return "http://docs.vendor.example/handbuch/devices-targets";
			else
				return "http://docs.vendor.example/manual/devices-targets";
		}
	}

	@Override
	public void buildContent(RelativeLayout contentLayout) {
		rootLayout = contentLayout;
		this.contentLayout = new RelativeLayout(rootLayout.getContext());
		RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		this.contentLayout.setLayoutParams(lparam);
		rootLayout.addView(this.contentLayout);
		
		if(scrollView!=null)
			this.contentLayout.removeView(scrollView);
		
		scrollView = new LockableScrollView(this.contentLayout.getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(700), RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(ScreenLayout.scaleValue(13), ScreenLayout.scaleValue(20), 0, 0);
		scrollView.setLayoutParams(params);
		this.contentLayout.addView(scrollView);
		
		formContainer = new RelativeLayout(this.contentLayout.getContext());
		scrollView.addView(formContainer);
		
		setTitle("Add Device");
		addOkButton();
		
		form = new FormBuilder(formContainer, 3);
		form.setDarkTheme();
		
		form.setStateListener(new FormBuilder.StateChangeListener() {
			public void onStateChanged(Validator validator, boolean valid) {
				getOkButton().setEnabled(valid);
			}
		});
		
		if(ScreenLayout.isLargeScreen()) {
			form.setColumnWidths(new int[]{ScreenLayout.scaleValue(175), ScreenLayout.scaleValue(350), ScreenLayout.scaleValue(46)});
			form.setTextSize(ScreenLayout.textSize(20));
		} else {
			form.setColumnWidths(new int[]{ScreenLayout.scaleValue(260), ScreenLayout.scaleValue(460), ScreenLayout.scaleValue(46)});
			form.setTextSize(ScreenLayout.textSize(28));
		}

		form.addSimpleLabel("Device Type");
		typeSpinner = form.addComboBoxInline();
		typeSpinner.setInput(DeviceRegistry.getDeviceTypes());
		
		if(selectedGateway!=null && gateway!=null)
			typeSpinner.setSelectedItem(selectedGateway);
		typeSpinner.addSelectionListener(new ComboBox.SelectionListener() {
			public void onSelectionChanged(Object source, int index) {
				form.setCurrentY(0);
				loadGateway();
			}
		});
		form.nextRow();
		
		deviceContainer = new RelativeLayout(formContainer.getContext());
		RelativeLayout.LayoutParams paramsFirst = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(700), RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsFirst.setMargins(0, form.getCurrentY(), 0, 0);
		deviceContainer.setLayoutParams(paramsFirst);
		formContainer.addView(deviceContainer);

		// When the page is built again after a type was chosen, the same gateway editor and target
		// page are restored rather than a new gateway being created.
		if(selectedGateway!=null && gateway!=null)
			refreshGateway();
	}
	
	@Override
	protected void onToggleSelected(ToggleButton toggle) {
		// The gateway editor is committed before its form is torn down, so values typed so far
		// survive the switch.
		gatewayEditor.commit();
		TargetEditor targetEditor = targetPage.targetEditor;

		// fade out old content
		if(contentLayout!=null) {

			// The old layout fades from opaque to transparent over 600 ms. Its removal from
			// rootLayout runs in a Runnable posted with postOnAnimation, not right away.
			final RelativeLayout previous = contentLayout;
			final AlphaAnimation hideAnimation = new AlphaAnimation(1f, 0f);
			hideAnimation.setDuration(600);
			previous.setAnimation(hideAnimation);
			previous.animate();
			previous.postOnAnimation(new Runnable() {
				@Override
				public void run() {
					rootLayout.removeView(previous);
				}
			});
		}

		// add fade in
		contentLayout = new RelativeLayout(rootLayout.getContext());
		RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		contentLayout.setLayoutParams(lparam);
		rootLayout.addView(contentLayout);

		final AlphaAnimation showAnimation = new AlphaAnimation(0f, 1f);
		showAnimation.setDuration(600);
		contentLayout.setAnimation(showAnimation);
		contentLayout.animate();

		// The target toggle shows the type and gateway form again, the commands toggle shows the
		// command page, and the directory toggle shows the mapping and channel pages.
		if(toggle==targetPage.getTargetToggle()) {
			buildTypeForm();
		}
		
		if(toggle==targetPage.getCommandsToggle()) {
			// The target page is handed the new layout so its page builders draw into it.
			targetPage.contentLayout = contentLayout;
			targetPage.setupCommandPage();
		}
		
		if(toggle==targetPage.getDirectoryToggle()) {
			targetPage.contentLayout = contentLayout;
			targetPage.setupMappingPage();
			targetPage.setupChannelPage();
		}
	}
	
	public void onOk() {
		gatewayEditor.commit();
		setTransition(DataActivity.Transition.right_left);
		// The page below this one is fetched before swapTop and finished after the device is
		// saved, just before the base class completes Ok.
		DataActivity previous = DataActivity.getPrevious();
		DataActivity.swapTop();
		if(targetPage!=null) {
			// The working target's values are copied into device, which is linked to the gateway
			// and given an id unique for that gateway id before it is marked dirty and added.
			targetPage.getWorkingTarget().copyTo(device);
			device.setGateway(gateway.getId());
			device.setId(SetupDataManager.ensureUniqueDeviceId(device, gateway.getId()));
			device.markDirty();
			SetupDataManager.getInstance().addControl(device);
			SetupDataManager.getInstance().addPendingFlag(2);
		}
		CccReporter.reportDevice(gateway);
		previous.finish();
		super.onOk();
	}

}
