/*
 * A drop-down selector that shows the selected item's text beside an arrow image. Tapping the
 * control adds a scrolling list of all items to the parent RelativeLayout directly below the
 * control, and tapping again removes it. Picking a row sets the selection, notifies every
 * SelectionListener with the item and its index, and closes the list. While the list is open,
 * nested scrolling is disabled and LockableScrollView.applyScrollLock is called with false;
 * closing restores both. The parent must be a RelativeLayout, and items come from setInput.
 */
package ch.cec.ircontrol.editor;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;

public class ComboBox extends RelativeLayout {

	public interface SelectionListener {
		public void onSelectionChanged(Object selection, int selNdx);
	}

	/**
	 * Empty by default, so opening before setInput gives a list of zero height.
	 */
	private Object[] items = new Object[0];
	private Object selectedItem;
	private TextView valueText;
	private ArrayList<SelectionListener> listeners = new ArrayList<SelectionListener>();
	private float textSize = 16;
	private int textColor = Color.BLACK;
	private RelativeLayout dropdown;
	private boolean dropdownOpen = false;
	private ImageView arrow;
	private NestedScrollView scrollView;
    private boolean dark = false;
    /**
     * The row height in pixels, shared by list sizing, row placement and the initial scroll
     * offset.
     */
    private int itemHeight;

	/**
	 * Each row keeps its item so the click handler can read the choice straight from the clicked
	 * view.
	 */
	private class ItemView extends RelativeLayout {
		private Object item;
		public ItemView(Context ctx, Object item) {
			super(ctx);
			this.item = item;
		}
		public Object getItem() {
			return item;
		}
	}

	public ComboBox(Context ctx) {
		super(ctx);
		setBackgroundResource(R.drawable.simpleedit);
		buildViews();
	}

    /**
     * This expects openDropdown to have run, because it uses the scrollView created there.
     */
    private void closeDropdown() {
        dropdownOpen = false;
        if (dropdown != null) {
            dropdown.setVisibility(GONE);
            ((RelativeLayout) dropdown.getParent()).removeView(dropdown);
            // Nulling the reference means a second close skips the removal step.
            dropdown = null;
        }
        scrollView.setNestedScrollingEnabled(true);
        LockableScrollView.applyScrollLock(ComboBox.this, true);
    }

    private void buildViews() {
		arrow = new ImageView(getContext());
		arrow.setImageResource(R.drawable.pfeil);
        // buildViews runs from the constructor while dark is still false, so the shaded arrow is
        // used; setDark switches it afterwards.
        if (dark) {
            arrow.setBackgroundColor(Color.DKGRAY);
        } else {
            arrow.setBackgroundResource(R.drawable.buttonshade);
        }
        arrow.setAdjustViewBounds(true);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.setMargins(ScreenLayout.applyScale(2), ScreenLayout.applyScale(2), ScreenLayout.applyScale(2), ScreenLayout.applyScale(2));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		arrow.setLayoutParams(params);
		addView(arrow);

		valueText = new TextView(getContext());
		valueText.setMaxLines(1);
		valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		valueText.setTextColor(textColor);
		valueText.setEllipsize(TextUtils.TruncateAt.END);
		LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.LEFT_OF, arrow.getId());
		params1.addRule(RelativeLayout.CENTER_VERTICAL);
        params1.setMargins(ScreenLayout.applyScale(6), 0, ScreenLayout.applyScale(6), 0);
		valueText.setLayoutParams(params1);
		addView(valueText);

		this.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if (dropdownOpen) {
                    closeDropdown();
				} else {
					openDropdown();
				}
			}
		});

        // The row height is 40 scaled units on large screens and 54 otherwise.
        itemHeight = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 40 : 54);

    }

	private void openDropdown() {
		// The position is relative to the shared parent, so using it as margins puts the list just
		// under the control, aligned with its left edge.
		int x = (int) this.getX();
		int y = (int) this.getY();
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();
		dropdown = new RelativeLayout(getContext());
        // The height is capped at five rows: with 8 items and itemHeight 54 it is 270 px and the
        // rest scroll, while 3 items give 162 px.
        LayoutParams params = new LayoutParams(width, itemHeight * Math.min(5, items.length));
		params.setMargins(x, y + height, 0, 0);
		dropdown.setLayoutParams(params);
        dropdown.setBackgroundResource(dark ? R.drawable.combopopup_black : R.drawable.combopopup);
		((RelativeLayout) this.getParent()).addView(dropdown);
		// Bringing the list to the front makes it draw over the sibling views it overlaps.
		dropdown.getParent().bringChildToFront(dropdown);

		scrollView = new NestedScrollView(getContext());
		LayoutParams params0 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scrollView.setLayoutParams(params0);
		dropdown.addView(scrollView);

		RelativeLayout layout = new RelativeLayout(getContext());
		scrollView.addView(layout);

		dropdownOpen = true;
		// Rows are stacked by top margin: row i starts at i*itemHeight, so with 54 the third row
		// starts at 108.
		int y0 = 0;
		for (final Object item : items) {
			RelativeLayout view = new ItemView(layout.getContext(), item);
            LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
            params1.setMargins(0, y0, 0, 0);
			y0 += itemHeight;
			view.setLayoutParams(params1);
			layout.addView(view);
			final TextView text = new TextView(view.getContext());
			text.setText(item.toString());
			text.setMaxLines(1);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			text.setTextColor(textColor);
			LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params2.addRule(RelativeLayout.CENTER_VERTICAL);
            params2.setMargins(ScreenLayout.applyScale(6), 0, ScreenLayout.applyScale(6), 0);
            text.setPadding(ScreenLayout.applyScale(3), ScreenLayout.applyScale(5), 0, 0);
			text.setLayoutParams(params2);
			view.addView(text);
			//highlight the currently selected item
			if (item.equals(selectedItem)) {
				text.setBackgroundColor(Color.BLUE);
			}
			view.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					setSelectedItem(((ItemView) v).getItem());
					closeDropdown();
				}
			});
		}

        // Scrolling waits for the first layout, when the rows have real positions, and the
        // listener removes itself so it runs once; with selected index 6 and height 54 it scrolls
        // to 324.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollView.scrollTo(0, getSelectedNdx() * itemHeight);
            }
        });
        scrollView.setNestedScrollingEnabled(false);
        LockableScrollView.applyScrollLock(ComboBox.this, false);
    }

	/**
	 * This returns the first index whose item equals the argument, or -1 if none does.
	 */
	public int indexOfItem(Object item) {
		for (int ndx = 0; ndx < items.length; ndx++) {
			if (items[ndx].equals(item)) return ndx;
		}
		return -1;
	}

	/**
	 * releases the items, the selection and the listener list
	 * */
	public void clear () {
		items = null;
		selectedItem = null;
		listeners.clear();
        scrollView = null;
    }

	/**
	 * sets the specified item to selected
	 */
	public void selectItem(int ndx) {
		// Out-of-range indices are ignored and leave the selection unchanged.
		if (ndx >= 0 && ndx < items.length) {
			setSelectedItem(items[ndx]);
		}
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

    /**
     * Only the arrow changes now; the list background reads dark each time it opens.
     */
    public void setDark() {
        dark = true;
        arrow.setBackgroundColor(Color.DKGRAY);
    }


	public void setSelectedItem(Object item) {
		this.selectedItem = item;
		// Listeners are notified even if the item is unchanged, and the index is -1 when the item
		// is not in the current items.
		valueText.setText((item == null) ? "" : item.toString());
		if (listeners != null) {
			for (SelectionListener listener : listeners) {
				listener.onSelectionChanged(item, indexOfItem(selectedItem));
			}
		}
	}

	public Object getSelectedItem() {
		return this.selectedItem;
	}

	public int getSelectedNdx() {
		return indexOfItem(getSelectedItem());
	}

	/**
	 * The selection is not changed; the new items show at the next open.
	 */
	public void setInput(Object[] items) {
		this.items = items;
	}

	/**
	 * Open rows keep their old colour; new rows pick this up at the next open.
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		valueText.setTextColor(textColor);
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		// The size is in pixels, and list rows use it from the next open.
		if (valueText != null) valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}



}
