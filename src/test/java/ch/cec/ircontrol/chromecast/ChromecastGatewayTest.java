/*
 * Tests ChromecastGateway against a local ChromecastDevice that records every message and keeps
 * the player state. The gateway connects on start and exposes the status as string properties read
 * by path. Playback and volume commands come from a ChromecastTarget bound to the gateway id
 * "cast", and their effect is checked on the device. A device closed before the start must leave
 * the gateway not ready.
 */
package ch.cec.ircontrol.chromecast;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import ch.cec.ircontrol.device.DynamicProperty;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.ChromecastDevice;

@RunWith(RobolectricTestRunner.class)
public class ChromecastGatewayTest {

    private ChromecastDevice cast;
    private ChromecastGateway gateway;
    private ChromecastTarget target;

    @Before
    public void setUp() throws Exception {
        cast = new ChromecastDevice();
        gateway = new ChromecastGateway();
        gateway.setId("cast");
        gateway.setConfiguredIp("127.0.0.1");
        gateway.setPort(cast.getPort());
        // The target holds the gateway id "cast" and supplies the commands by name.
        target = new ChromecastTarget("cast");
    }

    @After
    public void tearDown() throws Exception {
        cast.close();
    }

    /**
     * Reads a gateway-level property by path; every value comes back as a string.
     */
    private Object read(String path) {
        return gateway.getProperty(new DynamicProperty(DynamicProperty.Source.Gateway, "cast", path));
    }

    @Test
    public void connectsReadsTheStatusAndControlsPlayback() throws Exception {
        // A track 643.2 s long at position 87.9 s; the reads give "643" and "87", so the fraction
        // is cut off, not rounded.
        cast.setTrack("Blue Train", 643.2, 87.9);
        gateway.start();
        assertTrue(gateway.isReady());
        // the cast library pings once while connecting, then from a timer a second later and not
        // in step with requests, so the test lets that timed heartbeat pass before it sends its own
        await("the first timed heartbeat", () -> java.util.Collections.frequency(cast.getReceived(),
                "urn:x-cast:com.google.cast.tp.heartbeat PING") == 2);
        // The volume reads "50" although the test never set one.
        assertEquals("50", read("volume"));
        assertEquals("Blue Train", read("title"));
        assertEquals("643", read("tracklen"));
        assertEquals("87", read("currenttime"));

        // Each executeCommand is checked right after it returns, so the device's state has already
        // changed by then.
        gateway.executeCommand(target, target.getCommand("pause"));
        assertEquals("PAUSED", cast.getPlayerState());
        gateway.executeCommand(target, target.getCommand("play"));
        assertEquals("PLAYING", cast.getPlayerState());

        ChromecastCommand volume = (ChromecastCommand) target.getCommand("volume");
        // The value "35" arrives on the device as 0.35: a percentage becomes a fraction.
        volume.setValue("35");
        gateway.executeCommand(target, volume);
        assertEquals(0.35f, cast.getVolume(), 0.001f);

        gateway.executeCommand(target, target.getCommand("muteon"));
        assertTrue(cast.isMuted());
    }

    @Test
    public void aDeviceThatIsNotThereLeavesTheGatewayNotReady() throws Exception {
        // Closed before start, so the connection fails; the gateway stays not ready and
        // "initialized" reads "false".
        cast.close();
        gateway.start();
        assertFalse(gateway.isReady());
        assertEquals("false", read("initialized"));
    }
}
