/*
 * Edits a Bluesound system gateway. On top of the general settings from the superclass, it adds an
 * image-cache clear button when cached files exist, and a panel listing the system's member
 * devices. The panel works on a local adapter that reset fills with clone() results of the
 * configured gateways. The add/edit dialog and the network discovery wizard change that adapter,
 * and deletions are only recorded in removedDevices. commit then applies the removals to
 * SetupDataManager and to the system's device id list, and after that writes every adapter device
 * with a pending refresh. attach must run before reset, because reset fills the adapter that
 * attach creates.
 */
package ch.cec.ircontrol.bluesound;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.DeviceEditForm;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.setup.BaseDialog;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

import java.util.ArrayList;

/**
 * User interface for BluesoundSystem Gateway configuration
 */

public class BluesoundDevicesFragment extends DeviceEditForm {

    /**
     * Working list behind the panel: reset fills it, the dialog, the wizard and the delete button
     * change it, and commit reads it instead of the setup data.
     */
    private SelectableArrayAdapter<BluesoundDevice> devicesAdapter;
    /**
     * Devices deleted in the panel; nothing is removed from SetupDataManager until commit walks
     * this list.
     */
    private ArrayList<BluesoundDevice> removedDevices = new ArrayList<BluesoundDevice>();
    /**
     * Built in attach; its edit and delete buttons follow the current selection.
     */
    private ListPanel devicesPanel;

    public BluesoundDevicesFragment(BluesoundSystem deviceData) {
        // create the device form with a user interface for general device configuration settings
        super(deviceData);
    }

    /**
     * Order matters: the general items come first, then the optional cache row, two row breaks,
     * the adapter, the warning views, and finally the panel, which is placed at the builder's
     * current Y.
     */
    @Override
    public void attach(final FormBuilder builder) {

        // attach the general config items
        super.attach(builder);

        builder.getColumnWidths();

        // add the file cache status section
        if (ImageCache.hasCachedFiles()) {

            // The label and button are only added while ImageCache reports cached files, so an
            // empty cache adds no row.
            builder.addSimpleLabel("Image Cache");

            // create a clear cache button
            final ShiftButton clearButton = new ShiftButton(builder.getContainer().getContext());
            // Label font is 20 on large screens and 30 otherwise.
            clearButton.setLabel("Clear", ScreenLayout.isLargeScreen() ? 20 : 30);
            clearButton.setBackgroundResource(R.drawable.setupbutton);
            clearButton.setSilverStyle(0);

            // position the button
            RelativeLayout.LayoutParams layout = builder.nextLayoutParams(0, 0);
            // Button size is 120 by 70 scaled units on large screens, otherwise 180 by 100.
            if (ScreenLayout.isLargeScreen()) {
                layout.width = ScreenLayout.scaleValue(120);
                layout.height = ScreenLayout.scaleValue(70);
            } else {
                layout.width = ScreenLayout.scaleValue(180);
                layout.height = ScreenLayout.scaleValue(100);
            }
            clearButton.setLayoutParams(layout);
            builder.getContainer().addView(clearButton);

            clearButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // After clearing, the button is disabled so it cannot be pressed again; the
                    // row itself stays until the form is built anew.
                    ImageCache.clearCacheDirectory();
                    clearButton.setEnabled(false);
                }
            });
        }

        // Two row breaks move the builder's current Y below the settings above, and the panel's
        // top is taken from that Y.
        builder.nextRow();

        builder.nextRow();

        // Each row view is built in code by createItemView instead of coming from the layout
        // resource.
        devicesAdapter = new SelectableArrayAdapter<BluesoundDevice>(
                IRControlApplication.getCurrentActivity(),
                R.layout.listitem) {
            @Override
            public View createItemView(int i, ViewGroup viewGroup) {

                BluesoundDevice item = getItem(i);

                // variable parameter configuration
                int fontPixels;
                int addressFontPixels;
                // Normal screens get the larger fonts, 30 and 26 pixels; large screens get 20 and
                // 18, all passed through ScreenLayout.textSize.
                if (!ScreenLayout.isLargeScreen()) {
                    fontPixels = 30;
                    addressFontPixels = 26;
                } else {
                    fontPixels = 20;
                    addressFontPixels = 18;
                }

                // the container for the complete list item
                RelativeLayout itemView = new RelativeLayout(viewGroup.getContext());
                // Row height is 86 scaled units, or 65 on large screens, to make room for the
                // optional address line.
                itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 65 : 86)));

                // add the device type
                TextView typeTv = new TextView(itemView.getContext());
                typeTv.setText(item.getTypeName());
                typeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontPixels));
                typeTv.setTextColor(NamedColors.defaultColor);
                RelativeLayout.LayoutParams typeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                typeParams.setMargins(ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(3), 0, 0);
                typeTv.setLayoutParams(typeParams);
                itemView.addView(typeTv);

                // add the display name
                TextView nameTv = new TextView(itemView.getContext());
                // A blank name falls back to the id; ellipsizing at the start keeps the end of a
                // long name visible on its single line.
                nameTv.setText(StringUtils.isBlank(item.getName()) ? item.getId() : item.getName());
                nameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontPixels));
                nameTv.setMaxLines(1);
                nameTv.setEllipsize(TextUtils.TruncateAt.START);
                nameTv.setTextColor(NamedColors.defaultColor);
                RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The name column starts 300 scaled units from the left, past the type text; its
                // right margin of 10 is raw pixels.
                nameParams.setMargins(ScreenLayout.scaleValue(300), ScreenLayout.scaleValue(3), 10, 0);
                nameTv.setLayoutParams(nameParams);
                itemView.addView(nameTv);

                // add IP address information for gateway devices
                if (item instanceof GatewayDevice) {
                    // Only gateway devices get a second line, showing the configured IP or, when
                    // that is null, the configured MAC.
                    TextView addressTv = new TextView(itemView.getContext());
                    addressTv.setText(item.getConfiguredIp() != null ? item.getConfiguredIp() : item.getConfiguredMac());
                    addressTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(addressFontPixels));
                    addressTv.setTextColor(NamedColors.defaultColor);
                    RelativeLayout.LayoutParams addressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // A top margin of 42 (32 on large screens) places the address under the type
                    // text in the same row.
                    addressParams.setMargins(ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 32 : 42), 0, 0);
                    addressTv.setLayoutParams(addressParams);
                    itemView.addView(addressTv);
                }

                return itemView;
            }
        };

        // Warning views are added before the panel so they sit above the device list.
        addWarningViews(builder);

        // Edit and delete stay enabled only while an item is selected, so their handlers can rely
        // on getSelectedItem.
        devicesPanel = new ListPanel("Bluesound Devices") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                getEditButton().setEnabled(item != null);
                getDeleteButton().setEnabled(item != null);
            }
        };

        // The panel is placed 10 units from the left and 3 below the current row, and is 450 units
        // high (300 on large screens).
        devicesPanel.build(builder.getContainer(),
                ScreenLayout.scaleValue(10),
                builder.getCurrentY() + ScreenLayout.scaleValue(3),
                ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 300 : 450),
                true);

        devicesPanel.setDataAdapter(devicesAdapter);

        // The help button is turned into the discovery wizard button with a wizard icon.
        devicesPanel.getHelpButton().setBackgroundResource(R.drawable.toolswizard);
        devicesPanel.getHelpButton().setEnabled(true);
        devicesPanel.getHelpButton().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                // run the network discovery in a separate thread
                ThreadPool.execute(new NoOpTask() {
                    // Runs off the UI thread: it registers a listener, starts the scan, waits one
                    // minute for answers and then unregisters the listener.
                    @Override
                    public void run() {

                        final EventListener listener = new EventListener() {
                            @Override
                            public void onEvent(Event event) {
                                // Only sender-less events with the property "broadcastresult" that
                                // carry a BluesoundDevice count as discovery results.
                                if (event.getSender() == null && "broadcastresult".equals(event.getProperty())) {
                                    if (event.getData() instanceof BluesoundDevice) {
                                        final BluesoundDevice device = (BluesoundDevice) event.getData();
                                        // The id is derived from the broadcast name, and commit
                                        // matches devices against the setup data by this id.
                                        device.setId(StringUtils.toIdentifier(device.getName()));
                                        // Results are dropped once the form is no longer shown;
                                        // otherwise the adapter change is posted to the UI thread,
                                        // the thread Android adapters and views are changed on.
                                        if (builder.getContainer().isShown()) {
                                            builder.getContainer().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // Duplicates are found by MAC, so a device that
                                                        // answers twice or is already in the list is added
                                                        // only once. Any exception in this check or the add
                                                        // is swallowed and the device is simply not added.
                                                        for (int i = 0; i < devicesAdapter.getCount(); i++) {
                                                            if (devicesAdapter.getItem(i).getConfiguredMac().equals(device.getConfiguredMac()))
                                                                return;
                                                        }
                                                        devicesAdapter.add(device);
                                                        // commit writes only devices whose isRefreshPending
                                                        // is true, and the refresh request here is what lets
                                                        // it write a newly found device.
                                                        device.requestRefresh();
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        };

                        EventBus.addListener(listener);

                        try {
                            DeviceInfo.getInstance().scan();
                            // The listener stays registered for 60 000 ms, and for that whole time
                            // the pool thread is occupied.
                            Thread.sleep(1000 * 60);
                        } catch (Exception ex) {
                            // Scan or sleep failures are logged, and execution still continues to
                            // the listener removal below.
                            Log.logThrowable("Error while broadcasting Bluesound Network", LogCategory.GATEWAYCOMM, ex);
                        }

                        EventBus.removeListener(listener);
                    }
                }, "Bluesound Gateway Wizard");
            }
        });

        devicesPanel.getAddButton().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // A null device opens the dialog in create mode.
                editDevice(null);
            }
        });

        devicesPanel.getEditButton().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The cast holds because the panel holds only BluesoundDevice items and the button
                // is enabled only with a selection.
                BluesoundDevice gateway = (BluesoundDevice) devicesPanel.getSelectedItem();
                editDevice(gateway);
            }
        });

        devicesPanel.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                BluesoundDevice gateway = (BluesoundDevice) devicesPanel.getSelectedItem();
                // The device is only remembered here; the configured gateway stays in the setup
                // data until commit.
                removedDevices.add(gateway);
                devicesAdapter.remove(gateway);
            }
        });

        devicesPanel.resetButtons();

    }

    /**
     * Fills the adapter with clone() results of each gateway listed in the system's device ids, so
     * form edits go to those objects rather than the stored ones. Ids with no gateway in
     * SetupDataManager are skipped.
     */
    @Override
    public void reset() {

        super.reset();

        // add all configured devices to the local adapter
        for (String deviceId : getDevice().getDeviceIds()) {
            BluesoundDevice device = (BluesoundDevice) SetupDataManager.getInstance().findGateway(deviceId);
            if (device != null) devicesAdapter.add((BluesoundDevice) device.clone());
        }

        // When the system has a warning, the system's description ("no devices configured") is shown
        // as a warning until a device is added.
        if (getDevice().hasWarning()) {
            // The warning is shown until a device is created in the dialog, which calls
            // hideWarning.
            showWarning(getDevice().getDescription());
        }

        super.reset();
    }

    /**
     * Removals run before additions. For example, with configured ids a and b, deleting b and
     * discovering c first removes b and saves, then adds c and saves again.
     */
    @Override
    public void commit() {

        super.commit();

        // first remove all flagged for delete devices
        for (BluesoundDevice localDevice : removedDevices) {

            // A deleted device that was never stored, for example one found by the wizard and
            // deleted before commit, has no match and is skipped.
            BluesoundDevice deviceById = (BluesoundDevice) SetupDataManager.getInstance().getGateway(localDevice.getId(), BluesoundDevice.class);
            if (deviceById != null) {
                SetupDataManager.getInstance().removeGateway(deviceById);
                // Each stored change adds one pending flag to SetupDataManager.
                SetupDataManager.getInstance().addPendingFlag(1);
                getDevice().removeDevice(deviceById.getId());
                getDevice().save();
            }
        }

        // then attach all (new) devices
        for (int i = 0; i < devicesAdapter.getCount(); i++) {

            BluesoundDevice localDevice = devicesAdapter.getItem(i);
            // Devices without a pending refresh, such as unchanged ones loaded by reset, are not
            // written.
            if (localDevice.isRefreshPending()) {

                BluesoundDevice deviceById = (BluesoundDevice) SetupDataManager.getInstance().getGateway(localDevice.getId(), BluesoundDevice.class);
                // An id that is already stored gets the local values copied in. An unknown id
                // stores the local object itself and registers its id with the system, which is
                // then saved.
                if (deviceById != null) {
                    deviceById.copyFrom(localDevice);
                    localDevice.requestRefresh();
                    SetupDataManager.getInstance().addPendingFlag(1);
                } else {
                    SetupDataManager.getInstance().addGateway(localDevice);
                    localDevice.requestRefresh();
                    SetupDataManager.getInstance().addPendingFlag(1);
                    getDevice().addDevice(localDevice.getId());
                    getDevice().save();
                }
            }
        }
    }

    /**
     * Opens the add/edit dialog. In edit mode the dialog changes the adapter's own object in
     * place, and in create mode it adds a new device to the adapter on OK.
     */
    private void editDevice(final BluesoundDevice deviceToEdit) {

        // Dialog size in scaled units: 570 by 470 on large screens, 680 by 580 otherwise.
        int width = ScreenLayout.isLargeScreen() ? 570 : 680;
        int height = ScreenLayout.isLargeScreen() ? 470 : 580;

        // create and open the dialog
        BaseDialog dialog = new SetupDialog(IRControlApplication.getCurrentActivity(),
                ScreenLayout.scaleValue(width),
                ScreenLayout.scaleValue(height)) {

            private BaseGateway2 device;
            private EditItem deviceEditor;

            @Override
            public void fillContent(RelativeLayout content, Object parameter) {

                // associate the device to the dialog content
                device = (BaseGateway2) parameter;

                // The dialog parameter is deviceToEdit, so a null parameter means create.
                setTitle(deviceToEdit == null ? "Add Bluesound Device" : "Edit Bluesound Device");

                //create the form
                FormBuilder builder = new FormBuilder(content, 3);

                builder.setDarkTheme();

                // Three columns (label, field and a 46-unit third column) with widths chosen by
                // screen size.
                if (ScreenLayout.isLargeScreen()) {
                    builder.setColumnWidths(new int[]{
                            ScreenLayout.scaleValue(165),
                            ScreenLayout.scaleValue(300),
                            ScreenLayout.scaleValue(46)
                    });
                    builder.addVerticalSpace((int) ScreenLayout.textSize(20));
                } else {
                    builder.setColumnWidths(new int[]{
                            ScreenLayout.scaleValue(220),
                            ScreenLayout.scaleValue(330),
                            ScreenLayout.scaleValue(46)
                    });
                    builder.addVerticalSpace((int) ScreenLayout.textSize(30));
                }

                builder.setCurrentY(ScreenLayout.scaleValue(13));

                // An existing device is loaded into the form by reset; a new BluesoundDevice
                // starts in create mode with the editor's defaults and no reset.
                if (device != null) {
                    deviceEditor = device.getEditItem();
                    deviceEditor.setEditState(EditMode.edit);
                    deviceEditor.attach(builder);
                    deviceEditor.reset();
                } else {
                    device = new BluesoundDevice();
                    deviceEditor = device.getEditItem();
                    deviceEditor.setEditState(EditMode.create);
                    deviceEditor.attach(builder);
                }

                // The editor serves as the validator, and its state drives the OK button through
                // the listener below.
                builder.setValidator(deviceEditor);

                builder.refresh();

                // enable OK only while the form is valid
                getOk().setEnabled(false);
                // OK starts disabled and is only enabled while the validator reports a valid form.
                builder.setStateListener(new FormBuilder.StateChangeListener() {
                    @Override
                    public void onStateChanged(Validator sender, boolean valid) {
                        getOk().setEnabled(valid);
                    }
                });
            }

            @Override
            public void onOkClicked() {

                // The form values are written into the device first, and the refresh request then
                // marks it for commit.
                deviceEditor.commit();

                device.requestRefresh();

                // A created device is appended to the list and clears the warning; an edited one
                // is already in the list, so the list is only redrawn.
                if (EditMode.create == deviceEditor.getEditState()) {
                    devicesAdapter.add((BluesoundDevice) device);
                    hideWarning();
                } else {
                    devicesAdapter.notifyDataSetChanged();
                }

                super.onOkClicked();
            }
        };

        // show the dialog
        dialog.show(deviceToEdit);
    }

    /**
     * Narrows the type so that reset and commit can use the system's device id list and save.
     */
    @Override
    public BluesoundSystem getDevice() {
        return (BluesoundSystem) super.getDevice();
    }
}
