/*
 * Tests HttpCommand and its response handlers against a local GenericDevice that answers only GET
 * /status. Each command is built from Devices.xml-style XML through the target's parseCommand, and
 * added to the target so its handlers can be read as dynamic properties. A listener on the static
 * EventBus collects events, so the test can show that an HTTP error fires none from the target.
 * The last test saves a command with toXml, parses it again and compares the results.
 */
package ch.cec.ircontrol.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.HttpTarget;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.HttpGateway;
import devices.GenericDevice;

/**
 * Response handlers of HTTP commands against a loopback amplifier that answers "/status" only.
 * (The event path of a sent command is in gateway.GenericGatewaysTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCommandTest {

    private GenericDevice amp;
    private HttpGateway gateway;
    private HttpTarget target;
    /**
     * Synchronized because events may be delivered from another thread while the test reads the
     * list.
     */
    private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private final EventListener listener = new EventListener() {
        public void onEvent(Event event) {
            events.add(event);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The handler gets the raw request text; any path other than /status gets null, which
        // anHttpErrorFiresNoEvent uses as its error case.
        amp = new GenericDevice(request -> request.startsWith("GET /status") ? "<vol>23</vol><state>play</state>" : null);
        gateway = new HttpGateway();
        gateway.setId("http.amp");
        DeviceStore.getInstance().addGateway(gateway);
        target = new HttpTarget();
        target.setId("amp");
        target.setGateway("http.amp");
        // The EventBus is static, so the listener is removed again in tearDown.
        EventBus.addListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.removeListener(listener);
        DeviceStore.getInstance().removeGateway(gateway);
        amp.close();
    }

    /** A command as the target reads it from Devices.xml. */
    private HttpCommand command(String path) throws Exception {
        // "&lt;" becomes "<" when parsed, so the first handler's expression is <vol>(\d+); it
        // stores the captured number through #value, while the second stores the fixed value "on".
        String xml = "<command><id>status</id><protocol>http</protocol><url>127.0.0.1:" + amp.getHttpPort() + path
                + "</url><method>GET</method>"
                + "<response><id>vol</id><expression>&lt;vol&gt;(\\d+)</expression><parameter>volume</parameter><value>#value</value></response>"
                + "<response><id>playing</id><expression>&lt;state&gt;play</expression><parameter>state</parameter><value>on</value></response>"
                + "</command>";
        Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        // Every command gets the id "status" whatever its path, and it is added to the target so
        // the property lookups below find it.
        HttpCommand command = target.parseCommand(node);
        target.addCommand(command);
        return command;
    }

    @Test
    public void handlerResultIsTheDynamicPropertyOfTheTarget() throws Exception {
        command("/status");

        // The path is command id, "#", handler id; "playing" reads "true" although its configured
        // value is "on".
        assertEquals("23", target.getProperty(new DynamicProperty(DynamicProperty.Source.Device, "amp", "status#vol")));
        assertEquals("true", target.getProperty(new DynamicProperty(DynamicProperty.Source.Device, "amp", "status#playing")));
    }

    @Test
    public void anHttpErrorFiresNoEvent() throws Exception {
        HttpCommand missing = command("/nosuchpage");

        gateway.executeCommand(target, missing);

        // Exactly one request reached the amplifier, and no event may come from the sender "amp".
        assertEquals(1, amp.getReceived().size());
        for (Event e : events) {
            assertFalse("amp".equals(e.getSender()));
        }
    }

    @Test
    public void handlerExtractsItsFirstGroupOrTheWholeMatch() throws Exception {
        ResponseHandler handler = command("/status").newHandler();

        // With a group, extract returns group 1; without one, the whole match; with no match,
        // null, and matches is false.
        handler.setExpression("vol>(\\d+)<");
        assertEquals("23", handler.extract("<vol>23</vol>"));
        handler.setExpression("\\d+");
        assertEquals("23", handler.extract("<vol>23</vol>"));
        assertTrue(handler.matches("<vol>23</vol>"));
        handler.setExpression("mute");
        assertNull(handler.extract("<vol>23</vol>"));
        assertFalse(handler.matches("<vol>23</vol>"));
    }

    @Test
    public void aUrlWithTwoQueryParametersAndItsRepliesReadBackAfterSaving() throws Exception {
        // "&amp;" becomes "&" when parsed, so the URL holds two query parameters.
        HttpCommand saved = command("/status?zone=1&amp;source=tv");
        Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(saved.toXml("").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        HttpCommand reloaded = target.parseCommand(node);
        // The URL and the first handler's expression must survive toXml and parsing unchanged,
        // escaping included.
        assertEquals(saved.getUrl(), reloaded.getUrl());
        assertEquals("<vol>(\\d+)", reloaded.getHandlers()[0].getExpression());
    }
}
