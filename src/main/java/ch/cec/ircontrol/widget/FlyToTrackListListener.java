/*
 * Finishes the drag-to-play animation when it ends. It queues the play request on the album cell,
 * dismisses the popup if there is one, removes the shadow view and shows the track list controls
 * again. A track refresh is posted 500 ms later. The cancel, repeat and start callbacks do
 * nothing.
 */
package ch.cec.ircontrol.widget;

import android.animation.Animator;

import ch.cec.ircontrol.api.request.SongList.SongEntry;
import ch.cec.ircontrol.widget.AlbumListWidget.AlbumItem;

class FlyToTrackListListener implements Animator.AnimatorListener
{
    final FlyToTrackListTask task;

    FlyToTrackListListener(FlyToTrackListTask task)
    {
        this.task = task;
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
        // Nothing
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        SongEntry selectedSong = task.dragTask.song;
        AlbumItem currAlbumItem = task.dragTask.item;
        // No song means the play button or a whole-album drag: the album replaces the queue and
        // plays. Otherwise, only the chosen song is queued and played.
        if (selectedSong == null)
        {
            currAlbumItem.addAlbumToPlaylist(true);
        }
        else
        {
            currAlbumItem.playAlbumLocally(selectedSong);
        }
        TrackListPopup popup = task.dragTask.popup;
        if (popup != null)
        {
            popup.dismiss();
        }
        task.container.removeView(task.shadow);
        ((TrackListWidget) task.trackWidget).showControls();
        // The animation callback runs on the UI thread, so the track refresh is posted to run
        // 500 ms after the controls are shown instead of sleeping there.
        task.container.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ((TrackListWidget) task.trackWidget).refreshTracks();
            }
        }, 500);
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
        // Nothing
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        // Nothing
    }
}
