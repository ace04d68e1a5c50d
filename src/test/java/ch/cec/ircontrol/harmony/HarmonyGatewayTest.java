/*
 * Tests the Harmony gateway against a local HarmonyHub on loopback. start pairs with the hub, logs
 * in and reads its configuration. createCommands then builds a device's commands from that
 * configuration. executeCommand sends press and release actions, with hold actions between them
 * while a timed IrAction is held. setUp builds a fresh hub and a gateway pointed at it but does
 * not start the gateway, so a test can replace the hub first.
 */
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
        // This closes whichever hub the test left in the field, including a replacement made
        // inside the test.
        hub.close();
    }

    @Test
    public void pairsReadsTheConfigurationAndPressesACommand() throws Exception {
        // the user's own hub: a receiver with three functions
        hub.close();
        // The replacement hub gets its own port, so the gateway is pointed at it again before
        // start.
        hub = new HarmonyHub(new String[][] {{"-1", "PowerOff"}, {"30002", "Listen to Music"}},
                new HarmonyHub.Device("50002", "Den Receiver", "Denon", "AVR-X1000", "VolumeUp", "VolumeDown", "Mute"));
        gateway.setPort(hub.getPort());
        gateway.start();
        // start has finished pairing by the time it returns, since identity and login are checked
        // straight afterwards.
        assertNotNull(hub.getIdentity());
        assertTrue(hub.isLoggedIn());
        assertEquals("Den Receiver", gateway.findDevice("50002").getProperty("label"));

        HarmonyDevice receiver = new HarmonyDevice();
        receiver.setId("receiver");
        HarmonyCommand[] commands = gateway.createCommands(receiver, "50002");
        // There is one command per function, in configuration order, with lower-case keys, so Mute
        // becomes "mute" at index 2.
        assertEquals(3, commands.length);
        assertEquals("mute", commands[2].getKey());

        // the hub's action for the Mute function, as the device maps it from the configuration
        String action = "{\"command\":\"Mute\",\"type\":\"IRCommand\",\"deviceId\":\"50002\"}";
        commands[2].setLabel(action);
        gateway.executeCommand(receiver, commands[2]);
        // A plain press gives exactly one press and one release, with no hold between them.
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
        volume.setIrAction(held);
        // executeCommand keeps running while the action is held, so it runs on its own thread and
        // the test can release it from here.
        Thread sender = new Thread(() -> gateway.executeCommand(tv, volume));
        sender.start();
        // This polls up to 50 times at 100 ms, about five seconds, until the press and at least
        // two more actions have arrived.
        for (int i = 0; i < 50 && hub.getActions().size() < 3; i++) {
            Thread.sleep(100);
        }
        held.setRepeating();
        // The join limit keeps a stuck sender from hanging the test; the asserts then check the
        // first and last actions.
        sender.join(10000);

        java.util.List<String> actions = hub.getActions();
        assertEquals("press " + action, actions.get(0));
        assertTrue(actions.contains("hold " + action));
        assertEquals("release " + action, actions.get(actions.size() - 1));
    }
}
