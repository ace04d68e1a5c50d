/*
 * Wraps a gateway, or a placeholder holding only an id when no gateway was found, as a node in the
 * transfer tree. Its children and references depend on the gateway kind. A BluesoundSystem lists
 * its device ids as gateways, a BluesoundDevice yields its inner gateway as a child only, and a
 * MyStromButton lists its pressed, double and long macros. createGatewayItem is the shared lookup
 * other items use to build these nodes from an id, trying the archive first and the setup second.
 * renameReferences rewrites the gateway id and, for a secured gateway, passes the rename on to the
 * single archived device bound to it.
 */
package ch.cec.ircontrol.data;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.mystrom.MyStromButton;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;
import java.util.List;

public class GatewayItem extends TransferItem {
    /**
     * Null after a failed lookup or after release; refreshState then disables the item.
     */
    private BaseGateway2 gateway;
    /**
     * Set only by the three-argument constructor; shown as the name when gateway is null.
     */
    private String id;

    public GatewayItem(final TransferItem parent, final BaseGateway2 gateway) {
        super(parent);
        this.gateway = gateway;
    }

    public GatewayItem(final TransferItem parent, final BaseGateway2 gateway, final String id) {
        super(parent);
        this.gateway = gateway;
        setParent(parent);
        this.id = id;
    }

    @Override
    public int compareTo(TransferItem arg0) {
        // Same ordering as DeviceItem: a differing description orders case-insensitively with the
        // other item as the receiver, and otherwise the base comparison decides.
        if (arg0 instanceof GatewayItem && !arg0.getDescription().equals(getDescription())) {
            return arg0.getDescription().compareToIgnoreCase(getDescription());
        }
        return super.compareTo(arg0);
    }

    @Override
    protected ConflictAction defaultConflictAction() {
        final boolean conflict;
        // The item is marked for overwrite when the setup already has a gateway with this id, and
        // for import otherwise.
        conflict = new ControlBinding(ControlBinding.TargetType.GATEWAY, gateway.getId()).existsIn(SetupDataManager.getInstance());
        if (conflict) {
            return ConflictAction.OVERWRITE;
        } else {
            return ConflictAction.IMPORT;
        }
    }

    @Override
    public void addContent(final RelativeLayout layout) {
        if (ScreenLayout.isLargeScreen()) {
            addLabel(layout, gateway != null ? gateway.getTypeName() : "Unknown Device", 6);
            // A blank name falls back to the gateway id, and a missing gateway shows the stored
            // id; for example, a gateway with id "hub1" and name "" is labelled "hub1".
            addLabel(layout, gateway != null ? StringUtils.isBlank(gateway.getName()) ? gateway.getId() : gateway.getName() : id, 300);
        } else {
            setHeight(layout, 85);
            addLabel(layout, gateway != null ? gateway.getTypeName() : "Unknown Device", 6, 3);
            addLabel(layout, gateway != null ? StringUtils.isBlank(gateway.getName()) ? gateway.getId() : gateway.getName() : id, 6, 40);
        }
        addControls(layout);
    }

    @Override
    public void onDialogDismissed(final DialogActivity.ResultCallback callback) {
        if (getParent() != null) {
            getParent().onDialogDismissed(callback);
        }
    }

    @Override
    public boolean renameReferences(final TransferItem changedItem, final String oldId, final String newId) {
        boolean result = false;
        // The gateway takes the new id only when a gateway was renamed and the ids match.
        if (changedItem instanceof GatewayItem && gateway.getId().equals(oldId)) {
            result = true;
            gateway.setId(newId);
        }
        // A secured gateway passes the change on to its only device
        if (gateway.isSecured() && (result || gateway.getId().equals(oldId))) {
            // Devices are found in the archive under oldId. With none or more than one, nothing is
            // passed on, and the device item is refreshed only when it reports a change.
            Device2[] devices = ArchiveManager.getInstance().getControlsByGateway(oldId);
            if (devices.length == 1) {
                DeviceItem deviceItem = ArchiveManager.getInstance().findItem(devices[0].getId(), DeviceItem.class);
                if (deviceItem.renameReferences(changedItem, oldId, newId)) {
                    deviceItem.refreshState();
                }
            }
        }

        return result;
    }

    @Override
    public boolean isLocked() {
        return getParent() != null;
    }

    @Override
    public void refreshState() {
        super.refreshState();
        // A placeholder with no gateway is always disabled, unlike DeviceItem, which first checks
        // whether its id resolves.
        if (gateway == null) {
            setEnabled(false);
        }
    }

    @Override
    public void release() {
        // Clearing the gateway first makes a later refreshState disable the item.
        gateway = null;
        super.release();
    }

    @Override
    public boolean equals(final Object object) {
        if (object instanceof GatewayItem) {
            return gateway.equals(((GatewayItem) object).gateway);
        }
        return super.equals(object);
    }

    @Override
    public String getDefaultName() {
        return gateway.getId();

    }

    @Override
    public ControlBinding[] getReferences() {
        List<ControlBinding> result = new ArrayList<ControlBinding>();
        // Bindings depend on the gateway kind, and other gateways have none. Null Bluesound ids
        // and empty macro names are skipped, and contains keeps equal bindings from appearing
        // twice, such as the same macro on press and long press.
        if (gateway instanceof BluesoundSystem) {
            for (final String deviceId : ((BluesoundSystem) gateway).getDeviceIds()) {
                if (deviceId != null) {
                    final ControlBinding binding = new ControlBinding(ControlBinding.TargetType.GATEWAY, deviceId);
                    if (!result.contains(binding)) {
                        result.add(binding);
                    }
                }
            }
        } else if (gateway instanceof MyStromButton) {
            final MyStromButton button = (MyStromButton) gateway;

            if (button.getPressedMacro() != null && button.getPressedMacro().length() > 0) {
                final ControlBinding binding = new ControlBinding(ControlBinding.TargetType.MACRO, button.getPressedMacro());
                if (!result.contains(binding)) {
                    result.add(binding);
                }
            }

            if (button.getDoubleMacro() != null && button.getDoubleMacro().length() > 0) {
                final ControlBinding binding = new ControlBinding(ControlBinding.TargetType.MACRO, button.getDoubleMacro());
                if (!result.contains(binding)) {
                    result.add(binding);
                }
            }

            if (button.getLongMacro() != null && button.getLongMacro().length() > 0) {
                final ControlBinding binding = new ControlBinding(ControlBinding.TargetType.MACRO, button.getLongMacro());
                if (!result.contains(binding)) {
                    result.add(binding);
                }
            }

        }

        return result.toArray(new ControlBinding[result.size()]);
    }

    @Override
    public String getSortKey() {
        return gateway.getId();
    }

    @Override
    public TransferItem[] getChildren() {
        List<TransferItem> result = new ArrayList<TransferItem>();
        // Children mirror getReferences, except that a BluesoundDevice also yields its inner
        // gateway as a child without a matching binding, and macros are tested with
        // StringUtils.isBlank rather than a length check.
        if (gateway instanceof BluesoundSystem) {
            for (final String deviceId : ((BluesoundSystem) gateway).getDeviceIds()) {
                if (deviceId != null) {
                    result.add(createGatewayItem(this, deviceId));
                }
            }
        } else if (gateway instanceof BluesoundDevice) {
            final BaseGateway2 child = ((BluesoundDevice) gateway).getGateway();
            if (child != null) {
                result.add(createGatewayItem(this, child.getId()));
            }
        } else if (gateway instanceof MyStromButton) {
            final MyStromButton button = (MyStromButton) gateway;
            if (!StringUtils.isBlank(button.getPressedMacro())) {
                result.add(MacroItem.create(this, button.getPressedMacro()));
            }
            if (!StringUtils.isBlank(button.getDoubleMacro())) {
                result.add(MacroItem.create(this, button.getDoubleMacro()));
            }
            if (!StringUtils.isBlank(button.getLongMacro())) {
                result.add(MacroItem.create(this, button.getLongMacro()));
            }
        }
        return result.toArray(new TransferItem[result.size()]);
    }

    @Override
    protected int getKind() {
        return 2;
    }

    @Override
    public String getDescription() {
        return "Gateway";
    }

    public static TransferItem createGatewayItem(final TransferItem parent, final String gatewayId) {
        // The item is created even when neither store knows the id, as a placeholder that shows
        // the id and is disabled on refreshState.
        BaseGateway2 gw = ArchiveManager.getInstance().findGateway(gatewayId);
        if (gw == null) {
            gw = SetupDataManager.getInstance().findGateway(gatewayId);
        }

        return new GatewayItem(parent, gw, gatewayId);
    }

    public BaseGateway2 getGateway() {
        return gateway;
    }
}
