/*
 * Reads an item description object from JSON, keeping its itemType and the string entries of its
 * linkedItems array.
 */
package ch.cec.ircontrol.openhab;

import java.util.ArrayList;

import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.harmony.json.JsonString;

public class ItemInfo {

  private String itemType;
  /**
   * Stays empty when the array is absent, and entries that are not strings are skipped.
   */
  private ArrayList<String> linkedItems = new ArrayList<>();
  
	public ItemInfo( JsonObject item ) {
      item.getProperty("uid");
      item.getProperty("id");
      item.getProperty("channelTypeUid");
      this.itemType = item.getProperty("itemType");
      item.getProperty("kind");
      JsonNode list = item.getArray("linkedItems");
      if( list != null ) {
        for( JsonNode i: list.getChildren() ) {
          if( i instanceof JsonString ) {
            this.linkedItems.add(((JsonString)i).getValue());
          }
        }
      }
    }

	
	public String getItemType() {
	  return itemType;
	}
	
	
	public String[] getLinkedItems() {
      // Returns a new array on each call, in the original order.
      return this.linkedItems.toArray(new String[this.linkedItems.size()]);
    }
	
}
