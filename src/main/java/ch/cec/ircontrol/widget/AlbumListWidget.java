/*
 * Queries a Bluesound gateway for albums, optionally filtered by search text, and shows each one
 * as an AlbumItem cell in a grid inside a scroll view. init builds the container, scroll view,
 * inner layout and loading indicator, then registers an AlbumLayoutListener whose pool task calls
 * fillAlbums once layout has measured the views. fillAlbums blocks on the gateway and posts every
 * view change to the UI thread. When scrolling changes the displayed row range, the row show and
 * hide methods call adjustLoadCount on each item, so artwork is only loaded for rows near the
 * viewport. Search text events feed a polling worker that calls reloadAlbums, and genre events
 * reload on a pool thread.
 */
package ch.cec.ircontrol.widget;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.AlbumList;
import ch.cec.ircontrol.api.request.AlbumList.AlbumEntry;
import ch.cec.ircontrol.api.request.SongList.SongEntry;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.util.HoldingTask;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * A Widget that shows album list
 * 
 */
public class AlbumListWidget extends Widget implements EventListener, Tagged
{
    /**
     * One grid cell. Its child views are built from the album composite node by its own
     * PageBuilder, and bindViews must run after construction and after the cell is added to fill
     * in the texts and attach the click, long click and gesture handlers. Artwork is counted
     * through showCount: loaded while the count is above zero and cleared when it reaches zero.
     */
    public class AlbumItem extends RelativeLayout
    {
        /**
         * Builds and owns the cell's child widgets, which bindViews looks up by id. It is null
         * after release.
         */
        private PageBuilder viewController;
        /**
         * Built without a parent. It supplies the onSingleTab actions and the widget id that a
         * single tap compares against.
         */
        private CompositeWidget albumSubtree;
        private ImageView albumArtView;
        /**
         * The artwork as fetched from the gateway. adjustLoadCount treats non-null as loaded and
         * null as unloaded.
         */
        private Bitmap albumBitmap;
        private AlbumEntry album;
        /**
         * Set by bindViews when the AlbumArt image widget stretches. It makes loadBitmap switch
         * the view to FIT_XY.
         */
        private boolean scaleToFit = false;
        /**
         * Net number of show requests minus hide requests. It changes only inside adjustLoadCount
         * tasks and is reset to 0 whenever it drops to zero or below.
         */
        private int showCount = 0;
        private ImageButtonWidget playButton;
        private GestureDetector gestureDetector;
        /**
         * Once set by release, clearBitmap and loadBitmap return immediately.
         */
        private boolean released = false;

        /**
         * The albumNode argument only feeds albumSubtree. The view tree is built from the outer
         * widget's albumNode field, which fillAlbums passes in as this same node.
         */
        public AlbumItem(Context context, AlbumEntry album, Node albumNode)
        {
            super(context);

            this.album = album;
            this.albumSubtree = new CompositeWidget(null, albumNode);
            viewController = new PageBuilder(AlbumListWidget.this.getScaler(), AlbumListWidget.this.getEnvironment());
            viewController.onAppStateChanged(true);
            // Builds the child views directly into this RelativeLayout, so the ids that bindViews
            // searches for exist only after this call.
            viewController.buildPageNode(AlbumListWidget.this.albumNode, this, PageType.ELEMENT);
        }

        /**
         * Posts the unbinding and recycle to ThreadPool.postToUiThread, the same route loadBitmap
         * uses to touch the ImageView. The image is detached before the bitmap is recycled so the
         * view never draws a recycled bitmap.
         */
        private void clearBitmap()
        {
            if (released)
            {
                return;
            }

            // The field is cleared at once on the calling thread, so adjustLoadCount already sees
            // the item as unloaded. The local copy keeps the old bitmap for the posted task, which
            // detaches and recycles it.
            final Bitmap bitmap = albumBitmap;
            albumBitmap = null;
            ThreadPool.postToUiThread(new NoOpTask()
            {
                @Override
                public void run()
                {
                    // albumArtView is null when bindViews found no AlbumArt image widget or after
                    // release.
                    if (albumArtView != null)
                    {
                        albumArtView.setImageBitmap(null);
                    }
                    if (bitmap != null)
                    {
                        bitmap.recycle();
                    }
                }
            });
        }

        /**
         * Fetches the artwork on the calling thread, then scales and binds it through
         * ThreadPool.postToUiThread. Nothing happens once the item is released or when no Bluesound
         * gateway is registered for the system.
         */
        private void loadBitmap()
        {
            if (released)
            {
                return;
            }

            BluesoundSystem bluesound = DeviceStore.getInstance().getGateway(system, BluesoundSystem.class);
            if (bluesound == null)
            {
                return;
            }

            // A blocking gateway fetch that runs on the Album Art Loader pool thread started by
            // adjustLoadCount.
            albumBitmap = bluesound.getAlbumArtwork(album);

            ThreadPool.postToUiThread(new NoOpTask()
            {
                @Override
                public void run()
                {
                    if (albumArtView != null)
                    {
                        // Scaled to the cell width minus the same 5 scaled pixels that fillAlbums
                        // leaves between cells, with the shared item height.
                        Bitmap bitmap = ImageCache.scaleBitmap(albumBitmap, itemWidth - ScreenLayout.applyScale(5),
                                itemHeight);
                        albumArtView.setImageBitmap(bitmap);
                        if (scaleToFit)
                        {
                            albumArtView.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    }
                }
            });
        }

        /**
         * Read without a lock by the row show and hide methods of the outer widget.
         */
        private int getShowCount()
        {
            return showCount;
        }

        /**
         * Final teardown, after which the item is unusable. Setting released stops later
         * adjustLoadCount tasks from loading or clearing a bitmap. The bitmap is recycled here
         * directly, without going through postToUiThread.
         */
        public void release()
        {
            released = true;
            setOnLongClickListener(null);
            if (gestureDetector != null)
            {
                gestureDetector.setOnDoubleTapListener(null);
            }
            if (viewController != null)
            {
                viewController.destroy();
                viewController = null;
            }
            if (albumSubtree != null)
            {
                albumSubtree.destroy();
                albumSubtree = null;
            }

            if (playButton != null)
            {
                playButton.destroy();
                playButton = null;
            }

            gestureDetector = null;
            album = null;

            albumArtView = null;

            if (albumBitmap != null)
            {
                albumBitmap.recycle();
                albumBitmap = null;
            }
        }

        /**
         * With all arguments null, as the play button calls it, the animation starts from the
         * cell's own on-screen rectangle and ends by adding the whole album and playing it. With a
         * song, FlyToTrackListListener plays that song instead.
         */
        public void dragToPlay(TrackListPopup popup, SongEntry song, Rect additionOffset)
        {
            ThreadPool.execute(new DragToPlayTask(this, additionOffset, song, popup), "DragToPlay Animation");
        }

        /**
         * Runs on a pool thread and replaces the player queue with this one song: stop, clear,
         * then add the file from LocalMusic at the end. After a one-second pause it fires a
         * refreshTrack event with no source and no value.
         */
        public void playAlbumLocally(final SongEntry song)
        {
            ThreadPool.execute(new NoOpTask()
            {

                @Override
                public void run()
                {
                    BluesoundAction action = new BluesoundAction(system, "Stop");
                    action.perform();
                    action = new BluesoundAction(system, "Clear");
                    action.perform();

                    action = new BluesoundAction(system, "Add");
                    action.addAttribute("service", "LocalMusic");
                    action.addAttribute("file", song.getFileName());
                    action.addAttribute("where", "last");
                    action.perform();
                    ThreadPool.sleepQuietly(1000);

                    Event event = new Event(null, "refreshTrack", null);
                    EventBus.fire(event);
                }
            }, "Play Album");

        }

        /**
         * With play true the queue is stopped and cleared first, and AddAlbum is sent with play
         * set to -1. With false the album is only appended. The album is identified by its title
         * and its getArt value, then a refreshTrack event follows after one second.
         */
        public void addAlbumToPlaylist(final boolean play)
        {
            ThreadPool.execute(new NoOpTask()
            {

                @Override
                public void run()
                {
                    if (play)
                    {
                        BluesoundAction action = new BluesoundAction(system, "Stop");
                        action.perform();
                        action = new BluesoundAction(system, "Clear");
                        action.perform();
                    }

                    BluesoundAction action = new BluesoundAction(system, "AddAlbum");
                    action.addAttribute("album", album.getTitle());
                    action.addAttribute("artist", album.getArt());
                    if (play)
                    {
                        action.addAttribute("play", "-1");
                    }
                    action.perform();
                    ThreadPool.sleepQuietly(1000);

                    Event event = new Event(null, "refreshTrack", null);
                    EventBus.fire(event);
                }
            }, "Play Album");
        }

        /**
         * Must run on the UI thread once the cell is built and added; fillAlbums posts addView and
         * then this call in that order. It returns early after release because album is null then.
         * Widgets with the ids AlbumArt, AlbumTitle, AlbumArtist and PlayButton are used only when
         * they exist with the expected type; any other case is skipped.
         */
        public synchronized void bindViews()
        {
            if (album == null)
            {
                return;
            }
            Widget widget = viewController.findWidget("AlbumArt");
            if (widget instanceof ImageWidget)
            {
                ImageWidget iwidget = (ImageWidget) widget;
                albumArtView = iwidget.getImageView();
                albumArtView.setClickable(false);
                if (iwidget.isStretch() == true)
                {
                    scaleToFit = true;
                }
            }
            widget = viewController.findWidget("AlbumTitle");
            if (widget instanceof TextLabelWidget)
            {
                TextLabelWidget iwidget = (TextLabelWidget) widget;
                iwidget.setRawText(album.getTitle());
            }
            widget = viewController.findWidget("AlbumArtist");
            if (widget instanceof TextLabelWidget)
            {
                TextLabelWidget iwidget = (TextLabelWidget) widget;
                iwidget.setRawText(album.getArt());
            }
            widget = viewController.findWidget("PlayButton");
            if (widget instanceof ImageButtonWidget)
            {
                playButton = (ImageButtonWidget) widget;

                playButton.getView().setOnClickListener(new ThrottledClickListener()
                {

                    @Override
                    public void onThrottledClick(View view)
                    {
                        // The play button runs the same animation as a drag with no popup and no
                        // song, which ends in addAlbumToPlaylist(true).
                        dragToPlay(null, null, null);
                    }
                });
            }

            // A long click starts a system drag that carries the cell itself as local state and
            // empty plain-text clip data. It returns true even when startDrag fails, so the
            // failure is only logged.
            this.setOnLongClickListener(new OnLongClickListener()
            {

                @Override
                public boolean onLongClick(View v)
                {
                    DragShadowBuilder shadowBuilder = new DragShadowBuilder(v)
                    {
                        @Override
                        public void onDrawShadow(Canvas canvas)
                        {
                            canvas.scale(0.7f, 0.7f);
                            AlbumItem.this.draw(canvas);
                        }

                        @Override
                        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint)
                        {
                            super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);

                            // The touch point sits at 35% of the width and height, the centre of
                            // the drawing scaled by 0.7. Example: a 200 by 100 cell draws as 140
                            // by 70, so the touch point is (70, 35).
                            double w = (float) AlbumItem.this.getWidth();
                            double h = (float) AlbumItem.this.getHeight();

                            w *= 0.35;
                            h *= 0.35;

                            shadowTouchPoint.set((int) w, (int) h);

                        }

                    };

                    boolean result = v.startDrag(ClipData.newPlainText("", ""), shadowBuilder, v, 0);
                    if (result == false)
                    {
                        Log.logWithoutThrowable("Error while drag", LogCategory.UI);
                    }
                    return true;
                }
            });

            // A single tap runs each onSingleTab action of the album composite on its own pool
            // thread. Returning false leaves the touch to the normal dispatch.
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    final Action[] actions = albumSubtree.getActions("onSingleTab");
                    if (actions != null)
                    {
                        for (Action action : actions)
                        {
                            ThreadPool.execute(new HoldingTask<Action>(action)
                            {
                                @Override
                                public void run() throws InterruptedException
                                {
                                    final Action action = getValue();
                                    // The action's own delay is slept on the pool thread before it
                                    // runs, so the UI thread is not held.
                                    if (action.getDelay() > 0)
                                    {
                                        Thread.sleep(action.getDelay());
                                    }

                                    // A sendevent CommandAction whose context is this album
                                    // composite's id becomes an Event delivered only to this
                                    // cell's PageBuilder, and is not performed. Every other action
                                    // is performed normally.
                                    if (action.getContext() != null
                                            && action.getContext().equals(albumSubtree.getWidgetId())
                                            && (action instanceof CommandAction))
                                    {
                                        CommandAction ca = (CommandAction) action;
                                        if ("sendevent".equals(ca.getName()))
                                        {
                                            Event event = new Event(null, ca.getParam(), ca.getValue());
                                            viewController.onEvent(event);
                                            return;
                                        }
                                    }
                                    action.perform();
                                }

                            }, "Execute onSingleTab Action");
                        }
                    }

                    return false;
                }

            });

            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
            {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e)
                {
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e)
                {
                    // May be null when no Bluesound gateway is registered for the system. It is
                    // passed to the popup as is.
                    final BluesoundSystem gateway = DeviceStore.getInstance().getGateway(system,
                            BluesoundSystem.class);

                    RelativeLayout mainView = (RelativeLayout) IRControlApplication.getCurrentMainActivity().getView();

                    playSoundEffect(SoundEffectConstants.CLICK);

                    Widget songPopup = new CompositeWidget(null, songPopupNode);

                    // The left and right edges are converted with scaleSize and the top and bottom
                    // with scale, the same pairing used for widths and heights elsewhere in this
                    // class.
                    Rect rect = new Rect(scaleSize(songPopup.getX()), scale(songPopup.getY()), scaleSize(songPopup
                            .getRight()), scale(songPopup.getBottom()));
                    // The popup takes its position and size from the SongPopup composite node and
                    // is tied to albumContainer and this cell. Its recycleCover override removes
                    // the touch blocker installed below.
                    TrackListPopup popup = new TrackListPopup(getContext(), rect, scaleSize(songPopup.getWidth()),
                            scale(songPopup.getHeight()), albumContainer, album, AlbumItem.this, gateway)
                    {
                        @Override
                        public void recycleCover()
                        {
                            super.recycleCover();
                            RelativeLayout mainView = (RelativeLayout) IRControlApplication.getCurrentMainActivity()
                                    .getView();
                            mainView.setOnTouchListener(null);
                        };
                    };

                    // While the popup is open, this listener consumes every touch on the main
                    // view, until recycleCover clears it.
                    mainView.setOnTouchListener(new OnTouchListener()
                    {

                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            return true;
                        }
                    });

                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e)
                {
                    return false;
                }
            });

        }

        /**
         * Each call queues a pool task. The count changes under the outer widget's lock, the same
         * lock reloadAlbums holds, so these tasks wait while a reload and its fill run. Example:
         * show, show, hide leaves 1, so the bitmap stays loaded; a further hide reaches 0 and
         * clears it. A hide at 0 gives -1, which is reset to 0.
         */
        public synchronized void adjustLoadCount(final boolean show)
        {
            ThreadPool.execute(new NoOpTask()
            {
                @Override
                public void run()
                {
                    synchronized (AlbumListWidget.this)
                    {
                        if (show)
                        {
                            showCount++;
                        }
                        else
                        {
                            showCount--;
                        }
                        // Loads only when no bitmap is held, so repeated shows fetch the artwork
                        // only once.
                        if (showCount > 0)
                        {
                            if (albumBitmap == null)
                            {
                                loadBitmap();
                            }
                        }
                        else if (showCount <= 0)
                        {
                            if (albumBitmap != null)
                            {
                                clearBitmap();
                            }

                            // Negative counts are reset, so an extra hide cannot push the count
                            // below zero.
                            showCount = 0;
                        }
                    }
                }
            }, "Album Art Loader");
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev)
        {
            // Touches go to the gesture detector first. When it reports them handled, as with a
            // double tap, the normal dispatch, including the long click, is skipped.
            if (gestureDetector.onTouchEvent(ev))
            {
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }

        public AlbumEntry getAlbum()
        {
            return album;
        }
    }

    /**
     * Cells in grid order, at index row * columns + col. Adding and clearing lock this list, while
     * the row methods read it without the lock.
     */
    private final ArrayList<AlbumItem> items = new ArrayList<AlbumItem>();
    /**
     * The latest requested search text. The update worker reloads whenever it differs from
     * lastQueriedText.
     */
    private String searchText = "";
    /**
     * The text passed to the most recent reloadAlbums.
     */
    private String lastQueriedText = "";

    private RelativeLayout albumLayout;
    /**
     * Added by init and removed once the gateway query returns.
     */
    private ProgressBar loadingIndicator;

    /**
     * The Composite child nodes with id Album and SongPopup. Each stays null when its node is
     * absent.
     */
    private Node albumNode;
    private Node songPopupNode;

    /**
     * Cells per grid row, read from the columns child element.
     */
    private int columns;
    /**
     * The measured inner layout width divided by columns, set by fillAlbums.
     */
    private int itemWidth;
    /**
     * The scaled height of the album composite, set from the first album and then kept. It stays 0
     * before the first fill.
     */
    private int itemHeight;
    /**
     * The displayed row range last handled by the scroll listener, used to detect which rows
     * scrolled in or out.
     */
    private int firstVisibleRow;
    private int lastVisibleRow;
    /**
     * Rows whose items have been shown, in ascending order. The row methods extend or trim it at
     * the head and the tail.
     */
    private LinkedList<Integer> visibleRows = new LinkedList<Integer>();
    /**
     * Empty placeholders until the constructor finds the matching node. They are initialised in
     * init and written out by toXmlElement.
     */
    private CompositeWidget albumSubtree = new CompositeWidget();
    private CompositeWidget songPopupSubtree = new CompositeWidget();
    /**
     * The gateway id used for DeviceStore lookups and for Bluesound actions. It also serves as the
     * tag.
     */
    private String system;
    /**
     * Ends the update worker's polling loop once destroy sets it.
     */
    private boolean stopped = false;
    /**
     * Created on the first search text change and never replaced, so at most one polling loop
     * runs.
     */
    private ThreadPool.TaskThread updateWorker;
    private RelativeLayout albumContainer;
    /**
     * The scroll view's measured height, set by FillAlbumListTask before the first fill.
     */
    int viewportHeight;

    /**
     * Default constructor
     */
    public AlbumListWidget()
    {
        // Default constructor
    }

    /**
     * Full constructor
     * 
     * @param parent widget to which this widget should be bound
     * @param node the node from which this widget needs to be built
     */
    public AlbumListWidget(Widget parent, Node node)
    {
        super(parent, node);

        system = XmlUtils.getChildText(node, "system");
        // Read as an integer here. It divides the layout width in fillAlbums and sets the row
        // stride everywhere else.
        columns = XmlUtils.getIntChildOrNull(node, "columns");
        // When several Composite children share an id, the last one wins.
        for (Node childNode : XmlUtils.getChildNodesByName(node, "Composite"))
        {
            if ("Album".equals(XmlUtils.getAttribute(childNode, "id")))
            {
                albumNode = childNode;
                albumSubtree = new CompositeWidget(this, albumNode);
            }
            else if ("SongPopup".equals(XmlUtils.getAttribute(childNode, "id")))
            {
                songPopupNode = childNode;
                songPopupSubtree = new CompositeWidget(this, songPopupNode);
            }
        }
    }

    /**
     * Walks from the last shown row down to totalRows + 2, hiding each row's items and popping it
     * from the tail. Row totalRows + 1 stays as a buffer. Example: last displayed row 5 with rows
     * 0 to 8 shown hides rows 8 and 7 and keeps 6.
     */
    private void hideRowsBelow(int totalRows)
    {
        int r = 0;
        int col;
        int item;
        int lowestRow = -1;
        if (visibleRows.size() > 0)
        {
            lowestRow = visibleRows.peekLast();
        }

        int visibleToCheck = lowestRow;
        for (r = visibleToCheck; r > totalRows + 1; r--)
        {
            for (col = 0; col < columns; col++)
            {
                item = r * columns + col;
                if ((item < items.size()) && (item >= 0))
                {
                    AlbumItem ai = items.get(item);
                    if (ai.getShowCount() >= 0)
                    {
                        ai.adjustLoadCount(false);
                    }
                }
            }

            // Only a row that is currently the tail is popped, so rows missing from the list are
            // hidden but not removed.
            if (visibleToCheck == r)
            {
                visibleRows.removeLast();
                visibleToCheck = visibleRows.peekLast();
            }
        }
    }

    /**
     * Shows rows from lastVisibleRow + 2 through totalRows + 1 and appends the ones past the
     * current tail. Row lastVisibleRow + 1 is already shown as the earlier buffer. Example: moving
     * the last row from 5 to 7 shows rows 7 and 8.
     */
    private void showRowsBelow(int totalRows)
    {
        int highestRow = -1;
        if (visibleRows.size() > 0)
        {
            highestRow = visibleRows.peekLast();
        }

        for (int r = lastVisibleRow + 2; r < totalRows + 2; r++)
        {
            for (int col = 0; col < columns; col++)
            {
                int item = r * columns + col;
                // Rows past the last album add no items but are still recorded as shown.
                if (item < items.size())
                {
                    AlbumItem ai = items.get(item);
                    if (ai.getShowCount() <= 0)
                    {
                        ai.adjustLoadCount(true);
                    }
                }
            }
            if (r > highestRow)
            {
                visibleRows.add(new Integer(r));
            }
        }
    }

    /**
     * Shows rows from one above the first shown row down to totalRows - 1 and inserts each at the
     * head, keeping one buffer row above. Example: rows shown from 4 and first displayed row 2
     * shows rows 3, 2 and 1.
     */
    private void showRowsAbove(int totalRows)
    {
        int lowestRow = -1;
        if (visibleRows.size() > 0)
        {
            lowestRow = visibleRows.peekFirst();
        }
        for (int r = lowestRow - 1; r > totalRows - 2; r--)
        {
            for (int col = 0; col < columns; col++)
            {
                int item = r * columns + col;
                if ((item < items.size()) && (item >= 0))
                {
                    AlbumItem ai = items.get(item);
                    if (ai.getShowCount() <= 0)
                    {
                        ai.adjustLoadCount(true);
                    }
                }
            }
            // Negative rows are never recorded, which keeps the head at row 0 or above.
            if ((r < lowestRow) && (r >= 0))
            {
                visibleRows.add(0, new Integer(r));
            }
        }
    }

    /**
     * Hides rows from the first shown row up to totalRows - 2 and removes them from the head,
     * keeping row totalRows - 1 as a buffer. Example: rows shown from 1 and first displayed row 4
     * hides rows 1 and 2.
     */
    private void hideRowsAbove(int totalRows)
    {
        if (visibleRows.size() > 0)
        {
            int visibleToCheck = visibleRows.peekFirst();
            for (int r = visibleToCheck; r < totalRows - 1; r++)
            {
                for (int col = 0; col < columns; col++)
                {
                    int item = r * columns + col;
                    if (item < items.size())
                    {
                        AlbumItem ai = items.get(item);
                        if (ai.getShowCount() >= 0)
                        {
                            ai.adjustLoadCount(false);
                        }
                    }
                }
                if (visibleToCheck == r)
                {
                    visibleRows.removeFirst();
                    visibleToCheck = visibleRows.peekFirst();
                }
            }
        }
    }

    /**
     * Called off the UI thread. It blocks on the gateway query and posts every view change to
     * postToUiThread.
     */
    @SuppressWarnings("null")
    final void fillAlbums(String searchText)
    {
        // The container is null when init returned early, so no views exist to fill.
        if (albumContainer == null)
        {
            return;
        }
        BluesoundSystem gateway = DeviceStore.getInstance().getGateway(system, BluesoundSystem.class);
        if (gateway == null)
        {
            Log.logWithoutThrowable("No gateway configured in album list", LogCategory.CONFIGURATION);
            return;
        }

        // Blocks on the gateway. The search text is passed as given, which is null on the first
        // fill.
        AlbumList albumList = gateway.buildBrowseQuery(searchText);

        // The widget can be destroyed while the query blocks, in which case nothing is added.
        if (isDestroyed())
        {
            return;
        }
        // Retries every 2 seconds. After the first attempt, 21 more are made, about 42 seconds,
        // before it gives up; the loading indicator then stays in place.
        if (albumList == null)
        {
            Log.logWithoutThrowable("Album Request not available", LogCategory.GATEWAYCOMM);
            int count = 0;
            while (albumList == null)
            {
                if (count > 20)
                {
                    return;
                }
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
                albumList = gateway.buildBrowseQuery(searchText);
                count++;
            }
        }

        final AlbumEntry[] albums = albumList.getAlbums();
        // Only the removal is posted; the layout of the cells continues on this thread straight
        // away.
        ThreadPool.postToUiThread(new NoOpTask()
        {
            @Override
            public void run()
            {
                if (albumLayout != null)
                {
                    albumLayout.removeView(loadingIndicator);
                }
            }
        });

        // Relies on the layout pass that triggered the fill having measured albumLayout.
        itemWidth = albumLayout.getMeasuredWidth() / columns;
        int currCol = 0;
        int currRow = 0;
        int top = 0;

        for (final AlbumEntry album : albums)
        {
            if (albumLayout == null)
            {
                return;
            }
            final AlbumItem item = new AlbumItem(albumLayout.getContext(), album, albumNode);

            // A composite built from the album node only supplies the cell height in layout units,
            // which is then scaled.
            Widget widget = new CompositeWidget(this, albumNode);
            // Each cell is 5 scaled pixels narrower than its column and is placed by margins: left
            // at column times itemWidth, top at the running row offset.
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth - scaleSize(5), scale(widget
                    .getHeight()));
            ((RelativeLayout.LayoutParams) params).setMargins(itemWidth * currCol, top, 0, 0);
            item.setLayoutParams(params);

            // The height of the first album is used for every row, so all rows are assumed to be
            // the same height.
            if (itemHeight == 0)
            {
                itemHeight = scale(widget.getHeight());
            }

            boolean visible = false;

            // Rows up to viewportHeight / itemHeight + 2 start loaded. Example: a viewport of 1000
            // and a cell height of 300 give rows 0 to 4.
            if (currRow < ((viewportHeight / itemHeight) + 2))
            {
                visible = true;
            }
            // Each visible row is recorded once, at its first column. firstVisibleRow ends at the
            // last such row.
            if (visible && currCol == 0)
            {
                visibleRows.add(new Integer(currRow));
                firstVisibleRow = currRow;
            }
            final boolean fVisible = visible;
            // On the UI thread the cell is added, then bound, then counted, since bindViews needs
            // the attached views and adjustLoadCount may load artwork into them.
            ThreadPool.postToUiThread(new NoOpTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (albumLayout != null)
                        {
                            albumLayout.addView(item);
                            item.bindViews();
                            if (fVisible)
                            {
                                item.adjustLoadCount(fVisible);
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                        Log.logThrowable("Error while Album fill task", LogCategory.WIDGET, t);
                    }
                }
            });

            // Added at once, before the posted addView runs, so list indexes always follow grid
            // order.
            synchronized (items)
            {
                items.add(item);
            }

            currCol++;
            if (currCol == columns)
            {
                currRow++;
                top += itemHeight;
                currCol = 0;
            }
        }
    }

    /**
     * Runs on the update worker or a pool thread. The old items are detached through postToUiThread
     * and released later on a separate thread, so their bitmaps are not recycled while still
     * attached.
     */
    private synchronized void reloadAlbums(String searchText)
    {
        // Set before the query, so a search text change that arrives during the fill still differs
        // afterwards and triggers another reload.
        lastQueriedText = searchText;

        final AlbumItem[] snapshot;
        // The old cells and the row list are reset together, so the row methods work only with new
        // cells from here on.
        synchronized (items)
        {
            snapshot = items.toArray(new AlbumItem[items.size()]);
            items.clear();
            visibleRows.clear();
        }

        ThreadPool.postToUiThread(new NoOpTask()
        {
            @Override
            public void run()
            {
                for (AlbumItem item : snapshot)
                {
                    albumLayout.removeView(item);
                }
                ThreadPool.execute(new NoOpTask()
                {
                    @Override
                    public void run()
                    {
                        for (AlbumItem item : snapshot)
                        {
                            item.release();
                        }
                    }
                }, "AlbumList Picture recycler");
            }
        });

        // Runs synchronously while the widget lock is held, so adjustLoadCount tasks and other
        // reloads wait until the fill ends.
        fillAlbums(searchText);
    }

    @Override
    public void onEvent(Event event)
    {
        super.onEvent(event);

        if ("bluesound.searchtext".equals(event.getProperty()))
        {
            Object value = event.getValue();
            // A null value counts as an empty search.
            if (value == null)
            {
                value = "";
            }
            synchronized (this)
            {
                // An unchanged text starts nothing.
                if (searchText.equals(value))
                {
                    return;
                }
                searchText = value.toString();

                // The worker compares the fields every 100 ms until destroy sets stopped. Several
                // quick changes therefore lead to a single reload with the latest text.
                if (updateWorker == null)
                {
                    updateWorker = ThreadPool.newNamedTaskThread("Album List Update Worker");
                    updateWorker.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            while (!stopped)
                            {
                                if (!searchText.equals(lastQueriedText))
                                {
                                    reloadAlbums(searchText);
                                }
                                try
                                {
                                    Thread.sleep(100);
                                }
                                catch (InterruptedException e)
                                {
                                    // ignore
                                }
                            }
                        }
                    });
                }
            }
        }
        // Reloads with the current search text on a pool thread. reloadAlbums is synchronized, so
        // this waits behind any worker reload in progress.
        if ("bluesound.genre".equals(event.getProperty()))
        {
            ThreadPool.execute(new NoOpTask()
            {

                @Override
                public void run()
                {
                    reloadAlbums(searchText);
                }
            }, "Refrehs Album List");
        }
    }

    @Override
    public void init(ScreenLayout layout, Loader loader, RelativeLayout view)
    {
        super.init(layout, loader, view);

        // Skipped at a loader progress of 2 or more, which leaves albumContainer null so
        // fillAlbums returns at once.
        if (loader.getProgress() >= 2)
        {
            return;
        }

        // The albums are added to a separate layout inside a scroll view.
        // The container is placed at the widget's position (no margin at
        // bottom and right)
        int width = getWidth();
        int height = getHeight();
        // MATCH_PARENT falls back to WRAP_CONTENT
        if (width == RelativeLayout.LayoutParams.MATCH_PARENT)
        {
            width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
        if (height == RelativeLayout.LayoutParams.MATCH_PARENT)
        {
            height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(scaleSize(width), scale(height));
        params.setMargins(scaleSize(getX()), scale(getY()), 0, 0);

        albumContainer = new RelativeLayout(view.getContext());
        albumContainer.setLayoutParams(params);
        view.addView(albumContainer);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);

        // On each scroll, the offset is converted to the displayed row range and the rows that
        // entered or left it are shown or hidden.
        final ScrollView albumView = new ScrollView(view.getContext())
        {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt)
            {
                super.onScrollChanged(l, t, oldl, oldt);
                int top = t;
                try
                {
                    // Example with itemHeight 300, viewportHeight 1000 and offset 650: rows 2 to 5
                    // are displayed. While itemHeight is still 0, the division throws, and the
                    // catch below logs it.
                    int firstDisplayedRow = top / itemHeight;
                    int lastDisplayedRow = (top + viewportHeight) / itemHeight;

                    if (firstDisplayedRow > firstVisibleRow)
                    {
                        hideRowsAbove(firstDisplayedRow);
                        firstVisibleRow = firstDisplayedRow;
                    }
                    else if (firstDisplayedRow < firstVisibleRow)
                    {
                        showRowsAbove(firstDisplayedRow);
                        firstVisibleRow = firstDisplayedRow;
                    }

                    if (lastDisplayedRow > lastVisibleRow)
                    {
                        showRowsBelow(lastDisplayedRow);
                        lastVisibleRow = lastDisplayedRow;
                    }
                    if (lastDisplayedRow < lastVisibleRow)
                    {
                        hideRowsBelow(lastDisplayedRow);
                        lastVisibleRow = lastDisplayedRow;
                    }

                }
                catch (Exception e)
                {
                    Log.logThrowable("Error while scoll Album list ", LogCategory.UI, e);
                }
            };
        };
        albumView.setPadding(0, 0, 0, 0);

        albumView.setLayoutParams(params);
        albumContainer.addView(albumView);

        // The scroll view's only child. It holds every cell, placed by margins.
        albumLayout = new RelativeLayout(view.getContext());
        albumView.addView(albumLayout);
        loadingIndicator = new ProgressBar(view.getContext());
        // A 65 by 65 scaled indicator, centred horizontally 165 scaled pixels from the top.
        int buttonWidth = ScreenLayout.applyScale(65);
        int buttonHeight = ScreenLayout.applyScale(65);
        int marginTop = ScreenLayout.applyScale(165);

        int marginLeft = 0;
        int marginRight = 0;
        int marginBottom = 0;

        params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        loadingIndicator.setLayoutParams(params);

        albumLayout.addView(loadingIndicator);

        // The listener removes itself on the first global layout and then starts
        // FillAlbumListTask, after the views have been measured.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new AlbumLayoutListener(this, view, albumView));

        // The subtrees are initialised into detached layouts, so they are never shown on the page.
        albumSubtree.init(layout, loader, new RelativeLayout(view.getContext()));
        songPopupSubtree.init(layout, loader, new RelativeLayout(view.getContext()));
    }

    @Override
    public void setTag(String id)
    {
        // The tag and the system are the same value, so setting the tag changes the gateway used
        // for queries and actions.
        this.system = id;
    }

    @Override
    public AlbumListWidget clone()
    {
        // Starts from the default constructor and takes its state from copyFrom.
        AlbumListWidget clone = new AlbumListWidget();
        clone.copyFrom(this);
        return clone;
    }

    @Override
    public String getTag()
    {
        return system;
    }

    @Override
    public void buildLayout()
    {
        // Does nothing : built as part of init()
    }

    @Override
    public String toXml(String indent)
    {
        // Adds system and columns after the base fields, the two values the full constructor reads
        // back.
        String xml = super.toXml(indent);
        xml += indent + "<system>" + system + "</system>\r\n";
        xml += indent + "<columns>" + columns + "</columns>\r\n";

        return xml;
    }

    @Override
    public String toXmlElement(String indent)
    {
        // The album and song popup subtrees are written last, nested inside the AlbumList element.
        String content;
        content = indent + "<AlbumList>\r\n";

        content += toXml(indent + "\t");
        content += getActionValues(indent + "\t");
        content += getEventValue(indent + "\t");
        content += albumSubtree.toXmlElement(indent + "\t");
        content += songPopupSubtree.toXmlElement(indent + "\t");

        content += indent + "</AlbumList>\r\n";
        return content;
    }

    @Override
    public void destroy()
    {
        super.destroy();

        if (albumSubtree != null)
        {
            albumSubtree.destroy();
            albumSubtree = null;
        }

        if (songPopupSubtree != null)
        {
            songPopupSubtree.destroy();
            songPopupSubtree = null;
        }

        // Posted UI tasks and the fill loop check albumLayout and stop once it is null.
        albumLayout = null;

        // The worker loop ends on its next check, after any reload in progress finishes.
        stopped = true;
        updateWorker = null;

        // Releases the cells under the list lock and clears the list, so the row methods find no
        // cells afterwards.
        synchronized (items)
        {
            for (AlbumItem item : items)
            {
                item.release();
            }
            items.clear();

        }
    }
}
