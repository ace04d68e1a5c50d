/*
 * Base ArrayAdapter that builds each row through the subclass's createItemView. It highlights the
 * row matching the selected position of an attached SelectableListPanel with a dark grey
 * background. getView records the row being built in currentPosition, so the colour getters return
 * highlight colours only while that row is built; afterwards the position goes back to -1. Helper
 * methods add scaled images and single-line, ellipsized labels to a RelativeLayout row. remove
 * briefly turns on the panel's clear-on-change flag for the removal and then restores it.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.setup.SelectableListPanel;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;

public abstract class SelectableArrayAdapter<T> extends ArrayAdapter<T> {

    private SelectableListPanel selectionState;

    private int currentPosition = -1;
    /**
     * The base text size is 20 on large screens and 30 otherwise. getView resets it on every call,
     * so a value from setTextSize lasts only until the next row is built.
     */
    private int textSize = ScreenLayout.isLargeScreen() ? 20 : 30;
    private View selectedView;


    public SelectableArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }


    public abstract View createItemView(int position, ViewGroup parent);


    /**
     * The left, top and size values are unscaled and pass through ScreenLayout.applyScale, so the
     * image is a square of applyScale(size) pixels.
     */
    public ImageView addImage(RelativeLayout view, int iconId, int left, int top, int size) {
        ImageView image = new ImageView(view.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(size), ScreenLayout.applyScale(size));
        params.setMargins(ScreenLayout.applyScale(left), ScreenLayout.applyScale(top), ScreenLayout.applyScale(0), 0);
        image.setLayoutParams(params);
        image.setImageResource(iconId);
        view.addView(image);
        return image;
    }


    public TextView addText(RelativeLayout view, String text, int left, int top) {
        return addTextWithWidth(view, text, left, top, 0);
    }


    /**
     * A width of 0 or less means wrap content; any other width is scaled. The colour comes from
     * getSelectedTextColor, so the label is white only when it is built inside getView for the
     * selected row.
     */
    public TextView addTextWithWidth(RelativeLayout view, String text, int left, int top, int width) {
        TextView label = new TextView(view.getContext());
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
        label.setTextColor(getSelectedTextColor());
        label.setMaxLines(1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width > 0 ? ScreenLayout.applyScale(width) : RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(ScreenLayout.applyScale(left), ScreenLayout.applyScale(top), ScreenLayout.applyScale(10), 0);
        label.setLayoutParams(params);
        label.setLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);

        view.addView(label);
        return label;
    }


    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }


    /**
     * The old highlight is cleared only while its view is visible, then the new view becomes the
     * single highlighted one; null (ControlSetupPage's release) only drops the highlight.
     */
    public void setSelectedView(View view) {
        if (selectedView != null && selectedView.getVisibility() == View.VISIBLE) {
            selectedView.setBackground(null);
        }

        if (view != null) {
            view.setBackgroundColor(Color.DKGRAY);
        }
        selectedView = view;
    }


    public void setSelectionState(SelectableListPanel panel) {
        this.selectionState = panel;
    }


    /**
     * This is a linear search that calls target.equals on each item. A null target throws
     * NullPointerException, while null items simply do not match.
     */
    public boolean contains(Object target) {

        for (int i = 0; i < getCount(); i++) {
            T item = getItem(i);
            if (target.equals(item)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns white for the selected row while getView runs; in every other case it returns
     * NamedColors.defaultColor, including when no panel is attached.
     */
    public int getSelectedTextColor() {
        if (selectionState != null) {
            if (currentPosition == selectionState.getSelectedPosition()) {
                return Color.WHITE;
            }
        }

        return NamedColors.defaultColor;
    }


    /**
     * Returns black for the selected row while getView runs, and dark grey in all other cases.
     */
    public int getItemTextColor() {
        if (selectionState != null) {
            if (currentPosition == selectionState.getSelectedPosition()) {
                return Color.BLACK;
            }
        }

        return Color.DKGRAY;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        currentPosition = position;
        textSize = ScreenLayout.isLargeScreen() ? 20 : 30;

        View view = createItemView(position, parent);
        // A null view from createItemView is returned as it is, with no change to the highlight.
        if (view != null) {
            if (selectionState != null && position == selectionState.getSelectedPosition()) {
                view.setBackgroundColor(Color.DKGRAY);
                // The selected row's view is remembered so that setSelectedView can clear its
                // highlight later.
                selectedView = view;
            } else {
                view.setBackground(null);
            }

        }

        // The position is reset so that colour-getter calls made outside getView no longer use
        // this row's position.
        currentPosition = -1;
        return view;
    }


    @Override
    public void remove(T object) {
        boolean clearOnChange = false;

        // temporarily enable clear-on-change while the item is removed
        if (selectionState != null && selectionState.isClearOnChange() == false) {
            clearOnChange = true;
            selectionState.setClearOnChange(true);
        }

        super.remove(object);

        if (clearOnChange) {
            selectionState.setClearOnChange(false);
        }
    }

}
