/*
 * Builds the dialog where the user picks another IRControl system and connects to it over Wifi
 * Direct. Peers reach one shared list adapter from two sources: the Wifi Direct manager's state
 * listener reports available services, and a multicast DNS handler reports responses for the
 * "_ircontrol._tcp.local" service type. Both post to the UI thread and skip peers that are already
 * listed. The dialog's OK handler starts the connection, and a STATE_CONNECTED event then closes
 * the dialog and calls onConnected. The dialog builds the list panel, adapter and reload button
 * and writes them back into this object's package-private fields.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.data.WifiDirectManager.WifiPeer;
import ch.cec.ircontrol.data.WifiDirectManager.WifiState;
import ch.cec.ircontrol.data.WifiDirectManager.WifiStateListener;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.net.DnsResponse;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

public class Device2 {
	SetupDialog dialog;
	
	/**
	 * WifiDirectDialog.close checks this flag and does nothing while it is false. It is false
	 * while a connection is pending and becomes true on a connected event or on cancel.
	 */
	boolean closeAllowed = false;
	
	/**
	 * ManualLink sets this when the user selects a list row, and it stays null until then.
	 */
	WifiPeer selectedPeer;
	
	WifiStateListener stateListener;
	
	/**
	 * Null until WifiDirectDialog.fillContent runs. Both callbacks below dereference it, so they
	 * rely on the dialog content having been built.
	 */
	SelectableArrayAdapter<WifiPeer> peerAdapter;
	
	ListPanel manualLink;
	
	WifiDirectManager wifiDirect;
	
	IconButton reloadButton;
	
	public Device2(WifiDirectManager wifiDirect) {

		this.wifiDirect = wifiDirect;

        Activity activity = IRControlApplication.getCurrentActivity();


        
        // Callbacks may arrive off the UI thread, so every list or widget change is wrapped in a
        // task posted at the end. States other than service available, connected and error are
        // ignored.
        stateListener = new WifiStateListener() {
			
			@Override
			public void onWifiStateChanged(final WifiState state, final Object value) {
				NoOpTask task = null;
				if (state == WifiState.STATE_SERVICE_AVAILABLE) {
					if (!(value instanceof WifiPeer)) {
						return;
					}
					task = new NoOpTask() {
						@Override
						public void run() {
                            WifiPeer peerItem = (WifiPeer) value;
                            // This linear scan with equals keeps the list free of duplicates when
                            // the same peer is announced more than once.
                            for (int i = 0; i < peerAdapter.getCount(); i++) {
								if (peerAdapter.getItem(i).equals(peerItem)) {
                                    return;
                                }
								
							}
                            
							peerAdapter.add((WifiPeer) value);
						}
					};
				} else if (state == WifiState.STATE_CONNECTED) {
					// The flag must be set before dialog.close(), because close only removes this
					// listener and closes while the flag is true. This branch runs directly on the
					// callback thread rather than being posted.
					closeAllowed = true;
					dialog.close();
                    onConnected();
					return;
				} else if (state == WifiState.STATE_ERROR) {
					task = new NoOpTask() {
						@Override
						public void run() {
							dialog.getOk().setEnabled(true);
                            dialog.hideProgress();
                            // The local dialog shadows the field. The field's OK button was
                            // re-enabled above so the user can try to connect again.
                            Activity activity = IRControlApplication.getCurrentActivity(); 
                            MessageDialog dialog = new MessageDialog(activity, "Error while connecting to WifiDirect device.", ScreenLayout.applyScale(500), ScreenLayout.applyScale(250));
                            dialog.show();
						}
					};
				} else {
					return;
				}
				ThreadPool.postToUiThread(task);
			}
		};
		wifiDirect.addListener(stateListener);


        MulticastDnsService.ResponseHandler responseHandler = new MulticastDnsService.ResponseHandler() {
            
            @Override
            public void handle(final DnsResponse response) {

                // Only responses whose service name contains the IRControl service type become
                // peers. Responses with a null service name are skipped.
                if (response.getServiceName() != null && response.getServiceName().contains("_ircontrol._tcp.local")) {
                    
                    NoOpTask discoveredAction = new NoOpTask() {
                        
                        @Override
                        public void run() {
                            WifiPeer peerItem = new WifiPeer(response);
                            for (int i = 0; i < peerAdapter.getCount(); i++) {
                                if (peerAdapter.getItem(i).equals(peerItem)) {
                                    return;
                                }
                            }
                            peerAdapter.add(peerItem);
                        }
                    };
                    ThreadPool.postToUiThread(discoveredAction);
                }
            }
        };

        // The handler is registered before the query is sent, so replies to this query have a
        // receiver.
        MulticastDnsService.getInstance().addHandler(responseHandler);
        MulticastDnsService.getInstance().sendQuery("_ircontrol._tcp.local");

        // Sizes are unscaled and go through ScreenLayout.applyScale. Small screens get the larger
        // 720×600 box and are then maximized.
        int width = (ScreenLayout.isLargeScreen() ? 600 : 720);
		int height = (ScreenLayout.isLargeScreen() ? 470 : 600);
        dialog = new WifiDirectDialog(this, activity, ScreenLayout.applyScale(width), ScreenLayout.applyScale(height), wifiDirect);
        
		dialog.setTitle("Connect to IRControl System");

        if (!ScreenLayout.isLargeScreen()) {
            dialog.maximize();
        }
	}

	public WifiPeer getSelectedPeer() {
		return selectedPeer;
	}
	
	public void show() {
		dialog.show();
	}
	
	/**
	 * Empty hook that runs after a successful connection, once the dialog has been closed.
	 * Override it to react to the connection.
	 */
	public void onConnected() {
	}

}
