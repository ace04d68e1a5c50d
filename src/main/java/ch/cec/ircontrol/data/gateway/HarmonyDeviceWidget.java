/*
 * Install step that adds one device from the imported archive to the user's setup. The constructor
 * looks up the template device by the item's "id". isSkipped resolves that device's gateway and
 * caches it; for a Harmony gateway it also starts it and shows the step. attachContent builds a
 * form with a device ID field and a search icon that reads the cached gateway. save either builds
 * a gateway-specific copy with commands (for "IR" items) or reuses the template itself, then
 * registers the result with SetupDataManager.
 */
package ch.cec.ircontrol.data.gateway;

import static ch.cec.ircontrol.widget.ScreenLayout.applyScale;
import static ch.cec.ircontrol.widget.ScreenLayout.isLargeScreen;
import static ch.cec.ircontrol.widget.ScreenLayout.textSize;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.ccc.CccReporter;
import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.broadlink.BroadlinkIrTarget;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.data.ArchiveManager;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrTarget;
import ch.cec.ircontrol.device.SonyTarget;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidTarget;
import ch.cec.ircontrol.irdroid.IrDroidUsbGateway;
import ch.cec.ircontrol.itach.GcItachTarget;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.StringUtils;

public class HarmonyDeviceWidget extends InstallStep {
    /**
     * Created in buildForm; DevicePickerDialog refreshes it after writing the chosen ID.
     */
    FormBuilder formBuilder;
    /**
     * Holds the Harmony device ID; the validator marks the step complete only when it is
     * non-empty, and save reads it for Harmony gateways.
     */
    TextView deviceIdView;
    /**
     * Set by isSkipped from the template's gateway id; null when there is no template or no
     * matching gateway.
     */
    BaseGateway2 gateway;
    /**
     * Template device from the archive; null when the "id" attribute matches no control, which
     * turns save into a no-op.
     */
    private Device2 device;
    
    public HarmonyDeviceWidget(Context baseContext, ZipImport.Item configItem) {
        super(baseContext, configItem);
        // The template is looked up by the item's "id" attribute. If it is missing, only a log
        // entry is written.
        device = ArchiveManager.getInstance().getControlById(configItem.getAttribute("id"));
        if (device == null) {
            Log.logWithoutThrowable("Device with id " + configItem.getAttribute("id") + " not found", LogCategory.WIDGET);
        }
    }

    /**
     * Returns an empty device whose class matches the gateway type, carrying over the template's
     * protocol where that class takes one. For example, an IrTarget template on an ItachGateway
     * yields a GcItachTarget with the IrTarget's protocol. A null or unlisted gateway gives null.
     */
    private Device2 createDevice(BaseGateway2 gateway, Device2 device) {
        String protocol = "";
        if (device instanceof IrTarget) {
            protocol = ((IrTarget)device).getProtocol();
        } else
            if (device instanceof BroadlinkIrTarget) {
                protocol = ((BroadlinkIrTarget)device).getProtocol();
            } else
                if (device instanceof GcItachTarget) {
                    protocol = ((GcItachTarget)device).getProtocol();
                }
        // An empty protocol is only logged; the device is still created, with an empty protocol.
        if (StringUtils.isEmpty(protocol)) {
            Log.logError("No protcol definition in template device configuration available", LogCategory.CONFIGURATION);
        }
        Device2 device2 = null;
        if (gateway instanceof IRTransGateway) {
            IrTarget irTarget = new IrTarget();
            device2 = irTarget;
            irTarget.setProtocol(protocol);
        }
        // Harmony and Sony devices take no protocol, so the template's protocol is dropped for
        // them.
        if (gateway instanceof HarmonyGateway) {
            HarmonyDevice hd = new HarmonyDevice();
            device2 = hd;
        }
        if (gateway instanceof BroadlinkGateway) {
            BroadlinkIrTarget bdt = new BroadlinkIrTarget();
            device2 = bdt;
            bdt.setProtocol(protocol);
        }
        if (gateway instanceof ItachGateway) {
            GcItachTarget git = new GcItachTarget();
            device2 = git;
            git.setProtocol(protocol);
        }
        if (gateway instanceof IrDroidUsbGateway) {
            IrDroidTarget idt = new IrDroidTarget();
            device2 = idt;
            idt.setProtocol(protocol);
        }
        if (gateway instanceof SonyIrGateway) {
            SonyTarget sonyDevice = new SonyTarget();
            device2 = sonyDevice;
        }
        if (gateway instanceof IRBlasterGateway) {
            IRBlasterDevice iDevice = new IRBlasterDevice();
            device2 = iDevice;
            iDevice.setProtocol(protocol);
        }
        return device2;    
    }    
    
    /**
     * Lays out a title, a two-line hint, then a row with the ID label, the ID field and the search
     * icon. Step completion follows the validator.
     */
    private void buildForm(RelativeLayout parent) {
        
        formBuilder = new FormBuilder(this, 4);
        formBuilder.setDarkTheme();
        
        formBuilder.addVerticalSpace(10);

        // Title text is 26 on large screens and 30 otherwise, before textSize scales it.
        formBuilder.setTextSize(textSize(isLargeScreen() ? 26 : 30));
        formBuilder.setMarginLeft(applyScale(20));
        // One 600-wide column holds the heading and hint; the other three columns are near-zero
        // placeholders.
        formBuilder.setColumnWidths(new int[] {applyScale(600), applyScale(1), applyScale(1), applyScale(1)});
        
        formBuilder.addSimpleLabel("Target Configuration");
        // Body text is 20 on large screens and stays 30 on small ones.
        formBuilder.setTextSize(textSize(!isLargeScreen() ? 30 : 20));
        formBuilder.nextRow();
        TextView label = formBuilder.addSimpleLabel("To control a device with your Harmony Hub, you have first to configure it in the Harmony App.");
        label.setLines(2);
        formBuilder.setViewSize(label, 0, applyScale(isLargeScreen() ? 75 : 100));
        
        formBuilder.addVerticalSpace(applyScale(isLargeScreen() ? 70 : 100));
                // Column widths for the ID row: label, text field of 220, and search icon.
                formBuilder.setColumnWidths(new int[] {applyScale(isLargeScreen() ? 190 : 280), applyScale(220), applyScale(isLargeScreen() ? 66 : 80) });
        formBuilder.addSimpleLabel("Harmony Device ID");
        deviceIdView = formBuilder.addTextEdit("");
        formBuilder.setFocusStyle(deviceIdView, true);
        View lupe = formBuilder.addLupeInline();
        // The listener reads the gateway field, which isSkipped has set.
        View.OnClickListener e = new GatewayInitListener(this);
        lupe.setOnClickListener(e);
        
        formBuilder.setValidator(new Validator() {
            @Override
            public boolean isValid() {
                // setComplete runs on each validation, so completion tracks the field in both
                // directions.
                boolean isValid = (deviceIdView.getText().length() > 0);
                setComplete(isValid);
                return isValid;
            }
        });
        
        formBuilder.refresh();
    }

    @Override
    public void attachContent(RelativeLayout parent) {
        buildLayout();
        buildForm(parent);
    }

    @Override
    public void save() {
        // Without a template device nothing is saved, not even the pending flag.
        if (device == null) {
            return;
        }
        Device2 newDevice;
        // Only "IR" items get a new device matched to the gateway type; other types reuse the
        // template object.
        if ("IR".equals(getConfig().getType())) {
            // A missing gateway is only logged here. createDevice then returns null and save stops
            // at the next check.
            BaseGateway2 gw2 = ArchiveManager.getInstance().findGateway(device.getGateway());
            if (device != null) {
                if (gw2 == null) {
                    Log.logWithoutThrowable("Gateway definition in Device " + device.getGateway() + " not found.", LogCategory.WIDGET);
                }
            }
            newDevice = createDevice(gw2, device);
            if (newDevice == null) {
                if (device != null) {
                    Log.logWithoutThrowable("Device from type " + device.getType() + " could not been created.", LogCategory.WIDGET);
                }
                return;
            }
            // For a Harmony gateway the commands come from the hub for the entered ID, not from
            // the template.
            if (gw2 instanceof HarmonyGateway) {
                // create a device with the selected HarmonyDeviceId from the given Hub
                HarmonyDevice hd = (HarmonyDevice) newDevice;
                hd.setHarmonyDeviceId(deviceIdView.getText().toString());
                // copy the hub's commands, renamed via the attributes of the config item
                HarmonyCommand[] commandList = ((HarmonyGateway)gw2).createCommands(hd, hd.getHarmonyDeviceId());
                for (Command command : commandList) {
                    // For example, the key "Vol/Up" looks up the attribute "VolUp", and when that
                    // attribute is set its value becomes the command id.
                    String label = command.getKey().replaceAll("[/]", "");
                    String renamed = getConfig().getAttribute(label);
                    if (renamed != null) {
                        command.setId(renamed);
                    }
                    hd.addCommand(command);
                }
                
            } else {
                // copy the commands into the device
                Command[] cmdList = device.getCommands();
                // Only IR commands are copied, and only when the new device's createCommand also
                // yields an IrCommand; all other commands are dropped.
                for (Command command : cmdList) {
                    if (command instanceof IrCommand) {
                        IrCommand irCommand = (IrCommand)command;
                        Command newCommand = newDevice.createCommand();
                        if (newCommand instanceof IrCommand) {
                            irCommand.copyTo(newCommand);
                            newDevice.addCommand(newCommand);
                        }
                    }
                }
            }
            // The new device takes the item's id and is added to the archive before its final
            // setup id is chosen below.
            newDevice.setId(getConfig().getAttribute("id"));
            ArchiveManager.getInstance().addControl(newDevice);
            // In "overwrite" mode the setup's existing device with the template's id is removed
            // and the new device keeps its id. Any other mode generates a fresh id from the
            // template's id.
            if ("overwrite".equals(getConfig().getMode())) {
                Device2 controlById = SetupDataManager.getInstance().getControlById(device.getId());
                SetupDataManager.getInstance().removeDevice(controlById);
            } else {
                String controlId = DeviceStore.getInstance().generateControlId(newDevice, device.getId());
                newDevice.setId(controlId);
            }
            // gw2 is non-null here, because a null gateway made createDevice return null above.
            newDevice.setGateway(gw2.getId());
            newDevice.markDirty();
        } else {
            // Non-IR items reuse the template itself; a missing gateway aborts the save before
            // anything is registered.
            BaseGateway2 gw2 = ArchiveManager.getInstance().findGateway(device.getGateway());
            if (gw2 == null) {
                Log.logWithoutThrowable("Gateway definition in Device " + device.getGateway() + " not found.", LogCategory.WIDGET);
                return;
            }
            newDevice = device;
            newDevice.setId(DeviceStore.getInstance().generateControlId(device, device.getId()));
            newDevice.setGateway(gw2.getId());
            newDevice.markDirty();
        }
        SetupDataManager.getInstance().addControl(newDevice);
        SetupDataManager.getInstance().addPendingFlag(2);
        // Reports the template device, which differs from newDevice for "IR" items.
        CccReporter.reportItem(device);
    }

    @Override
    public boolean isSkipped() {
        // Re-resolves and caches the gateway on every call; a missing gateway is only logged.
        gateway = device != null ? ArchiveManager.getInstance().findGateway(device.getGateway()) : null;
        if (device != null) {
            if (gateway == null) {
                Log.logWithoutThrowable("Gateway " + device.getGateway() + " not found for device " + device.getId(), LogCategory.WIDGET);
            }
        }
        // A Harmony gateway is started here so its hub can be queried later, and the step is then
        // always shown. Every other case defers to the base rule.
        if (gateway instanceof HarmonyGateway) {
            gateway.start();
            return false;
        }
        return super.isSkipped();
    }
    

}
