/*
 * Network gateway that executes no commands and counts as activated when NetworkManager can ping
 * its IP. start checks reachability on a thread-pool task: a reachable host marks the gateway
 * connected and calls registerIfOnline. An unreachable host, or a missing IP, marks it
 * disconnected, and so does the onError callback after a failed run.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;

import org.w3c.dom.Node;

public class CommonNetworkDevice extends GatewayDevice {

	public CommonNetworkDevice() {
	}

	public CommonNetworkDevice(Node node) {
		super(node);
	}

	@Override
	public boolean isActivated() {
		return NetworkManager.getInstance().pingHost(getIp());
	}

	@Override
	public boolean usesWorkerThread() {
		return false;
	}

	@Override
	public boolean canDiscover() {
		return false;
	}

	@Override
	public EditItem getEditItem() {
		return new GatewayAdapter(this);
	}

	@Override
	public int getIconResource() {
		return R.drawable.network_device;
	}

	@Override
	public void executeCommand(Device2 device, Command command) {

	}

	@Override
	public String getTypeName() {
		return "Common Network Device";
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public String getTypeId() {
		return "CommonNetwork";
	}

	@Override
	public synchronized void start() {
		String host = getIp();
		if (host == null) {
			host = getIp();
		}
		if (host != null) {
			ThreadPool.execute(new NoOpTask() {

				@Override
				public void onError() {
					Log.logVerbose("Gateway " + getId() + " not reachable at " + getIp(), LogCategory.GATEWAYCOMM);
					setConnected(false);
				}

				@Override
				public void run() throws IOException {
					InetAddress remoteHost = InetAddress.getByName(getIp());
					// The second, longer probe runs only if the first fails, so an unreachable
					// host is reported after about three seconds.
					if (remoteHost.isReachable(1000) || remoteHost.isReachable(2000)) {
						Log.logVerbose("Gateway " + getId() + " detected at " + getIp(), LogCategory.GATEWAYCOMM);
						setConnected(true);
						registerIfOnline();
					} else {
						setConnected(false);
					}
				}
			}, "Gateway Ping");
		} else {
			setConnected(false);
		}
	}
}
