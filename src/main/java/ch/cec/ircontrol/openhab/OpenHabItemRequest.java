/*
 * POSTs the command text as the body to the rest path followed by /items/ and the item name; with
 * the default path, item "Lamp" and command ON that is /rest/items/Lamp with body "ON". setCommand
 * lets the gateway replace the command before sending.
 */
package ch.cec.ircontrol.openhab;

public class OpenHabItemRequest extends OpenHabRequest {

    private String itemName;
    private String command;

    public OpenHabItemRequest(OpenHabGateway gateway, OpenHabThing connection, String itemName, String command) {
        super(gateway, connection);
        this.itemName = itemName;
        this.command = command;
    }

    @Override
    public String getBody() {
        return command;
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public String getPath() {
        return getGateway().getRestPath() + "/items/" + itemName;
    }
}
