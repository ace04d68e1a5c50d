/*
 * Shows and edits the setup list of gateways, the Bluesound players grouped under their system,
 * and the targets grouped under their gateway. onCreateView gathers and sorts every entry on a
 * background thread, then fills the adapter on the UI thread. Gateways that are not yet configured
 * go into pendingLoads; an observer thread starts them and posts loadTargets once they report
 * configured. Each row's overflow menu leads to the add, edit and delete pages and dialogs. Their
 * OK handlers update the adapter and SetupDataManager, set a pending flag and save. Incremental
 * inserts follow the same order the load comparator produces.
 */
package ch.cec.ircontrol.setup;

import androidx.fragment.app.Fragment;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.trial.R;

import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.ccc.CccReporter;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.UnknownDevice;
import ch.cec.ircontrol.setup.activity.AddTargetActivity;
import ch.cec.ircontrol.setup.activity.DeviceSelectionPage;
import ch.cec.ircontrol.setup.activity.EditDeviceActivity;
import ch.cec.ircontrol.setup.activity.EditDevicePage;
import ch.cec.ircontrol.setup.activity.EditTargetActivity;
import ch.cec.ircontrol.setup.activity.SetupPageBase;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.ContextualTask;
import ch.cec.ircontrol.util.HoldingTask;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ReflectionUtils;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ViewUtils;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

//Manages the Device list.
public class GatewaySetupFragment extends Fragment {

    /**
     * Empty marker type; onAttach tests the attached context against it.
     */
    public interface ActivityHost {
    }

    /**
     * Content area taken from the fragment's own inflated layout; it holds the list panel and the
     * empty-list message.
     */
    private RelativeLayout contentLayout;
    /**
     * Found in the hosting activity's view tree rather than the fragment's layout; its context is
     * also used to build the adapter.
     */
    private RelativeLayout titleLayout;
    /**
     * Holds a mixed, ordered list: gateways, Bluesound players under their system, targets under
     * their gateway, and possibly an UnknownDevice entry with orphaned targets after it. Row
     * rendering and menu contents switch on each entry's runtime type.
     */
    private SelectableArrayAdapter<Object> adapter;
    private ListPanel deviceListPanel;
    /**
     * Visible only while the adapter is empty; see updateEmptyView.
     */
    private TextView emptyView;
    /**
     * Gateways not yet configured, filled by the load task, addDevice and queueLoad and drained by
     * the observer task. The UI thread and the observer both touch it, and most writes lock on the
     * list itself.
     */
    private ArrayList<BaseGateway2> pendingLoads = new ArrayList<BaseGateway2>();
    /**
     * True once an UnknownDevice entry is in the adapter, so the load task and deleteDevice add
     * that entry at most once.
     */
    private boolean showingOrphans = false;
    /**
     * Set in onAttach and cleared in onDetach; the background load task checks it before posting
     * its results.
     */
    private SetupActivity setupActivity;

    /**
     * Opens the device picker, and its onOk registers the chosen gateway. Bluesound players are
     * never passed to addToList; they are attached to a BluesoundSystem and then placed under its
     * row by syncTargets.
     */
    private void addDevice() {
        DeviceSelectionPage deviceSelectionPage = new DeviceSelectionPage() {

            @Override
            public void onOk() {
                super.onOk();

                BaseGateway2 gateway = getSelectedDevice();
                if (gateway instanceof BluesoundDevice) {
                    // Only the first BluesoundSystem returned is used, so players added here all
                    // share one system.
                    BaseGateway2[] gateways = SetupDataManager.getInstance().getGatewaysByClass("", BluesoundSystem.class);
                    BluesoundSystem system;
                    // No system yet: one is created around this player. Its id is made from the
                    // system after the player is attached, and its name is taken from uniqueName
                    // after the id is set.
                    if (gateways.length == 0) {
                        system = new BluesoundSystem();
                        system.addDevice(gateway.getId());
                        system.requestRefresh();
                        system.setId(SetupDataManager.makeGatewayId(system));
                        system.setName(system.uniqueName());
                        CccReporter.reportDevice(system);
                        // The player gateway is registered but not listed directly; syncTargets
                        // inserts its row under the system.
                        SetupDataManager.getInstance().addGateway(gateway);
                        // The system row must be in the adapter before syncTargets runs, because
                        // syncTargets does nothing when it cannot find the system's position.
                        addToList(system);
                        SetupDataManager.getInstance().addGateway(system);
                    } else {
                        // Existing system: the player is attached and the system refreshed.
                        // syncTargets then adds the new player row beneath the system row, as long
                        // as that row is already listed.
                        system = (BluesoundSystem) gateways[0];
                        system.addDevice(gateway.getId());
                        system.requestRefresh();
                        SetupDataManager.getInstance().addGateway(gateway);
                    }
                    // Aligns the rows under the system with its current device ids.
                    syncTargets(system);
                } else {
                    // Other gateways are inserted in sorted position and selected by addToList,
                    // then registered.
                    addToList(gateway);
                    SetupDataManager.getInstance().addGateway(gateway);
                    if (!gateway.isConfigured()) {
                        // On the transition from no pending loads to one this calls the
                        // selection page's own releasePage, not the fragment's startGatewayObserver.
                        synchronized (pendingLoads) {
                            boolean pendingLoad = pendingLoads.size() > 0;
                            pendingLoads.add(gateway);
                            if (!pendingLoad)
                                releasePage();
                        }
                    }
                }
                // Both branches end by flagging the gateways as changed and writing them to
                // storage.
                GatewaySetupFragment.this.markGatewaysChanged();
                GatewaySetupFragment.this.saveSettings();
            }
        };
        // The page runs on its own; everything above happens later, when its onOk fires.
        deviceSelectionPage.openDataPage();
    }

    /**
     * Makes the BluesoundDevice rows directly below a system row match the system's device ids.
     * Rows for ids that are gone are removed, and rows for new ids go after the ones that remain.
     * A system that is not in the adapter leaves the list unchanged. Example: system at 3, players
     * A and B at 4 and 5, ids now B and C. count is 2, A is removed so deleted is 1, and C is
     * inserted at 3 + 2 - 1 + 1 = 5, just after B.
     */
    private void syncTargets(BluesoundSystem gateway) {
        int index = adapter.getPosition(gateway);
        String deviceIds[];
        if (index >= 0) {
            deviceIds = gateway.getDeviceIds();
            int size2 = adapter.getCount();
            int index2 = index + 0 + 1;     //First entry after the system
            int count = 0;
            //Count the devices listed below the system
            if (size2 > index2) {
                Object firstChild = adapter.getItem(index2);
                while (firstChild instanceof BluesoundDevice) {
                    ++count;
                    firstChild = size2 > index + count + 1 ? adapter.getItem(index + count + 1) : null;
                }

            } else {
                //The system is the last entry, append all its devices
                for (String id : deviceIds) {
                    // Each player gateway is looked up by id in the activity's settings and
                    // appended in getDeviceIds order.
                    BaseGateway2 deviceGateway = setupActivity.getSettings().getGateway(id, BluesoundDevice.class);
                    adapter.add(deviceGateway);
                }
                return;
            }
            int deleted = 0;
            //If there are devices in the list, which where removed, remove from adapter
            for (int i = count; i > 0; --i) {
                Object gatewayDevice = adapter.getItem(index + i);
                //Keep it if still present, delete if not
                boolean found = false;
                {
                    for (String id : deviceIds) {
                        if (id.equals(((BluesoundDevice) gatewayDevice).getId())) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    adapter.remove(gatewayDevice);
                    ++deleted;
                }
            }
            //Store new devices from bluesound system settings after the existing ones
            int insertIndex = index + count - deleted + 1;
            for (String id : deviceIds) {
                //Check if devices are already present?
                boolean found = false;
                for (int i = 0; i < count; ++i) {
                    String listId = ((BluesoundDevice) adapter.getItem(index + i + 1)).getId();
                    if (id.equals(listId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Missing ids are looked up and inserted one after another, keeping the order
                    // of getDeviceIds.
                    BaseGateway2 gatewayDevice = setupActivity.getSettings().getGateway(id, BluesoundDevice.class);
                    adapter.insert(gatewayDevice, insertIndex);
                    ++insertIndex;
                }
            }
        }
    }

    /**
     * Inserts a target into the sorted list without sorting again, matching the load comparator:
     * targets follow their own gateway and are ordered by type name, then id. A target already
     * present, or one whose gateway id resolves to nothing, is not inserted.
     */
    private void insertTarget(Device2 target) {
        if (adapter.contains(target))
            return;

        String gatewayId = target.getGateway();
        BaseGateway2 gateway = SetupDataManager.getInstance().findGateway(gatewayId);
        if (gateway == null)
            return;

        int index = -1;
        // Looks for the first row the target must precede; Bluesound player rows are skipped
        // because they belong to their system.
        for (int i = 0; i < adapter.getCount(); ++i) {
            Object match = adapter.getItem(i);
            if (!(match instanceof BluesoundDevice)) {
                // A gateway that sorts after the target's gateway, by lower-cased type name and
                // then id, ends that gateway's block. Example: for a target of gateway type "IR"
                // with id "b", a row "IR"/"c" or "Lights"/"a" stops the scan and "IR"/"a" does
                // not.
                if (
                        match instanceof BaseGateway2 &&
                                ((((BaseGateway2) match).getTypeName().toLowerCase().compareTo(gateway.getTypeName().toLowerCase()) == 0 &&
                                        ((BaseGateway2) match).getId().toLowerCase().compareTo(gateway.getId().toLowerCase()) > 0) ||
                                        ((BaseGateway2) match).getTypeName().toLowerCase().compareTo(gateway.getTypeName().toLowerCase()) > 0)) {
                    adapter.insert(target, i);
                    index = i;
                    break;
                } else if (match instanceof Device2) {
                    Device2 device = (Device2) match;
                    if (device.getGateway().equals(target.getGateway())) {
                        if (device.getTypeName().toLowerCase().compareTo(target.getTypeName().toLowerCase()) == 0 &&
                                device.getId().toLowerCase().compareTo(target.getId().toLowerCase()) > 0) {
                            adapter.insert(target, i);
                            index = i;
                            break;
                        } else if (device.getTypeName().toLowerCase().compareTo(target.getTypeName().toLowerCase()) == 0 &&
                                device.getId().toLowerCase().compareTo(target.getId().toLowerCase()) == 0) {
                            continue;
                        } else if (device.getTypeName().toLowerCase().compareTo(target.getTypeName().toLowerCase()) > 0) {
                            adapter.insert(target, i);
                            index = i;
                            break;
                        }
                    }
                }
            }
        }
        // No later row was found, so the target belongs at the end.
        if (index == -1)
            adapter.add(target);
    }

    /**
     * Saves the gateways and then the devices after every edit.
     */
    private void saveSettings() {
        SetupDataManager.getInstance().saveGateways();
        SetupDataManager.getInstance().saveDevices();
    }

    /**
     * Asks for confirmation; on yes the target is removed from the adapter and the settings, and
     * the change is flagged and saved.
     */
    private void confirmDeleteTarget(final Device2 device) {
        device.setEditMode(EditMode.edit);
        SetupDialog dlg = new YesNoDialog2(setupActivity) {
            @Override
            public void fillContent(RelativeLayout buttonLayout, Object help) {
                super.fillContent(buttonLayout, help);

                // Uses the id in the question when the target's name is blank.
                addMessage(StringUtils.isBlank(device.getName()) ?
                        "Delete " + device.getTypeName() + " " + device.getId() + "?" :
                        "Delete " + device.getTypeName() + " " + device.getName() + "?");
            }

            @Override
            public void onYesClicked() {
                super.onYesClicked();

                adapter.remove(device);
                setupActivity.getSettings().removeDevice(device);
                updateEmptyView();
                markDevicesChanged();
                saveSettings();
            }
        };
        dlg.setTitle("Delete Device");
        dlg.show();
    }

    private void markDevicesChanged() {
        // Flag 2 marks the devices as changed; flag 1 in markGatewaysChanged marks the
        // gateways.
        SetupDataManager.getInstance().addPendingFlag(2);
    }

    /**
     * Opens the target editor. onOk marks the target dirty, flags the devices, saves, and
     * invalidates the adapter so every row view is rebuilt with the edited values.
     */
    private void editTarget(final Device2 target) {
        target.setEditMode(EditMode.edit);
        EditTargetActivity fragment = new EditTargetActivity() {
            @Override
            public void onOk() {
                super.onOk();
                target.markDirty();
                GatewaySetupFragment.this.markDevicesChanged();
                GatewaySetupFragment.this.saveSettings();
                adapter.notifyDataSetInvalidated();
            }
        };
        fragment.setTarget(target);
        fragment.openDataPage();
    }

    /**
     * Posted to the UI thread by the gateway observer once a gateway is configured. Adds that
     * gateway's targets that are not gateway-linked in sorted position; insertTarget skips rows
     * already present, so repeated calls add no duplicates.
     */
    private void loadTargets(BaseGateway2 gateway) {
        synchronized (adapter) {
            Device2[] targets = SetupDataManager.getInstance().getControlsByGateway(gateway.getId());
            for (Device2 target : targets) {
                if (!target.isGatewayLinked())
                    insertTarget(target);
            }
        }
    }

    /**
     * Called after a gateway is added, edited or deleted.
     */
    private void markGatewaysChanged() {
        SetupDataManager.getInstance().addPendingFlag(1);
    }

    /**
     * Secured gateways open EditDeviceActivity and all others EditDevicePage. Both onOk handlers
     * flag the gateways, save, and call queueLoad when the edited gateway needs a restart, so the
     * observer starts it again and reloads its targets.
     */
    private void editDevice(final BaseGateway2 gateway) {
        SetupPageBase editPage = null;
        if (gateway.isSecured()) {
            EditDeviceActivity editFragment = new EditDeviceActivity() {
                @Override
                public void onOk() {
                    super.onOk();
                    // This handler notifies the adapter of a change; the unsecured page's handler
                    // invalidates it instead.
                    adapter.notifyDataSetChanged();
                    GatewaySetupFragment.this.markGatewaysChanged();
                    GatewaySetupFragment.this.saveSettings();
                    if (getGateway().needsRestart())
                        queueLoad(getGateway());
                }
            };
            editFragment.setGateway(gateway);
            editPage = editFragment;
        } else {
            EditDevicePage editDevicePage = new EditDevicePage() {
                @Override
                public void onOk() {
                    super.onOk();
                    adapter.notifyDataSetInvalidated();
                    // getGateway() returns the page's device here, which is then refreshed
                    // and possibly queued for a reload.
                    getGateway().requestRefresh();
                    GatewaySetupFragment.this.markGatewaysChanged();
                    GatewaySetupFragment.this.saveSettings();
                    if (getGateway().needsRestart())
                        queueLoad(getGateway());
                }
            };
            editDevicePage.setGateway(gateway);
            editPage = editDevicePage;
        }
        editPage.openDataPage();
    }

    /**
     * INVISIBLE keeps the message's space in the layout rather than removing it.
     */
    private void updateEmptyView() {
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Opens the target creation page for the given gateway. onOk registers the new target, reports
     * it, flags the devices, saves, and inserts it in sorted position; insertTarget needs the
     * gateway to be found through SetupDataManager.
     */
    private void addTarget(BaseGateway2 gateway) {
        AddTargetActivity addFragment = new AddTargetActivity() {
            @Override
            public void onOk() {
                super.onOk();
                Device2 target = getWorkingTarget();
                target.markDirty();
                setupActivity.getSettings().addControl(target);
                CccReporter.reportItem(target);
                GatewaySetupFragment.this.markDevicesChanged();
                GatewaySetupFragment.this.saveSettings();
                insertTarget(target);
                adapter.notifyDataSetChanged();
            }
        };
        addFragment.setDevice(gateway);
        addFragment.openDataPage();
    }

    /**
     * Starts a background task only while some gateway is pending; each such call starts another
     * task. The task polls every 200 ms until pendingLoads is empty.
     */
    private void startGatewayObserver() {
        if (pendingLoads.size() > 0) {
            NoOpTask task = new NoOpTask() {
                @Override
                public void run() {
                    // Counts 200 ms passes, not seconds. It starts at 0, so the first start
                    // attempt for unconfigured gateways comes on the sixth pass, about 1 s in. It
                    // then wraps from 6 to -15, so later attempts come every 21 passes, about 4.2
                    // s apart.
                    int seconds = 0;
                    while (pendingLoads.size() > 0) {
                        // Loops over a snapshot, because configured gateways are removed from the
                        // list inside the loop.
                        BaseGateway2[] loads = pendingLoads.toArray(new BaseGateway2[pendingLoads.size()]);
                        for (final BaseGateway2 gw : loads) {
                            if (gw.isConfigured()) {
                                // The row refresh and target loading are posted to the UI thread
                                // because the adapter backs a view.
                                ThreadPool.postToUiThread(new HoldingTask<BaseGateway2>(gw) {
                                    @Override
                                    public void run() {
                                        synchronized (adapter) {
                                            adapter.notifyDataSetChanged();
                                            loadTargets(getValue());
                                        }
                                    }
                                });
                                synchronized (pendingLoads) {
                                    pendingLoads.remove(gw);
                                }
                            } else if (seconds == 5) {
                                // start() runs on its own pool thread, so a slow gateway does not
                                // hold up the polling loop.
                                ThreadPool.execute(new ContextualTask(gw) {
                                    @Override
                                    public void run() {
                                        BaseGateway2 gw = (BaseGateway2) getTarget();
                                        gw.start();
                                    }
                                }, "Gateway Initializer");
                            }
                        }
                        ThreadPool.sleepQuietly(200L);
                        ++seconds;
                        if (seconds == 6)
                            seconds = -15;
                    }
                }
            };
            ThreadPool.execute(task, "Loading Gateway Observer");
        }

    }

    /**
     * Confirms deleting a gateway and, optionally, the targets attached to it. deleteAttached
     * starts true and is narrowed while the dialog is filled. The checkbox appears only while it
     * is still true, and some cases then force it back to true without offering a choice.
     */
    private void deleteDevice(final BaseGateway2 gateway) {
        SetupDialog deleteDeviceDlg = new YesNoDialog2(setupActivity) {
            private boolean deleteAttached = true;
            private CheckBox checkBox;

            @Override
            public void fillContent(RelativeLayout buttonLayout, Object help) {
                super.fillContent(buttonLayout, help);

                addMessage(StringUtils.isBlank(gateway.getName()) ?
                        "Delete " + gateway.getTypeName() + " " + gateway.getId() + "?" :
                        "Delete " + gateway.getName() + "?");

                // Targets are counted from SetupDataManager here, while onYesClicked reads them
                // again from the activity's settings.
                Device2[] devices = SetupDataManager.getInstance().getControlsByGateway(gateway.getId());
                // No checkbox for secured gateways with zero or one target, Bluesound systems with
                // no players, other gateways that need a restart and have targets, or any gateway
                // with no targets.
                if (gateway.isSecured()) {
                    if (devices.length <= 1)
                        deleteAttached = false;
                } else if (gateway instanceof BluesoundSystem ? (((BluesoundSystem) gateway).getDeviceIds().length == 0) : (gateway.needsRestart() && devices.length > 0)) {
                    deleteAttached = false;
                }
                if (devices.length == 0) {
                    deleteAttached = false;
                }
                // Two columns, checkbox then label, with sizes chosen for large screens or phones
                // and scaled by ScreenLayout.
                if (deleteAttached) {
                    FormBuilder form = new FormBuilder(buttonLayout, 2);
                    form.setDarkTheme();
                    if (ScreenLayout.isLargeScreen()) {
                        form.setColumnWidths(new int[]{ScreenLayout.applyScale(50), ScreenLayout.applyScale(400)});
                        form.setTextSize(ScreenLayout.textSize(20));
                        form.setCurrentY(ScreenLayout.applyScale(90));
                        form.setMarginLeft(ScreenLayout.applyScale(20));
                    } else {
                        form.setColumnWidths(new int[]{ScreenLayout.applyScale(65), ScreenLayout.applyScale(500)});
                        form.setTextSize(ScreenLayout.textSize(28));
                        form.setCurrentY(ScreenLayout.applyScale(110));
                        form.setMarginLeft(ScreenLayout.applyScale(30));
                    }
                    checkBox = form.addCheckBoxInline();
                    checkBox.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            deleteAttached = isChecked;
                        }
                    });
                    // Checked by default, so deleteAttached stays true unless the user unticks it.
                    checkBox.setChecked(true);
                    TextView label = form.addSimpleLabel("Delete attached Devices as well");
                    label.setTextColor(NamedColors.defaultColor);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 22 : 30));
                }
                // Runs after the checkbox decision. A secured gateway with exactly one target, an
                // unsecured one that needs a restart and has targets, or any Bluesound system
                // always deletes its targets, with no checkbox. Example: a secured gateway with
                // one target gets false above and true here.
                if (gateway.isSecured()) {
                    if (devices.length == 1) {
                        deleteAttached = true;
                    }
                } else {
                    if ((gateway.needsRestart() && devices.length > 0) || gateway instanceof BluesoundSystem)
                        deleteAttached = true;
                }
            }

            @Override
            public void onYesClicked() {
                super.onYesClicked();
                // Targets are read before the gateway is removed from the settings.
                Device2[] devices = setupActivity.getSettings().getControlsByGateway(gateway.getId());
                adapter.remove(gateway);
                setupActivity.getSettings().removeGateway(gateway);
                // Deleting a system also removes the row and the settings entry of each player in
                // its device ids.
                if (gateway instanceof BluesoundSystem) {
                    for(String id : ((BluesoundSystem) gateway).getDeviceIds()) {
                        BaseGateway2 subGateway = setupActivity.getSettings().findGateway(id);
                        adapter.remove(subGateway);
                        setupActivity.getSettings().removeGateway(subGateway);
                    }
                }
                if (deleteAttached) {
                    for (Device2 device : devices) {
                        adapter.remove(device);
                        setupActivity.getSettings().removeDevice(device);
                    }
                    if (devices.length > 0)
                        markDevicesChanged();
                } else if (devices.length > 0) {
                    for (Device2 device : devices) {
                        adapter.remove(device);
                    }
                    if (!showingOrphans) {
                        UnknownDevice unknown = new UnknownDevice();
                        adapter.add(unknown);
                        showingOrphans = true;
                    }
                    if (!gateway.needsRestart()) {
                        adapter.addAll(devices);
                    }
                }
                // A deleted player is detached from its system by id.
                if (gateway instanceof BluesoundDevice) {
                    ((BluesoundDevice)gateway).getGateway().removeDevice(gateway.getId());
                }
                updateEmptyView();
                markGatewaysChanged();
                saveSettings();
            }
        };
        deleteDeviceDlg.show();
        deleteDeviceDlg.setTitle("Delete Gateway");
    }

    /**
     * Inserts a gateway in sorted position, by lower-cased type name and then id, then selects it
     * and refreshes the empty message. Target rows are skipped, and player rows are skipped unless
     * a player is being inserted. Example: with rows "Bluesound" and "IR", a "Hue" gateway lands
     * before "IR", because "ir" compares greater than "hue".
     */
    public void addToList(BaseGateway2 gateway) {
        int index = -1;
        for (int i = 0; i < adapter.getCount(); ++i) {
            Object match = adapter.getItem(i);
            if (!(match instanceof BaseGateway2))
                continue;
            if (match instanceof BluesoundDevice && !(gateway instanceof BluesoundDevice))
                continue;
            if (
                    (((BaseGateway2) match).getTypeName().toLowerCase().compareTo(gateway.getTypeName().toLowerCase()) == 0 &&
                            ((BaseGateway2) match).getId().toLowerCase().compareTo(gateway.getId().toLowerCase()) > 0) ||
                            ((BaseGateway2) match).getTypeName().toLowerCase().compareTo(gateway.getTypeName().toLowerCase()) > 0) {
                adapter.insert(gateway, i);
                index = i;
                break;
            }
        }
        // Nothing sorts after it, so it is appended.
        if (index == -1)
            adapter.add(gateway);
        deviceListPanel.selectItem(gateway);
        updateEmptyView();
    }

    /**
     * Queues a gateway for the observer and starts an observer task for it.
     */
    public void queueLoad(BaseGateway2 gateway) {
        pendingLoads.add(gateway);
        startGatewayObserver();
    }

    /**
     * The context is cast to SetupActivity on either branch, so a host of any other type makes
     * this throw ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An ActivityHost context is also taken as the hosting SetupActivity.
        if (context instanceof ActivityHost) {
            setupActivity = (SetupActivity) context;
        } else
            setupActivity = (SetupActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
    }

    /**
     * Builds the list panel and its adapter, starts the background load of gateways and targets,
     * and adds the empty-list message. Relies on setupActivity from onAttach for the title layout
     * and the loading spinner.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_gateway_setup, container, false);

        contentLayout = (RelativeLayout) layout.findViewById(R.id.fragmentcontent);
        // setupActivity is already set here, because onAttach runs before onCreateView.
        titleLayout = (RelativeLayout) setupActivity.findViewById(R.id.titlelayout);
        contentLayout.setScrollContainer(false);
        titleLayout.setScrollContainer(false);
        deviceListPanel = new ListPanel("Devices & Targets") {

            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                if (item instanceof BaseGateway2) {
                    BaseGateway2 gw = (BaseGateway2) item;
                    // Edit is enabled only for editable gateways.
                    getEditButton().setEnabled(gw != null && gw.isEditable());
                    getDeleteButton().setEnabled(gw != null);
                }
            }
        };
        deviceListPanel.setClearOnChange(false);

        // Builds each row view from scratch; the sizes below are unscaled values passed through
        // ScreenLayout.applyScale or ScreenLayout.textSize.
        adapter = new SelectableArrayAdapter<Object>(titleLayout.getContext(), R.layout.listitem) {

            @Override
            public View createItemView(final int position, ViewGroup parent) {
                // Column for a gateway's address in landscape: 700, or 830 when the screen is not
                // large.
                int verticalSize = ScreenLayout.isPortrait() ? 600 : 700;
                int textSize = ScreenLayout.isLargeScreen() ? 20 : 30;
                int smallTextSize = ScreenLayout.isLargeScreen() ? 18 : 26;
                int height = ScreenLayout.isLargeScreen() ? 65 : (ScreenLayout.isPortrait() ? 90 : 100);
                if (!ScreenLayout.isPortrait() && !ScreenLayout.isLargeScreen())
                    verticalSize = 830;
                int sizeLabel = ScreenLayout.isLargeScreen() ? 350 : (ScreenLayout.isPortrait() ? 400 : 450);
                int leftOffset = ScreenLayout.isLargeScreen() ? 66 : 84;
                int leftMargin = 10;
                int top = ScreenLayout.isLargeScreen() ? 18 : 21;
                int typeDetail = ScreenLayout.isLargeScreen() ? 34 : 40;
                int leftImageWidth = ScreenLayout.isLargeScreen() ? 45 : 68;

                int detailIndent = leftOffset;

                Object item = getItem(position);
                // Example on a large screen: detailIndent becomes 66 + 45 + 16 = 127 and the icon
                // moves to 66, where the system row's text starts.
                if (item instanceof BluesoundDevice) {
                    // Bluesound devices are indented below their system
                    detailIndent += leftImageWidth + 16;
                    leftMargin = leftOffset;
                }

                RelativeLayout layout = new RelativeLayout(parent.getContext());
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(height));
                layout.setLayoutParams(params);
                if (item instanceof BaseGateway2) {
                    BaseGateway2 gw = (BaseGateway2) item;
                    addImage(layout, gw.getIconResource(), leftMargin, 6, leftImageWidth);
                    addText(layout, gw.getTypeName(), detailIndent, ScreenLayout.isPortrait() ? 6 : top);
                    // Shows the name, or the id when the name is blank.
                    String deviceId = StringUtils.isBlank(gw.getName()) ? gw.getId() : gw.getName();
                    // Small portrait screens put the name under the type; large portrait puts it
                    // at the sizeLabel column at top 6; landscape puts it at sizeLabel, level with
                    // the type.
                    TextView txtDeviceId = (!ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait()) ? addText(layout, deviceId, detailIndent, typeDetail) : ((ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait()) ? addText(layout, deviceId, sizeLabel, 6) : addText(layout, deviceId, sizeLabel, top));
                    txtDeviceId.setMaxLines(1);
                    txtDeviceId.setEllipsize(TextUtils.TruncateAt.END);
                    if (gw instanceof GatewayDevice) {
                        GatewayDevice device = (GatewayDevice) gw;
                        // Uses the configured IP, or the configured MAC when no IP is set.
                        String address = device.getConfiguredIp() != null ? device.getConfiguredIp() : device.getConfiguredMac();
                        // The smaller size is set before the address is added in portrait;
                        // landscape switches back to the normal size first.
                        setTextSize(smallTextSize);
                        if (ScreenLayout.isPortrait()) {
                            if (ScreenLayout.isLargeScreen())
                                addText(layout, address, detailIndent, typeDetail);
                            else
                                addText(layout, address, sizeLabel, 6);
                        } else {
                            setTextSize(textSize);
                            addText(layout, address, verticalSize, top);
                        }
                    }
                    // A gateway with a warning shows a warning icon; an unconfigured one shows a spinner
                    // while it loads; one with a warning never shows both.
                    if (gw.hasWarning()) {
                        // Right-aligned, with a right margin of leftImageWidth + 30 that leaves
                        // room for the overflow button at the row's right edge; the spinner below
                        // uses the same slot.
                        ImageView warning = addImage(layout, R.drawable.warning, 0, ScreenLayout.applyScale(6), leftImageWidth);
                        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) warning.getLayoutParams();
                        rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        rp.rightMargin = ScreenLayout.applyScale(leftImageWidth + 30);
                    } else if (!gw.isConfigured()) {
                        ProgressBar progress = new ProgressBar(layout.getContext());
                        int imageSize = ScreenLayout.applyScale(leftImageWidth);
                        RelativeLayout.LayoutParams progressParam = new RelativeLayout.LayoutParams(imageSize, imageSize);
                        progressParam.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(6), ScreenLayout.applyScale(leftImageWidth + 30), ScreenLayout.applyScale(0));
                        progressParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        progress.setLayoutParams(progressParam);
                        layout.addView(progress);
                    }
                }
                // Target rows: icon at detailIndent, display type beside it, and the name in the
                // sizeLabel column, cut to one line.
                if (item instanceof Device2) {
                    Device2 device = (Device2) item;
                    ImageView image = new ImageView(layout.getContext());
                    int imageSize = ScreenLayout.applyScale(leftImageWidth);
                    RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(imageSize, imageSize);
                    rp1.setMargins(ScreenLayout.applyScale(detailIndent), ScreenLayout.applyScale(6), ScreenLayout.applyScale(0), 0);
                    image.setLayoutParams(rp1);
                    image.setImageResource(R.drawable.target_device);
                    layout.addView(image);
                    TextView txt = new TextView(layout.getContext());
                    txt.setText(device.getDisplayType());
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
                    txt.setTextColor(getSelectedTextColor());
                    RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rp2.setMargins(ScreenLayout.applyScale(detailIndent + leftImageWidth + 16), ScreenLayout.applyScale(top), 0, 0);
                    txt.setLayoutParams(rp2);
                    layout.addView(txt);
                    TextView txt2 = new TextView(layout.getContext());
                    txt2.setText(device.getName());
                    txt2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
                    txt2.setMaxLines(1);
                    txt2.setEllipsize(TextUtils.TruncateAt.END);
                    txt2.setTextColor(getSelectedTextColor());
                    RelativeLayout.LayoutParams rp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rp3.setMargins(ScreenLayout.applyScale(sizeLabel), ScreenLayout.applyScale(top), (ScreenLayout.isLargeScreen() || !ScreenLayout.isPortrait()) ? 10 : ScreenLayout.applyScale(60), 0);
                    txt2.setLayoutParams(rp3);
                    layout.addView(txt2);
                }
                // The overflow button appears only on the selected row. It is left off when that
                // row is an UnknownDevice, or a read-only target that neither learns nor sends.
                Object selection = deviceListPanel.getSelectedItem();
                boolean showMenu = true;
                if (selection instanceof Device2) {
                    Device2 device = (Device2) selection;
                    if (device.isReadOnly() && !device.supportsLearning() && !device.isSendable())
                        showMenu = false;
                }
                if (selection instanceof UnknownDevice)
                    showMenu = false;

                if (item == selection && showMenu) {
                    ImageButton btn = new ShiftImageButton(layout.getContext());
                    btn.setBackgroundResource(R.drawable.more_vert);
                    int smilleyImageSize = ScreenLayout.applyScale(leftImageWidth);
                    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(smilleyImageSize, smilleyImageSize);
                    rp.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(10), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() || !ScreenLayout.isPortrait() ? 20 : 10), ScreenLayout.applyScale(0));
                    rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    btn.setLayoutParams(rp);
                    layout.addView(btn);
                    btn.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            ContextThemeWrapper ctx = new ContextThemeWrapper(layout.getContext(), R.style.PopupMenu);
                            final PopupMenu menu = new PopupMenu(ctx, v);
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                                // force the popup to show the item icons
                                Object menuHelper;
                                Class[] argTypes;
                                // Reads the popup's private mPopup field and calls
                                // setForceShowIcon(true) on it by reflection; if the field is not
                                // found, the menu shows without icons.
                                menuHelper = ReflectionUtils.getFieldValue(menu, Object.class, "mPopup");
                                if (menuHelper != null) {
                                    argTypes = new Class[]{boolean.class};
                                    ReflectionUtils.invokeMethod(menuHelper, "setForceShowIcon", argTypes, new Object[]{true}, Object.class);
                                }
                            }
                            // Gateway menu: Edit when editable, Delete always, and Add Target only
                            // for gateways that are not secured, not persistent and need no
                            // restart.
                            if (item instanceof BaseGateway2) {
                                final BaseGateway2 gw = (BaseGateway2) item;
                                if (gw.isEditable()) {
                                    ViewUtils.addMenuItemWithIcon(menu.getMenu(), "Edit Device", R.drawable.pencil).
                                            setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem item) {
                                                    editDevice(gw);
                                                    return true;
                                                }
                                            });
                                }
                                ViewUtils.addMenuItemWithIcon(menu.getMenu(), "Delete Device", R.drawable.delete).
                                        setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                deleteDevice(gw);
                                                return true;
                                            }
                                        });
                                if (!gw.isSecured() && !gw.isPersistent() && !gw.needsRestart()) {
                                    ViewUtils.addMenuItemWithIcon(menu.getMenu(), "Add Target", R.drawable.addtarget).
                                            setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem item) {
                                                    addTarget(gw);
                                                    return true;
                                                }
                                            });
                                }
                            } else {
                                // Rows that are not gateways are cast to Device2 here.
                                final Device2 device = (Device2) item;
                                // Target menu: Edit when the target learns or sends, Delete when
                                // it is not read-only. The showMenu check above means at least one
                                // of the two is added.
                                if (device.supportsLearning() || device.isSendable()) {
                                    ViewUtils.addMenuItemWithIcon(menu.getMenu(), "Edit Target", R.drawable.pencil).
                                            setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem item) {
                                                    editTarget(device);
                                                    return true;
                                                }
                                            });
                                }
                                if (!device.isReadOnly()) {
                                    ViewUtils.addMenuItemWithIcon(menu.getMenu(), "Delete Target", R.drawable.delete).
                                            setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem item) {
                                                    confirmDeleteTarget(device);
                                                    return true;
                                                }
                                            });
                                }
                            }

                            menu.show();
                        }
                    });
                }
                return layout;
            }
        };
        deviceListPanel.createDefault(contentLayout, 0, ScreenLayout.applyScale(13), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Add is the only panel button left visible.
        deviceListPanel.getDeleteButton().setVisibility(View.INVISIBLE);
        deviceListPanel.getEditButton().setVisibility(View.INVISIBLE);
        deviceListPanel.setDataAdapter(adapter);
        deviceListPanel.resetButtons();
        // The spinner keeps running until the UI thread has filled the adapter.
        setupActivity.setWheelSpinning(true);
        // Runs off the UI thread: collects gateways and targets that are not gateway-linked, sorts
        // them, posts the filled list to the UI thread, then starts the observer.
        NoOpTask loadTask = new NoOpTask() {
            @Override
            public void run() {
                BaseGateway2[] gateways = SetupDataManager.getInstance().getGateways();
                final ArrayList<Object> items = new ArrayList<Object>();
                for (BaseGateway2 gateway : gateways) {
                    // Players are left out here and placed under their system by syncTargets.
                    if (gateway instanceof BluesoundDevice)
                        continue;
                    if (!gateway.isConfigured()) {
                        synchronized (pendingLoads) {
                            pendingLoads.add(gateway);
                        }
                    }
                    items.add(gateway);
                }
                Device2[] targets = SetupDataManager.getInstance().getControls();
                boolean fix = false;
                // A target whose gateway id resolves to nothing sets fix, which adds one
                // UnknownDevice entry.
                for (Device2 target : targets) {
                    BaseGateway2 gatewayX = SetupDataManager.getInstance().findGateway(target.getGateway());
                    if (gatewayX == null)
                        fix = true;
                    if (!target.isGatewayLinked())
                        items.add(target);
                }
                if (fix) {
                    items.add(new UnknownDevice());
                    showingOrphans = true;
                }
                // Order: gateways by type name and then id, each followed by its own targets, with
                // UnknownDevice after the other gateways. Targets whose gateway is missing go
                // after every gateway. Example: with gateways IR/a and IR/b and a target T of
                // IR/a, IR/a comes before T, and T comes before IR/b because IR/b compares greater
                // than IR/a.
                Collections.sort(items, new Comparator<Object>() {
                    @Override
                    public int compare(Object item1, Object item2) {
                        if (item1 instanceof BaseGateway2 && item2 instanceof BaseGateway2) {
                            BaseGateway2 gw1 = (BaseGateway2) item1;
                            BaseGateway2 gw2 = (BaseGateway2) item2;
                            // UnknownDevice ranks after any other gateway, whichever side it is
                            // on.
                            if (gw1 instanceof UnknownDevice) {
                                return 1;
                            }
                            if (gw2 instanceof UnknownDevice) {
                                return -1;
                            }
                            // Same type name: ids are compared lower-cased. Different types: the
                            // lower-cased type names decide.
                            if (gw1.getTypeName().equals(gw2.getTypeName()))
                                return gw1.getId().toLowerCase().compareTo(gw2.getId().toLowerCase());
                            else
                                return gw1.getTypeName().toLowerCase().compareTo(gw2.getTypeName().toLowerCase());
                        } else if (item1 instanceof Device2 && item2 instanceof Device2) {
                            Device2 device1 = (Device2) item1;
                            Device2 device2 = (Device2) item2;
                            // Within one gateway, targets are ordered by type name and then by id,
                            // compared case-sensitively.
                            if (device1.getGateway().equals(device2.getGateway())) {
                                if (device1.getTypeName().equals(device2.getTypeName()))
                                    return device1.getId().compareTo(device2.getId());
                                else
                                    return device1.getTypeName().toLowerCase().compareTo(device2.getTypeName().toLowerCase());
                            } else
                                return compare(SetupDataManager.getInstance().findGateway(device1.getGateway()), SetupDataManager.getInstance().findGateway(device2.getGateway()));
                        } else if (item1 instanceof BaseGateway2 && item2 instanceof Device2) {
                            BaseGateway2 gw1 = (BaseGateway2) item1;
                            Device2 device2 = (Device2) item2;
                            BaseGateway2 parent = SetupDataManager.getInstance().findGateway(device2.getGateway());
                            if (parent != null) {
                                int result = compare(gw1, parent);
                                // A gateway tying with the target's parent comes first, so each
                                // gateway heads its own targets.
                                if (result == 0)
                                    return -1;
                                return result;
                            } else
                                return -1;
                        } else if (item2 instanceof BaseGateway2 && item1 instanceof Device2) {
                            BaseGateway2 gw2 = (BaseGateway2) item2;
                            Device2 device1 = (Device2) item1;
                            BaseGateway2 parent = SetupDataManager.getInstance().findGateway(device1.getGateway());
                            if (parent != null) {
                                int result = compare(parent, gw2);
                                if (result == 0)
                                    return 1;
                                return result;
                            } else
                                return 1;
                        } else if (item1 instanceof BaseGateway2 && item2 == null) {
                            return -1;
                        } else if (item1 == null && item2 instanceof BaseGateway2) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                // Held in a local so the posted runnable keeps a reference even if onDetach clears
                // the field; nothing is posted when the fragment is already detached.
                final SetupActivity activity = setupActivity;
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Locks the adapter against loadTargets, which the observer posts
                            // under the same lock.
                            synchronized (adapter) {
                                adapter.clear();
                                adapter.addAll(items.toArray(new Object[items.size()]));
                                // emptyView is created later in onCreateView, but this runnable is
                                // queued from another thread, so it runs on the UI thread only
                                // after onCreateView has returned.
                                updateEmptyView();
                                // Player rows are added now that their systems are in the adapter.
                                BaseGateway2[] bluesounds = SetupDataManager.getInstance().getGatewaysByClass("", BluesoundSystem.class);
                                if (setupActivity != null) {
                                    for(BaseGateway2 bluesound : bluesounds) {
                                        syncTargets((BluesoundSystem) bluesound);
                                    }
                                }
                                activity.setWheelSpinning(false);
                            }
                        }
                    });
                // Called on the load thread after the unconfigured gateways were queued above.
                startGatewayObserver();
            }
        };
        ThreadPool.execute(loadTask, "Gateway Setup Load");
        deviceListPanel.getAddButton().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                addDevice();
            }
        });
        // Message for an empty list, centred 200 scaled units down and hidden until
        // updateEmptyView decides.
        emptyView = new TextView(contentLayout.getContext());
        int textSize = ScreenLayout.isLargeScreen() ? 20 : 30;
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
        emptyView.setText("There are no devices registered");
        emptyView.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = ScreenLayout.applyScale(200);
        emptyView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        emptyView.setLayoutParams(p);
        contentLayout.addView(emptyView);
        emptyView.setVisibility(View.INVISIBLE);

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Emptying the list ends any observer loop after its current pass, because the loop runs
        // only while the list is non-empty.
        pendingLoads.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the load task does not post to an activity this fragment has left.
        setupActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
