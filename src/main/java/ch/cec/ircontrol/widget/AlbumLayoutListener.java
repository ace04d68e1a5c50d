package ch.cec.ircontrol.widget;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.ThreadPool;

/**
 * One-shot listener that starts the first album fill after the page has been laid out.
 */
class AlbumLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final ScrollView scrollView;
    final RelativeLayout layout;
    final AlbumListWidget owner;

    AlbumLayoutListener(AlbumListWidget owner, RelativeLayout layout, ScrollView scrollView)
    {
        this.owner = owner;
        this.layout = layout;
        this.scrollView = scrollView;
    }

    @Override
    public void onGlobalLayout()
    {
        // Clean up to prevent multiple calls
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Do not even start the fill if no network is available
        if (NetworkManager.getInstance().isNetworkAvailable())
        {
            // On a separate thread, request album list and fill in layout
            ThreadPool.execute(new FillAlbumListTask(this), "fill AlbumList");
        }
    }
}
