/*
 * Sends UDP datagrams to the gateway's IP and port and can return the reply bytes. Two send paths
 * share the socket and cached address fields, and both are synchronized on the instance.
 * sendAndReceive, used by executeCommand, sendText and sendBytes, waits on its own socket with a 7
 * s receive timeout. sendWithTimeout opens a new socket on each call and collects the reply from a
 * SocketBroker on the listen port. Both resolve the address on first use, calling start when no IP
 * is known yet, and reuse it afterwards.
 */
package ch.cec.ircontrol.gateway;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.UdpCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.SocketBroker;

public class UdpGateway extends GatewayDevice {

	/**
	 * Shared by both send paths. Each path closes it when done and normally sets it back to null,
	 * but sendAndReceive keeps it open while more commands are queued.
	 */
	private DatagramSocket socket;
	/**
	 * Resolved once and cached; later changes to getIp do not update it.
	 */
	private InetAddress address;
	/**
	 * Cleared by stopListening to end a wait in sendWithTimeout early. Each call of that method
	 * first sets it back to true, so a stop issued before the call has no effect.
	 */
	private boolean listening = true;
	/**
	 * Local port on which sendWithTimeout awaits replies; 0 means the gateway port, as the device
	 * answers to its own port.
	 */
	private int listenPort = 0;
	
	public UdpGateway() {
	}

	public UdpGateway(Node node) {
		super(node);
	}

	@Override
	public boolean usesWorkerThread() {
		return true;
	}

	@Override
	public boolean canDiscover() {
		return false;
	}
	
	@Override
	public EditItem getEditItem() {
		return new GatewayPanelBase(this);
	}
	
	/**
	 * Encodes and decodes with the platform default charset. Returns null when no reply was
	 * requested, none arrived, or the reply was empty.
	 */
	protected String sendText(String text, boolean getResponse) {
		byte[] data = sendAndReceive(text.getBytes(), getResponse);
		if (data != null && data.length > 0) {
			return new String(data);
		}
		return null;
	}

	@Override
	public void executeCommand(Device2 device, Command command) {
		// Commands of any other type are ignored, with no log entry.
		if (command instanceof UdpCommand) {
			Log.log("Process command for device " + device.getId() + " on gateway " + this.getId() + ": " + command.getKey(), LogCategory.GATEWAYCOMM);
			sendSequence(device, (UdpCommand)command);
		}
	}
	
	public void sendSequence(Device2 device, UdpCommand command)  {
		String message = command.getUdpText();
		Log.log("Send UDP sequence to " + getId() + ": " + message, LogCategory.GATEWAYCOMM);
		// Waits for a reply unless the command is marked isNoResult; the reply text itself is
		// discarded.
		sendText(message, !command.isNoResult());
	}

	protected synchronized byte[] sendBytes(byte[] buffer) {
		return sendAndReceive(buffer, true);
	}

	/**
	 * Returns the reply bytes, or null in several cases: timeout is 0, no address can be resolved,
	 * no broker exists for the listen port, no reply arrives in time, or an exception is thrown.
	 * The timeout is in milliseconds, measured with Date time.
	 */
	public synchronized byte[] sendWithTimeout(byte[] bytes, int timeout) {
		this.listening = true;
        byte[] responseData = null;
        try {
            if (address == null) {
                String ip = getIp();
				if (ip == null) {
                	start();
                	ip = getIp();
				}
                if (ip != null) {
                    address = InetAddress.getByName(ip);
                }
            }
            if (address != null) {
				// Any socket left open by either path is closed first, including one kept open by
				// sendAndReceive for queued commands.
				if (socket != null && !socket.isClosed()) {
					socket.close();
				}
				if (timeout == 0) {
					socket = new DatagramSocket();
				} else {
					socket = new DatagramSocket();
				}
                byte[] incomingData = new byte[1024];
                for (int i = 0; i < incomingData.length; i++) {
                    incomingData[i] = 0;
                }

				Log.log("UDP Sequence sent from Gateway " + this.getId() + " Timeout = " + timeout, LogCategory.GATEWAYCOMM);
                DatagramPacket out = new DatagramPacket(bytes, bytes.length, address, getPort());

                socket.send(out);

				// A timeout of 0 means send only: the socket is closed and null is returned
				// without using the broker.
				if (timeout == 0) {
					socket.close();
					socket = null;
					return null;
				}

                // The handler interrupts this thread to cut the current 500 ms sleep short. The
                // interrupt surfaces as the exception the sleep's catch swallows, and the loop
                // then sees response[0] set.
                final Thread thread = Thread.currentThread();
                final Object[] response = new Object[1];
                // the answer arrives through the broker listening on the gateway port
                SocketBroker broker = SocketBroker.getOrCreateBroker(getListenPort());
				if (broker != null) {
					SocketBroker.ResponseHandler handler = new SocketBroker.ResponseHandler() {
						@Override
						public void onResponse(byte[] receivedData, String ip) {
							response[0] = receivedData;
							thread.interrupt();
						}
					};
					// The handler is keyed on the gateway IP and is removed right after the loop
					// ends, whichever condition ended it.
					broker.addHandler(handler, getIp());

					long start = new Date().getTime();

					// Ends on a reply, on stopListening clearing listening, or on timeout. The timeout is
					// checked only between sleeps, so it can run up to about 500 ms over; for
					// example, a timeout of 1200 ms may wait 1500 ms.
					while (listening && response[0] == null && new Date().getTime() - start <= timeout) {
						try {
							Thread.sleep(500);
						} catch (Exception ignore) {}
					}
					broker.removeHandler(handler);
					socket.close();
					socket = null;
					return (byte[]) response[0];
				} else {
					String message = "Error while call UPD. There is now SocketBroker for port " + getPort();
					Log.logWithoutThrowable(message, LogCategory.NETWORK);
					socket.close();
					socket = null;
				}
            } else {
				String message = "UDP Error on Gateway " + this.getId() + " - Gateway is not connected";
				Log.logWithoutThrowable(message, LogCategory.GATEWAYCOMM);
            }

        } catch (Exception e) {
			String message = "UDP Error on Gateway " + this.getId() + ": " + e.getClass().getSimpleName();
			Log.logThrowable(message, LogCategory.GATEWAYCOMM, e);

            // The socket is closed here but left non-null; the next call closes it again only if
            // it is still open.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } 
        return responseData;
	}
	
	protected synchronized byte[] sendAndReceive(byte[] bytes, boolean getResponse) {
		// Captured before sending. When more commands are queued and a reply is expected, the
		// socket stays open for the next call to reuse.
		boolean waitForMoreCommands = isQueueNonEmpty();
		byte[] responseData = null;
		try {
			if (address == null) {
                String ip = getIp();
				if (ip == null) {
                	start();
                	ip = getIp();
				}
                if (ip != null) {
                    address = InetAddress.getByName(ip);
                }
			}
			if (address != null) {
				if (socket == null) {
					if (socket == null) {
						socket = new DatagramSocket();
					}
				}
				byte[] incomingData = new byte[1024];
				for (int i = 0; i < incomingData.length; i++) {
					incomingData[i] = 0;
				}

				DatagramPacket out = new DatagramPacket(bytes, bytes.length, address, getPort());

				socket.send(out);

				DatagramPacket incomingPacket = null;
				if (getResponse) {
					incomingPacket = new DatagramPacket(incomingData, incomingData.length);
					// A reply must arrive within 7000 ms. Otherwise receive throws, the catch
					// marks the gateway disconnected, and null is returned.
					socket.setSoTimeout(7000);
					socket.receive(incomingPacket);
					Log.log("UDP Response from " + this.getId() + ": " + incomingPacket.getLength() + " Bytes", LogCategory.GATEWAYCOMM);
				}
				setConnected(true);
				// keep the socket open while further commands are queued
				if (waitForMoreCommands == false || !getResponse) {
					if (!socket.isClosed()) {
						socket.close();
					}
					socket = null;
				}
				if (incomingPacket != null) {
					// Copies only the received length out of the 1024-byte buffer; receive
					// truncates a longer datagram to 1024 bytes.
					responseData = new byte[incomingPacket.getLength()];
					System.arraycopy(incomingPacket.getData(), 0, responseData, 0, incomingPacket.getLength());
				}
			} else {
				Log.logWithoutThrowable("UDP Error on Gateway " + this.getId() + " - Gateway is not connected", LogCategory.GATEWAYCOMM);
				setConnected(false);
			}

		} catch (Exception e) {
			Log.logWithoutThrowable("UDP Error on Gateway " + this.getId() + ": " + e.getClass().getSimpleName(), LogCategory.GATEWAYCOMM);
			setConnected(false);
		} 
		return responseData;
	}

	public int getListenPort() {
		// For example, listenPort 0 with gateway port 5000 gives 5000, while listenPort 6000 gives
		// 6000.
		return listenPort != 0 ? listenPort : getPort();
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	/**
	 * Only affects a sendWithTimeout wait already in progress, which ends at its next check,
	 * within about 500 ms.
	 */
	public void stopListening() {
		listening = false;
	}
	
	@Override
	public String getTypeName() {
		return "UDP Gateway";
	}
	
	@Override
	public boolean isEditable() {
		return true;
	}

	protected String sendTextWithResponse(String text) {
		return sendText(text, true);
	}

	@Override
	public int getIconResource() {
		return R.drawable.network_device;
	}

	@Override
	public String getTypeId() {
		return "UDP";
	}
	
	@Override
	public boolean isSecured() {
		// True when zero or one control is registered under this gateway's ID. In that case
		// DeviceEditForm.isValid also checks a new ID against existing controls.
		return DeviceStore.getInstance().getControlsByGateway(getId()).length <= 1;
	}

}
