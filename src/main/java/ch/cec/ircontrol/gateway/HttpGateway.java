/*
 * Sends HTTP commands for the devices attached to this gateway, turns the responses into events
 * and properties, and loads bitmaps. executeCommand calls sendRequest, which opens an
 * HttpURLConnection from the command's protocol and URL, writes any body and returns the response
 * text. executeCommand then fires an Event for each ResponseHandler that applies. resolveProperty,
 * getProperties, getDynamicProperties and isAvailable all start from getHttpTarget, so what they
 * return depends on exactly one HttpTarget being registered under this gateway's id. Icons and
 * dynamic resources are fetched through ArtworkRequest.
 */
package ch.cec.ircontrol.gateway;

import android.graphics.Bitmap;
import android.net.wifi.WifiManager;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.api.request.ArtworkRequest;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.HttpTarget;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Gateway for devices controlled with HTTP Commands
 *
 */
public class HttpGateway extends BaseGateway2 implements GatewayResources {

    /**
     * Set only by the one-argument constructor. loadIcon compares it with "https:" to choose the
     * scheme, and any other value, including null, gives http.
     */
    private String protocol;

    /**
     * Default Constructor
     *
     */
    public HttpGateway() {
        super();
    }

    /**
     * Constructor
     *
     * @param protocol
     */
    public HttpGateway(String protocol) {
        super();
        this.protocol = protocol;
    }

    /**
     * Constructor
     *
     * @param node
     */
    public HttpGateway(Node node) {
        // The XML constructor leaves protocol null, so loadIcon uses http for gateways built this
        // way.
        super(node);
    }

    /**
     * Load the dynamic resource of a device from the target and path
     * stored in the property object.
     *
     * @param property
     * @return the loaded bitmap
     */
    Object loadResource(DynamicProperty property) {

        Object result = null;

        String url = property.getTarget() + "/" + property.getPath().replace("#", ".");
        ArtworkRequest request = new ArtworkRequest(url);
        // load() must run before getBitmap(), and the bitmap it returns may be null.
        request.load();
        result = request.getBitmap();

        return result;

    }

    /**
     * @see ch.cec.ircontrol.gateway.BaseGateway2#isActivated()
     */
    @Override
    public boolean isActivated() {

        WifiManager wifiManager = IRControlApplication.getInstance().getWifiManager();

        // Activation needs only a WifiManager with connection info; no HTTP host is contacted.
        return wifiManager != null && wifiManager.getConnectionInfo() != null;

    }

    @Override
    public boolean usesWorkerThread() {
        // sendRequest does blocking network I/O, which Android does not allow on the main thread.
        return true;
    }

    /**
     * If exactly one device uses this gateway and it is an HTTP device, return
     * that device, else null
     *
     * @return
     */
    public HttpTarget getHttpTarget() {
        Device2[] controls = DeviceStore.getInstance().getControlsByGateway(getId());
        // Returns null when no device or several devices use this gateway id, or when the single
        // device is not an HttpTarget.
        if (controls.length == 1 && controls[0] instanceof HttpTarget) {
            return (HttpTarget) controls[0];
        }
        return null;
    }

    @Override
    public EditItem getEditItem() {
        return new DeviceEditForm(this);
    }

    /**
     * Handles the data for the dynamic properties of the device attached to
     * this gateway
     *
     * @param property
     */
    @Override
    public Object resolveProperty(DynamicProperty property) {

        Object result = null;

        HttpTarget httpTarget = getHttpTarget();
        if (httpTarget != null) {
            // A value the device already holds takes precedence. Only a missing target or a null
            // value falls through to a remote load from the property's target and path.
            result = httpTarget.getProperty(property);

            if (result != null) {
                return result;
            }

        }

        result = loadResource(property);

        return result;
    }

    /**
     * Send a command to the HTTP Host, if possible return the body of response.
     *
     * @param command
     * @return
     */
    public String sendRequest(Command command) {
        String result = null;

        HttpCommand httpCommand = (HttpCommand) command;
        InputStream is = null;

        try {
            // The protocol text and the command URL are joined with no separator, so the URL must
            // continue directly after the protocol's string form.
            URL url = new URL(httpCommand.getProtocol().toString() + httpCommand.getUrl());

            String body = httpCommand.getBody();

            Log.log("HTTP " + httpCommand.getMethod() + " " + url.toString() + (body == null ? "" : " " + body), LogCategory.NETWORK);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);

            // GET is HttpURLConnection's default method, so only other methods are set explicitly
            // and enabled for output.
            if (!HttpMethods.Method.GET.equals(httpCommand.getMethod())) {
                connection.setRequestMethod(httpCommand.getMethod().name());
                connection.setDoInput(true);
                connection.setDoOutput(true);
            }

            // The content-type header is added for every method, GET included.
            connection.addRequestProperty("content-type", httpCommand.getContentType());

            if (!StringUtils.isEmpty(body)) {
                // getOutputStream connects implicitly, so the body is sent before the explicit
                // connect() below.
                DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                writer.writeBytes(body);
                writer.flush();
                writer.close();
            }

            // For status codes of 400 and above, getInputStream throws. The catch logs this and
            // result stays null, so the else branch sees only other non-200 codes.
            connection.connect();
            is = connection.getInputStream();

            Log.log("HTTP Result " + Integer.toString(connection.getResponseCode()), LogCategory.NETWORK);

            if (connection.getResponseCode() == 200) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] bytes = new byte[1024];

                // Copies the stream in 1024-byte chunks into memory until read returns -1.
                for (int i = 0; (i = is.read(bytes)) != -1 && i < 65536; ) {
                    baos.write(bytes, 0, i);
                }

                // Decodes the collected bytes with the platform default charset.
                result = baos.toString();

                connection.disconnect();
            } else {
                connection.disconnect();
                // A code such as 204 yields the text "HTTP Error 204". This is not null, so
                // executeCommand still matches its handlers against that text.
                result = "HTTP Error " + connection.getResponseCode();
            }

        } catch (Exception e) {
            // Any failure, such as a malformed URL, an I/O error or a command that is not an
            // HttpCommand, is logged, and null is returned.
            Log.logThrowable("Error while executing HTTP Command", LogCategory.NETWORK, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Not supported by this gateway, always returns null.
     *
     * @param original
     * @return
     * @see ch.cec.ircontrol.gateway.GatewayResources#resolveName(java.lang.String)
     */
    @Override
    public String resolveName(String original) {
        // This gateway never renames text.
        return null;
    }

    /**
     * This method sends the command.
     * If there is a response, an event is fired for every response handler
     * matching the response content.
     *
     * @param device  the device to receive the event
     * @param command the command to be sent.
     */
    @Override
    public void executeCommand(Device2 device, Command command) {

        // The cast sits outside any try block, so a command that is not an HttpCommand throws
        // ClassCastException to the caller.
        HttpCommand httpCommand = (HttpCommand) command;
        String response = sendRequest(command);

        if (response != null) {

            for (ResponseHandler handler : httpCommand.getHandlers()) {
                // A handler whose value is literally "#value" publishes text extracted from the
                // response. Any other handler publishes its fixed value only if it matches.
                // Handlers are checked independently, so one response can fire several events.
                if ("#value".equals(handler.getValue())) {
                    String value = handler.extract(response);
                    EventBus.fire(new Event(device.getId(), handler.getParameter(), value));
                } else if (handler.matches(response)) {
                    EventBus.fire(new Event(device.getId(), handler.getParameter(), handler.getValue()));
                }
            }
        }
    }

    @Override
    public Bitmap loadIcon(String fileName) {

        ArtworkRequest request;
        if ("https:".equals(protocol)) {
            request = new ArtworkRequest("https:/" + fileName);
        } else {
            request = new ArtworkRequest("http:/" + fileName);
        }

        request.load();

        return request.getBitmap();
    }

    /**
     * Returns all 'simple' properties, generated from the attached device's
     * http commands definitions
     *
     * @return
     * @see ch.cec.ircontrol.gateway.BaseGateway#getProperties()
     */
    @Override
    public Property[] getProperties() {
        // Keyed by property name, so handlers that share a name merge into one Property, and each
        // handler adds its value to the allowed values.
        HashMap<String, Property> properties = new HashMap<String, Property>();

        Device2 controlByGateway = getHttpTarget();
        if (controlByGateway != null) {
            for (Command command : controlByGateway.getCommands()) {
                if (command instanceof HttpCommand) {
                    for (ResponseHandler handler : ((HttpCommand) command).getHandlers()) {

                        String name = null;
                        Property property = null;
                        if (!StringUtils.isEmpty(handler.getId())) {
                            // A handler with an id is named after its command, for example key
                            // "status" and id "power" give "status#power". Handlers without an id
                            // use their parameter name instead.
                            name = ((HttpCommand) command).getKey() + "#" + handler.getId();
                            property = properties.get(name);
                            if (property == null) {
                                property = new Property(Property.PropertyOwner.Device, this.getTypeName(), controlByGateway.getId(), this.getName(), Property.PropertyType.String, name);
                                properties.put(name, property);
                            }

                        } else {
                            name = handler.getParameter();
                            property = properties.get(name);
                            if (property == null) {
                                property = new Property(Property.PropertyOwner.Device, this.getTypeName(), controlByGateway.getId(), this.getName(), Property.PropertyType.String, name);
                                properties.put(name, property);
                            }
                        }
                        // A "#value" handler adds the literal "#value" as an allowed value.
                        property.addAllowedValue(handler.getValue());
                    }
                }
            }
        }

        // The order of the array follows HashMap iteration, not the order in which the commands
        // are defined.
        return properties.values().toArray(new Property[properties.size()]);

    }

    /**
     * Returns all 'dynamic" properties: that is, all properties generated from
     * the attached device's properties data like path files.
     *
     * @see ch.cec.ircontrol.gateway.BaseGateway2#getDynamicProperties()
     */
    @Override
    public DynamicProperty[] getDynamicProperties() {
        ArrayList<DynamicProperty> result = new ArrayList<DynamicProperty>();


        HttpTarget controlByGateway = getHttpTarget();
        if (controlByGateway != null) {
            // The target's own device properties come first, followed by those of the base class.
            result.addAll(Arrays.asList(controlByGateway.getDeviceProperties()));
        }

        result.addAll(Arrays.asList(super.getDynamicProperties()));

        return result.toArray(new DynamicProperty[result.size()]);
    }


    /**
     * @see ch.cec.ircontrol.gateway.BaseGateway#getTypeName()
     */
    @Override
    public String getTypeName() {
        return "HTTP Gateway";
    }


    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * @see ch.cec.ircontrol.gateway.BaseGateway#getAddress()
     */
    @Override
    public String getAddress() {
        WifiManager wifiManager = IRControlApplication.getInstance().getWifiManager();
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            // Gives "<SSID> / <local IP>", or an empty string when there is no Wi-Fi connection
            // info.
            return wifiManager.getConnectionInfo().getSSID() + " / " + NetworkManager.getInstance().getLocalIp();
        }
        return "";
    }

    /**
     * @see ch.cec.ircontrol.gateway.BaseGateway#getIconResource()
     */
    @Override
    public int getIconResource() {
        return R.drawable.internet;
    }

    /**
     * @see ch.cec.ircontrol.gateway.BaseGateway#getTypeId()
     */
    @Override
    public String getTypeId() {
        return "HTTPGateway";
    }

    /**
     * If a HTTP Device is attached to this gateway available when it provides
     * one or more properties, otherwise use default testing result
     *
     * @see ch.cec.ircontrol.gateway.BaseGateway2#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        if (getHttpTarget() != null) {
            // With a target attached, availability means at least one dynamic property. This count
            // includes the base-class properties, so the device need not contribute any.
            return getDynamicProperties().length > 0;

        } else {
            return super.isAvailable();
        }
    }

    /**
     * @see ch.cec.ircontrol.gateway.BaseGateway2#isSecured()
     */
    @Override
    public boolean isSecured() {
        /*
         * safe when at most one device is configured using this gateway
         */
        Device2[] controlsByGateway = DeviceStore.getInstance().getControlsByGateway(getId());

        // Zero or one attached device counts as secured; two or more devices sharing the gateway
        // do not.
        return controlsByGateway.length <= 1;
    }

    /**
     * Nothing needs starting, because each request opens its own connection.
     */
    @Override
    public void start() {
    }

}
