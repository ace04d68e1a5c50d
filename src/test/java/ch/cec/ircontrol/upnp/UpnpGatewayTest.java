/*
 * Tests that UPnP media servers are found and browsed, using a local UpnpMediaServer that setUp
 * fills with a fixed tree: root "0" holds folder "1" (Jazz), which holds folder "2" with the songs
 * "21" to "23". Each test gets a UpnpDevice in one of two ways: through the gateway's SSDP search,
 * or built directly from a response text that carries the server's LOCATION. Before browsing, most
 * tests wait in contentDirectory until the ContentDirectory description has loaded. Other tests
 * hand a browsed item's resource URI to a BluesoundDevice, or open the device through the
 * UpnpServer menu node. tearDown closes the server after every test.
 */
package ch.cec.ircontrol.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.api.request.GenericRequest;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.browse.MenuNode;
import ch.cec.ircontrol.browse.UpnpServer;
import ch.cec.ircontrol.gateway.BluesoundDevice;

import devices.BluesoundPlayer;
import devices.UpnpMediaServer;

@RunWith(RobolectricTestRunner.class)
public class UpnpGatewayTest {

    /**
     * Rebuilt before every test, so songs one test adds to the root never carry over into another.
     */
    private UpnpMediaServer server;

    @Before
    public void setUp() throws Exception {
        // the user's own server: one folder with one album of three songs
        server = new UpnpMediaServer("Den Server");
        server.addFolder("0", "1", "Jazz");
        server.addFolder("1", "2", "Kind of Blue");
        server.addSong("2", "21", "So What", "Miles Davis");
        server.addSong("2", "22", "Freddie Freeloader", "Miles Davis");
        server.addSong("2", "23", "Blue in Green", "Miles Davis");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Polls up to 50 times, 100 ms apart, for the Browse action and returns the service as it is
     * once that time runs out. A NullPointerException from getAction counts as the description not
     * having arrived yet, not as a failure.
     */
    private static UpnpService contentDirectory(UpnpDevice device) throws InterruptedException {
        UpnpService cds = device.findService("urn:schemas-upnp-org:service:ContentDirectory:1");
        // the service description is read on the pool: wait for it, at most 5 s
        for (int i = 0; i < 50; i++) {
            try {
                if (cds.getAction("Browse") != null) {
                    break;
                }
            } catch (NullPointerException notYetLoaded) {
                // description still loading
            }
            Thread.sleep(100);
        }
        return cds;
    }

    @Test
    public void findsTheServerAndBrowsesItsFolders() throws Exception {
        UpnpGateway gateway = new UpnpGateway();
        // the search goes to the SSDP address and port of the gateway, here the stand-in's
        gateway.setConfiguredIp("127.0.0.1");
        gateway.setPort(server.getSsdpPort());
        gateway.start();
        UpnpDevice device = null;
        // Discovery runs in the background, so the lookup is retried for up to about 5 s until the
        // gateway has recorded the device at the server's location.
        for (int i = 0; i < 50 && device == null; i++) {
            Thread.sleep(100);
            device = gateway.findDeviceByUrl(server.getLocation());
        }
        assertNotNull(device);
        assertEquals("Den Server", device.getDescriptionField("friendlyName"));
        assertTrue(device.hasService("urn:schemas-upnp-org:service:ContentDirectory:1"));
        contentDirectory(device);

        // Only direct children of "0" come back, so the album inside Jazz is not counted and the
        // length is 1.
        MediaObject[] root = device.browseChildren("0");
        assertEquals(1, root.length);
        assertEquals("Jazz", ((MediaContainer) root[0]).getTitle());
        // "2" is the album's object id from setUp. The songs are expected in the order they were
        // added, so index 2 is the third song.
        MediaObject[] album = device.browseChildren("2");
        assertEquals(3, album.length);
        assertEquals("Blue in Green", ((MediaItem) album[2]).getTitle());
    }

    @Test
    public void aBrowsedItemPlaysOnAPlayer() throws Exception {
        // Built straight from a minimal HTTP response whose only header is LOCATION, so no SSDP
        // search is needed.
        UpnpDevice device = new UpnpDevice("127.0.0.1", "HTTP/1.1 200 OK\r\nLOCATION: " + server.getLocation() + "\r\n", "localhost");
        contentDirectory(device);
        MediaItem song = (MediaItem) device.browseChildren("2")[0];

        try (BluesoundPlayer player = new BluesoundPlayer("Kitchen", "90:56:82:00:00:01")) {
            BluesoundDevice renderer = new BluesoundDevice();
            renderer.setId("kitchen");
            renderer.setConfiguredIp("127.0.0.1");
            renderer.setPort(player.getPort());
            renderer.setConfiguredMac("90:56:82:00:00:01");
            renderer.setGateway(new BluesoundSystem());
            renderer.start();
            // the request the browser widget sends when an item is touched
            GenericRequest play = new GenericRequest("Play");
            play.addParam("playnow", "-1");
            play.addParam("where", "last");
            play.addParam("url", song.getFirstResource().getUri());
            renderer.sendCommand(play);
            // The player must receive the resource URI unchanged and already be in "play". The
            // checks run as soon as sendCommand returns, without any polling.
            assertEquals(song.getFirstResource().getUri(), player.getStreamUrl());
            assertEquals("play", player.getState());
        }
    }

    @Test
    public void aServerRootOfMoreThanOnePageListsAllItsEntries() throws Exception {
        // beside the Jazz folder, 150 songs right in the root: the server answers 100 at a time
        for (int i = 1; i <= 150; i++) {
            // The root then holds 151 children: the Jazz folder and 150 songs. A listing that
            // stopped after the server's first 100 would fail the count below.
            server.addSong("0", "s" + i, "Song " + i, "Various");
        }
        UpnpDevice device = new UpnpDevice("127.0.0.1", "HTTP/1.1 200 OK\r\nLOCATION: " + server.getLocation() + "\r\n", "localhost");
        contentDirectory(device);
        // the server's node in the media browser, opened
        UpnpServer node = new UpnpServer(device);
        // Called before getChildren, in the same order the browser uses when it opens the node.
        // Its result is not checked.
        node.getKind();
        MenuNode[] entries = node.getChildren();
        assertEquals(151, entries.length);
        // 151 is 1 folder plus 150 songs. The last index must hold "Song 150", so the second page
        // has to be appended after the first, in order.
        assertEquals("Song 150", entries[150].getTitle());
    }

    @Test
    public void aServerOpenedRightAfterItIsFoundListsItsFolders() throws Exception {
        UpnpDevice device = new UpnpDevice("127.0.0.1", "HTTP/1.1 200 OK\r\nLOCATION: " + server.getLocation() + "\r\n", "localhost");
        // opened at once, while its service description may still be on its way
        UpnpServer node = new UpnpServer(device);
        node.getKind();
        assertEquals(1, node.getChildren().length);
        assertEquals("Jazz", node.getChildren()[0].getTitle());
    }

    @Test
    public void anUnknownFolderBrowsesEmpty() throws Exception {
        UpnpDevice device = new UpnpDevice("127.0.0.1", "HTTP/1.1 200 OK\r\nLOCATION: " + server.getLocation() + "\r\n", "localhost");
        contentDirectory(device);
        // No object in setUp has id "99". An empty array is expected, not null and not an
        // exception.
        assertEquals(0, device.browseChildren("99").length);
    }
}
