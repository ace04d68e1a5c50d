/*
 * Fixed list of room kinds, each with a display label; toString returns that label, so the
 * constants display it directly wherever they are shown as text.
 */
package ch.cec.ircontrol.hue;

public enum Room {
  LivingRoom("Living room"), Kitchen("Kitchen"), Dining("Dining"), Bedroom(
      "Bedroom"), KidsBedroom("Kids bedroom"), Bathroom("Bathroom"), Nursery(
          "Nursery"), Recreation("Recreation"), Office("Office"), Gym(
              "Gym"), Hallway("Hallway"), Toilet("Toilet"), FrontDoor("Front door"), Garage(
                  "Garage"), Terrace("Terrace"), Garden("Garden"), Driveway("Driveway"), Carport(
                      "Carport"), Other("Other");

  /**
   * Label shown to the user, also returned by toString.
   */
  private String label;

  Room(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return label;
  }
}
