/*
 * Wraps an event handler, identified by its sender id and the property it reacts to, as a locked
 * leaf of the transfer tree with no references or children. On construction it finds which device
 * or gateway supplies that property. renameReferences uses that result to decide whether a renamed
 * device or gateway changes the handler's sender. A top-level item opens an event handler dialog
 * backed by the archive and the setup together, while a nested one defers to its parent.
 */
package ch.cec.ircontrol.data;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.EventHandlerDialog;

public class EventHandlerItem extends TransferItem {
    /**
     * Set once in the constructor and never refreshed, so later changes to the archive or setup
     * don't alter which renames apply; null when no provider has the property.
     */
    private PropertyProvider resolved;
    private OnEvent handler;

    public EventHandlerItem(TransferItem parent, OnEvent someHandler) {
        super(parent);
        handler = someHandler;
        resolved = resolveSource();
    }

    /**
     * True when the provider lists a property with exactly this name; a null provider counts as no
     * match.
     */
    private boolean hasEntryNamed(PropertyProvider provider, String name) {
        if (provider != null) {
            for (Property property : provider.getProperties()) {
                if (name.equals(property.getPropertyName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Devices before gateways, the archive before the setup
    private PropertyProvider resolveSource() {
        // A sender counts only if it exposes the handler's property, so a device with the right id
        // that lacks the property falls through to the next lookup.
        Device2 device = ArchiveManager.getInstance().getControlById(handler.getSender());
        if (hasEntryNamed(device, handler.getProperty())) {
            return device;
        }
        device = SetupDataManager.getInstance().getControlById(handler.getSender());
        if (hasEntryNamed(device, handler.getProperty())) {
            return device;
        }
        BaseGateway2 gateway = ArchiveManager.getInstance().findGateway(handler.getSender());
        if (hasEntryNamed(gateway, handler.getProperty())) {
            return gateway;
        }
        gateway = SetupDataManager.getInstance().findGateway(handler.getSender());
        if (hasEntryNamed(gateway, handler.getProperty())) {
            return gateway;
        }
        return null;
    }

    @Override
    public void addContent(RelativeLayout layout) {
        addLabel(layout, handler.getSender(), 6);
        addLabel(layout, handler.getProperty(), 300);
        addControls(layout);
    }

    @Override
    public void onDialogDismissed(final DialogActivity.ResultCallback callback) {
        if (getParent() != null) {
            getParent().onDialogDismissed(callback);
        } else {
            // The dialog gets null as its first argument plus the handler to edit; the callback is
            // not used on this path.
            final EventHandlerDialog dialog = new EventHandlerDialog(null, handler) {
                @Override
                public void reset() {
                    super.reset();
                }
            };
            dialog.setDeviceStore(new CompositeRepository(ArchiveManager.getInstance(), SetupDataManager.getInstance()));
            dialog.show();
        }
    }

    @Override
    public boolean renameReferences(TransferItem changedItem, String oldId, String newId) {
        boolean result = false;
        // Nothing is renamed while the source is unresolved. A device source follows device
        // renames and a gateway source follows gateway renames. A secured gateway also follows
        // device renames, the same pairing GatewayItem uses when it passes a rename on to its
        // device.
        if (resolved != null) {
            if (resolved instanceof Device2 && changedItem instanceof DeviceItem) {
                if (handler.getSender().equals(oldId)) {
                    result = true;
                }
            } else if (resolved instanceof BaseGateway2 && ((BaseGateway2) resolved).isSecured() && changedItem instanceof DeviceItem) {
                if (handler.getSender().equals(oldId)) {
                    result = true;
                }
            } else if (resolved instanceof BaseGateway2 && changedItem instanceof GatewayItem) {
                if (handler.getSender().equals(oldId)) {
                    result = true;
                }
            }
        }
        // The sender is rewritten once, after all three cases. For example, sender "hub" resolved
        // to a gateway and a GatewayItem renamed from "hub" to "hub2" make the sender "hub2".
        if (result) {
            handler.setSender(newId);
        }
        return result;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public String getDefaultName() {
        return handler.getProperty();
    }

    @Override
    public ControlBinding[] getReferences() {
        return new ControlBinding[0];
    }

    @Override
    public String getSortKey() {
        // Handlers sort by sender id, while their display name is the property.
        return handler.getSender();
    }

    @Override
    public TransferItem[] getChildren() {
        return new TransferItem[0];
    }

    @Override
    protected int getKind() {
        return 17;
    }

    @Override
    public String getDescription() {
        return "Event Handler";
    }
}
