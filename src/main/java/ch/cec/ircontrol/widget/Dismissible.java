package ch.cec.ircontrol.widget;

/**
 * Interface for widgets that take a click on the home screen widget themselves.
 */

public interface Dismissible {

    boolean isClickable();

    int getClickViewId();
    
    /**
     * Runs the widget's home screen click; callers can check isClickable first.
     */
    void onHomeScreenClick();
}
