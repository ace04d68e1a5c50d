package ch.cec.ircontrol.widget;

/**
 * Marks a widget that has no view of its own; a composite builds no view for it.
 */
public interface NonVisualWidget {
}
