package ch.cec.ircontrol.widget;

/**
 * Interface for widgets that can be dismissed.
 */

public interface Dismissible {

    boolean isVisible();

    int getPosition();
    
    /**
     * Closes the widget; callers can check isVisible first.
     */
    void dismiss();
}
