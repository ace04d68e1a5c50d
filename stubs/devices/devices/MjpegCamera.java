package devices;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Stand-in (test code) for an IP camera on loopback: GET /video answers an endless
 * multipart/x-mixed-replace MJPEG stream. Each part has a Content-Length header and one JPEG
 * (FFD8..FFD9) filled with the next colour of the list, so successive frames differ. The stream
 * ends when the client closes it or after maxFrames.
 */
public class MjpegCamera extends LoopbackHttpDevice {

    private final int[] colors;
    private final int maxFrames;
    private volatile int framesSent;

    public MjpegCamera(int maxFrames, int... rgbColors) throws IOException {
        super();
        this.colors = rgbColors;
        this.maxFrames = maxFrames;
    }

    public int getFramesSent() {
        return framesSent;
    }

    static byte[] jpeg(int rgb, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bo);
        return bo.toByteArray();
    }

    @Override
    protected Reply answer(String method, String path, String query, String body, HttpExchange ex) throws IOException {
        if (!"/video".equals(path)) {
            return new Reply(404, "text/plain", "not found");
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            for (int i = 0; i < maxFrames; i++) {
                byte[] frame = jpeg(colors[i % colors.length], 64, 48);
                String head = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                framesSent = i + 1;
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // client went away
        }
        return null;
    }
}
