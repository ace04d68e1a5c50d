/*
 * Adds a new target under the gateway held in device. buildContent picks the candidate target
 * types: the types registered for the gateway class, sorted by name, and for an ItachGateway cut
 * down by its stored link type. When a class was preset or a single type remains, the target is
 * created at once. setupTargetPage then falls back to the plain edit page or builds a type combo
 * box. Choosing a type creates a fresh target and rebuilds its editor form in devicePanel, below
 * the combo. The OK button follows the form's validity. setDevice must be called before
 * buildContent, and setDeviceClass is optional.
 */
package ch.cec.ircontrol.setup.activity;

import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ToggleButton;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.device.TargetRegistry;
import ch.cec.ircontrol.device.TargetRegistry.TargetInfo;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.itach.ConnectorType;
import ch.cec.ircontrol.itach.GcItachTarget;
import ch.cec.ircontrol.itach.GcRelayTarget;
import ch.cec.ircontrol.itach.GcSensorTarget;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.itach.SerialTarget;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Arrays;
import java.util.Comparator;

public class AddTargetActivity extends EditTargetActivity {

	/**
	 * Type last chosen in the combo; while null the commands and directory toggles stay disabled.
	 */
	private TargetInfo selectedType;

	private RelativeLayout typePanel;
	/**
	 * Lays out the type row in typePanel first; configureDevice then points it at devicePanel for
	 * the editor fields.
	 */
	private FormBuilder wizard;
	/**
	 * Holds the editor of the chosen type, placed just below the type row; it is emptied on every
	 * type change.
	 */
	private RelativeLayout devicePanel;

  /**
   * Preset target class; when set, buildContent creates the target from it and no type choice is
   * offered.
   */
  private Class<? extends Device2> deviceClass;

	/**
	 * Candidate types, sorted by name; for an ItachGateway the list may be replaced by one or two
	 * types that fit its link type.
	 */
	private TargetInfo[] deviceTypes;

	private LockableScrollView typeContainer;

	@Override
	protected String getEditTitle() {
		return "Add Target";
	}
	
	@Override
	protected void setupTargetPage() {
		
		// With a single type or a preset class, the target was already made in buildContent, so
		// the plain edit page is enough.
		if (deviceTypes.length == 1 || deviceClass != null) {
			super.setupTargetPage();
			return;
		}

		
		typeContainer = new LockableScrollView(contentLayout.getContext());
		LayoutParams lp = new LayoutParams(ScreenLayout.applyScale(700), LayoutParams.MATCH_PARENT);
		lp.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(20), 0, 0);
		typeContainer.setLayoutParams(lp);
		
		contentLayout.addView(typeContainer);

		typePanel = new RelativeLayout(contentLayout.getContext());
		typeContainer.addView(typePanel);
		
		// The OK button's enabled state then follows the form's validity through the state
		// listeners below.
		addOkButton();

		
		// Three columns, widths set below: label, input and a narrow third column of 46 scaled
		// units.
		wizard = new FormBuilder(typePanel,3);
		wizard.setDarkTheme();
		wizard.setStateListener(new FormBuilder.StateChangeListener() {

			@Override
			public void onStateChanged(Validator validator, boolean valid) {
				getOkButton().setEnabled(valid);
			}
		});	
		
		if (ScreenLayout.isLargeScreen()) {
			wizard.setColumnWidths(new int[]{ScreenLayout.applyScale(175),
			        ScreenLayout.applyScale(350), ScreenLayout.applyScale(46)});
			wizard.setTextSize(ScreenLayout.textSize(20));
		}
		else {
			wizard.setColumnWidths(new int[]{ScreenLayout.applyScale(260),
			        ScreenLayout.applyScale(460), ScreenLayout.applyScale(46)});
			wizard.setTextSize(ScreenLayout.textSize(28));
			wizard.setItemHeight(ScreenLayout.applyScale(50));
		}

        wizard.addSimpleLabel("Target Type");

      
        ComboBox cb = wizard.addComboBoxInline();
        cb.setInput(deviceTypes);


        // Moving to the next row advances the form's current Y, which becomes the top margin of
        // devicePanel.
        wizard.nextRow();
		
		devicePanel = new RelativeLayout(wizard.getContainer().getContext());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.topMargin = wizard.getCurrentY();
		params.leftMargin = 0;
		devicePanel.setLayoutParams(params);
		wizard.getContainer().addView(devicePanel);
		// On first entry no type is chosen, so both toggles stay off until configureDevice enables
		// them for the target's abilities; otherwise the earlier choice is shown again and its
		// editor rebuilt.
		if (selectedType == null || getWorkingTarget() == null) {
			getCommandsToggle().setEnabled(false);
			getDirectoryToggle().setEnabled(false);
		} else {
			cb.setSelectedItem(selectedType);
			configureDevice(getWorkingTarget());
		}

		// Each choice makes a new instance through the no-argument constructor, gives it the
		// gateway id and a generated id, and drops the old editor so configureDevice creates one
		// for the new type. If creation fails, the error is logged and the previous target stays.
		cb.addSelectionListener(new ComboBox.SelectionListener() {
			@Override
			public void onSelectionChanged(Object item, int newUse) {

				try {

					selectedType = (TargetInfo) item;
					Device2 configurable = (Device2) selectedType.getType()
							.newInstance();
					configurable.setGateway(device.getId());
					 configurable.setId(SetupDataManager.makeTargetId(configurable));
					setTarget(configurable);
					targetEditor = null;
					devicePanel.removeAllViews();

					configureDevice(getWorkingTarget());
				} catch (Exception e) {
					Log.logThrowable("Error while creating device object",
							LogCategory.CONFIGURATION, e);
				}
			}

		});
	}


	@Override
	public void buildContent(RelativeLayout contentLayout) {
		this.contentLayout = contentLayout;
		deviceTypes = SetupDataManager.getInstance().getDeviceTypes(device.getClass());

		// With no registered type the error is logged and the method returns before the base
		// build, so no content is built.
		if (deviceTypes.length == 0) {
			Log.logThrowable("No DeviceType exists for Device "
					+ device.getClass().getName(), LogCategory.CONFIGURATION,
					null);
			return;
		}
		
		// String compareTo is case-sensitive, so names starting in upper case sort before those in
		// lower case.
		Arrays.sort(deviceTypes, new Comparator<TargetInfo>() {

			@Override
			public int compare(TargetInfo lhs, TargetInfo rhs) {
					return  lhs.getName().compareTo(rhs.getName());
					
			}
		});
		
		// The link type is read from the gateway held in DeviceStore under the same id. IR kinds
		// map to GcItachTarget, relay to GcRelayTarget, sensor kinds to GcSensorTarget and serial
		// to SerialTarget. Relay-with-sensor offers both relay and sensor types in the combo.
		if (device instanceof ItachGateway) {
			ItachGateway gw = DeviceStore.getInstance().getGateway(device.getId(),ItachGateway.class);
			if (gw != null && gw.getLinkType() != null)
				{
				Device2 dev = null;
					if (ConnectorType.IR.equals(gw.getLinkType()) || ConnectorType.IR_BLASTER.equals(gw.getLinkType())
							|| ConnectorType.IRTRIPORT.equals(gw.getLinkType()) || ConnectorType.IRTRIPORT_BLASTER.equals(gw.getLinkType())) {
						dev = new GcItachTarget();
						
						}
					else if (ConnectorType.RELAY.equals(gw.getLinkType())) {
						dev = new GcRelayTarget();
						}
					else if (ConnectorType.RELAYSENSOR.equals(gw.getLinkType())) {
						TargetInfo relTarget = TargetRegistry.getTargetInfo(GcRelayTarget.class);
						TargetInfo sensTarget =TargetRegistry.getTargetInfo(GcSensorTarget.class);
						deviceTypes = new TargetInfo[]{relTarget,sensTarget};
						}
					else if (ConnectorType.RELAYSENSOR.equals(gw.getLinkType())) {
						dev = new GcSensorTarget();
						}
					else if (ConnectorType.SENSOR.equals(gw.getLinkType()) || ConnectorType.SENSOR_NOTIFY.equals(gw.getLinkType())) {
						dev = new GcSensorTarget();
						}
					else if (ConnectorType.SERIAL.equals(gw.getLinkType())) {
						dev = new SerialTarget();
						}
					// The list shrinks to one type only if the chosen class is registered;
					// otherwise the full sorted list stays. For example, a SERIAL link leaves just
					// the SerialTarget info, so the single-type branch below creates it.
					if (dev != null) {
						TargetInfo info = TargetRegistry.getTargetInfo(dev.getClass());
						if (info != null) {
							deviceTypes = new TargetInfo[]{info};
						}
					}
				}
		
		}
		// A preset class takes priority over the type list.
		if (deviceClass != null) {
		try {
			Device2 configurable = deviceClass.newInstance();
			configurable.setGateway(device.getId());
			 configurable.setId(SetupDataManager.makeTargetId(configurable));
			setTarget(configurable);
		} catch (Exception e) {
			Log.logThrowable(
					"Error while creating device from type "
							+ deviceTypes[0].getName(),
					LogCategory.CONFIGURATION, e);
		}
			
		} else if (deviceTypes.length <= 1) {
			try {
				Device2 configurable = (Device2) deviceTypes[0].getType()
						.newInstance();
				configurable.setGateway(device.getId());
				 configurable.setId(SetupDataManager.makeTargetId(configurable));
				setTarget(configurable);
			} catch (Exception e) {
				Log.logThrowable(
						"Error while creating device from type "
								+ deviceTypes[0].getName(),
						LogCategory.CONFIGURATION, e);
			}
		}

		// The base build runs only after any target has been created above.
		super.buildContent(contentLayout);

	}

	private void configureDevice(Device2 device) {
		// An editor that already exists is kept; the selection listener clears it to force a new
		// one.
		if (targetEditor == null) {

			targetEditor = createEditor(device);
			targetEditor.setGateway(this.device);
		}
		if (targetEditor instanceof ValidityListenerAware) {
			((ValidityListenerAware)targetEditor).setValidityListener(this);
		}

		// the form continues in the device panel below the type selection
		wizard.setCurrentY(0);
		// The new editor fields go into devicePanel, starting at its top.
		wizard.setContainer(devicePanel);

		// The editor adds its fields to the form, reset() then fills them, and only after that
		// does the editor become the form's validator.
		targetEditor.attach(wizard);

		targetEditor.reset();

		wizard.setValidator(targetEditor);

		// This listener replaces the one set in setupTargetPage.
		wizard.setStateListener(new FormBuilder.StateChangeListener() {

			@Override
			public void onStateChanged(Validator validator, boolean valid) {
				getOkButton().setEnabled(valid);

			}
		});

		// Toggles are only ever enabled here, according to what the target supports.
		if (device.supportsLearning()) {
			getCommandsToggle().setEnabled(true);
		}

		if (device.isSendable()) {
			getDirectoryToggle().setEnabled(true);
		}
		wizard.refresh();
	}

	@Override
	protected TargetEditor createEditor(Device2 device) {
		// The editor comes from the target itself and is put in create mode, not edit mode.
		TargetEditor targetEditor = device.createEditor();
		targetEditor.setEditState(EditMode.create);
		if (targetEditor instanceof ValidityListenerAware) {
			((ValidityListenerAware)targetEditor).setValidityListener(this);
		}
		return targetEditor;
	}


	public void setDevice(BaseGateway2 device) {
		this.device = device;
	}

	public void setDeviceClass(Class<? extends Device2> type) {
		this.deviceClass = type;
	
	}

	@Override
	protected void onToggleSelected(ToggleButton btn) {
		super.onToggleSelected(btn);
		
	}

}
