package ch.cec.ircontrol.bluesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.api.request.AlbumList;
import ch.cec.ircontrol.api.request.GenericRequest;
import ch.cec.ircontrol.api.request.SongList;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.api.request.StatusRequest;
import ch.cec.ircontrol.gateway.BluesoundDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.net.Broadcaster;

import devices.BluesoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class BluesoundDeviceTest {

    /**
     * Replaced in browsesAlbumsAndSongsAndEnqueuesASong, so tearDown closes whichever player is
     * current at the end of the test.
     */
    private BluesoundPlayer player;
    private BluesoundDevice device;

    @Before
    public void setUp() throws Exception {
        player = new BluesoundPlayer("Kitchen", "90:56:82:00:00:01");
        player.startLibrary();
        BluesoundSystem system = new BluesoundSystem();
        system.setId("bluesound");
        device = new BluesoundDevice();
        device.setId("kitchen");
        device.setConfiguredIp("127.0.0.1");
        // The port is taken from the player rather than fixed, so the device follows whatever port
        // the player bound.
        device.setPort(player.getPort());
        device.setConfiguredMac("90:56:82:00:00:01");
        // The link goes both ways: the device holds the system object, while the system holds only
        // the id string; the tests that route actions through the system put the device into
        // DeviceStore as well.
        device.setGateway(system);
        system.addDevice("kitchen");
    }

    @After
    public void tearDown() {
        // Also closes the replacement player made by the album test, since that test assigns it
        // back into this field.
        player.close();
    }

    @Test
    public void readsTheStatusAndControlsPlaybackAndVolume() {
        device.start();
        assertTrue(device.isReady());
        StatusRequest status = new StatusRequest();
        // The two-argument form returns a boolean the test requires to be true; the reply is
        // filled into the request, whose values are then read by key.
        assertTrue(device.sendCommand(status, true));
        assertEquals("play", status.getValue("state"));
        assertEquals("First Song", status.getValue("title1"));

        // The one-argument form is checked only through its effect, the state the player reports
        // afterwards.
        device.sendCommand(new GenericRequest("Pause"));
        assertEquals("pause", player.getState());

        GenericRequest volume = new GenericRequest("Volume");
        volume.addParam("level", "35");
        device.sendCommand(volume);
        assertEquals(35, player.getVolume());
        // The Volume request both sets the player's level and carries the level back in its own
        // "result" value.
        assertEquals("35", volume.getValue("result"));

        GenericRequest seek = new GenericRequest("Play");
        // A Play with a seek parameter moves the position to 90 s and leaves the player playing.
        seek.addParam("seek", "90");
        device.sendCommand(seek);
        assertEquals(90, player.getSecs());
        assertEquals("play", player.getState());
    }

    @Test
    public void skipsAndGoesBackThroughTheSystem() {
        device.start();
        BluesoundSystem system = device.getGateway();
        // Added only after start(), and removed in finally so a failed assert does not leave the
        // device registered for other tests.
        DeviceStore.getInstance().addGateway(device);
        try {
            BluesoundAction skip = new BluesoundAction("bluesound", "Skip");
            skip.addAttribute("device", "kitchen");
            system.handle(skip);
            StatusRequest status = new StatusRequest();
            device.sendCommand(status, true);
            // The player starts on "First Song", as the first test shows; Skip moves to "Second
            // Song" and Back at 93 returns to "First Song".
            assertEquals("Second Song", status.getValue("title1"));

            BluesoundAction back = new BluesoundAction("bluesound", "Back");
            back.addAttribute("device", "kitchen");
            system.handle(back);
            status = new StatusRequest();
            device.sendCommand(status, true);
            assertEquals("First Song", status.getValue("title1"));
        } finally {
            DeviceStore.getInstance().removeGateway(device);
        }
    }

    @Test
    public void listsAndPlaysPresets() {
        device.start();
        // The player offers two presets; playing id 2 must load the one named "Radio Two".
        assertEquals(2, device.getPresets().length);

        GenericRequest play = new GenericRequest("Preset");
        play.addParam("id", "2");
        device.sendCommand(play);
        assertEquals("Radio Two", player.getLoadedPreset());
    }

    @Test
    public void theInputsOfThePlayerAreResolved() {
        device.start();
        // resolveSource maps the input name "spdif" to the player's capture string, which is
        // compared exactly.
        assertEquals("Capture:hw:1,0/1/25/2", device.resolveSource("spdif"));
        assertTrue(device.hasSource("bluetooth"));
    }

    /**
     * The same buildGroup action is sent for every change; the group test shows it adds a player,
     * and that sending it again for the master disbands the group.
     */
    private BluesoundAction group(String device) {
        BluesoundAction action = new BluesoundAction("bluesound", "buildGroup");
        action.addAttribute("device", device);
        return action;
    }

    @Test
    public void groupsAndUngroupsTwoPlayers() throws Exception {
        // the player discovery broadcast stays on loopback
        Broadcaster.setBroadcastAddress("127.0.0.1");
        // try-with-resources closes the second player; the kitchen player from setUp stays the
        // master.
        try (BluesoundPlayer other = new BluesoundPlayer("Living", "90:56:82:00:00:02")) {
            // A fresh system that lists both ids, separate from the one made in setUp.
            BluesoundSystem system = new BluesoundSystem();
            system.setId("bluesound");
            BluesoundDevice living = new BluesoundDevice();
            living.setId("living");
            living.setConfiguredIp("127.0.0.1");
            living.setPort(other.getPort());
            living.setConfiguredMac("90:56:82:00:00:02");
            DeviceStore.getInstance().addGateway(device);
            DeviceStore.getInstance().addGateway(living);
            system.addDevice("kitchen");
            system.addDevice("living");
            system.start();
            // the master is up, as in the running app, before the group request goes to it; start()
            // returns at once while a background check holds the device's start, which waits up to
            // 3 s for the app's network at first
            AppRun.await("the master to be ready", () -> {
                device.start();
                return device.isReady();
            }, 30000);

            system.handle(group("kitchen"));
            // The first device grouped becomes the system's first active gateway, which is the
            // master.
            assertEquals(device, system.getFirstActiveGateway());
            system.handle(group("living"));
            assertEquals(java.util.Arrays.asList("127.0.0.1"), player.getSlaves());
            assertEquals(2, system.getActiveGateways().length);

            // the master leaving disbands the group
            system.handle(group("kitchen"));
            assertTrue(player.getSlaves().isEmpty());
        } finally {
            DeviceStore.getInstance().removeGateway(device);
        }
    }

    @Test
    public void browsesAlbumsAndSongsAndEnqueuesASong() throws Exception {
        // the player's own library: two albums
        player.close();
        // A new player whose library has three songs on two albums, two of them on "Giant Steps".
        player = new BluesoundPlayer("Kitchen", "90:56:82:00:00:01", java.util.Arrays.asList(
                new BluesoundPlayer.Song("So What", "Kind of Blue", "Miles Davis", "Music/Kind of Blue/01.flac", 545),
                new BluesoundPlayer.Song("Giant Steps", "Giant Steps", "John Coltrane", "Music/Giant Steps/01.flac", 283),
                new BluesoundPlayer.Song("Naima", "Giant Steps", "John Coltrane", "Music/Giant Steps/05.flac", 261)));
        // The new player is bound to a new port, so the device has to be pointed at it before it
        // starts.
        device.setPort(player.getPort());
        device.start();
        AlbumList albums = new AlbumList();
        device.sendCommand(albums);
        assertEquals(2, albums.getAlbums().length);
        // The albums come back with "Giant Steps" at index 1, and that album is the one browsed
        // below.
        assertEquals("Giant Steps", albums.getAlbums()[1].getTitle());

        // the album's tracks, as its track list asks for them, and one enqueued as the system's
        // "Add" action does it, on the named player
        BluesoundSystem system = device.getGateway();
        DeviceStore.getInstance().addGateway(device);
        try {
            system.start();
            // The query for "Giant Steps" returns its two songs, with "Naima" second.
            SongList songs = system.buildAlbumQuery(albums.getAlbums()[1]);
            assertEquals(2, songs.getSongs().length);
            assertEquals("Naima", songs.getSongs()[1].getTitle());
            BluesoundAction add = new BluesoundAction("bluesound", "Add");
            add.addAttribute("device", "kitchen");
            // The song is named by its file path, and the player's queue must then hold "Naima"
            // alone.
            add.addAttribute("file", songs.getSongs()[1].getFileName());
            system.handle(add);
            assertEquals(java.util.Arrays.asList("Naima"), player.getQueueTitles());
        } finally {
            DeviceStore.getInstance().removeGateway(device);
        }
    }
}
