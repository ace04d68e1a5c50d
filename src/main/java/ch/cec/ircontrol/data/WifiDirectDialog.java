/*
 * Setup dialog that shows a description and the peer list panel with a reload button, and drives
 * discovery and connection for its Device2. fillContent builds the widgets, stores them in the
 * Device2 fields and ends by calling reload. reload sends a Wifi Direct discovery and a multicast
 * DNS query, then starts DiscoveryRefreshTask, which hides the progress bar later. OK reads the
 * selected peer and asks the manager to connect. close is suppressed until Device2.closeAllowed
 * has been set by cancel or by a connected event.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.data.WifiDirectManager.WifiPeer;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

class WifiDirectDialog extends SetupDialog {

	final Device2 device;
	final WifiDirectManager wifiDirect;
	
	WifiDirectDialog(Device2 device, Activity activity, int width, int height, WifiDirectManager wifiDirect) {
		super(activity, width, height);
		this.device = device;
		this.wifiDirect = wifiDirect;
	}

	/**
	 * The reload button can call this repeatedly. Each call starts another DiscoveryRefreshTask,
	 * so several can run at once, and each one hides the progress indicator when it finishes.
	 */
	final void reload() {
		wifiDirect.discoverServices();
        MulticastDnsService.getInstance().sendQuery("_ircontrol._tcp.local");
		showProgress();
		ThreadPool.execute(new DiscoveryRefreshTask(this), "Progressbar Observer");
	}
	
	@Override
	public void fillContent(RelativeLayout container, Object value) {

		TextView descriptionText = new TextView(container.getContext());
		
		String displayText = "Start Datatransfer function on the other IRControl system and switch to the Import tab. On devices working with the IRControl Executor App start the Import function.";
		descriptionText.setText(displayText);
		// The text size is 20 on large screens and 30 otherwise, converted by
		// ScreenLayout.textSize and applied as raw pixels.
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		descriptionText.setTextColor(NamedColors.defaultColor);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int descriptionTextMarginLeft = ScreenLayout.isLargeScreen() ? 10 : 20;
		params.setMargins(ScreenLayout.applyScale(descriptionTextMarginLeft), ScreenLayout.applyScale(20), ScreenLayout.applyScale(6), ScreenLayout.applyScale(10));
		descriptionText.setLayoutParams(params);
		// The text is limited to four lines and ends with an ellipsis if longer, so it stays clear
		// of the list panel built at a fixed offset below.
		descriptionText.setLines(4);
		descriptionText.setEllipsize(TextUtils.TruncateAt.END);
		container.addView(descriptionText);

		device.manualLink = new ManualLink(WifiDirectDialog.this, "Other IRControl Systems");
		if (ScreenLayout.isLargeScreen()) {
			device.manualLink.build(container, ScreenLayout.applyScale(10), ScreenLayout.applyScale(130), ScreenLayout.applyScale(580), ScreenLayout.applyScale(300), true);
		} else {
			device.manualLink.build(container, ScreenLayout.applyScale(20), ScreenLayout.applyScale(170), ScreenLayout.applyScale(720), ScreenLayout.applyScale(320), true);
		}
		
		device.manualLink.hideButtons();
		
		device.reloadButton = new IconButton(device.manualLink.getContainer().getContext());
		device.reloadButton.setBackgroundResource(R.drawable.reload);
		
		params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(40), ScreenLayout.applyScale(40));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// A 40×40 scaled button aligned to the parent's right edge, inset 136 scaled units from it
		// and 3 from the top.
		params.setMargins(0, ScreenLayout.applyScale(3), ScreenLayout.applyScale(136), 0);
		device.reloadButton.setLayoutParams(params);
		
		device.manualLink.getContainer().addView(device.reloadButton);
		device.manualLink.addButtonView(device.reloadButton);

		device.reloadButton.setOnClickListener(new ReloadClickListener(this));
		
		device.manualLink.resetButtons();

		// Each row is 55 scaled units high on large screens and 66 otherwise, with the name at the
		// left and the address further right. The local variable device shadows the field inside
		// this method.
		device.peerAdapter = new SelectableArrayAdapter<WifiPeer>(container.getContext(), R.layout.listitem) {
            
			@Override
			public View createItemView(int position, ViewGroup parent) {

				RelativeLayout layout = new RelativeLayout(parent.getContext());
				layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 55 : 66)));
				WifiPeer device = getItem(position);
				if (ScreenLayout.isLargeScreen()) {
					addText(layout, device.getName(), 6, 10);
					addTextWithWidth(layout, device.getAddress(), 340, 10, 400);
				} else {
					addText(layout, device.getName(), 6, 10);
					addText(layout, device.getAddress(), 420, 10);
				}
				return layout;
			}
			
		};
		device.manualLink.setAdapter(device.peerAdapter);

		// Discovery starts only once the adapter exists, because both Device2 callbacks add their
		// peers to it.
		reload();
	}

	@Override
	public void close() {
		// While a connection is pending, close does nothing. When closing is allowed, the Device2
		// state listener is removed first so later Wifi events no longer reach this dialog.
		if (device.closeAllowed) {
			wifiDirect.removeListener(device.stateListener);
			super.close();
		}
	}

	@Override
	public void onCancel() {
		// The flag is raised before the superclass handles cancel, so a close that follows cancel
		// is not ignored.
		device.closeAllowed = true;
		super.onCancel();
	}
	
	@Override
	public void onOkClicked() {
		super.onOkClicked();
		// OK is disabled and reload hidden while connecting. The Device2 error path re-enables OK
		// and hides progress, and the connected path closes the dialog.
		showProgress();
		getOk().setEnabled(false);
		device.reloadButton.setVisibility(View.INVISIBLE);
		
		WifiPeer peer = (WifiPeer) device.manualLink.getSelectedItem();
		wifiDirect.connectToPeer(peer);
		// This keeps the dialog open until the manager reports STATE_CONNECTED or the user
		// cancels.
		device.closeAllowed = false;
	}
}
