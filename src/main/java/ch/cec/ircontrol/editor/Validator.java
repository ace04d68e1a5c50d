/*
 * Single validity check; FormBuilder queries it after each tracked change.
 */
package ch.cec.ircontrol.editor;

public interface Validator {
	
	public boolean isValid();

}
