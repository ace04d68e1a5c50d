/*
 * Drives FritzBoxGateway against a local FritzBox fake holding one plug and one thermostat, set up
 * with the same credentials as the gateway. The tests cover the challenge login, switching the
 * plug and reading its power, energy and temperature, and logging in again after the box drops its
 * sessions. They also check that the plug stays on across a gateway refresh, that a wrong password
 * is refused, and that thermostat targets are read and set. Each test gets a fresh box and gateway
 * in setUp, which also registers the gateway with the DeviceStore singleton; tearDown removes it
 * and closes the box.
 */
package ch.cec.ircontrol.fritzbox;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.device.DynamicProperty;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import devices.FritzBox;

@RunWith(RobolectricTestRunner.class)
public class FritzBoxGatewayTest {

    private FritzBox box;
    private FritzBoxGateway gateway;

    @Before
    public void setUp() throws Exception {
        // Fixes the default locale to US so that numbers formatted with it come out with a dot, as
        // the expected strings are written.
        Locale.setDefault(Locale.US);
        box = new FritzBox("admin", "geheim");
        // The fake's raw readings map to the asserted values: 12345 gives 12.345 watt, 678 gives
        // 0.678 watthour and 187 gives 18.7 degrees.
        box.addPlug("087610000001", "Lamp", 12345, 678, 187);
        // Thermostat values are in half degrees, so the target 42 is read back as 21.0.
        box.addThermostat("099950000001", "Living room", 41, 42);
        gateway = new FritzBoxGateway();
        gateway.setId("fritz");
        gateway.setUsername("admin");
        gateway.setPassword("geheim");
        gateway.setConfiguredIp("127.0.0.1");
        gateway.setPort(box.getPort());
        DeviceStore.getInstance().addGateway(gateway);
    }

    @After
    public void tearDown() {
        DeviceStore.getInstance().removeGateway(gateway);
        box.close();
    }

    /**
     * Matches the exact class, so asking for BaseDevice skips thermostats; fails the test with an
     * AssertionError when no device has that class.
     */
    private BaseDevice device(Class<?> type) {
        for (BaseDevice d : gateway.getDevices()) {
            if (d.getClass() == type) {
                return d;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void logsInWithTheChallengeSwitchesAPlugAndReadsItsPower() {
        gateway.start();
        assertEquals(1, box.getLogins());
        BaseDevice plug = device(BaseDevice.class);

        gateway.executeCommand(plug, plug.getCommand("On"));
        assertTrue(box.isOn("087610000001"));
        assertEquals("12.345", plug.getProperty(new DynamicProperty(DynamicProperty.Source.Device, plug.getId(), "watt")));
        assertEquals("0.678", plug.getProperty(new DynamicProperty(DynamicProperty.Source.Device, plug.getId(), "watthour")));
        assertEquals("18.7", plug.getProperty(new DynamicProperty(DynamicProperty.Source.Device, plug.getId(), "temperature")));
    }

    @Test
    public void aRefusedSessionLogsInAgain() {
        gateway.start();
        BaseDevice plug = device(BaseDevice.class);
        box.expireSessions();

        gateway.executeCommand(plug, plug.getCommand("On"));
        // The refused session costs exactly one new login, after which the On command is carried
        // out.
        assertEquals(2, box.getLogins());
        assertTrue(box.isOn("087610000001"));
    }

    @Test
    public void aRefreshOfTheGatewaysLeavesASwitchedOnPlugOn() throws Exception {
        gateway.start();
        BaseDevice plug = device(BaseDevice.class);
        gateway.executeCommand(plug, plug.getCommand("On"));
        // as the app does on every Wi-Fi connect
        DeviceStore.getInstance().refreshGateways(true);
        try {
            await("the gateway's queue", () -> gateway.isIdle());
            assertTrue(box.isOn("087610000001"));
        } finally {
            // The worker thread is stopped in finally so it does not outlive the test when the
            // check fails.
            gateway.stopWorkerThread();
        }
    }

    @Test
    public void aWrongPasswordGetsNoSession() {
        gateway.setPassword("falsch");
        gateway.start();
        assertEquals(0, box.getLogins());
        assertEquals(0, gateway.getDevices().length);
        assertFalse(gateway.isConfigured());
    }

    @Test
    public void readsAndSetsTheThermostatTarget() {
        box.addThermostat("099950000002", "Bath", 45, 48);
        gateway.start();
        ThermostatDevice thermostat = (ThermostatDevice) device(ThermostatDevice.class);
        assertEquals("21.0", thermostat.getProperty(new DynamicProperty(DynamicProperty.Source.Device, thermostat.getId(), "targettemperature")));
        // the app keys devices by name, so each thermostat is found under its own
        ThermostatDevice bath = DeviceStore.getInstance().getControl("Bath", ThermostatDevice.class);
        // Bath was added with 45 and 48 half degrees, read back as 22.5 and 24.0.
        assertEquals("22.5", bath.getProperty(new DynamicProperty(DynamicProperty.Source.Device, bath.getId(), "temperature")));
        assertEquals("24.0", bath.getProperty(new DynamicProperty(DynamicProperty.Source.Device, bath.getId(), "targettemperature")));

        // The identifier is set on a clone, leaving the thermostat's own setTargetTemperature
        // command as it was.
        PropertyBuilder set = ((PropertyBuilder) thermostat.getCommand("setTargetTemperature")).clone();
        set.setIdentifier("22.5");
        gateway.executeCommand(thermostat, set);
        // 22.5 degrees reaches the first thermostat as 45 half degrees.
        assertEquals(45, box.getTargetHalfDegrees("099950000001"));
    }
}
