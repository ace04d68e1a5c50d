/*
 * Supplies an array of response handlers, one for each step.
 */
package ch.cec.ircontrol.command;

public interface StepProvider {
	ResponseHandler[] getSteps();
}
