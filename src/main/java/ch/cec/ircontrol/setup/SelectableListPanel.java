/*
 * Builds a list panel: a coloured container with an optional header row of title and icon buttons,
 * and a grey-bordered single-choice `ListView` under it. Selection lives in three shared fields
 * (item, row view, and position, where -1 means none). Row clicks, `select`, `selectItem`,
 * `clearSelection` and the data-set observer all update those fields. Colour, text size and
 * highlight setters only take effect if called before `build`, since `build` reads them. Most
 * other methods use `listView`, so they need `build` first and fail after `release`. Subclasses
 * hook in through `onItemSelected` and `resolveHelpUrl`.
 */
package ch.cec.ircontrol.setup;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;

public abstract class SelectableListPanel {

    /**
     * 0 means the default title size chosen in `build`.
     */
    public int textSize = 0;
    protected RelativeLayout container;
    protected IconButton addButton;
    protected IconButton editButton;
    protected IconButton deleteButton;
    protected IconButton helpButton;
    protected ListView listView;
    protected View selectedView;
    protected Object selectedItem;
    protected ProgressBar progressBar;
    /**
     * -1 means nothing is selected.
     */
    protected int selectedPosition = -1;
    /**
     * Holds the header buttons created by `build` plus any added by callers.
     */
    protected ArrayList<IconButton> buttons = new ArrayList<IconButton>();
    private String title;
    private String textColor = "#FFFFFF";
    private String backgroundColor = "#7090f0";
    private String listBackgroundColor = "#e0e0e0";
    /**
     * Null or empty keeps the colours of the `listselected` drawable.
     */
    private String highlightColor = null;
    private boolean clearOnChange = true;
    /**
     * When null, sizes come from the static `ScreenLayout` helpers instead of this instance.
     */
    private ScreenLayout scale;

    public SelectableListPanel(String title) {
        this(title, null);
    }

    public SelectableListPanel(String title, ScreenLayout scale) {
        this.title = title;
        this.scale = scale;
        final int lcol = toPixels(3);
        final int rcol = toPixels(69);
        final int rcol2 = toPixels(136);
        final int rcol3 = toPixels(203);
        final int width = toPixels(269);
        final int buttonWidth = toPixels(339);
    }

    private float scaleValue(int value) {
        // With an instance the value goes through `scaleFloat`; otherwise it goes through
        // `ScreenLayout.textSize`.
        return this.scale != null ? scale.scaleFloat(value) : ScreenLayout.textSize(value);
    }

    public String resolveHelpUrl(String language) {
        // Returning null hides the help button in `build` and makes its click do nothing;
        // subclasses return a URL to enable it.
        return null;
    }

    public void clearSelection() {
        if (listView != null) {
            // Unchecks the list's current selected position, then redraws the rows so the change
            // shows.
            listView.setItemChecked(listView.getSelectedItemPosition(), false);
            listView.invalidateViews();
            // onItemSelected(null) is only called when a position is tracked.
            if (selectedPosition >= 0) {
                selectedPosition = -1;
                // The position is reset before the callback, so a subclass reading
                // `getSelectedPosition` inside `onItemSelected` sees -1.
                onItemSelected(null);
            }
        }

        selectedItem = null;
        if (selectedView != null) {
            // Drops the highlight drawable that a click or `selectItem` set on the row.
            selectedView.setBackground(null);
            selectedView = null;
        }
        // Reset again so the state is cleared even when the list was never built.
        selectedPosition = -1;
    }

    public void scrollToPosition(int y) {
        // The same number is used both as an adapter position for the smooth scroll and as a pixel
        // offset for `scrollTo`.
        listView.smoothScrollToPosition(y);
        listView.scrollTo(0, y);
    }

    public void setContainerBounds(int left, int top, int width, int height) {

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);

        // Needs `build` first, because `container` is created there. The right and bottom margins
        // stay fixed at 13 scaled units.
        containerParams.setMargins(left, top, toPixels(13), toPixelsVertical(13));
        this.container.setLayoutParams(containerParams);
    }

    public void selectPosition(int position, boolean animated) {
        // Only the upper bound is checked against the adapter count.
        if (position >= listView.getAdapter().getCount()) {
            // out of bounds
            return;
        }
        selectedItem = listView.getItemAtPosition(position);
        // getChildAt works on visible child views, so this is null when the row is not on screen.
        selectedView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (selectedView != null) {
            // Marks the row as selected but sets no background and does not call `onItemSelected`,
            // unlike a click or `selectItem`.
            selectedView.setSelected(true);
        }
        selectedPosition = position;
        if (animated) {
            listView.smoothScrollToPosition(position);
        }
    }

    public void build(ViewGroup container, int width, int height) {
        // Uses the default 13-unit margins and includes the header.
        build(container, width, height, true);
    }

    public void build(ViewGroup parent, int left, int top, int right, int bottom, int width, int height, boolean includeButtons) {
        // Each call builds a new container and adds it to `parent`.
        container = new RelativeLayout(parent.getContext());
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);
        containerParams.setMargins(left, top, right, bottom);
        container.setLayoutParams(containerParams);
        parent.addView(container);
        container.setBackgroundColor(Color.parseColor(backgroundColor));
        container.setScrollContainer(false);

        if (includeButtons) {
            // display a title
            TextView textView = new TextView(container.getContext());
            textView.setText(title);
            // A `textSize` of 0 means 20 on large screens and 30 otherwise; a value such as 24 is
            // used as given. Either way it then goes through `scaleValue`.
            int h = textSize == 0 ? (ScreenLayout.isLargeScreen() ? 20 : 30) : textSize;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleValue(h));
            textView.setTextColor(Color.parseColor(textColor));
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(toPixels(10), toPixelsVertical(10), 0, 0);
            textView.setLayoutParams(textParams);
            container.addView(textView);

            final int scaledSize = 50;
            final int normalSize = 40;

            // Buttons are 50 units with an instance scale and 40 without, before `toPixels`.
            final int buttonSize = (scale != null) ? scaledSize : normalSize;
            
            // edit button to edit the selected item
            editButton = new IconButton(container.getContext());
            editButton.setBackgroundResource(R.drawable.pencil);
            RelativeLayout.LayoutParams editButtonParams = new RelativeLayout.LayoutParams(toPixels(buttonSize), toPixels(buttonSize));
            // Buttons sit from the right edge at margins of 3, 69, 136 and 203 units for edit,
            // delete, add and help, roughly 66 units apart.
            editButtonParams.setMargins(0, toPixelsVertical(3), toPixels(3), 0);
            editButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            editButton.setLayoutParams(editButtonParams);
            // Edit and delete start disabled and nothing in this class enables them; add stays
            // enabled.
            editButton.setEnabled(false);
            container.addView(editButton);
            buttons.add(editButton);

            // delete button to delete the selected item
            deleteButton = new IconButton(container.getContext());
            deleteButton.setBackgroundResource(R.drawable.delete);
            RelativeLayout.LayoutParams deleteButtonParams = new RelativeLayout.LayoutParams(toPixels(buttonSize), toPixels(buttonSize));
            deleteButtonParams.setMargins(0, toPixelsVertical(3), toPixels(69), 0);
            deleteButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            deleteButton.setLayoutParams(deleteButtonParams);
            deleteButton.setEnabled(false);
            container.addView(deleteButton);
            buttons.add(deleteButton);

            // add button to add items
            addButton = new IconButton(container.getContext());
            addButton.setBackgroundResource(R.drawable.add);
            RelativeLayout.LayoutParams addButtonParams = new RelativeLayout.LayoutParams(toPixels(buttonSize), toPixels(buttonSize));
            addButtonParams.setMargins(0, toPixelsVertical(3), toPixels(136), 0);
            addButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addButton.setLayoutParams(addButtonParams);
            container.addView(addButton);
            buttons.add(addButton);
            
            // help button
            helpButton = new IconButton(container.getContext());
            helpButton.setBackgroundResource(R.drawable.systemhelp);
            // The help button always uses the 40-unit size through `ScreenLayout.applyScale`,
            // ignoring the instance scale.
            RelativeLayout.LayoutParams helpButtonParams = new RelativeLayout.LayoutParams(
                    ScreenLayout.applyScale(normalSize), 
                    ScreenLayout.applyScale(normalSize));
            helpButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            helpButtonParams.setMargins(0, toPixelsVertical(3), toPixels(203), 0);
            
            helpButton.setLayoutParams(helpButtonParams);
            
            // When no URL exists the button is made invisible but is still added, so it keeps its
            // slot.
            if (resolveHelpUrl(IRControlApplication.getLanguageCode()) == null) {
                helpButton.setVisibility(View.INVISIBLE);
            }
            
            container.addView(helpButton);
            buttons.add(helpButton);
            
            helpButton.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    
                    // The URL is looked up again at click time, so it follows the language in
                    // effect then. A null result makes the click do nothing.
                    String url = resolveHelpUrl(IRControlApplication.getLanguageCode());
                    
                    if (url != null) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        IRControlApplication.getCurrentActivity().startActivity(browserIntent);
                    }
                }

            });
            

        }

        // The grey background shows around the list as a border wherever the list has margins.
        RelativeLayout relativeLayout = new RelativeLayout(this.container.getContext());
        int borderColor = Color.parseColor("#808080");
        relativeLayout.setBackgroundColor(borderColor);
        RelativeLayout.LayoutParams pageScrollParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (includeButtons) {
            // Header height is 56 units on large screens and 80 otherwise when an instance scale
            // is set, and 46 without one. The list starts below that header.
            int headerHeight = scale != null ? (ScreenLayout.isLargeScreen() ? 56: 80) : 46;
            pageScrollParams.setMargins(0, toPixelsVertical(headerHeight), 0, 0);
        }
        relativeLayout.setLayoutParams(pageScrollParams);
        this.container.addView(relativeLayout);

        listView = new ListView(this.container.getContext());
        listView.setScrollbarFadingEnabled(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        RelativeLayout.LayoutParams listViewParameters = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (includeButtons) {
            // These are raw 2-pixel margins, not scaled, and they form the grey border.
            listViewParameters.setMargins(2, 2, 2, 2);
        }
        listView.setLayoutParams(listViewParameters);
        listView.setFocusable(false);
        // A null or empty colour falls back to the `extralightgray` resource.
        if (StringUtils.hasText(listBackgroundColor)) {
            listView.setBackgroundColor(Color.parseColor(listBackgroundColor));
        } else {
            listView.setBackgroundResource(R.color.extralightgray);
        }

        relativeLayout.addView(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // remove the highlight from the previous selection
                clearSelection();

                // highlight the new selection
                updateSelection(position);
                Object object = listView.getItemAtPosition(position);
                selectedItem = object;
                selectedPosition = position;
                onItemSelected(object);

                // `selectedView` now usually refers to the clicked row, so its background is
                // cleared and then set again below.
                if (selectedView != null) {
                    selectedView.setBackground(null);
                }
                view.setBackgroundResource(R.drawable.listselected);
                Drawable drawable = view.getBackground();
                // `mutate` gives this row its own drawable state, so recolouring it does not
                // change other rows that use the same resource.
                drawable.mutate();
                // Only a `GradientDrawable` in the first layer of a `LayerDrawable` is recoloured;
                // any other drawable keeps its own colours.
                if (highlightColor != null && StringUtils.hasText(highlightColor)) {
                    if (drawable instanceof LayerDrawable) {
                        Drawable lcDrawable = ((LayerDrawable) drawable).getDrawable(0);
                        if (lcDrawable instanceof GradientDrawable) {
                            GradientDrawable gd = (GradientDrawable) lcDrawable;
                            gd.setColor(Color.parseColor(highlightColor));
                        }
                    }
                }

                // select and highlight the item
                selectedView = view;
            }
        });


    }

    public void build(ViewGroup container, int left, int top, int width, int height, boolean includeButtons) {
        // Right and bottom margins default to 13 scaled units.
        build(container, left, top, toPixels(13), toPixelsVertical(13), width, height, includeButtons);
    }

    public void build(ViewGroup container, int width, int height, boolean includeButtons) {
        build(container, toPixels(13), toPixelsVertical(13), width, height, includeButtons);
    }

    public void setAdapter(BaseAdapter adapter) {
        // A plain adapter registers no observer, so the selection is neither cleared nor restored
        // when the data changes.
        listView.setAdapter(adapter);
    }

    public void addButtonView(IconButton button) {
        // Only records the button; it is not added to the container.
        buttons.add(button);
    }

    public void insertButtonView(IconButton button, int index) {
        buttons.add(index, button);
    }

    /**
     * Sets the primary data adapter - this ensures event propagation works
     * properly, particularly for data set change events.
     *
     * @param adapter
     */
    public void setDataAdapter(SelectableArrayAdapter adapter) {
        listView.setAdapter(adapter);
        // Gives the adapter this panel as its selection state.
        adapter.setSelectionState(this);
        DataSetObserver dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // The old selection is captured before anything is cleared, so it can be looked up
                // again afterwards.
                Object oldItem = getSelectedItem();
                int oldPosition = getSelectedPosition();
                super.onChanged();
                if (clearOnChange) {
                    clearSelection();
                } else {

                    // try to find the selected position in the new adapter
                    try {
                        // The comparison is by reference. If the data was reloaded with new but
                        // equal objects, `selectItem` finds the match by `equals` at its new
                        // index. Exceptions are swallowed.
                        if (oldItem != null && oldItem != listView.getItemAtPosition(oldPosition)) {
                            selectItem(oldItem);
                        }
                    } catch (Exception e) {
                        // keep the current selection
                    }
                }
            }
        };
        // The observer is registered only on this adapter; later calls to `setAdapter` do not
        // carry it over.
        adapter.registerDataSetObserver(dataSetObserver);

    }

    /**
     * Hook for subclasses; it does nothing by default. It receives null when the selection is
     * cleared.
     */
    public void onItemSelected(Object object) {
    }

    public void setClearOnChange(boolean clearOnChange) {
        this.clearOnChange = clearOnChange;
    }

    public void release() {
        if (listView != null) {
            // The adapter is detached before the list reference is dropped. Afterwards every
            // method that uses `listView` needs a new `build`.
            listView.setAdapter(null);
            listView = null;
        }
        if (addButton != null) {
            addButton.clear();
            addButton = null;
        }
        if (editButton != null) {
            editButton.clear();
            editButton = null;
        }
        if (deleteButton != null) {
            deleteButton.clear();
            deleteButton = null;
        }
        this.buttons.clear();
        this.selectedItem = null;
        this.selectedView = null;
        // With the scale dropped, any later `build` sizes everything through the static
        // `ScreenLayout` helpers.
        this.scale = null;

    }

    public void select(int position) {
        // Same as `selectPosition` with a smooth scroll.
        selectPosition(position, true);
    }

    public void selectItem(Object object) {
        // References are compared before the field is overwritten, so `onItemSelected` fires only
        // when a different object is selected.
        boolean same = selectedItem == object;
        selectedItem = object;
        // Linear search by `equals`; the first match wins, and list items must be non-null. With
        // no match, `selectedPosition` keeps its previous value while `selectedItem` still becomes
        // `object`.
        for (int c = 0; c < listView.getCount(); c++) {
            if (listView.getItemAtPosition(c).equals(object)) {
                selectedPosition = c;
                break;
            }
        }
        if (!same) {
            onItemSelected(object);
        }
        // The row is only highlighted when it is a visible child; otherwise only the
        // scroll below runs.
        selectedView = listView.getChildAt(selectedPosition - listView.getFirstVisiblePosition());
        if (selectedView != null) {
            selectedView.setBackgroundResource(R.drawable.listselected);

            // The row gets the same mutate-and-recolour treatment as a clicked row.
            Drawable drawable = selectedView.getBackground();
            drawable.mutate();
            if (highlightColor != null && StringUtils.hasText(highlightColor)) {
                if (drawable instanceof LayerDrawable) {
                    Drawable lcDrawable = ((LayerDrawable) drawable).getDrawable(0);
                    if (lcDrawable instanceof GradientDrawable) {
                        GradientDrawable gd = (GradientDrawable) lcDrawable;
                        gd.setColor(Color.parseColor(highlightColor));
                    }
                }
            }
        }
        // Scrolls to the found position, or to the earlier one when there was no match.
        listView.smoothScrollToPosition(selectedPosition);
    }

    public void setHighlightColor(String color) {
        // The colour string is parsed with `Color.parseColor` only when a row is highlighted.
        highlightColor = color;
    }

    public void hideButtons() {
        // Needs a `build` that included buttons, otherwise these fields are null. The help button
        // is left as it is.
        addButton.setVisibility(View.INVISIBLE);
        editButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
    }

    protected void updateSelection(int position) {
        // No bounds check here; callers pass a position that is valid in the adapter.
        selectedItem = listView.getItemAtPosition(position);
        selectedView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        listView.smoothScrollToPosition(position);
    }

    public void setListBackgroundColor(String color) {
        listBackgroundColor = color;
    }

    public void disableVerticalScrollbar() {
        // Needs `build` first.
        listView.setVerticalScrollBarEnabled(false);
    }

    public void setBackgroundColor(String color) {
        this.backgroundColor = color;
    }

    /**
     * This must be called before build, not after.
     * @param size 0 - use the default, 20 on large screens and 30 otherwise.
     */
    public void setTextSize(int size) {
        this.textSize = size;
    }

    protected int toPixels(int base) {
        // Same computation as `toPixelsVertical`: the instance `scaleSize` when set, otherwise
        // `ScreenLayout.applyScale`.
        return scale != null ? scale.scaleSize(base) : ScreenLayout.applyScale(base);
    }

    public ImageButton getAddButton() {
        return addButton;
    }

    public void setTextColor(String color) {
        this.textColor = color;
    }

    protected int toPixelsVertical(int base) {
        // No separate vertical factor; both axes use the same scaling.
        return scale != null ? scale.scaleSize(base) : ScreenLayout.applyScale(base);
    }

    public IconButton getDeleteButton() {
        return deleteButton;
    }

    public IconButton getEditButton() {
        return editButton;
    }

    public IconButton getHelpButton() {
        return helpButton;
    }

    public boolean isClearOnChange() {
        return clearOnChange;
    }

    public RelativeLayout getContainer() {
        return container;
    }

    public Object getSelectedItem() {
        return selectedItem;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public String getTitle() {
        return title;
    }

    public void enableItemFocus() {
        // Lets focusable views inside rows take focus, since `build` made the list itself
        // non-focusable.
        listView.setItemsCanFocus(true);
    }
}
