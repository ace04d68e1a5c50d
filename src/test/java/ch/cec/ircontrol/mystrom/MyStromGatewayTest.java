/*
 * Drives MyStrom gateways, bulbs, a bulb group, a button and discovery against a simulated plug on
 * loopback, checking the plug's recorded state after each command. setUp builds an unregistered
 * gateway aimed at the plug's port and a switch target bound to it by the id plug. The group and
 * button tests register gateways and controls in the shared DeviceStore, start worker threads and
 * undo all of this in finally blocks. tearDown closes the simulated plug, which also answers for
 * the bulb because the bulb is aimed at the same port.
 */
package ch.cec.ircontrol.mystrom;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.broadcast.MyStromBroadcast;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ReferenceCommand;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.util.ThreadPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.MyStromDevice;

@RunWith(RobolectricTestRunner.class)
public class MyStromGatewayTest {

    private MyStromDevice plug;
    private MyStromGateway gateway;
    private MyStromSwitch target;

    @Before
    public void setUp() throws Exception {
        plug = new MyStromDevice("30aea4000001");
        gateway = new MyStromGateway();
        gateway.setId("plug");
        gateway.setConfiguredIp("127.0.0.1");
        gateway.setPort(plug.getPort());
        target = new MyStromSwitch();
        target.setGateway("plug");
    }

    @After
    public void tearDown() {
        plug.close();
    }

    private Object read(String path) {
        // Asks the gateway for one of its own values by path, such as power, watt or temperature,
        // in the way a dynamic property bound to the gateway with id plug would.
        return gateway.resolveProperty(new DynamicProperty(DynamicProperty.Source.Gateway, "plug", path));
    }

    @Test
    public void switchesThePlugAndReadsItsPower() {
        Command on = target.getCommand("power.on");
        // Called directly rather than through a worker, so the plug's relay can be checked on the
        // next line without waiting.
        gateway.executeCommand(target, on);
        assertTrue(plug.isRelayOn());
        assertEquals("on", read("power"));
        // The simulated plug reports 40.50 watts while on and 0.00 while off, and the reads return
        // these as strings with two decimals.
        assertEquals("40.50", read("watt"));

        gateway.executeCommand(target, target.getCommand("power.off"));
        assertFalse(plug.isRelayOn());
        assertEquals("off", read("power"));
        assertEquals("0.00", read("watt"));
    }

    @Test
    public void temperatureKeepsOneDecimalWithoutRounding() {
        plug.setTemperature(19.86);
        // 19.86 is cut, not rounded: it gives 19.8, where rounding would give 19.9; getLevel
        // returns the same value as a Float.
        assertEquals("19.8", read("temperature"));
        assertEquals(Float.valueOf(19.8f), gateway.getLevel());
    }

    private Bulb startBulb() {
        Bulb bulb = new Bulb();
        bulb.setId("bulb");
        bulb.setConfiguredIp("127.0.0.1");
        bulb.setPort(plug.getPort());
        // The bulb uses the plug's port and the same MAC the plug was created with, so the
        // simulated device answers as this bulb.
        bulb.setConfiguredMac("30aea4000001");
        bulb.start();
        return bulb;
    }

    @Test
    public void setsTheColourOfABulb() {
        Bulb bulb = startBulb();
        BulbDevice device = bulb.getDevice();

        ColorAction orange = new ColorAction();
        orange.setState(PowerState.on);
        orange.setColor("#ff8800");
        orange.setRamp(500);
        ReferenceCommand command = (ReferenceCommand) device.getCommand("setstate");
        command.setTarget(orange);
        // The reference command carries the ColorAction as its target; the plug records the colour
        // #ff8800 as 00FF8800 and keeps the ramp of 500 unchanged.
        bulb.executeCommand(device, command);

        assertTrue(plug.isBulbOn());
        assertEquals("00FF8800", plug.getBulbColor());
        assertEquals(500, plug.getRamp());
    }

    @Test
    public void aBulbGroupWithARemovedBulbStillSwitchesItsOtherBulb() throws Exception {
        Bulb bulb = startBulb();
        BulbDevice device = bulb.getDevice();
        DeviceStore.getInstance().addGateway(bulb);
        DeviceStore.getInstance().addControl(device);
        bulb.startWorkerThread();
        BulbDevice removed = new BulbDevice();
        removed.setId("removed");
        MyStromBulbGroup group = new MyStromBulbGroup();
        // This bulb is never registered in DeviceStore, so it stands for a bulb deleted from the
        // setup; it is added first so the group meets it before the live bulb.
        group.addBulb(removed);
        group.addBulb(device);

        ColorAction on = new ColorAction();
        on.setState(PowerState.on);
        on.setColor("#ff8800");
        try {
            group.sendToBulbs(on);
            // The send goes through the bulb's worker thread, so the test waits for the plug to
            // report the bulb on.
            await("bulb on", () -> plug.isBulbOn());
        } finally {
            bulb.stopWorkerThread();
            DeviceStore.getInstance().removeControl(device);
            DeviceStore.getInstance().removeGateway(bulb);
        }
    }

    @Test
    public void aButtonPressOnTheAppsServerRunsTheBoundMacro() throws Exception {
        // the plug and its switch as the setup stores them; the gateway's worker runs the commands
        target.setId("lamp");
        DeviceStore.getInstance().addGateway(gateway);
        DeviceStore.getInstance().addControl(target);
        gateway.startWorkerThread();
        Macro lampOn = new Macro("lamp-on");
        lampOn.addAction(new IrAction("lamp", "power.on"));
        DeviceStore.getInstance().addMacro(lampOn);

        MyStromButton button = new MyStromButton();
        button.setId("button");
        button.setConfiguredIp("127.0.0.1");
        button.setConfiguredMac("30:ae:a4:00:00:09");
        button.setPressedMacro("lamp-on");
        DeviceStore.getInstance().addGateway(button);
        // the app's button server on a free loopback port, so that parallel test runs don't meet
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            // Binding port 0 picks a free port; the socket is closed before the server starts so
            // that the server can bind the same port.
            ButtonEventServer.port = free.getLocalPort();
        }
        new ButtonEventServer().start();
        try {
            int status = 0;
            // Up to 50 tries, 100 ms apart, while the server is not yet listening: a
            // ConnectException means another try, and any non-zero status ends the loop.
            for (int i = 0; i < 50 && status == 0; i++) {
                try {
                    // The press names the button by its MAC without colons, matching the button
                    // configured above with colons; the server then runs lamp-on, whose IrAction
                    // switches the plug through the gateway's worker.
                    status = MyStromDevice.pressButton("127.0.0.1", ButtonEventServer.port, "30aea4000009", "single");
                } catch (java.net.ConnectException notListeningYet) {
                    Thread.sleep(100);
                }
            }
            assertEquals(200, status);
            // The macro runs asynchronously, so the relay is polled for up to about five seconds
            // before the assertion.
            for (int i = 0; i < 50 && !plug.isRelayOn(); i++) {
                Thread.sleep(100);
            }
            assertTrue(plug.isRelayOn());
        } finally {
            gateway.stopWorkerThread();
            DeviceStore.getInstance().removeGateway(button);
            DeviceStore.getInstance().removeGateway(gateway);
            DeviceStore.getInstance().removeControl(target);
        }
    }

    private static boolean listenerRuns(String taskName) {
        // A listener counts as running only if a pool thread's name equals the task name.
        for (Thread t : ThreadPool.getThreads()) {
            if (taskName.equals(t.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void discoveryStoppedRightAfterItsStartEndsItsListener() throws Exception {
        MyStromBroadcast discovery = new MyStromBroadcast();
        discovery.start();
        discovery.stop();
        // the listener checks its flag once a second
        Thread.sleep(2500);
        assertFalse(listenerRuns("MyStrom Broadcasting Service"));
    }
}
