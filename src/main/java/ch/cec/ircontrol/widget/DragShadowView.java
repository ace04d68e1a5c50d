package ch.cec.ircontrol.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Get a small view with the Album artwork to be used as Drag effect.
 */
class DragShadowView extends View
{
    /**
     * Renders the tile at 70% size, matching the long-press drag shadow.
     */
    final DragToPlayTask dragTask;

    DragShadowView(DragToPlayTask dragTask, Context context)
    {
        super(context);
        this.dragTask = dragTask;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The view is sized to the full tile, so the scaled drawing fills its upper-left 70%.
        canvas.scale(0.7f, 0.7f);
        dragTask.item.draw(canvas);
    }
}
