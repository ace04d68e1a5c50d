/*
 * Tests HueGateway against a local HueBridge on loopback. Each test registers or adds a user, then
 * starts the gateway so that it lists the bridge's lights and groups. Request objects passed to
 * processOperation run against the bridge and carry their results back, while light states go out
 * through executeCommand. The bridge's stored state is read back directly to check what the
 * gateway sent, including how it scales slider percentages and colours.
 */
package ch.cec.ircontrol.hue;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import ch.cec.ircontrol.browse.DeviceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.HueBridge;

@RunWith(RobolectricTestRunner.class)
public class HueGatewayTest {

    private HueBridge bridge;
    private HueGateway gateway;

    @Before
    public void setUp() throws Exception {
        bridge = new HueBridge();
        // Every test starts with light "1" named Desk, so getLights()[0] is that light.
        bridge.addLight("1", "Desk");
        gateway = new HueGateway();
        gateway.setId("hue");
        gateway.setConfiguredIp("127.0.0.1");
        // The gateway is not started here, because each test needs a username first.
        gateway.setPort(bridge.getPort());
    }

    @After
    public void tearDown() {
        bridge.close();
    }

    /**
     * Builds a setstate action and installs it on the light's own setstate command, which
     * executeCommand then sends; brightness may be null, as in the off call.
     */
    private HueLightActionWrapper command(HueResource light, PowerState state, Integer brightness) {
        HueLightAction action = new HueLightAction(light.getId(), "setstate");
        action.setState(state);
        action.setBrightness(brightness);
        HueLightActionWrapper command = (HueLightActionWrapper) light.getCommand("setstate");
        command.setAction(action);
        return command;
    }

    @Test
    public void registersSwitchesALightAndReadsItBack() {
        // Registration succeeds only while the bridge treats the link button as pressed; the
        // registration-error test checks the opposite case.
        bridge.pressLinkButton();
        RegisterUserRequest register = new RegisterUserRequest(gateway);
        // processOperation has the bridge's answer by the time it returns, since the username is
        // read on the next line.
        gateway.processOperation(register);
        assertNotNull(register.getUsername());
        // The username must be set before start, which reads the lights with it.
        gateway.setUsername(register.getUsername());

        gateway.start();
        assertTrue(gateway.isReady());
        HueResource light = gateway.getLights()[0];

        gateway.executeCommand(light, command(light, PowerState.on, 50));
        assertTrue(bridge.lightState("1").getBooleanValue("on"));
        // 50 % of the slider is 50 * 254 / 100 on the bridge's scale
        assertEquals(127, bridge.lightState("1").getIntValue("bri"));

        HueDevice state = new HueDevice(gateway, light);
        gateway.processOperation(state);
        // resolveText gives values as strings, so true and 127 are compared as text.
        assertEquals("true", state.resolveText("on"));
        assertEquals("127", state.resolveText("bri"));

        gateway.executeCommand(light, command(light, PowerState.off, null));
        // getBoolean returns a Boolean object, so it is compared against Boolean.FALSE.
        assertEquals(Boolean.FALSE, bridge.lightState("1").getBoolean("on"));
    }

    @Test
    public void startListsTheLightsAndGroups() {
        bridge.addLight("2", "Shelf");
        bridge.addGroup("Office", "1", "2");
        bridge.addUser("user1");
        gateway.setUsername("user1");
        // a group finds its lights through the gateway in the device store, as in the app
        DeviceStore.getInstance().addGateway(gateway);
        try {
            // try/finally removes the gateway even if start throws, which keeps the shared store
            // clean for other tests.
            gateway.start();
        } finally {
            DeviceStore.getInstance().removeGateway(gateway);
        }

        HueResource[] found = gateway.getLights();
        // The lights come first in id order and the group follows them, so two lights and one
        // group give three entries.
        assertEquals(3, found.length);
        assertEquals("Desk", found[0].getName());
        assertEquals("Shelf", found[1].getName());
        HueGroup office = (HueGroup) found[2];
        assertEquals("Office", office.getName());
        // The bridge numbers groups from 1.
        assertEquals("1", office.getGroupId());
        assertEquals(2, office.getLights().length);
    }

    @Test
    public void registrationWithoutTheLinkButtonGivesTheBridgeError() {
        RegisterUserRequest register = new RegisterUserRequest(gateway);
        gateway.processOperation(register);
        assertNull(register.getUsername());
        // The bridge's error description is passed through unchanged.
        assertEquals("link button not pressed", register.getError());
    }

    @Test
    public void aGroupIsCreatedAndDeleted() {
        bridge.addUser("user1");
        gateway.setUsername("user1");
        gateway.start();
        HueGroup group = new HueGroup();
        group.setGateway(gateway.getId());
        group.setName("Office");
        group.setGroupType("LightGroup");
        group.setLights(new HueLight[] {(HueLight) gateway.getLights()[0]});

        // The create request writes the bridge's new group id back into the group object.
        gateway.processOperation(new GroupCreateRequest(gateway, group));
        assertEquals("1", group.getGroupId());
        assertEquals("Office", bridge.group("1").getString("name"));

        gateway.processOperation(new GroupDeleteRequest(gateway, group));
        assertNull(bridge.group("1"));
    }

    @Test
    public void aWheelColourBecomesHueSaturationAndBrightness() {
        bridge.addUser("user1");
        gateway.setUsername("user1");
        gateway.start();
        HueResource light = gateway.getLights()[0];
        HueLightAction green = new HueLightAction(light.getId(), "setstate");
        green.setState(PowerState.on);
        // #00ff00 is green with a single full channel, which gives 120 degrees of hue with
        // saturation and value at their maximum.
        green.setColor("#00ff00");
        HueLightActionWrapper command = (HueLightActionWrapper) light.getCommand("setstate");
        command.setAction(green);

        gateway.executeCommand(light, command);
        // 120 degrees of 360 on the bridge's 0..65535 scale, full saturation and brightness
        assertEquals(21845, bridge.lightState("1").getIntValue("hue"));
        assertEquals(254, bridge.lightState("1").getIntValue("sat"));
        assertEquals(254, bridge.lightState("1").getIntValue("bri"));
    }

    @Test
    public void searchesForNewLights() throws Exception {
        bridge.addUser("user1");
        gateway.setUsername("user1");
        bridge.placeLight("2", "Hall");
        // Shortens the bridge's scan to 500 ms so that the await below ends quickly.
        bridge.setScanMillis(500);
        HueNewLightsScan before = new HueNewLightsScan(gateway);
        gateway.processOperation(before);
        // Before any search the bridge reports no last scan at all.
        assertEquals("none", before.getLastScan());

        gateway.processOperation(new LightSearchRequest(gateway));
        HueNewLightsScan[] after = new HueNewLightsScan[1];
        // Each poll sends a fresh scan query; lastScan reads "active" while the bridge is
        // searching and becomes a timestamp once the search ends.
        await("the end of the scan", () -> {
            after[0] = new HueNewLightsScan(gateway);
            gateway.processOperation(after[0]);
            return !"active".equals(after[0].getLastScan());
        });
        // The timestamp has seconds precision, with no zone and no fraction.
        assertTrue(after[0].getLastScan().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Hall", after[0].getResponse().getFirstObject().getObject("2").getProperty("name"));
        // as the light editor does once the scan has found lights
        gateway.rescanDevices();
        // The light found by the scan is listed after Desk, at index 1.
        assertEquals("Hall", gateway.getLights()[1].getName());
    }
}
