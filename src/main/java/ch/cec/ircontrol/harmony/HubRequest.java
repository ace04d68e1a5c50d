/*
 * Base for requests sent to a hub gateway as data matchers. It holds the target gateway and an
 * enabled flag that starts true; start() reads the flag after sending and treats a request that is
 * still enabled as failed.
 */
package ch.cec.ircontrol.harmony;

import ch.cec.ircontrol.gateway.TcpGateway;

public abstract class HubRequest implements TcpGateway.DataMatcher {
    private static String idPrefix;
    private static int idCounter;
    private HarmonyGateway hub;
    private boolean enabled = true;

    public HubRequest(HarmonyGateway hub) {
        this.hub = hub;
    }

    protected HarmonyGateway getHub() {
        return hub;
    }

    public void setEnabled(boolean v) {
        enabled = v;
    }

    /**
     * An id is a random prefix fixed on first use plus a static counter, e.g. "482913.1" then
     * "482913.2".
     */
    public synchronized String nextId() {
        if (idPrefix == null) {
            idPrefix = Integer.toString(new Double(Math.random() * 1000000).intValue());
        }
        return idPrefix + "." + (++idCounter);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
