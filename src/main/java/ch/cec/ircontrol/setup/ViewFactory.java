/*
 * Single factory method creating a PageLayoutParser from a name and numeric id.
 */
package ch.cec.ircontrol.setup;

public interface ViewFactory {

	PageLayoutParser create(String name, int id);

}
