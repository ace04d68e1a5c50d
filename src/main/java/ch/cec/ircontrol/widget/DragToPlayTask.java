/*
 * Runs on a pool thread and flies a 70%-scaled copy of an album cell to the track list's play
 * area. It places a DragShadowView over the cell or over the popup rectangle, posts the shadow
 * together with TrackListWidget.showPlaylist to the UI thread, and waits 500 ms. It then measures
 * the play composite and posts FlyToTrackListTask with the pixel distance as the duration. Nothing
 * happens without a TrackList widget.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.PageView;
import ch.cec.ircontrol.api.request.SongList.SongEntry;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.AlbumListWidget.AlbumItem;

class DragToPlayTask extends NoOpTask
{
    final AlbumItem item;
    /**
     * The popup's rectangle. It is null when started from the play button, and is changed in place
     * when given.
     */
    final Rect rect;
    final SongEntry song;
    final TrackListPopup popup;

    DragToPlayTask(AlbumItem item, Rect rect, SongEntry song, TrackListPopup popup)
    {
        super();
        this.item = item;
        this.rect = rect;
        this.song = song;
        this.popup = popup;
    }

    @Override
    public void run()
    {
        final PageView actitivity = IRControlApplication.getCurrentMainActivity();
        final ViewGroup container = (ViewGroup) actitivity.getView();
        View shadowView = new DragShadowView(this, container.getContext());
        Rect offset = new Rect();
        container.getGlobalVisibleRect(offset);
        final Rect finalRect;
        if (rect == null)
        {
            finalRect = new Rect();
            item.getGlobalVisibleRect(finalRect);
        }
        else
        {
            // The item supplies the width and height. The top moves up by 35% of the item height:
            // a cell 200 high shifts the top up by 70.
            finalRect = rect;
            Rect r2 = new Rect();
            item.getGlobalVisibleRect(r2);
            int calculatedHeight = r2.bottom - r2.top;
            finalRect.right = finalRect.left - r2.left + r2.right;
            finalRect.top = finalRect.top - (int) (((calculatedHeight / 2) * 0.7));
            finalRect.bottom = finalRect.top + calculatedHeight;
        }
        int calculatedWidth = finalRect.right - finalRect.left;

        double h = calculatedWidth;

        // The inset is 15% of the width, which centres the 70% drawing in the box. Example: a
        // width of 300 gives an inset of 45.
        h -= h * 0.7;

        int percentage = (int) h / 2;

        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(calculatedWidth, finalRect.bottom - finalRect.top);
        // Margins are relative to the container, using its global visible rectangle as the origin.
        params.setMargins(finalRect.left - offset.left + percentage, finalRect.top - offset.top + percentage, 0, 0);
        shadowView.setLayoutParams(params);
        final Widget trackWidget = actitivity.getController().findWidget("TrackList");
        if (trackWidget instanceof TrackListWidget)
        {
            ThreadPool.postToUiThread(new NoOpTask()
            {
                @Override
                public void run()
                {
                    container.addView(shadowView);
                    ((TrackListWidget) trackWidget).showPlaylist();
                }
            });
            // Leaves time for the posted showPlaylist before the play composite's position is
            // read.
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            CompositeWidget composite = ((TrackListWidget) trackWidget).getPlayComposite();
            Rect coords = new Rect();
            composite.getView().getGlobalVisibleRect(coords);
            shadowView.setX(finalRect.left - offset.left + percentage);
            shadowView.setY(finalRect.top - offset.top + percentage);
            int calculatedX = coords.left + 40;
            int calculatedY = coords.top - offset.top + 40;
            // The straight-line distance in pixels becomes the duration in milliseconds. Example:
            // offsets of 300 and 400 give 500 ms.
            int deltaDistance = (int) Math.sqrt(Math.pow(Math.abs(calculatedX - shadowView.getX()), 2)
                    + Math.pow(Math.abs(calculatedY - shadowView.getY()), 2));
            ThreadPool.postToUiThread(new FlyToTrackListTask(this, shadowView, calculatedX, calculatedY, deltaDistance,
                    container, trackWidget));
        }
    }
}
