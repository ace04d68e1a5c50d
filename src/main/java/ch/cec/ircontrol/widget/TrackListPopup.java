/*
 * Shows a modal popup for one album over a parent RelativeLayout. The popup has a translucent
 * full-screen layer (this view), and above it a separately positioned container with the cover,
 * title, artist, total time and a scrollable track list. The constructor wires the back key and
 * taps outside the container to dismiss(). It then starts TrackLoader, which fetches the song list
 * on a pool thread and posts TrackRowsTask back to the UI thread to add the rows. Each TrackItem
 * can send its track to the AlbumItem listener or start a drag whose shadow shows the cover and
 * title. dismiss() removes both views, clears the back listener and recycles the cover bitmap the
 * popup owns.
 */
package ch.cec.ircontrol.widget;

import static ch.cec.ircontrol.widget.ScreenLayout.applyScale;
import static ch.cec.ircontrol.widget.ScreenLayout.textSize;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.AlbumList;
import ch.cec.ircontrol.api.request.SongList;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.ArrayList;

public class TrackListPopup extends LinearLayout  {

  /**
   * this view and container are both added straight to parent and not nested, so dismiss must
   * remove both.
   */
  private RelativeLayout container, parent;

  /**
   * Rows are not stacked by a layout rule. Each row is placed by its own topMargin.
   */
  private RelativeLayout trackList;

  /**
   * Receives play requests from the play-all button and from each row's play button.
   */
  private AlbumListWidget.AlbumItem listener;

  /**
   * Bitmap owned by this popup. recycleCover frees it once the popup is closed.
   */
  private Bitmap coverBitmap;
  private ImageView coverView;

  /**
   * Collects every row that TrackRowsTask adds, in list order.
   */
  private ArrayList<TrackItem> items = new ArrayList<TrackListPopup.TrackItem>();

  @SuppressWarnings("deprecation")
  public TrackListPopup(final Context context, Rect location, int width, int height, RelativeLayout parent, final AlbumList.AlbumEntry album, AlbumListWidget.AlbumItem listener, final BluesoundSystem device) {
    super(context);
    this.parent = parent;
    this.listener = listener;
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    params.setMargins(0, 0, 0, 0);
    setLayoutParams(params);
    setFocusable(true);
    // bringChildToFront lifts the dimming layer above the parent's existing children. The
    // container is added later, so it lies above the layer.
    parent.addView(this);
    parent.bringChildToFront(this);

    // Semi-transparent black that dims the page behind the popup.
    setBackgroundColor(Color.parseColor("#90000000"));

    params = new RelativeLayout.LayoutParams(width, height);
    // The content box is width by height and is placed through margins taken from location's four
    // sides.
    params.setMargins(location.left, location.top, location.right, location.bottom);

    container = new RelativeLayout(context);
    container.setPadding(applyScale(3), applyScale(3), applyScale(3), applyScale(3));
    container.setBackgroundResource(android.R.color.background_light);
    container.setLayoutParams(params);
    parent.addView(container);

    // The cover is fetched here, and the popup owns this bitmap until recycleCover releases it.
    coverBitmap = device.getAlbumArtwork(album);

    RelativeLayout heading = new RelativeLayout(context);
    // The heading is 100 scaled units high, the same height as the square cover, and the track
    // list starts below it at 110.
    params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, applyScale(100));
    params.setMargins(0, 0, 0, 0);
    heading.setLayoutParams(params);
    container.addView(heading);

    coverView = new ImageView(context);
    params = new RelativeLayout.LayoutParams(applyScale(100), applyScale(100));
    params.setMargins(0, 0, 0, 0);
    coverView.setPadding(0, 0, 0, 0);
    coverView.setLayoutParams(params);
    coverView.setImageBitmap(coverBitmap);
    heading.addView(coverView);

    RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // The 110 indent moves title, artist and total time past the 100-wide cover, leaving a 10-unit
    // gap.
    titleParams.setMargins(applyScale(110), 0, 0, 0);
    final TextView title = new TextView(context);
    title.setPadding(0, 0, 0, 0);
    title.setLayoutParams(titleParams);
    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(18));
    title.setLines(1);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setTextColor(Color.BLACK);
    title.setText(album.getTitle());

    heading.addView(title);

    RelativeLayout.LayoutParams artistParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    artistParams.setMargins(applyScale(110), applyScale(20), 0, 0);
    final TextView artist = new TextView(context);
    artist.setPadding(0, 0, 0, 0);
    artist.setLayoutParams(artistParams);
    artist.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(18));
    artist.setLines(1);
    artist.setEllipsize(TextUtils.TruncateAt.END);
    artist.setTextColor(Color.BLACK);
    artist.setText(album.getArt());

    heading.addView(artist);

    RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(applyScale(40), applyScale(40));
    gridParams.setMargins(0, applyScale(20), applyScale(20), 0);
    gridParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    ImageButton playAll = new ImageButton(context);
    playAll.setBackgroundResource(R.drawable.playbutton);
    playAll.setPadding(0, 0, 0, 0);
    playAll.setLayoutParams(gridParams);
    heading.addView(playAll);

    playAll.setOnClickListener(new ThrottledClickListener() {
      @Override
      public void onThrottledClick(View v) {
        // The popup closes first, and then the listener is called with no popup, track or bounds,
        // as opposed to the per-track call in TrackItem.
        dismiss();
        TrackListPopup.this.listener.dragToPlay(null, null, null);
      }
    });

    RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    listParams.setMargins(0, applyScale(110), 0, 0);
    ScrollView scroll = new ScrollView(context);
    scroll.setPadding(0, 0, 0, 0);
    scroll.setLayoutParams(listParams);
    scroll.setBackgroundResource(R.color.extralightgray);
    container.addView(scroll);

    trackList = new RelativeLayout(context);
    scroll.addView(trackList);

    // Replaces the page's back listener so that the back key closes the popup; dismiss
    // resets it to null.
    IRControlApplication.getCurrentMainActivity().setBackClickListener(new ThrottledClickListener() {
      @Override
      public void onThrottledClick(View v) {
        dismiss();
      }
    });
    // Handles touches on the dimming layer. A touch inside the container's box is swallowed, and
    // any other touch clicks and closes the popup. For example, with leftMargin 100, width 400,
    // topMargin 50 and a visible height of 300, points with 100<x<500 and 50<y<350 keep the popup
    // open.
    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)container.getLayoutParams();
        Rect b = new Rect();
        container.getLocalVisibleRect(b);
        if ((x > p.leftMargin) && (x < (p.leftMargin+p.width)) && (y > p.topMargin) && (y < (p.topMargin+b.height()))) {
          return true; // ignore events on popup
        }
        container.playSoundEffect(SoundEffectConstants.CLICK);
        dismiss();
        return true;
      }
    });

    // Songs are loaded off the UI thread, and the rows are filled in later by TrackRowsTask.
    ThreadPool.execute(new TrackLoader(this, device, album, context, heading), "TrackList Popup");
  }

  /**
   * Turns seconds into "mm:ss" with two digits per field. For 185, min=3 gives "003"→"03" and the
   * remainder 5 gives "005"→"05", so the result is "03:05". Because only two digits are kept, the
   * result is always five characters.
   */
  final String formatTime(int time) {
    int min = time / 60;
    String minS = "00" + min;
    minS = minS.substring(minS.length() - 2);
    String secS = "00" + (time - min * 60);
    secS = secS.substring(secS.length() - 2);

    return minS + ":" + secS;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Consumes every touch so nothing under the dimming layer reacts while the popup is open.
    return true;
  }

  public void dismiss() {
    try {
      // Clears the back handler set in the constructor so the back key no longer calls this popup.
      // Any failure below is logged and not thrown.
      IRControlApplication.getCurrentMainActivity().setBackClickListener((View.OnClickListener) null);
      if (parent != null) {
        parent.removeView(container);
        parent.removeView(this);
      }
      // The cover is recycled only after the views that show it have been detached from parent.
      recycleCover();
    }
    catch (Throwable t) {
      Log.logThrowable("Error while closing TrackList Popup", LogCategory.UI, t);
    }
  }

  public void recycleCover() {
    // Setting the field to null makes a second call do nothing.
    if (coverBitmap != null) {
      coverBitmap.recycle();
      coverBitmap = null;
    }
  }

  /**
   * One row for a track. As an inner class it uses the popup's listener, coverView and formatTime.
   */
  public class TrackItem extends RelativeLayout {

    private SongList.SongEntry track;

    public TrackItem(Context context, SongList.SongEntry track) {
      super(context);
      this.track = track;
      setBackgroundResource(R.drawable.trackitem);
    }

    /**
     * Must be called once after construction to create the row's children and listeners, as
     * TrackRowsTask does before adding the row.
     */
    public void buildRow() {
      LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      params.setMargins(0, 0, 0, 2);
      RelativeLayout content = new RelativeLayout(getContext());
      content.setPadding(0, 0, 0, 0);
      content.setLayoutParams(params);
      addView(content);

      LayoutParams buttParams = new RelativeLayout.LayoutParams(applyScale(20), applyScale(20));
      buttParams.setMargins(applyScale(10), applyScale(16), 0, 0);
      ImageButton addToPlayList = new ImageButton(content.getContext());
      addToPlayList.setBackgroundResource(R.drawable.playbutton);
      addToPlayList.setPadding(0, 0, 0, 0);
      addToPlayList.setLayoutParams(buttParams);
      content.addView(addToPlayList);
      addToPlayList.setOnClickListener(new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View v) {
          Rect b = new Rect();
          // The row's on-screen bounds go with the track so the listener knows where the tap came
          // from.
          getGlobalVisibleRect(b);
          listener.dragToPlay(TrackListPopup.this, track, b);
        }
      });

      params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.setMargins(applyScale(35), applyScale(16), 0, 0);
      TextView no = new TextView(getContext());
      no.setText("#" + track.getTrack());
      no.setMaxLines(1);
      no.setEllipsize(TextUtils.TruncateAt.END);
      no.setTextColor(Color.BLACK);
      no.setLayoutParams(params);
      no.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(18));
      no.setPadding(0, 0, 0, 0);
      content.addView(no);

      params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      params.setMargins(applyScale(70), applyScale(16), applyScale(56), 0);
      TextView name = new TextView(getContext());
      name.setText(track.getTitle());
      name.setMaxLines(1);
      name.setEllipsize(TextUtils.TruncateAt.END);
      name.setTextColor(Color.BLACK);
      name.setLayoutParams(params);
      name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(18));
      name.setPadding(0, 0, 0, 0);
      content.addView(name);

      params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.setMargins(0, applyScale(16), applyScale(6), 0);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      TextView duration = new TextView(getContext());
      duration.setText(formatTime(track.getTime()));
      duration.setMaxLines(1);
      duration.setEllipsize(TextUtils.TruncateAt.END);
      duration.setTextColor(Color.BLACK);
      duration.setLayoutParams(params);
      duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(18));
      duration.setPadding(0, 0, 0, 0);
      content.addView(duration);

      setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          ClipData dragData = ClipData.newPlainText("", "");

          DragShadowBuilder shaddowBuilder = new DragShadowBuilder(v) {
            @Override
            public void onDrawShadow(Canvas canvas) {
              // The title is drawn at y=176, and then the 100-unit cover is scaled by 1.68 to 168
              // units. This fills the width of the 168×184 shadow and leaves the title showing
              // below the image.
              Paint paint = new Paint();
              paint.setColor(Color.BLACK);
              paint.setTextSize(12);
              canvas.drawText(track.getTitle(), 0, applyScale(176), paint);
              canvas.scale(1.68f, 1.68f);
              coverView.draw(canvas);
            }

            @Override
            public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
              super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
              outShadowSize.set(applyScale(168), applyScale(184));
              // The touch point is the shadow's center, half of 168×184.
              outShadowTouchPoint.set(applyScale(84), applyScale(92));
            }
          };

          // Passing the row view as local state lets the drop handler reach the SongEntry through
          // getTrack.
          v.startDrag(dragData, shaddowBuilder, v, 0);
          return true;
        }
      });
    }

    public SongList.SongEntry getTrack() {
      return track;
    }
  }

  /**
   * Background half of the loading step. It keeps the device, album, context and heading layout so
   * the UI task it posts can finish the popup.
   */
  class TrackLoader extends NoOpTask {

    final BluesoundSystem device;
    final AlbumList.AlbumEntry album;
    final Context context;
    final RelativeLayout layout;
    final TrackListPopup popup;

    TrackLoader(TrackListPopup p, BluesoundSystem device, AlbumList.AlbumEntry album, Context context, RelativeLayout layout) {
      popup = p;
      this.device = device;
      this.album = album;
      this.context = context;
      this.layout = layout;
    }

    @Override
    public void run() {
      // Queries the album's songs on the pool thread and then hands the result to the UI thread,
      // where views may be changed.
      SongList songList = device.buildAlbumQuery(album);
      ThreadPool.postToUiThread(new TrackRowsTask(this, songList));
    }

    class TrackRowsTask extends NoOpTask {

      final TrackLoader loader;
      final SongList songList;

      TrackRowsTask(TrackLoader loader, SongList songList) {
        this.loader = loader;
        this.songList = songList;
      }

      @Override
      public void run() {
        // The album's total duration goes at the bottom of the heading, below the title and artist
        // and at the same 110 indent.
        int duration = songList.getDuration();
        final TextView time = new TextView(loader.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(applyScale(110), 0, 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        time.setPadding(0, 0, 0, 0);
        time.setLayoutParams(params);
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(18));
        time.setTextColor(Color.BLACK);
        time.setText(loader.popup.formatTime(duration));
        loader.layout.addView(time);
        int i = 0;
        SongList.SongEntry[] songs = songList.getSongs();
        for (SongList.SongEntry song : songs) {
          // Each row is 56 scaled units high, with topMargin 56·i, so the third row (i=2) starts
          // at 112.
          RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, applyScale(56));
          itemParams.topMargin = applyScale(56) * i;
          // The row is created through loader.popup so that it belongs to the popup this loader
          // was started for.
          TrackItem trackItem = loader.popup.new TrackItem(loader.context, song);
          trackItem.buildRow();
          trackItem.setLayoutParams(itemParams);
          popup.trackList.addView(trackItem);
          items.add(trackItem);
          i++;
        }
      }
    }
  }
}
