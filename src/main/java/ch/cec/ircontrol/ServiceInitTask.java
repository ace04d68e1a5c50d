/*
 * Loads the app's configuration on a pool thread after the first startup. It builds each
 * configuration XML file in a fixed order and fires a page-change event for each Notification
 * page. It then marks the application initialised and sets the wake lock according to whether
 * background subsystems exist. When the network is up, it queues NetworkScanTask and, for gateways
 * that still lack an address, an IP scan.
 */
package ch.cec.ircontrol;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.ccc.CccReporter;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

class ServiceInitTask extends NoOpTask {

    final IRControlApplication application;
    final boolean scheduleAlarm;

    ServiceInitTask(IRControlApplication appContext, boolean doSchedue) {
        this.application = appContext;
        this.scheduleAlarm = doSchedue;
    }

    public void run() {
        String[] toBuild = new String[] {
                "device/Gateways.xml", "device/Devices.xml", "Macros.xml", "MacroTasks.xml",
                "int/data/IRProtocols.xml","Pages.xml", "PictureCategory.xml"
        };
        // Each file is built on this thread, one after another, before any event is fired.
        for(String filename : toBuild) {
            PageBuilder builder = new PageBuilder(filename);
            builder.build((ScreenLayout)null, (RelativeLayout)null);
        }
        SetupPage2[] notifications = DeviceStore.getInstance().getSetupsOfType(PageType2.Notification);
        for(SetupPage2 n : notifications) {
            EventBus.fireSystemEvent(EventBus.EVENTTYPE_PAGECHANGE, n.getFileName());
        }
        // This is set before the network check, so that if no network is available now, the Wi-Fi
        // receiver can start the scan on a later connect.
        application.initialised = true;
        if(application.hasBackgroundSubsystems()) {
            Log.logVerbose("Prevent Android system from sleeping due to IRControl background subsystem(s)", LogCategory.APPLICATION);
            application.setWakeLock(true);
        } else {
            application.setWakeLock(false);
        }
        if(!NetworkManager.getInstance().isNetworkAvailable()) {
            Log.logError("No Network available", LogCategory.NETWORK);
            // networkScanStarted stays false here, which is what lets the receiver in
            // IRControlApplication queue the scan later.
            return;
        } else {
            application.networkScanStarted = true;
            ThreadPool.executeWithPriority(new NetworkScanTask(this), "NetworkScan", ThreadPool.PRIORITY_NORM);
            // Runs at the same time as NetworkScanTask and assigns any IPs it finds through ARP or
            // DNS directly to the gateways.
            GatewayDevice[] toResolve = application.getUnresolvedGateways();
            if( toResolve.length > 0) {
                Log.log(toResolve.length+" Gateways found with unresolved IP. Start Network Scan.", LogCategory.NETWORK);
                ThreadPool.executeWithPriority(new NoOpTask() {
                    @Override
                    public void run() {
                        NetworkManager.getInstance().updateConnectionState();
                    }
                }, "Network IP Scan", 2);
            } else {
                Log.logVerbose("All Network Gateway IPs could been assigned.", LogCategory.NETWORK);
                // Every gateway has an address, so any scan already running is cancelled.
                NetworkManager.getInstance().cancelScan();
            }
            // Usage is only reported when the network is available.
            CccReporter.reportUsage();
        }
    }
}
