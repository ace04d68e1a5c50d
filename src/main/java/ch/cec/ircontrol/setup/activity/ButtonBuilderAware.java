/*
 * Implemented by editors that add their own buttons through a supplied ButtonBuilder.
 */
package ch.cec.ircontrol.setup.activity;

public interface ButtonBuilderAware {
	void setButtonBuilder(ButtonBuilder buttonBuilder);
}
