/*
 * Wraps one device, or a placeholder holding only an id when no device object is given, as a node
 * in the transfer tree. getChildren builds the device's dependents on each call: its gateway, any
 * bulb gateways of a MyStromBulbGroup, one item per directory entry and one per directory action
 * that is set. getReferences turns the same gateway, bulb and picture links into ControlBinding
 * values. renameReferences rewrites the device's own id or gateway id, then passes the rename on
 * to fresh child items. After release the device is null, and the placeholder branches take over.
 */
package ch.cec.ircontrol.data;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceDirectory;
import ch.cec.ircontrol.mystrom.MyStromBulbGroup;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.activity.EditTargetActivity;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;
import java.util.List;

public class DeviceItem extends TransferItem {
    /**
     * Id used for display and sorting when device is null; only the id constructor sets it.
     */
    private String fallbackName;
    /**
     * Null for placeholders and after release; defaultConflictAction, renameReferences and
     * getDefaultName read it without a check and so need a real device.
     */
    private Device2 device;

    @Override
    public int compareTo(TransferItem arg0) {
        // Only a differing description orders two DeviceItems here, case-insensitively and with
        // the other item as the receiver, so this order runs opposite to a plain ascending sort;
        // equal descriptions fall back to the base comparison.
        if (arg0 instanceof DeviceItem && !arg0.getDescription().equals(getDescription())) {
            return arg0.getDescription().compareToIgnoreCase(getDescription());
        }
        return super.compareTo(arg0);
    }

    public DeviceItem(TransferItem parent, String fallbackName) {
        super(parent);
        this.fallbackName = fallbackName;
    }

    public DeviceItem(final TransferItem parent, final Device2 theDevice) {
        super(parent);
        device = theDevice;
    }

    @Override
    protected ConflictAction defaultConflictAction() {
        final boolean conflict;
        // The check rests on the device id only: the item is marked for overwrite when the setup
        // already holds that id, and for import otherwise.
        conflict = new ControlBinding(ControlBinding.TargetType.DEVICE, device.getId()).existsIn(SetupDataManager.getInstance());
        if (conflict) {
            return ConflictAction.OVERWRITE;
        } else if (!conflict) {
            return ConflictAction.IMPORT;
        } else {
            return null;
        }
    }

    @Override
    public void addContent(final RelativeLayout layout) {
        if (ScreenLayout.isLargeScreen()) {
            // Placeholders show "Unknown Target" as the type and the fallback id as the name; on
            // small screens the row height becomes 85 and the name label is added before the type
            // label.
            addLabel(layout, device != null ? device.getTypeName() : "Unknown Target", 6);
            addLabel(layout, device != null ? device.getName() : fallbackName, 300);
        } else {
            setHeight(layout, 85);
            addLabel(layout, device != null ? device.getName() : fallbackName, 6, 3);
            addLabel(layout, device != null ? device.getTypeName() : "Unknown Target", 6, 40);

        }
        addControls(layout);
    }

    @Override
    public void onDialogDismissed(final DialogActivity.ResultCallback callback) {
        // A nested device is edited through its parent's dialog. Only a top-level item opens its
        // own editor, which reads the archive and the setup together and hands the edited device
        // to the callback on OK.
        if (getParent() != null) {
            getParent().onDialogDismissed(callback);
        } else {
            final EditTargetActivity editDialog = new EditTargetActivity() {
                @Override
                public void onOk() {
                    super.onOk();
                    if (callback != null) {
                        callback.onResult(device);
                    }
                }
            };
            editDialog.setModel(new CompositeRepository(ArchiveManager.getInstance(), SetupDataManager.getInstance()));
            editDialog.setTarget(device);
            editDialog.openDataPage();
        }
    }

    @Override
    public boolean renameReferences(TransferItem changedItem, String oldId, String newId) {
        boolean result = false;
        // The returned value reflects only these two checks: a device rename matching this id, or
        // a gateway rename matching the device's gateway, with a null gateway skipped. For
        // example, gateway "gw1" renamed to "gw2" sets the device's gateway to "gw2" and returns
        // true.
        if (changedItem instanceof DeviceItem && device.getId().equals(oldId)) {
            result = true;
            device.setId(newId);
        }
        if (changedItem instanceof GatewayItem && device.getGateway() != null && device.getGateway().equals(oldId)) {
            result = true;
            device.setGateway(newId);
        }
        // Stop at the first child that takes over the change
        for (TransferItem item : getChildren()) {
            if (item instanceof DirectoryEntryItem) {
                if (item.renameReferences(changedItem, oldId, newId)) {
                    break;
                }
            } else if (item instanceof ActionItem) {
                if (item.renameReferences(changedItem, oldId, newId)) {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isLocked() {
        // Nested devices are locked; a top-level device item is not.
        return getParent() != null;
    }

    @Override
    public void refreshState() {
        super.refreshState();
        if (device == null) {
            // A placeholder is disabled only when no device bound to its fallback id can be
            // resolved, so an id that names a known device stays enabled.
            if (!new ControlBinding(ControlBinding.TargetType.DEVICE, fallbackName).isResolvable()) {
                setEnabled(false);
            }
        }
    }

    @Override
    public void release() {
        // Dropping the device first makes later calls take the placeholder branches, such as
        // toString and getSortKey falling back to the fallback id.
        device = null;
        super.release();
    }

    @Override
    public boolean equals(final Object object) {
        if (object instanceof DeviceItem) {
            // Equality follows the wrapped device; a placeholder falls back to the base equality.
            if (device == null) {
                return super.equals(object);
            }
            return device.equals(((DeviceItem) object).device);
        }
        return super.equals(object);
    }

    @Override
    public String getDefaultName() {
        return device.getId();
    }

    @Override
    public ControlBinding[] getReferences() {
        // Bindings are gathered in this order: the gateway, picture bitmaps of the sorted
        // directory entries, the dependencies of the five directory actions, then the bulb
        // gateways of a MyStromBulbGroup. Placeholders have none.
        final ArrayList<ControlBinding> result = new ArrayList<ControlBinding>();
        if (device == null) {
            return new ControlBinding[0];
        }

        {
            final String gatewayId = device.getGateway();
            if (gatewayId != null) {
                result.add(new ControlBinding(ControlBinding.TargetType.GATEWAY, gatewayId));
            }
        }

        final DeviceDirectory directory;
        directory = device.getDirectory();
        if (directory != null) {
            directory.sortEntries();
            for (int i = 0; i < directory.getEntryCount(); ++i) {
                final String bitmap;
                bitmap = directory.getByOrder(i).getBitmap();
                // Bitmaps under "int/" and the "NONE" marker are skipped, so "int/arrow" adds
                // nothing while "logo.png" adds a picture binding.
                if (!bitmap.startsWith("int/") && !"NONE".equals(bitmap)) {
                    result.add(new ControlBinding(ControlBinding.TargetType.PICTURE, bitmap));
                }
            }
            // The five directory actions go through the inherited collectDependencies in the same
            // order that getChildren adds their ActionItems.
            collectDependencies(result, directory.getPrefixOne());
            collectDependencies(result, directory.getPrefixTen());
            collectDependencies(result, directory.getDoubleKey());
            collectDependencies(result, directory.getSuffixOne());
            collectDependencies(result, directory.getSuffixTen());
        }

        if (device instanceof MyStromBulbGroup) {
            final MyStromBulbGroup group = (MyStromBulbGroup) device;
            for (final String s : group.getBulbIds()) {
                final ControlBinding binding = new ControlBinding(ControlBinding.TargetType.GATEWAY, s);
                // contains keeps a bulb id out when an equal binding is already in the list.
                if (!result.contains(binding)) {
                    result.add(binding);
                }
            }
        }

        if (directory != null) {
            for (int i = 0; i < directory.getEntryCount(); ++i) {
                final String bitmap;
                bitmap = directory.getByOrder(i).getBitmap();
                if (!bitmap.startsWith("int/") && !"NONE".equals(bitmap)) {
                    TransferItem item = new PictureItem(this, bitmap);
                    if (!result.contains(item)) {
                        item.setParent(this);
                        result.add(new ControlBinding(ControlBinding.TargetType.PICTURE, bitmap));
                    }
                }
            }
            collectDependencies(result, directory.getPrefixOne());
            collectDependencies(result, directory.getPrefixTen());
            collectDependencies(result, directory.getDoubleKey());
            collectDependencies(result, directory.getSuffixOne());
            collectDependencies(result, directory.getSuffixTen());
        }
        return result.toArray(new ControlBinding[result.size()]);
    }

    @Override
    public String getSortKey() {
        // Placeholders sort by their fallback id.
        return device != null ? device.getId() : fallbackName;
    }

    @Override
    public TransferItem[] getChildren() {
        // Children are rebuilt on each call in a fixed order: the gateway, bulb gateways,
        // directory entries in sorted order, then the prefixOne, prefixTen, doubleKey, suffixOne
        // and suffixTen actions when set. Placeholders have no children.
        if (device == null) {
            return new TransferItem[0];
        }
        final List<TransferItem> result = new ArrayList<TransferItem>();
        // The gateway is looked up in the archive before the setup, and its item is added even
        // when neither store knows the id.
        result.add(GatewayItem.createGatewayItem(this, device.getGateway()));
        if (device instanceof MyStromBulbGroup) {
            final MyStromBulbGroup group = (MyStromBulbGroup) device;
            for (final String s : group.getBulbIds()) {
                result.add(GatewayItem.createGatewayItem(this, s));
            }
        }
        final DeviceDirectory directory;
        directory = device.getDirectory();
        if (directory != null) {
            // Sorting first makes getByOrder walk the entries in the directory's sorted order.
            directory.sortEntries();
            for (int i = 0; i < directory.getEntryCount(); ++i) {
                result.add(new DirectoryEntryItem(this, directory.getByOrder(i)));
            }
            if (directory.getPrefixOne() != null) {
                result.add(new ActionItem(this, directory.getPrefixOne()));
            }
            if (directory.getPrefixTen() != null) {
                result.add(new ActionItem(this, directory.getPrefixTen()));
            }
            if (directory.getDoubleKey() != null) {
                result.add(new ActionItem(this, directory.getDoubleKey()));
            }
            if (directory.getSuffixOne() != null) {
                result.add(new ActionItem(this, directory.getSuffixOne()));
            }
            if (directory.getSuffixTen() != null) {
                result.add(new ActionItem(this, directory.getSuffixTen()));
            }
        }
        return result.toArray(new TransferItem[result.size()]);
    }

    @Override
    protected int getKind() {
        return 3;
    }

    @Override
    public String getDescription() {
        return "Device";
    }

    @Override
    public String toString() {
        if (device != null) {
            return device.toString();
        }
        return super.toString();
    }

    public Device2 getDevice() {
        return device;
    }

}
