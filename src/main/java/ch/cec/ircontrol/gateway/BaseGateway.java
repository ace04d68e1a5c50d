/*
 * Talks to a device over HTTP at its configured IP, in two styles. sendRestCommand fetches a URL
 * relative to the IP on a worker task and returns the raw response text. The operation path goes
 * runOperation, then sendOperation, then httpRequest, which either writes the request by hand over
 * a socket (socketRequest) or uses HttpURLConnection. Both parse a 200 reply as JSON into the
 * HttpMethods object and otherwise record an error text on it. Content type, timeout, retry limit
 * and the choice of transport live in fields that the setters change and every later request
 * reads.
 */
package ch.cec.ircontrol.gateway;

import android.util.JsonReader;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.ContextualTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class BaseGateway extends GatewayDevice {
    
    public BaseGateway() {
    }
    
    public BaseGateway(Node node) {
        super(node);
    }

    /**
     * The caller must pass the header name in lower case, because only the stored name is
     * lowercased. Each row is split on ':' and matches only when it has exactly two parts, so
     * "Content-Length: 42" yields "42". A row whose value holds another colon, such as "Host:
     * a:80", never matches. Returns null when no row matches.
     */
    private String findHeader(ArrayList<String> headers, String header) {
        for (String hS : headers) {
            String[] hSpl = hS.split("[:]");

            if (hSpl.length == 2 && hSpl[0].toLowerCase().equals(header)) {
                return hSpl[1].trim();
            }
        }
        return null;
    }

    /**
     * Collects chars up to a CR and consumes the one char after it (the LF), returning the line
     * without its line ending. Stray LFs are dropped. If the stream ends first, it throws
     * EOFException rather than returning a partial line.
     */
    private String readChunkLine(InputStreamReader reader) throws IOException {
        String line = "";
        while (true) {
            int r = reader.read();
            if (r < 0) {
                throw new EOFException("Connection closed while reading a chunk");
            }
            char c = (char) r;
            if (c == '\r') {
                reader.read();
                return line;
            } else if (c != '\n') {
                line += c;
            }
        }
    }

    @Override
    public boolean usesWorkerThread() {
        return true;
    }

    @Override
    public boolean canDiscover() {
        return false;
    }

    @Override
    public EditItem getEditItem() {
        return new GatewayEditorBase(this);
    }

    @Override
    public int getIconResource() {
        return R.drawable.network_device;
    }

    /**
     * Sends a REST command to the gateway in a worker thread, trying at most twice,
     * and returns the response text or null.
     */
    protected String sendRestCommand(final Device2 device, final String urlComandAddition) {

        // Without an IP no URL can be formed, so nothing is sent or logged.
        if (getIp() == null) {
            return null;
        }

        Log.log("Send Rest command " + urlComandAddition + " to " + getId(), LogCategory.GATEWAYCOMM);
        ContextualTask task = new ContextualTask() {
            @Override
            public void run() {
                // An exception on an attempt is swallowed and the next attempt starts. Only when
                // both attempts fail is the error logged, and then setResult is never called, so
                // the caller gets null.
                for (int retries = 0; retries < 2; retries++) {
                    try {
                        String finalString = "";
                        URLConnection connClose = new URL(new URL("http://" + BaseGateway.this.getIp()), urlComandAddition)
                                .openConnection();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connClose.getInputStream()));

                        String line;

                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without separators, so a multi-line body comes back
                            // as a single line.
                            finalString += line;
                        }

                        setResult(finalString);
                        Log.log("Rest Response from " + BaseGateway.this.getId() + ": " +
                                finalString, LogCategory.GATEWAYCOMM);
                        reader.close();
                        return;
                    } catch (Exception e) { }
                }
                Log.logWithoutThrowable("Rest Error: Could not send command to " + BaseGateway.this.getId(), LogCategory.GATEWAYCOMM);
            }
        };
        ThreadPool.executeAndWait(task, "RestGateway send Command " + urlComandAddition);
        Object result = task.getResult();
        if (result != null)
            return result.toString();
        else
            return null;
    }

    @Override
    public void executeCommand(Device2 device, Command command) {
        if (command instanceof Command) {
        }
    }

    /**
     * Retry limit read by runOperation and set by setRetries; it defaults to 0.
     */
    private int maxRetries = 0;

    /**
     * Always sends at least once, then repeats while the operation's error is non-empty and
     * attempts does not exceed maxRetries. attempts starts at -1, so after the first send it is 0.
     * With the default maxRetries of 0, a failing operation is sent twice: first 0 >= 0 holds,
     * then 0 >= 1 fails.
     */
    public void runOperation(HttpMethods op) {
        do {
            sendOperation(op, true);
            op.incrementAttempts();
        } while (!StringUtils.isEmpty(op.getError()) && maxRetries >= op.getAttempts());
    }

    /**
     * Sent as the content-type header by both transports.
     */
    private String contentType = "text/plain";

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * While useUrlConnection is true, plain http URLs go to socketRequest. https URLs, or any URL
     * once disableUrlConnection has been called, use HttpURLConnection below. Frog mode forces
     * verbose, which adds the body to the request log and stack traces to error logs.
     */
    public void httpRequest(HttpMethods op, URL url, boolean verbose) {
        InputStream is = null;
        if ("http".equals(url.getProtocol()) && useUrlConnection) {
            socketRequest(op, url, verbose);
            return;
        }
        if (IRControlApplication.isFrogMode()) verbose = true;
        try {
            String body = op.getBody();
            Log.log("HTTP " + op.getMethod() + " "+op.getClass().getSimpleName()+" "+url.toString() +
                    ((body != null && verbose) ? " " +body : ""), LogCategory.NETWORK);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);

            // Only non-GET requests get the method, the configured timeout and input/output
            // enabled. A GET keeps the connection's default timeouts.
            if (!op.getMethod().equals(HttpMethods.Method.GET)) {
                conn.setRequestMethod(op.getMethod().toString());
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setDoInput(true);
                conn.setDoOutput(true);

            }
            conn.addRequestProperty("content-type", contentType);
            if (body != null) {
                // writeBytes sends only the low byte of each char, so the body goes out as one
                // byte per character.
                DataOutputStream outgoingRequest = new DataOutputStream(conn.getOutputStream());
                outgoingRequest.writeBytes(op.getBody());
                outgoingRequest.flush();
                outgoingRequest.close();
            }

            conn.connect();
            is = conn.getInputStream();
            Log.log("Rest " + op.getClass().getSimpleName() + " Result " + Integer.toString(conn.getResponseCode()), LogCategory.GATEWAYCOMM);
            if (conn.getResponseCode() == 200) {
                try {

                    // The whole body is parsed as JSON; a parse failure becomes the operation's
                    // error instead of a result.
                    JsonReader reader = new JsonReader(new InputStreamReader(is));

                    JsonDocument jdoc = new JsonDocument(reader);
                    op.setResult(jdoc);
                } catch (Exception e) {
                    Log.logThrowable("Error while processing Rest operation", LogCategory.GATEWAYCOMM, e);
                    op.setError(e.getLocalizedMessage());
                }
            } else {
                op.setError("HTTP Error " + conn.getResponseCode());
            }
            conn.disconnect();

        } catch (Exception e) {
            // The operation's error becomes "HTTP Error " plus the exception message, which
            // runOperation treats as a reason to send again.
            if (verbose) {
                Log.logThrowable("Error while sending HTTP request " + e.toString(), LogCategory.GATEWAYCOMM, e);
            } else {
                Log.logWithoutThrowable("Error while sending HTTP request " + e.getMessage(), LogCategory.GATEWAYCOMM);
            }
            String ex = "HTTP Error " + e.getLocalizedMessage();
            op.setError(ex);
            if (e instanceof InterruptedIOException) {
            }
        } finally {
            // Closing in finally releases the stream on both the success and the error path.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }


    public void sendOperation(HttpMethods op, boolean verbose) {
        try {
            URL url = new URL("http://"+getIp()+":"+getPort());
            URL urx = new URL(url,op.getPath());
            httpRequest(op, urx, verbose);
        } catch (Exception e) {
            Log.logThrowable("Error while processing URL of REST Operation", LogCategory.CONFIGURATION, e);
        }
    }

    /**
     * Defaults to true, routing plain http through socketRequest. disableUrlConnection clears it
     * so every request uses HttpURLConnection.
     */
    private boolean useUrlConnection = true;

    /**
     * Milliseconds, used only for connect and read timeouts of non-GET requests on the
     * HttpURLConnection branch.
     */
    private int timeout = 4000;

    /**
     * With a count of 1, an operation that keeps failing is sent up to three times by
     * runOperation.
     */
    public void setRetries(int count) {
        maxRetries = count;
    }

    /**
     * Writes an HTTP/1.1 request by hand and parses the reply read from the socket, using a
     * fixed 2000 ms read timeout rather than the configured timeout.
     */
    public void socketRequest(HttpMethods op, URL url, boolean verbose) {
        String body = op.getBody();
        if (IRControlApplication.isFrogMode()) verbose = true;
        Log.log("HTTP " + op.getMethod() + " "+op.getClass().getSimpleName()+" "+url.toString() +
                ((body != null && verbose) ? " " +body : ""), LogCategory.NETWORK);
        try {

            // The URL must carry an explicit port, as the ones built by sendOperation do. A read
            // that waits past the socket timeout throws SocketTimeoutException, which one of the
            // catch blocks turns into the operation's error.
            Socket socket = new Socket(InetAddress.getByName(url.getHost()),url.getPort());
            socket.setSoTimeout(2000);
            PrintWriter out = new PrintWriter(socket.getOutputStream());
            // The request line uses the URL's path plus query, for example "GET /api/status?x=1
            // HTTP/1.1".
            if (op.getMethod() == HttpMethods.Method.GET) {
                String requestString = "GET "+url.getFile()+" HTTP/1.1\r\n";
                out.print(requestString);
            } else if (op.getMethod() == HttpMethods.Method.PUT) {
                String requestString = "PUT "+url.getFile()+" HTTP/1.1\r\n";
                out.print(requestString);
            } else if (op.getMethod() == HttpMethods.Method.POST) {
                String requestString = "POST "+url.getFile()+" HTTP/1.1\r\n";
                out.print(requestString);
            } else if (op.getMethod() == HttpMethods.Method.DELETE) {
                String requestString = "DELETE "+url.getFile()+" HTTP/1.1\r\n";
                out.print(requestString);
            }
            String hostString = "Host: "+url.getHost()+"\r\n";
            out.print(hostString);
            out.print("content-type: " + contentType + "\r\n");
            out.print("User-Agent: IRControl App\r\n");
            out.print("Connection: Keep-Alive\r\n");
            out.print("Accept-Encoding: gzip\r\n");
            // A non-GET request must supply a non-null body. Content-Length is its character
            // count, a blank line ends the headers and the body follows; a null body makes this
            // throw, and the operation gets an error.
            if (op.getMethod() != HttpMethods.Method.GET) {
                String contentLength = "Content-Length: "+body.length()+"\r\n";
                out.print(contentLength);
                out.print("\r\n");
                out.print(body+"\r\n");
            }
            // This CRLF ends a GET's header block. flush pushes all buffered text onto the socket
            // before any reply is read.
            out.print("\r\n");
            out.flush();

            // Timing starts once the request is flushed, so the logged duration covers waiting for
            // the reply and parsing it.
            long startedAt = new java.util.Date().getTime();

            InputStream in = socket.getInputStream();
            InputStreamReader reader = new InputStreamReader(in);
            ArrayList<String> headerRows = new ArrayList<>();
            String currentLine = "";
            // Reads the header block one char at a time. Each CR closes a non-empty line, and the
            // following LF is skipped as a '\n'. A CR on an empty line is the blank line that ends
            // the headers; its LF is consumed so the next read starts the body. The status line
            // becomes headerRows[0].
            while (true) {
                int r = reader.read();
                if (r < 0) {
                    socket.close();
                    throw new EOFException("Connection closed before the end of the headers");
                }
                char c = (char) r;
                if (c == '\r') {
                    if (currentLine.length() == 0) {
                        reader.read();
                        break;
                    } else {
                        headerRows.add(currentLine);
                        currentLine = "";
                    }
                } else if (c!='\n') {
                    currentLine += c;
                }
            }
            try {
                // With no header rows, or a status line not in three parts, neither a result nor
                // an error is set.
                if (headerRows.size() > 0) {
                    // The status line is split on spaces into at most three parts and used only
                    // when it has all three, e.g. "HTTP/1.1 200 OK"; a reason such as "Not Found"
                    // stays whole in the third part.
                    String[] fst = headerRows.get(0).split(" ", 3);
                    if (fst.length == 3) {
                        String status = fst[1];
                        String full = fst[2];
                        // Only the exact code 200 counts as success; 204 or 301, for example,
                        // become "HTTP Error 204" or "HTTP Error 301".
                        boolean ok = "200".equals(status);
                        if (ok) {
                            String contentLength = findHeader(headerRows, "content-length");
                            // A missing Content-Length gives null, which is not "0", so the body
                            // is still read. Only an explicit 0 skips parsing, leaving no result
                            // and writing no timing log.
                            if (!"0".equals(contentLength)) {
                                if ("chunked".equals(findHeader(headerRows, "transfer-encoding"))) {
                                    // Reads the first chunk-size line, e.g. "1a" parses to 26,
                                    // then collects every chunk up to the zero-size one and
                                    // parses the joined content as JSON.
                                    currentLine = readChunkLine(reader);
                                    int contentChunk = Integer.parseInt(currentLine,16);
                                    StringBuilder chunkedContent = new StringBuilder();
                                    while (contentChunk > 0) {
                                        for (int i = 0; i < contentChunk; i++) {
                                            int r = reader.read();
                                            if (r < 0) {
                                                throw new EOFException("Connection closed inside a chunk");
                                            }
                                            chunkedContent.append((char) r);
                                        }
                                        // After a chunk's data, the first read returns the empty
                                        // remainder of the CRLF that closes it, so a second read
                                        // fetches the next size line. "5\r\nhello\r\n0\r\n" yields
                                        // "hello" and stops at size 0.
                                        currentLine = readChunkLine(reader);
                                        if (currentLine.length() == 0) {
                                            currentLine = readChunkLine(reader);
                                        }
                                        contentChunk = Integer.parseInt(currentLine,16);
                                    }
                                    JsonReader jsonReader = new JsonReader(new StringReader(chunkedContent.toString()));
                                    JsonDocument jdoc = new JsonDocument(jsonReader);
                                    op.setResult(jdoc);
                                } else {
                                    String contentLengthHeader = findHeader(headerRows, "content-length");
                                    // isNumeric guards parseInt; a non-numeric length falls back
                                    // to parsing straight from the stream below.
                                    if (contentLengthHeader != null && StringUtils.isNumeric(contentLengthHeader)) {
                                        int contentLength2 = Integer.parseInt(contentLengthHeader);
                                        StringBuilder content = new StringBuilder();
                                        char[] chunk = new char[4096];
                                        BufferedReader bf = new BufferedReader(reader);
                                        int n;
                                        // Reads at most Content-Length chars in blocks of up to
                                        // 4096, stopping early only when the stream ends.
                                        while (content.length() < contentLength2
                                                && (n = bf.read(chunk, 0, Math.min(chunk.length, contentLength2 - content.length()))) > 0) {
                                            content.append(chunk, 0, n);
                                        }
                                        JsonReader jsonReader = new JsonReader(new StringReader(content.toString()));
                                        JsonDocument jdoc = new JsonDocument(jsonReader);
                                        op.setResult(jdoc);
                                    } else {
                                        // Without a usable length, the JSON is parsed directly
                                        // from the socket reader.
                                        JsonReader jsonReader = new JsonReader(reader);
                                        JsonDocument jdoc = new JsonDocument(jsonReader);
                                        op.setResult(jdoc);
                                    }
                                }
                                long finishedAt = new java.util.Date().getTime();
                                Log.log("Rest " + op.getClass().getSimpleName() + " in "+Long.toString(finishedAt-startedAt)+" ms - Result " + status + " "+full, LogCategory.GATEWAYCOMM);
                            }
                        } else {
                            // Non-200 replies are logged with status and reason, and their body is
                            // not read.
                            Log.logWithoutThrowable("Rest " + op.getClass().getSimpleName() + " Result " + status + " "+full, LogCategory.GATEWAYCOMM);
                            op.setError("HTTP Error " + status);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors while reading or parsing the reply set the error; the finally block
                // closes the socket on every outcome of this inner block.
                Log.logThrowable("Error while processing Rest operation", LogCategory.GATEWAYCOMM, e);
                op.setError(e.getLocalizedMessage());
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            // Reached when resolving the host, connecting or writing the request fails, or when
            // the header stream ends early.
            if (verbose) {
                Log.logThrowable("Error while sending HTTP request " + e.toString(), LogCategory.GATEWAYCOMM, e);
            } else {
                Log.logWithoutThrowable("Error while sending HTTP request " + e.getMessage(), LogCategory.GATEWAYCOMM);
            }
            String ex = "HTTP Error " + e.getLocalizedMessage();
            op.setError(ex);
        }

    }

    /**
     * Has no effect on socketRequest or on GET requests.
     */
    public void setTimeout(int timeOutN) {
        this.timeout = timeOutN;
    }

    /**
     * Sends every later request, including plain http, through HttpURLConnection.
     */
    public void disableUrlConnection() {
        this.useUrlConnection = false;
    }

    @Override
    public String getTypeName() {
        return "Rest Gateway";
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public String getTypeId() {
        return "Rest";
    }
}
