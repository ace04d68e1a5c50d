/*
 * Single-method interface for objects that hand out an EditItem.
 */
package ch.cec.ircontrol.editor;

public interface EditItemProvider {

	EditItem getEditItem();
}
