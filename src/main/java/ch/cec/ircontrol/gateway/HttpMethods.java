/*
 * Describes one HTTP request (method, path and body) and carries its outcome. BaseGateway sets the
 * parsed JSON result or an error text on it and counts attempts. setResult stores the document,
 * then calls the onResponse hook. getResult, getResponse and getDocument return the same document.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.harmony.json.JsonDocument;

public abstract class HttpMethods implements StatusSource {

    /**
     * Starts at -1, so it reads 0 after the first send; runOperation compares it with its retry
     * limit.
     */
    private int attempts = -1;

    abstract public String getBody();

    abstract public Method getMethod();

    private String error;

    private JsonDocument result;

    abstract public String getPath();

    public void setResult(JsonDocument jsonDocument) {
        this.result = jsonDocument;
        // An error left from an earlier attempt is only logged; the result is still stored and
        // onResponse still runs.
        if (getError() != null) {
            Log.logWithoutThrowable("Error while executing operation " + this.getClass().getSimpleName()+": "+getError(), LogCategory.GATEWAYCOMM);
        }
        onResponse(jsonDocument);
    }

    /**
     * Called with each result as it arrives (null when the request failed); subclasses read it.
     */
    public void onResponse(JsonDocument document) {
    }

    public JsonDocument getResult() {
        return result;
    }

    public JsonDocument getResponse() {
        return result;
    }

    public JsonDocument getDocument() {
        return result;
    }

    public int getAttempts() {
        return attempts;
    }

    public void incrementAttempts() {
        this.attempts++;
    }

    public void setError(String e) {
        this.error = e;
    }

    @Override
    public String getError() {
        return error;
    }

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE;
    }
}
