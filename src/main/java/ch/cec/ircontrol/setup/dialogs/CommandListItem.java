/*
 * A drag-sortable command list that builds its own layout: an optional title and a row of up to
 * four icon buttons in a root RelativeLayout, with a scroll holder below them that receives the
 * scroll view. buildTable creates the views and must run before attachScrollView or addSeparator,
 * because both use scrollHolder. Every button created there or passed to addButton goes into one
 * list. release clears that list, and layoutButtons repositions the visible buttons in it from the
 * right edge. Pixel sizes come from toPixels, which uses scaler when it is set and the global
 * ScreenLayout scale otherwise.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;

/**
 * Drag-sortable table with a title and a row of action buttons.
 */
public class CommandListItem extends DragSortTable {

   /**
    * Insertion order matters: layoutButtons places the first visible button rightmost, so after
    * buildTable the order from the right is edit, delete, add, sort.
    */
   private ArrayList<IconButton> buttons = new ArrayList<IconButton>();
   private ScreenLayout scaler;
	
   public CommandListItem(String title) {
      super(title);
   }

   /**
    * Adds a drag handle to the given view.
    *
    * @param view - the item to add the drag handle to
    */
   @Override
   protected void addDragHandle(View view) {
      // Views that are not RelativeLayouts get no handle.
      if (view instanceof RelativeLayout) {
         // Handle side in unscaled units: 40 on large screens and 70 otherwise.
         int offset = 40;
         if(!ScreenLayout.isLargeScreen())offset = 70;
         RelativeLayout.LayoutParams params;
         RelativeLayout layout = (RelativeLayout) view;
         
         ImageView image = new ImageView(view.getContext());
         
         image.setBackgroundResource(R.drawable.reorder);
         params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(offset),
               ScreenLayout.applyScale(offset));
         // The left margin puts the square handle 6 scaled units from the right edge of the scroll
         // view, using its measured width, so a measure pass must already have happened. The top
         // margin centres it in the row: rowHeight 100 with a scaled offset of 40 gives (100 - 40)
         // / 2 = 30.
         params.setMargins(scrollView.getMeasuredWidth()- ScreenLayout.applyScale(offset+6),
               (rowHeight - ScreenLayout.applyScale(offset)) / 2, 0, 0);
         image.setLayoutParams(params);
         layout.addView(image);
         image.setOnTouchListener(dragHandleListener);
      }
   }

   /**
    * Sets the given item to selected state
    */
   @Override
   protected void setRowSelected(View item, boolean selected){
      // Selected rows get a dark gray background; deselecting removes the background entirely
      // rather than restoring an earlier one.
      if (selected) {
         item.setBackgroundColor(Color.DKGRAY);
      } else {
         item.setBackground(null);
      }
   }
   
   @Override
   public void buildTable(ViewGroup parent, int x, int y, int width, int height, boolean buttonRow) {
      int buttonSize = 40;
      
      root = new RelativeLayout(parent.getContext());
      RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(width, height);
      // Only the right and bottom margins are fixed at 13 scaled units; x and y set the left and
      // top position inside the parent.
      rootParams.setMargins(x, y, ScreenLayout.applyScale(13),  ScreenLayout.applyScale(13));
      root.setLayoutParams(rootParams);
      parent.addView(root);
      root.setScrollContainer(false);
      
      // Title
      if (buttonRow) {
         TextView title = new TextView(parent.getContext());
         title.setText(getTitle());
         int size = 26;
         if(!ScreenLayout.isLargeScreen()) size = 38;
         title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(size));
         title.setTextColor(Color.WHITE);
         RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
               ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         int marginTop = 4;
         if(!ScreenLayout.isLargeScreen())marginTop = 10;
         
         titleParams.setMargins(toPixels(10), toPixelsVertical(marginTop), 0, 0);
         title.setLayoutParams(titleParams);
         root.addView(title);
      }
      
      // buttons
      if(!ScreenLayout.isLargeScreen())buttonSize=60;
      RelativeLayout.LayoutParams params;
      if (buttonRow) {
         // Edit Button
         editButton = new IconButton(root.getContext());
         editButton.setBackgroundResource(R.drawable.pencil);
         params = new RelativeLayout.LayoutParams(toPixels(buttonSize),toPixels(buttonSize));
         params.setMargins(0, toPixelsVertical(3), toPixels(3), 0);
         params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         editButton.setLayoutParams(params);
         // Edit and delete start disabled; add and sort are enabled from the start.
         editButton.setEnabled(false);
         root.addView(editButton);
         buttons.add(editButton);
      }
      
      // Delete Button
      if (buttonRow) {
         deleteButton = new IconButton(root.getContext());
         deleteButton.setBackgroundResource(R.drawable.delete);
         params = new RelativeLayout.LayoutParams(toPixels(buttonSize), toPixels(buttonSize));
         // Right margin is 2*buttonSize + 13; with buttonSize 40 that is 93, against 3 for the
         // edit button.
         params.setMargins(0, toPixelsVertical(3), toPixels(buttonSize + 13 + buttonSize + 13 - 13), 0);
         params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         deleteButton.setLayoutParams(params);
         deleteButton.setEnabled(false);
         root.addView(deleteButton);
         buttons.add(deleteButton);
      }

      // Add Button
      if (buttonRow) {
         addButton = new IconButton(root.getContext());
         addButton.setBackgroundResource(R.drawable.add);
         params = new RelativeLayout.LayoutParams(toPixels(buttonSize), toPixels(buttonSize));
         // Right margin is 3*buttonSize + 26, so 146 for 40-unit buttons.
         params.setMargins(0, toPixelsVertical(3), toPixels(buttonSize + 13 + buttonSize + 13 + buttonSize + 13 - 13),
               0);
         params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         addButton.setLayoutParams(params);
         root.addView(addButton);
         buttons.add(addButton);
      }

      // Sort Button
      if (buttonRow) {
         sortButton = new IconButton(root.getContext());
         sortButton.setImageResource(R.drawable.docsort);
         sortButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
         sortButton.setPadding(0, 0, 0, 0);
         params = new RelativeLayout.LayoutParams(toPixels(buttonSize), toPixels(buttonSize));
         // Right margin is 4*buttonSize + 39, so 199 for 40-unit buttons, which makes this the
         // leftmost button.
         params.setMargins(0, toPixelsVertical(3), toPixels(buttonSize + 13 + buttonSize + 13 + buttonSize + 13 + buttonSize + 13 - 13),
               0);
         params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         sortButton.setLayoutParams(params);
         root.addView(sortButton);
         buttons.add(sortButton);
      }

      // Holder for scrolled content
      scrollHolder = new RelativeLayout(root.getContext());
      params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
      // The content starts below the button row at buttonSize + 10, or + 20 on a small landscape
      // screen: 50 on a large screen and 80 on a small landscape one. Without a button row it
      // starts at 10.
      params.setMargins(0, buttonRow?toPixels(buttonSize+(!ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait() ? 20 : 10)):toPixels(10),0,0);
      scrollHolder.setLayoutParams(params);
      root.addView(scrollHolder);
      // scrollHolder is created before setupViews, so attachScrollView can add the scroll view
      // into it.
      setupViews();
   }

   /**
    * Empty override: the scroll holder gets no background here.
    */
   @Override
   protected void styleLayoutBackground(RelativeLayout scrollHolder) {      
   }
   
	/**
	 * Buttons added here take part in release() cleanup and in layoutButtons() layout.
	 */
	public void addButton(IconButton button){
		buttons.add(button);
	}

    @Override
    public void release() {
        // The base release runs first; then each button is cleared and the list emptied, so a
        // second call finds nothing to clear.
        super.release();
        for(IconButton button:buttons) {
            button.clear();
        }
        buttons.clear();
    }
	
	protected int toPixels(int base){
	   int result;
		if(scaler != null)
		  result = scaler.scaleSize(base);
		else result = ScreenLayout.applyScale(base);
		return result;
	}
	
	/**
	 * Same scaling as toPixels.
	 */
	protected int toPixelsVertical(int base){
	   int result;
		if(scaler != null)
		  result = scaler.scaleSize(base);
		else result = ScreenLayout.applyScale(base);
		return result;
	}

    @Override
    protected void attachScrollView() {
        // The scroll view fills scrollHolder, so scrollHolder must already exist.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(params);
        scrollHolder.addView(scrollView);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        scrollView.setScrollBarSize(5);
    }

    public void addSeparator() {
        // The cast requires the scroll view to have RelativeLayout params, which attachScrollView
        // sets.
        RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        int scrollTop = scrollParams.topMargin;
        RelativeLayout separator = new RelativeLayout(scrollHolder.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        // The 2-pixel line sits at the scroll view's top margin.
        params.topMargin = scrollTop;
        separator.setBackgroundColor(NamedColors.defaultColor);
        separator.setLayoutParams(params);
        scrollHolder.addView(separator);
        // Brought to front so it draws over the scroll view added earlier in scrollHolder.
        scrollHolder.bringChildToFront(separator);
    }

    public void layoutButtons() {
		int totalRows = 0;
		int width = 40;
		int spacing = 13;
		// Small screens use 60-unit buttons with 27-unit spacing, instead of 40 and 13.
		if (!ScreenLayout.isLargeScreen()){
			width = 60;
			spacing = 27;
		}
		for(int i = 0; i < buttons.size(); i ++){
			IconButton button = buttons.get(i);
			// Hidden or gone buttons are skipped and take no slot, so the visible ones close up
			// without gaps.
			if (button.getVisibility() != View.VISIBLE) continue;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
			// The right margin for slot k is spacing + (width + spacing) * k. On a large screen
			// that is 13, 66, 119; on a small one 27, 114, 201.
			params.rightMargin = toPixels(spacing+(width+spacing)*totalRows);
			params.width = toPixels(width);
			params.height = toPixels(width);
			button.setLayoutParams(params);
			totalRows++;
		}
    }

}
