/*
 * Callers add form fields with addParam, call execute, then read getResponse. execute can be run
 * again, and each run starts from a null response, so a failed run never leaves an older answer
 * behind. The connect timeout is 15 s and the read timeout 30 s. Every failure, whether a status
 * other than 200 or an exception, is only logged under the NETWORK category and is never thrown.
 */
package ch.cec.ircontrol.gateway2;

import android.util.Base64;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One call of a service script: the parameters are posted form-encoded to the script's url with the
 * client's credentials; the answer text is kept as the response (null when the call failed).
 */
public class AuthenticatedServiceRequest {
    private final String url;
    private final String user;
    private final String password;
    /**
     * Holds the form body built so far; after addParam("a", "x y") and addParam("b", "1") it reads
     * a=x+y&b=1. Nothing clears it, so execute sends every parameter added since construction.
     */
    private final StringBuilder params = new StringBuilder();
    private String response;

    public AuthenticatedServiceRequest(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public void addParam(String name, String value) {
        try {
            if (params.length() > 0) params.append('&');
            params.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public void execute() {
        response = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Basic authentication is sent only when there is a user; a null password becomes
            // empty, so user "u" alone encodes "u:". NO_WRAP keeps the Base64 text on one header
            // line.
            if (user != null) {
                String credentials = user + ":" + (password == null ? "" : password);
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            OutputStream out = connection.getOutputStream();
            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // Asking for the status sends the request. Any status but 200, even another 2xx code,
            // leaves response null.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.logWithoutThrowable("Service request to " + url + " failed: HTTP " + status, LogCategory.NETWORK);
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
            in.close();
            response = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.logThrowable("Service request to " + url + " failed", LogCategory.NETWORK, e);
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (connection != null) connection.disconnect();
        }
    }

    public String getResponse() {
        return response;
    }
}
