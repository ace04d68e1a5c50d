/*
 * Shows a genre picker for a named Bluesound gateway as a layer that fills the given
 * RelativeLayout, with a fixed-size box placed above it. The constructor adds the layer, then the
 * box, and looks up the gateway. It then builds a header with the title and, when a genre is set,
 * a clear button with the current genre. Below the header it adds a list of the gateway's genres.
 * Picking a genre, clearing it, pressing back or touching outside the box all end in dismiss().
 * Picking or clearing also first stores the genre on the gateway and fires a "bluesound.genre"
 * event. The listeners share the activity, parent layout, box and gateway fields, so dismiss() can
 * remove both views from any of them.
 */
package ch.cec.ircontrol.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.PageView;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

/**
 * The instance itself is the full-screen layer; popupBox is a sibling in the same parent, not a
 * child of this view.
 */
public class GenrePopup extends LinearLayout {

    /**
     * Kept so dismiss() can clear the back listener that the constructor installs when the
     * activity is a PageView.
     */
    private Activity activity;

    /**
     * Receives both this layer and popupBox, and dismiss() removes both from it.
     */
    private RelativeLayout parentLayout;

    /**
     * Its layout margins and width are also the hit-test bounds the touch listener uses to tell
     * inside from outside.
     */
    private RelativeLayout popupBox;
    /**
     * Read by the click listeners to store the chosen or cleared genre.
     */
    private BluesoundSystem system;

    /**
     * Clears the back listener first so a later back press does not call dismiss() on views that
     * are already removed, then takes the box and the layer off the parent.
     */
    private void dismiss() {
        if (activity instanceof PageView) {
            ((PageView) activity).setBackClickListener((View.OnClickListener) null);
        }
        parentLayout.removeView(popupBox);
        parentLayout.removeView(this);
    }

    /**
     * The x and y arguments are decimal strings in design units; a value that is not an integer
     * makes Integer.parseInt throw before any box is added, but after this layer is already on the
     * parent.
     */
    public GenrePopup(final Activity activity, final RelativeLayout layout, final String title, String systemName, String x, String y) {
        super(activity);
        this.activity = activity;
        parentLayout = layout;

        RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        popupParams.setMargins(0, 0, 0, 0);
        setLayoutParams(popupParams);
        setFocusable(true);

        // The layer goes in and is raised first, and the box is added afterwards, so the box ends
        // up above the layer and receives its own touches.
        layout.addView(this);
        layout.bringChildToFront(this);

        // Integer math runs before scaling: x = 301 gives 301 * 2 / 3 = 200, and at currentScale
        // 150 applyScale(200) gives a left margin of 300 px.
        popupParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(360),
                ScreenLayout.applyScale(400));
        // Scale left-top corner to current screen size
        popupParams.setMargins(ScreenLayout.applyScale(Integer.parseInt(x) * 2 / 3),
                ScreenLayout.applyScale(Integer.parseInt(y) * 2 / 3), 0, 0);
        popupBox = new RelativeLayout(activity);
        popupBox.setPadding(ScreenLayout.applyScale(6), ScreenLayout.applyScale(6), ScreenLayout.applyScale(6), ScreenLayout.applyScale(6));
        popupBox.setBackgroundResource(android.R.color.background_light);
        popupBox.setLayoutParams(popupParams);
        layout.addView(popupBox);

        // The cast assumes the gateway registered under this name is a BluesoundSystem.
        system = (BluesoundSystem) DeviceStore.getInstance().findGateway(systemName);
        if (system == null) {
            Log.logWithoutThrowable("Bluesound System " + systemName + "not found!", LogCategory.CONFIGURATION);
            // With no system there is nothing to show, so the box and layer are removed again.
            dismiss();
            return;
        }

        // The same array feeds the adapter and the item click listener, so a list position indexes
        // straight into it.
        final String[] items = system.getGenres();

        RelativeLayout genreLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams genreParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(106));
        genreParams.setMargins(0, 0, 0, 0);
        genreLayout.setLayoutParams(genreParams);
        popupBox.addView(genreLayout);

        TextView popupText = new TextView(activity);
        RelativeLayout.LayoutParams popupTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupTextParams.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(6), 0, 0);
        popupText.setPadding(0, 0, 0, 0);
        popupText.setLayoutParams(popupTextParams);
        popupText.setLines(1);
        popupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(16));
        popupText.setTextColor(Color.BLACK);
        popupText.setText(title);
        genreLayout.addView(popupText);

        // The clear button and the current-genre label are only built when a genre is already
        // chosen.
        String genre = system.getGenre();
        if (genre != null) {
            int size = 30;
            ShiftImageButton button = new ShiftImageButton(activity);
            button.setImageResource(R.drawable.deletesign);
            RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(size), ScreenLayout.applyScale(size));
            deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            deleteParams.setMargins(0, ScreenLayout.applyScale(3), 0, 0);
            button.setPadding(0,0,0,0);
            button.setLayoutParams(deleteParams);
            genreLayout.addView(button);

            button.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // Clearing stores null on the gateway but fires the event with an empty string
                    // as its value.
                    system.setGenre(null);
                    EventBus.fire(new Event(null, "bluesound.genre", "", null));
                    dismiss();
                }
            });

            popupText = new TextView(activity);
            popupTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            popupTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The right alignment plus 40 right margin keeps the label clear of the 30-wide clear
            // button, and the 66 left margin keeps it off the title.
            popupTextParams.setMargins(ScreenLayout.applyScale(66), 0, ScreenLayout.applyScale(40), 0);
            popupText.setPadding(ScreenLayout.applyScale(6),ScreenLayout.applyScale(6),ScreenLayout.applyScale(6),ScreenLayout.applyScale(6));
            popupText.setLayoutParams(popupTextParams);
            popupText.setLines(1);
            popupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(16));
            popupText.setBackgroundResource(R.color.extralightgray);
            popupText.setEllipsize(TextUtils.TruncateAt.END);
            popupText.setTextColor(Color.BLACK);
            popupText.setText(genre);
            genreLayout.addView(popupText);
        }

        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The 40 top margin puts the list just below the title row inside the box.
        scrollParams.setMargins(0, ScreenLayout.applyScale(40), 0, 0);
        ListView listPopup = new ListView(activity);
        listPopup.setLayoutParams(scrollParams);
        listPopup.setBackgroundResource(R.color.extralightgray);

        popupBox.addView(listPopup);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each call builds a new row 40 scaled pixels high with one line of 18-size text,
                // ellipsized at the end when it is too long.
                RelativeLayout itemLayout = new RelativeLayout(parent.getContext());
                itemLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(40)));
                TextView textView = new TextView(itemLayout.getContext());
                textView.setText(getItem(position).toString());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(18));
                textView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(3), ScreenLayout.applyScale(6), 0);
                textView.setLayoutParams(params);
                textView.setLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                itemLayout.addView(textView);
                return itemLayout;
            }
        };

        // Assign adapter to ListView
        listPopup.setAdapter(adapter);

        // ListView Item Click Listener
        listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The gateway is updated before the event fires, so listeners that read the
                // gateway see the new genre.
                system.setGenre(items[position]);
                EventBus.fire(new Event(null, "bluesound.genre", items[position], null));
                dismiss();
            }
        });
        // Back is routed to dismiss() only for PageView activities; dismiss() resets it to null
        // with the same check.
        if (activity instanceof PageView) {
            ((PageView) activity).setBackClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    dismiss();
                }
            });
        }
        // Coordinates are relative to this layer, which fills the parent, so they compare directly
        // with the box's margins. The width comes from the layout params and the height from the
        // visible rect. The comparisons are strict, so a touch exactly on an edge counts as
        // outside. Example: leftMargin 300 and width 540 keep touchX 500 inside, while touchX 900
        // dismisses.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    int touchX = (int) event.getX();
                    int touchY = (int) event.getY();

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupBox.getLayoutParams();
                    Rect outRect = new Rect();
                    popupBox.getLocalVisibleRect(outRect);

                    if(touchX > params.leftMargin && touchX < (params.leftMargin + params.width)  &&
                            touchY > params.topMargin && touchY < (params.topMargin + outRect.height())) {
                        // Touches inside the box are consumed here, so the layer never closes on
                        // them.
                        return true;
                    }
                    else {
                        // Touch outside the popup box: play click sound and close
                        popupBox.playSoundEffect(SoundEffectConstants.CLICK);
                        dismiss();
                        return true;
                    }
                } catch (Throwable throwable) {
                    // A failure is logged and the touch is still consumed by the return below.
                    Log.logThrowable("Error while closing Genre Popup", LogCategory.UI, throwable);
                }
                return true;
            }
        });
    }

    // Intercept clicks outside popup box to allow them to dismiss the popup first
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // View dispatch calls an enabled view's touch listener first, and that listener always
        // returns true, so this only serves as a catch-all that keeps touches from reaching views
        // underneath.
        return true;
    }
}
