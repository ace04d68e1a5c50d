/*
 * Exercises OpenHabGateway against a local OpenHabServer on loopback. Each test gets a fresh
 * server that holds one switch item bound to one thing. It also gets a gateway registered in the
 * shared DeviceStore under the id oh, and an OpenHabThing with the id kitchen that names that
 * gateway. The tests cover sending a command and reading the state back, resolving a label's
 * dynamic text, start-up discovery, an unknown item, colour events on the EventBus and the XML
 * round trip of an action.
 */
package ch.cec.ircontrol.openhab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.OpenHabServer;

@RunWith(RobolectricTestRunner.class)
public class OpenHabGatewayTest {

    private OpenHabServer server;
    private OpenHabGateway gateway;
    private OpenHabThing thing;

    @Before
    public void setUp() throws Exception {
        server = new OpenHabServer();
        server.addItem("Kitchen_Light", "Switch", "Kitchen", "OFF");
        server.addThing("hue:0210:bridge:1", "Kitchen lamp", "Switch", "Kitchen_Light");
        gateway = new OpenHabGateway();
        gateway.setId("oh");
        gateway.setConfiguredIp("127.0.0.1");
        gateway.setPort(server.getPort());
        // The thing refers to the gateway only by the id set above, so the two ids must stay
        // equal.
        DeviceStore.getInstance().addGateway(gateway);
        thing = new OpenHabThing();
        thing.setId("kitchen");
        thing.setGateway("oh");
    }

    @After
    public void tearDown() {
        DeviceStore.getInstance().removeGateway(gateway);
        server.close();
    }

    @Test
    public void sendsACommandAndReadsTheItemStateBack() {
        ItemCommand on = new ItemCommand(thing);
        on.setItemName("Kitchen_Light");
        on.setCommand("ON");
        // The gateway is never started in this test, so the command is sent using only the
        // configured IP and port.
        gateway.executeCommand(thing, on);
        assertEquals("ON", server.getState("Kitchen_Light"));

        // A Device-sourced property of thing kitchen for the item Kitchen_Light reads back the
        // state just sent, ON.
        assertEquals("ON", thing.getProperty(new DynamicProperty(DynamicProperty.Source.Device, "kitchen", "Kitchen_Light")));
    }

    @Test
    public void aLabelsDynamicTextShowsTheItemState() {
        server.addItem("Kitchen_Temp", "Number", "Kitchen", "21.5");
        // The thing is added as a control only for this test and is removed in finally, so the
        // shared store is left as it was.
        DeviceStore.getInstance().addControl(thing);
        try {
            // a text label's dynamic text as the page file gives it, resolved as the widget does
            DynamicProperty text = new DynamicProperty("Device:kitchen/Kitchen_Temp");
            assertEquals("21.5", ImageCache.resolveRequest(text));
        } finally {
            DeviceStore.getInstance().removeControl(thing);
        }
    }

    @Test
    public void startReadsTheVersionAndListsThings() throws Exception {
        // the first start resolves the server's host name in the background; the app starts the
        // gateway again once that is known (at most 5 s here)
        gateway.start();
        // Polls every 100 ms at most 50 times, so for at most 5 s, and stops as soon as an address
        // is known.
        for (int i = 0; i < 50 && gateway.getAddress() == null; i++) {
            Thread.sleep(100);
        }
        // The second start runs with the address already known. The version, the connected flag
        // and the things are checked after this call.
        gateway.start();
        assertEquals("4", gateway.getVersion());
        assertTrue(gateway.isConnected());
        OpenHabThing2[] things = gateway.getSortedThings();
        assertEquals(1, things.length);
        assertEquals("Kitchen lamp", things[0].getLabel());

        ItemCommand[] bindings = gateway.buildBindings(thing, things[0]);
        // The one listed thing yields three bindings; the first key is the thing id followed by
        // .on.
        assertEquals(3, bindings.length);
        assertEquals("kitchen.on", bindings[0].getKey());
    }

    @Test
    public void anUnknownItemReadsNoState() {
        ItemGetRequest request = new ItemGetRequest(gateway, thing, "Nothing");
        gateway.sendRequest(request);
        // An unknown item gives a null response, yet the server still records the requests it
        // received.
        assertNull(request.getResponse());
        assertNotNull(server.getRequests());
    }

    @Test
    public void aColourItemThatIsOnPublishesItsColour() {
        server.addItem("Desk_Color", "Color", "Desk", "120,100,100");
        // The listener gathers events, and they are checked right after sendRequest returns. The
        // colour event must therefore be published within that call.
        final java.util.List<Event> events = new java.util.ArrayList<>();
        EventListener listener = new EventListener() {
            public void onEvent(Event event) {
                events.add(event);
            }
        };
        EventBus.addListener(listener);
        try {
            ColorItem item = new ColorItem(gateway, thing, "Desk_Color");
            gateway.sendRequest(item);
            assertEquals(ch.cec.ircontrol.hue.PowerState.on, item.getState());
            boolean green = false;
            for (Event e : events) {
                if ("kitchen".equals(e.getSender()) && "color".equals(e.getProperty())) {
                    // Only the last matching event decides the result. The HSB value 120,100,100
                    // is full green at full brightness, so its hex form starts with #00ff0; the
                    // last digit is left open.
                    green = String.valueOf(e.getValue()).startsWith("#00ff0");
                }
            }
            assertTrue(green);
        } finally {
            EventBus.removeListener(listener);
        }
    }

    @Test
    public void anActionsValueWithAnAmpersandIsReadBackFromThePage() throws Exception {
        OpenhabAction action = new OpenhabAction("kitchen", "Kitchen_Radio");
        action.setValue("Rock & Roll");
        // Serialised with a tab as the indent. The ampersand must come out escaped, or the parse
        // below fails.
        String xml = action.toXml("\t");
        org.w3c.dom.Document page = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        // PageBuilder creates the action from the root element. The cast checks that the action
        // type survives the round trip, and getValue checks that the ampersand does.
        OpenhabAction read = (OpenhabAction) PageBuilder.createAction(page.getDocumentElement());
        assertEquals("Rock & Roll", read.getValue());
    }
}
