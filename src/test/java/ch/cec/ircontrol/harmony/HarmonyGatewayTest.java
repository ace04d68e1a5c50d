package ch.cec.ircontrol.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.net.Broadcaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.HarmonyHub;

@RunWith(RobolectricTestRunner.class)
public class HarmonyGatewayTest {

    private HarmonyHub hub;
    private HarmonyGateway gateway;

    @Before
    public void setUp() throws Exception {
        // discovery probes go to loopback only
        Broadcaster.setBroadcastAddress("127.0.0.1");
        hub = new HarmonyHub();
        gateway = new HarmonyGateway();
        gateway.setId("harmony");
        gateway.setConfiguredIp("127.0.0.1");
        gateway.setPort(hub.getPort());
    }

    @After
    public void tearDown() throws Exception {
        hub.close();
    }

    @Test
    public void pairsReadsTheConfigurationAndPressesACommand() {
        gateway.start();
        assertNotNull(hub.getIdentity());
        assertTrue(hub.isLoggedIn());
        assertNotNull(gateway.findDevice("40001"));

        HarmonyDevice tv = new HarmonyDevice();
        tv.setId("tv");
        HarmonyCommand[] commands = gateway.createCommands(tv, "40001");
        assertEquals(2, commands.length);
        assertEquals("poweron", commands[0].getId2());

        // the hub's action for the PowerOn function, as the device maps it from the configuration
        String action = "{\"command\":\"PowerOn\",\"type\":\"IRCommand\",\"deviceId\":\"40001\"}";
        commands[0].setLabel(action);
        gateway.executeCommand(tv, commands[0]);
        assertEquals(java.util.Arrays.asList("press " + action, "release " + action), hub.getActions());
    }

    @Test
    public void aHeldCommandRepeatsUntilItIsReleased() throws Exception {
        gateway.start();
        HarmonyDevice tv = new HarmonyDevice();
        tv.setId("tv");
        final HarmonyCommand volume = gateway.createCommands(tv, "40001")[0];
        String action = "{\"command\":\"PowerOn\",\"type\":\"IRCommand\",\"deviceId\":\"40001\"}";
        volume.setLabel(action);
        // a wheel holding the button: a timed action, released by setRepeating()
        IrAction held = new IrAction("tv", "poweron");
        held.makeTimed();
        volume.setStatus(held);
        Thread sender = new Thread(() -> gateway.executeCommand(tv, volume));
        sender.start();
        for (int i = 0; i < 50 && hub.getActions().size() < 3; i++) {
            Thread.sleep(100);
        }
        held.setRepeating();
        sender.join(10000);

        java.util.List<String> actions = hub.getActions();
        assertEquals("press " + action, actions.get(0));
        assertTrue(actions.contains("hold " + action));
        assertEquals("release " + action, actions.get(actions.size() - 1));
    }
}
