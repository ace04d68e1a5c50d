/*
 * List panel that shows discovered peers in the Wifi Direct dialog. Selecting a row stores the
 * peer in Device2.selectedPeer, enables OK only for a non-null selection and hides the progress
 * indicator. The help link depends on whether the language code is "de".
 */
package ch.cec.ircontrol.data;

import ch.cec.ircontrol.data.WifiDirectManager.WifiPeer;
import ch.cec.ircontrol.setup.ListPanel;

class ManualLink extends ListPanel {
	
	final WifiDirectDialog dialog;
	
	ManualLink(WifiDirectDialog dialog, String title) {
		super(title);
		this.dialog = dialog;
	}

	@Override
	public String resolveHelpUrl(String language) {
		if ("de".equals(language)) {
			return "http://docs.example/handbuch/datatransfer/wifi-direct/";
		} else {
			return "http://docs.example/manual/datatransfer/wifi-direct/";
		}
	}
	
	@Override
	public void onItemSelected(Object value) {
		super.onItemSelected(value);
		dialog.getOk().setEnabled(value != null);
		dialog.device.selectedPeer = (WifiPeer) value;
		dialog.hideProgress();
	}
}
