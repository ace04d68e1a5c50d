/*
 * Pool task started by AlbumLayoutListener. When the owner is alive and its environment progress
 * is 0, it stores the scroll view's measured height as the viewport and runs the first fill with a
 * null search text.
 */
package ch.cec.ircontrol.widget;

import ch.cec.ircontrol.util.NoOpTask;

class FillAlbumListTask extends NoOpTask
{
    final AlbumLayoutListener listener;

    FillAlbumListTask(AlbumLayoutListener listener)
    {
        super();
        this.listener = listener;
    }

    @Override
    public void run()
    {
        if (!listener.owner.isDestroyed() && listener.owner.getEnvironment().getProgress() == 0)
        {
            listener.owner.viewportHeight = listener.scrollView.getMeasuredHeight();
            listener.owner.fillAlbums(null);
        }
    }
}
