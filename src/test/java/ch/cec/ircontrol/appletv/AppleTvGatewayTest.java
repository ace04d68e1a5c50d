/*
 * Pairs the app's pairing server with a fake Apple TV over loopback, then starts an AppleTvGateway
 * with the paired guid. The tests check playback commands, the now-playing properties and the
 * state events. setUp gives the fake device a 4x4 PNG as its artwork and points the gateway at the
 * device's port. It also moves the pairing server to a free port, which is kept in a static field
 * that both the server and the test's pair call read. The pairing flow has an order that must be
 * kept: start the server, retry pair until it connects, wait for onPaired, stop the server, and
 * only then start the gateway.
 */
package ch.cec.ircontrol.appletv;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import devices.AppleTvDevice;

@RunWith(RobolectricTestRunner.class)
public class AppleTvGatewayTest {

    /**
     * New for each test and closed in tearDown.
     */
    private AppleTvDevice appleTv;
    private AppleTvGateway gateway;

    @Before
    public void setUp() throws Exception {
        // Artwork served by the fake device; the test only checks that the image property
        // resolves.
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        art.compress(Bitmap.CompressFormat.PNG, 100, png);
        appleTv = new AppleTvDevice(png.toByteArray());
        gateway = new AppleTvGateway();
        gateway.setId("atv");
        gateway.setConfiguredIp("127.0.0.1");
        // The gateway uses the fake device's port and has no discovery step.
        gateway.setPort(appleTv.getPort());
        // the app's pairing server on a free loopback port, so that parallel test runs don't meet
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            ApplePairingServer.port = free.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        appleTv.close();
    }

    @Test
    public void pairsLogsInAndControlsPlayback() throws Exception {
        final AtomicReference<String> guid = new AtomicReference<>();
        // Captures the nonce handed over after a successful pairing; the gateway then uses it as
        // its remote guid.
        ApplePairingServer pairing = new ApplePairingServer() {
            @Override
            public void onPaired(String hexNonce) {
                guid.set(hexNonce);
            }
        };
        pairing.setDeviceName("IRControl");
        pairing.setPairingCode("4711");
        pairing.startWebServer();
        int status = 0;
        // status stays 0 until a request gets through. Each ConnectException means the server is
        // not listening yet, so the loop waits 100 ms; 50 tries give 5 s at most.
        for (int i = 0; i < 50 && status == 0; i++) {
            try {
                status = appleTv.pair("127.0.0.1", ApplePairingServer.port, "82244618866AA140", "4711");
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        // 200 means the pairing code 4711 was accepted.
        assertEquals(200, status);
        // the server hands on the nonce after it has written the reply
        await("the pairing guid", () -> guid.get() != null);
        pairing.stopWebServer();

        appleTv.setNames("Den", "Miles Davis", "Kind of Blue");
        gateway.setRemoteGuid(guid.get());
        gateway.start();
        assertTrue(gateway.isReady());
        // The gateway reports the device name given in setNames as its address.
        assertEquals("Den", gateway.getAddress());

        ch.cec.ircontrol.appletv.AppleTvDevice remote = gateway.getAppleTvDevice();
        gateway.executeCommand(remote, remote.getCommand("play"));
        gateway.executeCommand(remote, remote.getCommand("select"));
        // commands run on the pool: wait for both, at most 5 s
        for (int i = 0; i < 50 && appleTv.getCommands().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(appleTv.isPlaying());
        assertTrue(appleTv.getCommands().contains("play"));
        // A select press reaches the device as prompt:select.
        assertTrue(appleTv.getCommands().contains("prompt:select"));
        // The title comes from the fake device; setNames only set the device name, artist and
        // album.
        assertEquals("Track 1", gateway.resolveProperty(new DynamicProperty(DynamicProperty.Source.Gateway, "atv", "title")));
        assertEquals("Miles Davis", gateway.resolveProperty(new DynamicProperty(DynamicProperty.Source.Gateway, "atv", "artist")));
        assertEquals("Kind of Blue", gateway.resolveProperty(new DynamicProperty(DynamicProperty.Source.Gateway, "atv", "album")));
        assertNotNull(gateway.resolveProperty(new DynamicProperty(DynamicProperty.Source.Gateway, "atv", "image")));
    }

    @Test
    public void aWrongPinIsRefusedAndAnUnpairedRemoteCannotLogIn() throws Exception {
        ApplePairingServer pairing = new ApplePairingServer();
        pairing.setDeviceName("IRControl");
        pairing.setPairingCode("4711");
        pairing.startWebServer();
        int status = 0;
        for (int i = 0; i < 50 && status == 0; i++) {
            try {
                // Pairing code 0000 does not match 4711, so the server refuses it with 401.
                status = appleTv.pair("127.0.0.1", ApplePairingServer.port, "82244618866AA140", "0000");
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        pairing.stopWebServer();
        assertEquals(401, status);

        // This guid was never paired with the fake device, so the gateway does not become ready.
        gateway.setRemoteGuid("0000000000000001");
        gateway.start();
        assertFalse(gateway.isReady());
    }

    @Test
    public void aPlayingDeviceReadsAsPlaying() throws Exception {
        // Synchronized because events may arrive on gateway threads while the test thread reads
        // the list.
        final List<Object> states = Collections.synchronizedList(new ArrayList<Object>());
        EventBus.addListener(new EventListener() {
            public void onEvent(Event event) {
                if ("atv".equals(event.getSender()) && "state".equals(event.getProperty())) {
                    states.add(event.getValue());
                }
            }
        });
        // Registers the guid on the device directly, so this test needs no pairing.
        appleTv.addPairedGuid("00000000000000A1");
        gateway.setRemoteGuid("00000000000000A1");
        gateway.start();
        assertTrue(gateway.isReady());

        ch.cec.ircontrol.appletv.AppleTvDevice remote = gateway.getAppleTvDevice();
        gateway.executeCommand(remote, remote.getCommand("play"));
        await("playing", () -> appleTv.isPlaying());
        // past the 1 s the gateway reuses a status, so the next read asks the device again
        Thread.sleep(1100);
        gateway.resolveProperty(new DynamicProperty(DynamicProperty.Source.Gateway, "atv", "title"));
        // The last state event, after the device was asked again, reports play.
        assertEquals("play", states.get(states.size() - 1));
    }
}
