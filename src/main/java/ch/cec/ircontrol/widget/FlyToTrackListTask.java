package ch.cec.ircontrol.widget;

import android.view.View;
import android.view.ViewGroup;

import ch.cec.ircontrol.util.NoOpTask;

/**
 * Animate the small view from its current position to the position of the
 * Track list widget.
 */
class FlyToTrackListTask extends NoOpTask
{
    /**
     * Started through postToUiThread because view animations must start on the UI thread.
     */
    final DragToPlayTask dragTask;
    final View shadow;
    final int targetX;
    final int targetY;
    final int duration;
    final ViewGroup container;
    final Widget trackWidget;

    FlyToTrackListTask(DragToPlayTask dragTask, View shadow, int targetX, int targetY, int duration,
            ViewGroup container, Widget trackWidget)
    {
        super();
        this.dragTask = dragTask;
        this.shadow = shadow;
        this.targetX = targetX;
        this.targetY = targetY;
        this.duration = duration;
        this.container = container;
        this.trackWidget = trackWidget;
    }

    @Override
    public void run()
    {
        // The listener performs the play action and removes the shadow when the animation ends.
        shadow.animate().x(targetX).y(targetY).setDuration(duration).setListener(new FlyToTrackListListener(this))
                .start();

    }
}
