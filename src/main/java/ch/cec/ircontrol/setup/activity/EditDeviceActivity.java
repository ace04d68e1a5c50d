/*
 * Edits a gateway's settings together with its single device, where one exists or can be created.
 * setGateway picks that device: the only existing one, or a new instance when the gateway offers
 * exactly one device type; bulb gateways count only bulb devices. buildContent attaches the device
 * editor to a form that is never shown, then builds the base page. setupTargetPage embeds an
 * EditDevicePage for the gateway's own fields, with this activity's Ok button. onOk commits both,
 * names the device after the gateway and registers it only when it is new. setGateway has to run
 * before buildContent.
 */
package ch.cec.ircontrol.setup.activity;

import android.widget.Button;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetRegistry;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.mystrom.Bulb;
import ch.cec.ircontrol.mystrom.BulbDevice;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;

public class EditDeviceActivity extends EditTargetActivity {
	private BaseGateway2 gateway;
	private DataActivity dataActivity;
	protected EditDevicePage editPage;
	private Device2 device;

	@Override
	protected String getEditTitle() {
		return "Edit Device";
	}

	@Override
	protected void setupTargetPage() {
		if(editPage == null) {
			// The embedded page enables and disables this activity's Ok button instead of one of
			// its own.
			editPage = new EditDevicePage() {
				@Override
				public Button getOkButton() {
					return EditDeviceActivity.this.getOkButton();
				}
			};
			editPage.setGateway(gateway);
			editPage.setActivity(dataActivity);
		}
		// The page object is kept across calls, but its editor is rebuilt into the current content
		// layout each time.
		editPage.buildEditor(contentLayout);
	}

	public BaseGateway2 getGateway() {
		return gateway;
	}

	@Override
	public void buildContent(RelativeLayout pageLayout) {
		// The form's layout is not added to the page and has zero-width columns, so the device
		// editor has fields to work on without showing them.
		FormBuilder fb = new FormBuilder(new RelativeLayout(pageLayout.getContext()), 3);
		fb.setColumnWidths(new int[] { 0, 0, 0 });
		targetEditor.setGateway(gateway);
		targetEditor.attach(fb);
		targetEditor.reset();
		super.buildContent(pageLayout);
	}

	public void setGateway(BaseGateway2 gateway) {
		this.gateway = gateway;
		Device2[] deviceList = SetupDataManager.getInstance().getControlsByGateway(gateway.getId());
		// For bulb gateways only BulbDevice entries count; with two or more the method returns
		// early and leaves device and the editor unset.
		if(gateway instanceof Bulb) {
			Device2 bulbDevice = null;
			for(Device2 entry : deviceList) {
				if(entry instanceof BulbDevice) {
					if(bulbDevice != null) {
						// more than one bulb device found
						return;
					}
                    bulbDevice = entry;
				}
			}
			if(bulbDevice != null) {
				// use only the existing bulb device
				deviceList = new Device2[] { bulbDevice };
			} else{
				deviceList = new Device2[] {};
			}
		}

		// One device is edited; none leads to creation when exactly one type fits; any other
		// count, such as two existing devices, leaves device null.
		if(deviceList.length == 1) {
			device = deviceList[0];
			setTarget(device);
			targetEditor = device.createEditor();
			targetEditor.setEditState(EditMode.edit);
		} else if(deviceList.length == 0) {
			TargetRegistry.TargetInfo[] deviceTypes = SetupDataManager.getInstance().getDeviceTypes(gateway.getClass());
			if(deviceTypes.length == 1) {
				try {
					Class<Device2> targetClass = (Class<Device2>) deviceTypes[0].getType();
					device = targetClass.newInstance();
					device.setGateway(gateway.getId());
					// The new device belongs to this gateway and gets an ID made unique for it
					// before the editor is created.
					device.setId(SetupDataManager.ensureUniqueDeviceId(device, gateway.getId()));
					setTarget(device);
					targetEditor = device.createEditor();
					targetEditor.setEditState(EditMode.create);
					Log.logVerbose("Create single device for gateway " + gateway.getId() + " device ID = " + device.getId(), LogCategory.CONFIGURATION);
				} catch(Exception e) {
					Log.logThrowable("Error while creating device from type " + deviceTypes[0], LogCategory.CONFIGURATION, e);
				}
			}
		}
	}

	@Override
	public void setActivity(DataActivity context) {
		super.setActivity(context);
		this.dataActivity = context;
	}

	@Override
	public void onOk() {
		super.onOk();
		// The embedded page commits the gateway's own settings before the device is handled.
		editPage.onOk();
		// The device, if any, takes the gateway's name; it is added to setup data only when it was
		// newly created.
		if(device != null) {
			device.setName(gateway.getName());
			if(EditMode.create.equals(targetEditor.getEditState())) {
				SetupDataManager.getInstance().addControl(targetEditor.getModel());
			}
		}
	}
}
