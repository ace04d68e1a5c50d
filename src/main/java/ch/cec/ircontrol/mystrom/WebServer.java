/*
 * Minimal HTTP listener that, once start() is called, accepts connections on its port in a
 * background thread and handles them one at a time. For each connection it reads request lines
 * until it finds a "GET /" line and takes the path from it. It then passes the client address and
 * the path to the onRequest hook and replies 200 with an empty body. A request with no GET line
 * gets a bare 500 status line instead. Subclasses react to requests by overriding onRequest. The
 * response never carries any content.
 */
package ch.cec.ircontrol.mystrom;

import android.text.TextUtils;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Simple HTTP Server
 */
public class WebServer implements Runnable {

  private final int port;

  private boolean running;

  private ServerSocket serverSocket;

  public WebServer(int port) {
    this.port = port;
  }

  /**
   * Picks the type from the path's ending. An empty path gives null, and an unknown ending gives
   * "application/octet-stream".
   */
  private String mimeTypeOf(String fileName) {
    if (TextUtils.isEmpty(fileName)) {
      return null;
    } else if (fileName.endsWith(".html")) {
      return "text/html";
    } else if (fileName.endsWith(".js")) {
      return "application/javascript";
    } else if (fileName.endsWith(".css")) {
      return "text/css";
    } else {
      return "application/octet-stream";
    }
  }

  private void sendServerError(PrintStream out) {
    out.println("HTTP/1.0 500 Internal Server Error");
    out.flush();
  }

  private void handleConnection(Socket socket) throws IOException {
    BufferedReader in = null;
    PrintStream out = null;
    try {
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      String path = null;
      String request;
      // Non-empty lines that are not a GET are skipped. An empty line (end of headers) or null
      // (stream closed) stops the loop with path still null.
      while (true) {
        request = in.readLine();
        if (!TextUtils.isEmpty(request)) {
          if (request.startsWith("GET /")) {
            // For "GET /foo/bar HTTP/1.1", the first '/' is at index 4, so startMarker is 5 and
            // the next space ends the path, giving "foo/bar". Any query string stays part of the
            // path.
            int startMarker = request.indexOf('/') + 1;
            int endMarker = request.indexOf(' ', startMarker);
            // A GET line with no version part runs the path to the end of the line.
            if (endMarker < 0) {
              endMarker = request.length();
            }
            path = request.substring(startMarker, endMarker);
            break;
          }
          continue;
        }
        break;
      }
      Log.log("HTTP Request on port " + port + ": " + request, LogCategory.NETWORK);
      out = new PrintStream(socket.getOutputStream());
      if (path != null) {
        onRequest(socket.getInetAddress().getHostAddress(), path);
        // The reply is always empty, so Content-Length is always 0 whatever the path.
        byte[] response = new byte[0];
        out.println("HTTP/1.0 200 OK");
        out.println("Content-Type: " + mimeTypeOf(path));
        out.println("Content-Length: " + response.length);
        out.println();
        out.write(response);
        out.flush();
      }
      else {
        sendServerError(out);
      }
    } finally {
      // Closing the print stream also closes the socket's output stream, and run() closes the
      // socket as well.
      if (out != null) out.close();
      if (in != null) in.close();
    }
  }

  // Called for every GET request; does nothing by default
  public void onRequest(String host, String path) { }

  public void start() {
    // running must be true before the thread starts, or run() would skip the accept loop.
    this.running = true;
    new Thread(this).start();
  }

  @Override
  public void run() {
    try {
      // The socket is bound on the worker thread, so a port already in use is only logged there
      // and the thread ends. start() does not see the error.
      serverSocket = new ServerSocket(port);
      // accept connections in a loop:
      while (running) {
        // accept blocks until a client connects, and each connection is handled completely before
        // the next one is accepted.
        Socket socket = serverSocket.accept();
        try {
          handleConnection(socket);
        } catch (IOException e) {
          Log.logThrowable("Web server error.", LogCategory.NETWORK, e);
        } finally {
          socket.close();
        }
      }
    } catch (SocketException e) {
      // An error from bind or accept leaves the loop and ends the server thread.
      Log.logThrowable("Web server error.", LogCategory.NETWORK, e);
    } catch (IOException e) {
      Log.logThrowable("Web server error.", LogCategory.NETWORK, e);
    }

  }
}
