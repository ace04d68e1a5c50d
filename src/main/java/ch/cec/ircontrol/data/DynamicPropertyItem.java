/*
 * Wraps a dynamic property whose source decides what it links to. A Device source points its
 * target id at a device, a Gateway source points it at a gateway, and any other source links to
 * nothing. getReferences and getChildren follow the same split, building a binding or a child item
 * from the target id. renameReferences rewrites the target only when the renamed item is of the
 * matching kind. Editing is left to the parent, and a top-level item opens nothing.
 */
package ch.cec.ircontrol.data;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;

public class DynamicPropertyItem extends TransferItem {
    private DynamicProperty property;

    public DynamicPropertyItem(TransferItem parent, DynamicProperty property) {
        super(parent);
        this.property = property;
    }

    @Override
    public void addContent(RelativeLayout layout) {
        setWidth(addLabel(layout, property.getExpression(), 6), 260);
        setWidth(addLabel(layout, property.getExpression(), 300), 340);
        addControls(layout);
    }

    @Override
    public void onDialogDismissed(final DialogActivity.ResultCallback callback) {
        if (getParent() != null) {
            getParent().onDialogDismissed(callback);
        }
    }

    @Override
    public boolean renameReferences(TransferItem changedItem, String oldId, String newId) {
        boolean result = false;
        // A rename applies only when the changed item's kind matches the source and the target
        // equals oldId; a null target never matches. For example, with source Device and target
        // "tv", a DeviceItem renamed from "tv" to "tv2" sets the target to "tv2" and returns true.
        if (changedItem instanceof DeviceItem && DynamicProperty.Source.Device.equals(property.getSource())) {
            result = property.getTarget() != null && property.getTarget().equals(oldId);
        } else if (changedItem instanceof GatewayItem && DynamicProperty.Source.Gateway.equals(property.getSource())) {
            result = property.getTarget() != null && property.getTarget().equals(oldId);
        }
        if (result) {
            property.setTarget(newId);
        }
        return result;
    }

    @Override
    public boolean isLocked() {
        return getParent() != null;
    }

    @Override
    public boolean equals(Object object) {
        // Two items are equal when their target/expression names match, even if the property
        // objects differ.
        if (object instanceof DynamicPropertyItem && ((DynamicPropertyItem) object).getDefaultName().equals(getDefaultName())) {
            return true;
        }
        return super.equals(object);
    }

    @Override
    public String getDefaultName() {
        // String concatenation turns a null target into "null": target "amp" with expression
        // "volume" gives "amp/volume", and a missing target gives "null/volume".
        return property.getTarget() + "/" + property.getExpression();
    }

    @Override
    public ControlBinding[] getReferences() {
        if (DynamicProperty.Source.Device.equals(property.getSource())) {
            return new ControlBinding[]{
                    new ControlBinding(ControlBinding.TargetType.DEVICE, property.getTarget())
            };
        } else if (DynamicProperty.Source.Gateway.equals(property.getSource())) {
            return new ControlBinding[]{
                    new ControlBinding(ControlBinding.TargetType.GATEWAY, property.getTarget())
            };
        }
        return new ControlBinding[0];
    }

    @Override
    public String getSortKey() {
        return property.getPath();
    }

    @Override
    public TransferItem[] getChildren() {
        if (DynamicProperty.Source.Device.equals(property.getSource())) {
            // A device target becomes a placeholder DeviceItem holding only the id, so it has no
            // children and may be disabled by its refreshState.
            return new TransferItem[]{
                    new DeviceItem(this, property.getTarget())
            };
        } else if (DynamicProperty.Source.Gateway.equals(property.getSource())) {
            // The gateway is searched in the archive before the setup; when neither has it, the
            // child still carries the id.
            BaseGateway2 gateway = ArchiveManager.getInstance().findGateway(property.getTarget());
            if (gateway == null) {
                gateway = SetupDataManager.getInstance().findGateway(property.getTarget());
            }
            return new TransferItem[]{
                    new GatewayItem(this, gateway, property.getTarget())
            };
        }
        return new TransferItem[0];
    }

    @Override
    protected int getKind() {
        return 10;
    }

    @Override
    public String getDescription() {
        return "Dynamic Property";
    }
}
