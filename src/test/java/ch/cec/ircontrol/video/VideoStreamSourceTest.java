/*
 * Checks that VideoStreamSource decodes consecutive JPEG frames from a local MJPEG HTTP stream.
 * The camera is given red and then blue; the first frame read must be red and the second blue.
 * Each frame is identified by one pixel well inside it.
 */
package ch.cec.ircontrol.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.URL;
import java.net.URLConnection;

import devices.MjpegCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoStreamSourceTest {

    @Test
    public void readsSuccessiveFramesOfAnMjpegStream() throws Exception {
        try (MjpegCamera camera = new MjpegCamera(20, 0xFF0000, 0x0000FF)) {
            // the connection is opened as the video widget opens it
            URLConnection connection = new URL("http://127.0.0.1:" + camera.getPort() + "/video").openConnection();
            // Without a read timeout, a stream that stalls would block readFrame and hang the
            // test; with it, the read gives up after 5 s.
            connection.setReadTimeout(5000);
            VideoStreamSource source = new VideoStreamSource(connection.getInputStream());

            Bitmap first = source.readFrame();
            assertNotNull(first);
            assertEquals(64, first.getWidth());
            int p = first.getPixel(32, 24);
            // The tolerance of 8 per channel allows for JPEG compression shifting the colour
            // slightly away from pure red.
            assertEquals(255, Color.red(p), 8);
            assertEquals(0, Color.blue(p), 8);

            Bitmap second = source.readFrame();
            int q = second.getPixel(32, 24);
            // A blue second frame shows that readFrame moved on to the next JPEG in the stream
            // instead of decoding the first one again.
            assertEquals(0, Color.red(q), 8);
            assertEquals(255, Color.blue(q), 8);
            source.close();
        }
    }
}
