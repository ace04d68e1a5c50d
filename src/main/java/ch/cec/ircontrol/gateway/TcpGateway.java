/*
 * Runs commands for devices behind this gateway over one TCP connection, held in the socket,
 * address and reader fields that every method shares. A command's TcpSteps go in order through
 * execute, which opens, closes, sends on or reads from that socket. When results are registered,
 * response handlers turn the reply into EventBus events. The public I/O methods are synchronized,
 * so the steps of one command never interleave with another on the same stream. Properties and
 * availability come from the single TcpDevice assigned to this gateway, when there is exactly one.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.trial.R;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.command.TcpCommand;
import ch.cec.ircontrol.command.TcpCommandWithListener;
import ch.cec.ircontrol.command.TcpStep;
import ch.cec.ircontrol.command.TcpStep.TcpOperation;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.TcpDevice;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.util.StringUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.w3c.dom.Node;

public class TcpGateway extends GatewayDevice {
    /**
     * Current connection. It is null or closed when there is none; readData, readLine and sendData
     * open a new one in either case.
     */
    private Socket socket;
    /**
     * Resolved once from getIp and then kept; nothing in this class sets it back to null.
     */
    private InetAddress address;
    private InputStream inputStream;
    /**
     * Character reader over the socket's input stream, used by readData and readLine; openSocket
     * and sendData rebuild it.
     */
    private InputStreamReader reader;

    public TcpGateway() { }

    public TcpGateway(Node node) {
        super(node);
    }

    /**
     * Turns a reply into events for the step's remote. A handler whose value is "#value" publishes
     * the extracted text; any other handler publishes its own value only when it matches. The
     * returned result is the first extracted text that is not empty, or else the first matching
     * value. For example, handler A ("#value", extracts "42") followed by a matching handler B
     * (value "ON") fires both events and returns "42". Null data fires nothing and returns null.
     */
    private String storeValues(TcpStep step, String data) {
        Device2 remote = step.getRemote();
        String ret = null;
        if(data != null) {
            for(ResponseHandler rh : step.getResponseHandlers()) {
                String expr = rh.getExpression();
                if("#value".equals(rh.getValue())) {
                    String ev = rh.extract(data);
                    EventBus.fire(new Event(remote.getId(), rh.getParameter(), ev));
                    if(StringUtils.isEmpty(ret)) {
                        ret = ev;
                    }
                    // Handlers with an id also publish under "<command key>#<handler id>", so
                    // listeners can tell results of different commands apart.
                    if(StringUtils.isEmpty(rh.getId()) == false) {
                        EventBus.fire(new Event(remote.getId(), step.getCommand().getKey() + "#" + rh.getId(), ev));
                    }
                }
                else {
                    if(rh.matches(data)) {
                        EventBus.fire(new Event(remote.getId(), rh.getParameter(), rh.getValue()));
                        if(ret == null) {
                            ret = rh.getValue();
                        }
                    }
                    if(rh.matches(data) && StringUtils.isEmpty(rh.getId()) == false) {
                        EventBus.fire(new Event(remote.getId(), step.getCommand().getKey() + "#" + rh.getId(), rh.getValue()));
                    }
                }
            }
            ResponseHandler[] responseHandlers = step.getResponseHandlers();
            int len = responseHandlers.length;
        }
        return ret;
    }

    /**
     * Leaves the field pointing at a closed socket; callers test isClosed before reusing it. Any
     * exception from close is ignored.
     */
    private void closeSocket() {
        if(socket != null && !socket.isClosed()) {
            Log.log("Close Socket on " + getId(), LogCategory.GATEWAYCOMM);
            try {
                socket.close();
            }
            catch(Exception ignore) {

            }
        }
    }

    /**
     * Resolves the address lazily, calling start() first if no IP is known yet. If no IP can be
     * found, nothing is opened and the socket field is left as it was.
     */
    private void openSocket() {
        try {
            if(address == null) {
                String ip = getIp();
                if(ip == null) {
                    start();
                    ip = getIp();
                }
                if(ip != null) {
                    address = InetAddress.getByName(ip);
                }
            }
            if(address != null) {
                // Any socket still open is closed before the field is replaced, so the old
                // connection is not left open alongside the new one.
                if(socket != null && !socket.isClosed()) {
                    socket.close();
                    socket = null;
                }
                Log.log("Open Socket on " + getId(), LogCategory.GATEWAYCOMM);
                socket = new Socket();
                socket.setReuseAddress(true);
                socket.connect(new InetSocketAddress(address, getPort()));
                socket.setReceiveBufferSize(8192);
                // With a 5000 ms read timeout, a silent peer makes the reads in readData and
                // readLine throw after 5 seconds; those methods catch this and mark the gateway
                // disconnected.
                socket.setSoTimeout(5000);
                inputStream = socket.getInputStream();
                reader = new InputStreamReader(inputStream);
            }
        } catch (Exception e) {
            Log.logThrowable("Error while open Socket on Gateway " + getId(), LogCategory.GATEWAYCOMM, e);
            closeSocket();
            socket = null;
        }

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
        return new TcpGatewayEditor(this);
    }

    @Override
    public Object resolveProperty(DynamicProperty dproperty) {
        TcpDevice tcpdevice = getTcpDevice();
        if(tcpdevice != null) {
            return tcpdevice.getDynamicValue(dproperty);
        }
        return super.resolveProperty(dproperty);
    }

    /**
     * Tests the step's operation against each constant in turn. Open, close and send-only steps
     * return null. Receiving steps return the raw reply, or, when register is true, the value
     * chosen by storeValues, which can be null even though data arrived. OPEN_SEND_RECEIVE_CLOSE
     * closes the socket only after the handlers have run.
     */
    public String execute(TcpStep step, boolean register) {
        if(step instanceof TcpStep) {
            if(step.getOperation().equals(TcpOperation.OPEN_SOCKET)) {
                openSocket();
            }
            if(step.getOperation().equals(TcpOperation.CLOSE_SOCKET)) {
                closeSocket();
            }
            if(step.getOperation().equals(TcpOperation.RECEIVE_DATA)) {
                String ret = readData();
                if(register) {
                    ret = storeValues(step, ret);
                }
                return ret;
            }
            if(step.getOperation().equals(TcpOperation.READ_LINE)) {
                String ret = readLine();
                if(register) {
                    ret = storeValues(step, ret);
                }
                return ret;
            }
            if(step.getOperation().equals(TcpOperation.SEND_DATA)) {
                sendData(step.getData());
            }
            if(step.getOperation().equals(TcpOperation.SEND_RECEIVE_DATA)) {
                sendData(step.getData());
                String ret = readData();
                if(register) {
                    ret = storeValues(step, ret);
                }
                return ret;
            }
            if(step.getOperation().equals(TcpOperation.OPEN_SEND_RECEIVE_CLOSE)) {
                openSocket();
                sendData(step.getData());
                String ret = readData();
                if(register) {
                    ret = storeValues(step, ret);
                }
                closeSocket();
                return ret;
            }
        }
        return null;
    }

    /**
     * Returns null at once when the gateway is not marked connected. Steps run without firing
     * events, and the reply of the last step that returned data becomes the result. With a
     * resultId, each handler carrying that id rewrites the reply: "#value" handlers extract text,
     * and the others yield "true" or "false". For example, id "pwr" with value "ON" matching reply
     * "PWR ON" gives "true". Handlers sharing an id apply in sequence to the already rewritten
     * text.
     */
    public synchronized String runCommands(Device2 remote, Command command, String resultId) {
        if(command instanceof TcpCommand) {
            TcpCommand tcpcommand = (TcpCommand)command;
            String ret = null;
            if(isConnected() == false) {
                return null;
            }
            TcpStep[] steps = tcpcommand.getSteps();
            for(TcpStep s : steps) {
                // The step action must be set before execute, because each step takes it from its
                // command.
                s.setAction(tcpcommand.getStepAction());
                String data = execute(s, false);
                if(data != null) {
                    String tempRet = data;
                    if(resultId != null) {
                        for(ResponseHandler rh : s.getResponseHandlers()) {
                            if(resultId.equals(rh.getId())) {
                                if("#value".equals(rh.getValue())) {
                                    tempRet = rh.extract(tempRet);
                                }
                                else {
                                    if(rh.matches(tempRet)) {
                                        tempRet = "true";
                                    }
                                    else {
                                        tempRet = "false";
                                    }
                                }
                            }
                        }
                    }
                    ret = tempRet;
                }
            }
            return ret;
        }
        return null;
    }

    @Override
    public synchronized void executeCommand(Device2 remote, Command command) {
        if(isConnected() == false) {
            // not connected: only continue if the gateway is activated
            if(isActivated() == false) {
                return;
            }
            setConnected(true);
        }
        if(command instanceof TcpCommand) {
            TcpCommand tcpcommand = (TcpCommand)command;
            String data = null;
            // command with multiple steps and maybe a result
            TcpStep[] steps = tcpcommand.getSteps();
            for(TcpStep s : steps) {
                s.setAction(tcpcommand.getStepAction());
                String ret = execute(s, true);
                if(ret != null) {
                    data = ret;
                }
            }
            if(tcpcommand instanceof TcpCommandWithListener && data != null) {
                ((TcpCommandWithListener)tcpcommand).write(data);
            }
        }
    }

    /**
     * Uses its own flow on the shared socket field: sends one line, then reads chunks of up to
     * 1024 bytes. Each chunk is tested on its own, so a match split across two reads is not seen.
     * The loop stops on a match, or on the first check after more than 30000 ms have passed since
     * sending. Afterwards the socket is closed and set to null, so the next call connects again.
     */
    public synchronized void sendAndAwait(DataMatcher matcher, String data) {
        isQueueNonEmpty();
        try {
            if(address == null) {
                String ip = getIp();
                if(ip == null) {
                    start();
                    ip = getIp();
                }
                if(ip != null) {
                    address = InetAddress.getByName(ip);
                }
            }
            if(address != null) {
                if(socket == null) {
                    // A socket created here gets no read timeout, unlike one from openSocket.
                    socket = new Socket(address, getPort());
                    socket.setReceiveBufferSize(8192);
                }
                InputStream is = socket.getInputStream();
                PrintWriter os = new PrintWriter(socket.getOutputStream(), true);
                // println appends the platform line separator to the data.
                os.println(data);
                os.flush();

                long startTime = new Date().getTime();
                byte[] answer = new byte[1024];

                int length;
                while(is != null) {
                    length = is.read(answer);
                    if (length != -1 && matcher.matches(new String(answer, 0, length))) {
                        break;
                    }
                    long elapsed = new Date().getTime()-startTime;
                    if(elapsed > 30000) {
                        break;
                    }
                }
                // Closing here also ends any connection that earlier steps had left open.
                socket.close();
                socket = null;
            }
            else {
                Log.logWithoutThrowable("TCP Error on Gateway " + getId() + " - Gateway is not connected", LogCategory.NETWORK);
                setConnected(false);
            }
        }
        catch (Exception e) {
            Log.logThrowable("TCP Error on Gateway " + getId() + ": " + e.getClass().getSimpleName(), LogCategory.GATEWAYCOMM, e);
            closeSocket();
            socket = null;
            setConnected(false);
        }
    }

    //
    // Ist genau ein TCP-Geraet diesem Gateway zugeordnet, kommen die
    // Eigenschaften von diesem Geraet, sonst vom Gateway selbst
    //

    @Override
    public Property[] getProperties() {
        TcpDevice tcpdevice = getTcpDevice();
        if(tcpdevice != null) {
            return tcpdevice.getCommandTargets();
        }
        return super.getProperties();
    }

    /**
     * Only exactly one assigned control that is a TcpDevice counts. With none or two or more, this
     * returns null.
     */
    public TcpDevice getTcpDevice() {
        Device2[] ctrls = DeviceStore.getInstance().getControlsByGateway(getId());
        if(ctrls.length == 1 && ctrls[0] instanceof TcpDevice) {
            TcpDevice tcpDevice = (TcpDevice)ctrls[0];
            return tcpDevice;
        }
        return null;
    }

    @Override
    public DynamicProperty[] getDynamicProperties() {
        // The device's command references come before the gateway's inherited dynamic properties.
        ArrayList<DynamicProperty> props = new ArrayList<DynamicProperty>();
        TcpDevice tcpdevice = getTcpDevice();
        if(tcpdevice != null) {
            props.addAll(Arrays.asList(tcpdevice.getCommandReferences()));
        }
        props.addAll(Arrays.asList(super.getDynamicProperties()));
        return props.toArray(new DynamicProperty[props.size()]);
    }

    public interface DataMatcher {
        boolean matches(String data);
    }

    /**
     * Reads one character at a time until '\n', '\r' or end of stream, and drops the terminator.
     * After a "\r\n" ending, only '\r' is consumed, so the next call meets '\n' first and returns
     * "". It returns null if no socket could be opened or an exception occurs.
     */
    public synchronized String readLine() {
        String result = null;
        try {
            if (this.socket == null || this.socket.isClosed()) {
                this.openSocket();
            }
            if (this.socket != null) {
                Log.log("Read Line from " + this.getId(), LogCategory.GATEWAYCOMM);
                String line = "";
                int next;
                while((next = reader.read()) != '\n' && next != '\r' && next != -1) {
                    line += (char) next;
                }
                result = line;
                Log.log("Data received from " + this.getId() + " " + line, LogCategory.GATEWAYCOMM);
                // Short lines are logged a second time on their own.
                if (line.length() < 80) {
                    Log.log("Data: " + line, LogCategory.GATEWAYCOMM);
                }
            }

        } catch (Exception e) {
            Log.logThrowable("TCP Error on Gateway " + this.getId() + ": " + e.getClass().getSimpleName(), LogCategory.GATEWAYCOMM, e);
            this.setConnected(false);

        }
        return result;
    }

    @Override
    public String getTypeName() {
        return "TCP Gateway";
    }

    /**
     * Takes whatever a single read call delivers, up to 4096 chars, without waiting for more. If
     * the read returns end of stream, the result stays null.
     */
    public synchronized String readData() {
        String result = null;
        try {
            if (this.socket == null || this.socket.isClosed()) {
                this.openSocket();
            }
            if (this.socket != null) {
                Log.log("Read Data from " + this.getId(), LogCategory.GATEWAYCOMM);
                char[] buffer = new char[4096];
                int anz = reader.read(buffer);
                if (anz > 0) {
                    result = String.copyValueOf(buffer, 0, anz-1);
                    Log.log("Data received from " + this.getId() + " " + result, LogCategory.GATEWAYCOMM);
                    if (result.length() < 80) {
                        Log.log("Data: " + result, LogCategory.GATEWAYCOMM);
                    }
                } else {
                    Log.log("0 Bytes Data received from " + this.getId(), LogCategory.GATEWAYCOMM);
                }
            }

        } catch (Exception e) {
            Log.logThrowable("TCP Error on Gateway " + this.getId() + ": " + e.getClass().getSimpleName(), LogCategory.GATEWAYCOMM, e);
            this.setConnected(false);
        }
        return result;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * For an open socket, only the reader is rebuilt over its stream; otherwise a new socket is
     * opened. Data is printed without a line terminator, so any delimiter the peer needs must
     * already be in the string.
     */
    public synchronized void sendData(String data) {
        try {
            if (this.socket != null && !this.socket.isClosed()) {
                inputStream = socket.getInputStream();
                reader = new InputStreamReader(inputStream);
            } else {
                this.openSocket();
            }

            if (this.socket != null) {
                // The count logged is the number of chars, not encoded bytes.
                Log.log("Send " + data.toCharArray().length + " Bytes Data to " + this.getId(), LogCategory.GATEWAYCOMM);
                PrintWriter os = new PrintWriter(socket.getOutputStream(), true);
                os.print(data.toCharArray());
                os.flush();
            } else {
                Log.logWithoutThrowable("TCP Error on Gateway " + this.getId() + " - Gateway is not connected", LogCategory.NETWORK);
                this.setConnected(false);
            }

        } catch (Exception e) {
            Log.logThrowable("TCP Error on Gateway " + this.getId() + ": " + e.getClass().getSimpleName(), LogCategory.GATEWAYCOMM, e);
            this.setConnected(false);
        }
    }

    @Override
    public int getIconResource() {
        return R.drawable.network_device;
    }

    @Override
    public String getTypeId() {
        return "TCP";
    }

    @Override
    public boolean isAvailable() {
        // Available only when getTcpDevice finds exactly one TcpDevice.
        return getTcpDevice() != null;
    }

    @Override
    public boolean isSecured() {
        // True when no more than one control is assigned to this gateway, including when none is.
        return DeviceStore.getInstance().getControlsByGateway(getId()).length <= 1;
    }

}
