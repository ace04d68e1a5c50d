/*
 * Snapshot of one openHAB thing parsed from its JSON object: status from statusInfo, label, UID,
 * and one ItemInfo per entry of the channels array.
 */
package ch.cec.ircontrol.openhab;

import java.util.ArrayList;

import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;

public class OpenHabThing2 {
    private String status;
    private String label;
    private String uid;

    private ArrayList<ItemInfo> channels = new ArrayList<>();

    /**
     * Uses statusInfo and channels without null checks, so both must be present; every channel
     * entry is cast to JsonObject.
     */
    public OpenHabThing2(JsonObject obj) {
        this.status = obj.getObject("statusInfo").getProperty("status");
        this.label = obj.getProperty("label");
        this.uid = obj.getProperty("UID");

        for (JsonNode item : obj.getArray("channels").getChildren()) {
            channels.add(new ItemInfo((JsonObject) item));
        }
    }


    public void merge(OpenHabThing2 t2) {
        // no fields are merged
    }

    /**
     * Returns a new array on each call, so callers can't change the stored list through it.
     */
    public ItemInfo[] getChannels() {
        return channels.toArray(new ItemInfo[channels.size()]);
    }

    public String getLabel() {
        return label;
    }

    public String getStatus() {
        return status;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
