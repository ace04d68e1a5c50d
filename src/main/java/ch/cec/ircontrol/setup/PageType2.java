/*
 * Lists the page kinds; toString gives each one's label, such as "Multi Page" for Multi.
 */
package ch.cec.ircontrol.setup;

public enum PageType2 {
	Normal("Page"),
	Widget("Widget"),
	Notification("Notification"),
	Multi("Multi Page"),
	View("View");
	
	String label;
	private PageType2( String label) {
		this.label = label;
	}
	@Override
	public String toString() {
		return label;
	}
}
