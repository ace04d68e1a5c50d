/*
 * Shows a scrollable, selectable list that renders only the adapter rows near the viewport, and
 * lets the user reorder rows by dragging them in sort mode. buildTable creates the outer box, an
 * optional title bar with buttons, and the scroll area, then setupViews builds the scroll view and
 * the row container. A one-time global layout callback measures the viewport and builds the first
 * window of rows. setAdapter must therefore run before that first layout. Row views sit at fixed
 * offsets of index times rowHeight. Indexes queued in pendingLayoutRows are positioned by the
 * container's onLayout, which resizeContent triggers directly. In sort mode, drag events update
 * dragOffset, onLayout moves the dragged row and shifts its neighbours, and a drop reorders the
 * adapter items and rebuilds the visible rows.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;

/**
 * Subclasses customise the table through the no-op hooks onRowSelected, onSortFinished and
 * onScrolled, and through the protected styling and attach methods.
 */
public abstract class DragSortTable {

  /**
   * Outer container created by buildTable; the drag listener accepts events only while it is
   * visible.
   */
  protected RelativeLayout root;
  /**
   * The bar buttons exist only when buildTable ran with addBar, so they and their getters are null
   * otherwise.
   */
  protected IconButton editButton;
  protected IconButton deleteButton;
  protected IconButton addButton;
  protected IconButton saveButton;

  /**
   * LockableScrollView whose onScrollChanged keeps the rendered window in step with the viewport.
   */
  protected ScrollView scrollView;
  protected RelativeLayout scrollHolder;

  /**
   * Supplies both the items and a freshly created view for each row; every repaint of a row,
   * including a selection change, asks it for a new view.
   */
  private SelectableArrayAdapter adapter;
  /**
   * Holds all row views at absolute positions; it is also the monitor that the data set observer
   * and onLayout synchronize on.
   */
  private RelativeLayout content;

  /**
   * Exclusive end of the rendered window of adapter indexes; firstRow is its inclusive start.
   */
  private int lastRenderedRow;
  private int firstRow;
  /**
   * Pixel stride between rows, taken from the height in the first item view's layout params; it
   * stays 0 until rows are first built.
   */
  protected int rowHeight;
  /**
   * Adapter index of the highlighted row, or -1 for no selection.
   */
  private int selectedRow = -1;
  private RelativeLayout spacer;
  /**
   * Non-null only while a drag auto-scroll animation runs; it pins the dragged row to a viewport
   * edge in onLayout and stops the render methods from calling resizeContent themselves.
   */
  private Animator scrollAnimator;
  private int dragStartScroll;
  /**
   * Direction of the running auto-scroll, used by onLayout to choose the bottom or top edge.
   */
  private boolean autoScrollDown;
  /**
   * Scroll view height captured once on the first global layout; initRows does nothing while it is
   * 0.
   */
  private int viewportHeight;

  // reused rows
  private View[] rowViews = new View[0];
  /**
   * Set on each drag handle image; the row it starts dragging is the handle's parent view.
   */
  protected View.OnTouchListener dragHandleListener;
  private View.OnClickListener rowClickListener;

  // sort drag and drop
  protected IconButton sortButton;
  /**
   * When true, rows show drag handles and ignore clicks; when false, drag events are refused.
   */
  private boolean sortEnabled = false;
  /**
   * The row view being dragged, or null; recycling skips it so it stays attached while the
   * viewport scrolls away from its index.
   */
  private View draggedRow;
  private int dragFromIndex;
  /**
   * Vertical pixel distance of the pointer from dragAnchorY; positive means dragged downwards.
   */
  private int dragOffset;
  /**
   * Number of neighbouring rows currently moved one slot to open a gap for the dragged row, so
   * each layout pass moves only the rows that changed.
   */
  private int shiftCount;
  /**
   * Content y coordinate of the dragged row's centre when its drag began.
   */
  private int dragAnchorY;

  private String title;
  /**
   * Row indexes whose views the next incremental onLayout must position; onLayout empties it after
   * the pass.
   */
  private ArrayList<Integer> pendingLayoutRows = new ArrayList<Integer>();

  /**
   * Hook receiving the clicked item, or null when the selection is cleared by a rebuild or an
   * empty adapter.
   */
  public void onRowSelected(Object row) {

  }

  /**
   * Detaches the listeners from rendered rows and clears the add, edit and delete buttons; the
   * save and sort buttons and the row views themselves are left in place.
   */
  public void release() {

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

    for (View view : rowViews) {
      if (view != null) {
        view.setOnTouchListener(null);
        view.setOnClickListener(null);
      }
    }
  }

  /**
   * Only stores the title and builds the two listeners; no view exists until buildTable runs.
   */
  public DragSortTable(String title) {
    this.title = title;

    rowClickListener = new ThrottledClickListener() {

      @Override
      public void onThrottledClick(View view) {

        // In sort mode a tap is ignored so that rows act only as drag sources.
        if (sortEnabled)
          return;
        // The index must be found before refreshSelectedRow, which replaces the previously
        // selected row's view in rowViews; clicking the already selected row would otherwise no
        // longer be found.
        int newRow = indexOfRow(view);
        refreshSelectedRow();

        selectedRow = newRow;
        onRowSelected(adapter.getItem(selectedRow));

        // Queues the index so that the content's next incremental layout places the replacement
        // view.
        pendingLayoutRows.add(new Integer(newRow));
        pendingLayoutRows.add(new Integer(selectedRow));

        // Instead of restyling the clicked view, a new view is created at the same offset,
        // highlighted, and stored in rowViews, and the clicked view is removed.
        View newView = adapter.createItemView(selectedRow, content);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + 2);
        layoutParams.setMargins(0, rowHeight * selectedRow, 0, 0);
        setRowSelected(newView, true);
        newView.setOnClickListener(rowClickListener);
        newView.setScrollContainer(false);
        content.addView(newView, layoutParams);

        rowViews[selectedRow] = newView;

        content.removeViewInLayout(view);
        // content.addView skips the usual layout request, so resizeContent forces the measure and
        // layout that position the new view.
        resizeContent();
      }
    };

    dragHandleListener = new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

          //select row, start drag
          draggedRow = (View) v.getParent();
          // A handle whose row is no longer in rowViews consumes the touch without starting a
          // drag.
          dragFromIndex = indexOfRow(draggedRow);
          if (dragFromIndex < 0)
            return true;

          // The clip data is empty because the drop logic needs only the local state, the row
          // view, which the drag listener reads back with getLocalState.
          ClipData data = ClipData.newPlainText("", "");
          // The shadow draws nothing; instead, onLayout moves the real row view to follow the
          // pointer.
          View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(draggedRow) {

            @Override
            public void onDrawShadow(Canvas canvas) {
            }
          };
          draggedRow.startDrag(data, shadowBuilder, draggedRow, 0);
          return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

          //drag handle deselected
          return false;
        }

        return false;
      }
    };
  }

  /**
   * Rebuilds the views for indexes start to end-1 into a new rowViews array sized to the current
   * adapter count, so it also serves after items were inserted or removed. Each new view is added
   * before the old view at that index is removed. Afterwards the selection is cleared and the
   * container is resized.
   */
  private void renderRange(int start, int end) {

    View[] oldRows = rowViews;
    rowViews = new View[adapter.getCount()];

    for (int i = start; i < end; i++) {

      View oldRow = (i < oldRows.length) ? oldRows[i] : null;
      View view = adapter.createItemView(i, content);
      // Picks up the row height lazily when no earlier call has set it.
      if (rowHeight == 0)
        rowHeight = view.getLayoutParams().height;
      // Each row is 2 pixels taller than the stride, so it overlaps the next row's top edge; with
      // rowHeight 50, row 3 spans 150 to 202.
      LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + 2);
      layoutParams.setMargins(0, rowHeight * i, 0, 0);
      setRowSelected(view, false);

      if (sortEnabled)
        addDragHandle(view);

      view.setScrollContainer(false);
      content.addView(view, layoutParams);
      pendingLayoutRows.add(new Integer(i));
      rowViews[i] = view;
      if (oldRow != null)
        content.removeViewInLayout(oldRow);

      bindRowClick(view);
    }

    // When the list shrank, old views at indexes past the new count are dropped; old length 10 and
    // new count 8 removes indexes 8 and 9.
    if (oldRows.length > end) {
      for (int i = adapter.getCount(); i < oldRows.length; i++) {
        View oldRow = oldRows[i];
        content.removeViewInLayout(oldRow);
      }
    }

    //place spacer at the end
    spacer = new RelativeLayout(content.getContext());
    // The spacer covers the last row slot; with 10 rows of 50 it spans 450 to 500, which matches
    // the content height.
    LayoutParams spacerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, rowHeight);
    spacerParams.setMargins(0, (adapter.getCount() - 1) * rowHeight, 0, 0);
    content.addView(spacer, spacerParams);

    //clear the selection
    selectedRow = -1;
    onRowSelected(null);

    // resizeContent touches views, so it runs at once only on the main thread; a call from another
    // thread, such as a data set notification, is posted to the root view.
    if (Looper.getMainLooper().getThread() == Thread.currentThread())
      resizeContent();
    else
      root.post(new Runnable() {
        @Override
        public void run() {
          resizeContent();
        }
      });
  }

  /**
   * Click listeners are bound only outside sort mode, so rows rebuilt in sort mode do not react to
   * taps.
   */
  private void bindRowClick(View view) {
    if (!sortEnabled)
      view.setOnClickListener(rowClickListener);
  }

  /**
   * Matches by identity against the current rowViews, returning -1 for a replaced, recycled or
   * foreign view; the scan is linear in the adapter count.
   */
  private int indexOfRow(View view) {

    for (int i = 0; i < rowViews.length; i++) {
      View rowView = rowViews[i];
      if (rowView != null && rowView == view)
        return i;
    }
    return -1;
  }

  /**
   * Removes rendered views from index first up to min(count, lastRenderedRow), keeping the dragged
   * row; the caller updates lastRenderedRow afterwards.
   */
  private void recycleRowsFrom(int first) {

    int max = Math.min(adapter.getCount(), lastRenderedRow);

    for (int i = first; i < max; i++) {
      View view = rowViews[i];
      if (view != null && view != draggedRow) {
        content.removeViewInLayout(view);
        rowViews[i] = null;
      }
    }
  }

  /**
   * Render rows to the max range
   */
  private void renderRowsTo(int max) {

    // Clamps to the adapter count, so a viewport past the last item renders nothing extra.
    max = Math.min(adapter.getCount(), max);

    // Starts at the current window end, so only the newly exposed rows are created; the caller
    // then advances lastRenderedRow.
    for (int i = lastRenderedRow; i < max; i++) {
      View oldRow = rowViews[i];
      View view = adapter.createItemView(i, content);
      LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + 2);
      layoutParams.setMargins(0, rowHeight * i, 0, 0);
      setRowSelected(view, selectedRow == i);

      if (sortEnabled)
        addDragHandle(view);

      view.setScrollContainer(false);
      content.addView(view, layoutParams);
      pendingLayoutRows.add(new Integer(i));
      rowViews[i] = view;

      bindRowClick(view);

      if (oldRow != null)
        content.removeViewInLayout(oldRow);
    }

    // During auto-scroll, onScrollChanged resizes the content itself after each scroll step.
    if (scrollAnimator == null)
      resizeContent();
  }

  /**
   * Refresh selected row and send a pending layout
   */
  private void refreshSelectedRow() {

    // Does nothing without a selection or when the selected row is not rendered; selectedRow
    // itself stays unchanged for the caller to overwrite.
    if (selectedRow > -1) {

      View oldView = rowViews[selectedRow];

      if (oldView != null) {

        View view = adapter.createItemView(selectedRow, content);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + 2);
        layoutParams.setMargins(0, this.selectedRow * rowHeight, 0, 0);
        setRowSelected(view, false);

        view.setOnClickListener(rowClickListener);
        view.setScrollContainer(false);
        content.addView(view, layoutParams);
        rowViews[this.selectedRow] = view;
        pendingLayoutRows.add(new Integer(this.selectedRow));

        content.removeViewInLayout(oldView);
      }
    }
  }

  /**
   * Needs a non-empty adapter and a measured viewport; until both hold, rows are built later by
   * the layout callback or a data change.
   */
  private void initRows() {

    if (adapter.getCount() == 0)
      return;
    if (viewportHeight == 0) {
      return;
    }

    //assume a constant row height
    rowHeight = adapter.createItemView(0, content).getLayoutParams().height;
    firstRow = 0;
    // Covers the viewport plus one partial row; a 400 pixel viewport with 50 pixel rows gives 9
    // rows, capped at the adapter count.
    lastRenderedRow = viewportHeight / rowHeight + 1;
    if (lastRenderedRow > adapter.getCount())
      lastRenderedRow = adapter.getCount();

    // Starts from an empty container so renderRange finds no old views to replace.
    content.removeAllViewsInLayout();
    rowViews = new View[adapter.getCount()];
    renderRange(firstRow, lastRenderedRow);
  }

  /**
   * Because rows are added without a layout request, this is the single path that positions them.
   * It marks the content dirty, then measures and lays it out directly, which runs the overridden
   * onLayout. With 20 rows of 50 the content spans 0 to 1002.
   */
  private void resizeContent() {
    content.forceLayout();
    content.measure(scrollView.getMeasuredWidth(), adapter.getCount() * rowHeight);
    content.layout(0, 0, scrollView.getMeasuredWidth(), (adapter.getCount() * rowHeight) + 2);
  }

  /**
   * Snap the dragged row to closest offset as drop target.
   */
  private void snapDraggedRow() {

    // Rounds the offset to the nearest whole row: rowHeight 50 and offset 130 give 100 plus one
    // row, 150; offset -70 gives -50, since its remainder of 20 is under half a row.
    int snapped = (dragOffset / rowHeight) * rowHeight;
    if (Math.abs(dragOffset % rowHeight) * 2 > rowHeight) {
      if (dragOffset > 0)
        snapped += rowHeight;
      else
        snapped -= rowHeight;
    }
    dragOffset = snapped;

    // The snapped offset is an exact multiple, so this division gives the whole number of rows
    // moved.
    int to = dragFromIndex + (dragOffset / rowHeight);
    if (to != dragFromIndex) {
      // Notifications are off during the move, so the data set observer does not rebuild in the
      // middle; renderRange below redraws instead.
      adapter.setNotifyOnChange(false);
      Object item = adapter.getItem(dragFromIndex);
      adapter.remove(item);
      adapter.insert(item, to);
      adapter.setNotifyOnChange(true);
    }

    // Drag state is cleared before the rebuild so that onLayout does not treat any row as dragged
    // while views are replaced.
    draggedRow = null;
    dragOffset = 0;
    dragAnchorY = 0;
    shiftCount = 0;
    renderRange(firstRow, lastRenderedRow);

    //new dragged row
    draggedRow = rowViews[to];
    dragFromIndex = to;
    dragAnchorY = (to * rowHeight) + (rowHeight / 2);
  }

  /**
   * Runs at the end of buildTable, after scrollHolder exists, because attachScrollView adds the
   * scroll view into it.
   */
  protected void setupViews() {

    scrollView = new LockableScrollView(root.getContext()) {

      @Override
      protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        try {
          // Derives the visible index range from the scroll offset: with rowHeight 50, a viewport
          // of 400 and t of 275, rows 5 to 13 are visible, giving an exclusive end of 14.
          int firstVisibleRow = t / rowHeight;
          int lastVisibleRow = (t + viewportHeight) / rowHeight + 1;
          if (lastVisibleRow > adapter.getCount()) {
            lastVisibleRow = adapter.getCount();
          }

          // Scrolling down drops rows above the viewport; scrolling up creates the rows that came
          // into view above.
          if (firstVisibleRow > firstRow) {
            recycleRowsBefore(firstVisibleRow);
            firstRow = firstVisibleRow;
          } else if (firstVisibleRow < firstRow) {
            renderAbove(firstVisibleRow);
            firstRow = firstVisibleRow;
          }

          //add more rows to the bottom
          if (lastVisibleRow > lastRenderedRow) {
            renderRowsTo(lastVisibleRow);
            lastRenderedRow = lastVisibleRow;
          }

          //recycle rows on the bottom
          if (lastVisibleRow < lastRenderedRow) {
            recycleRowsFrom(lastVisibleRow);
            lastRenderedRow = lastVisibleRow;
          }

          //relayout while auto-scrolling
          if (scrollAnimator != null) {
            // While the view auto-scrolls, queued rows are dropped and the content is re-laid out
            // on each step so that the dragged row stays pinned.
            pendingLayoutRows.clear();
            resizeContent();
          }

          onScrolled(t);
        } catch (Exception e) {
          Log.logThrowable("Error while scrolling table", LogCategory.WIDGET, e);
        }
      }
    };

    attachScrollView();

    scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {

        // The listener removes itself, so viewportHeight reflects only the first measured height
        // and later size changes do not rebuild the rows.
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        //build and render content
        viewportHeight = scrollView.getMeasuredHeight();
        initRows();
      }
    });

    content = new RelativeLayout(scrollView.getContext()) {

      @Override
      public void addView(View child, ViewGroup.LayoutParams params) {
        // Adds the child without the layout request and invalidate of ViewGroup.addView, which is
        // why each caller follows up with resizeContent.
        addViewInLayout(child, -1, params, false);
      }

      @Override
      public void onLayout(boolean changed, int l1, int t1, int r1, int b1) {

        synchronized (content) {

          if (!changed || pendingLayoutRows.size() != 0 || draggedRow != null) {

            //reused rows
            for (Integer i : pendingLayoutRows) {

              // Skips queued indexes that no longer fit after the list shrank.
              if (i.intValue() >= rowViews.length)
                continue;

              View view = rowViews[i.intValue()];
              if (view == null)
                continue;

              view.layout(0, i.intValue() * rowHeight, scrollView.getMeasuredWidth(), ((i.intValue() + 1) * rowHeight) + 2);

              layoutRowChildren(view, scrollView.getMeasuredWidth(), rowHeight);
            }
            pendingLayoutRows.clear();

            if (draggedRow != null) {
              // Keeps the dragged row inside the content: with rowHeight 50, index 2 and offset
              // -150, top becomes -50 and is clamped to 0.
              int top = dragFromIndex * rowHeight + dragOffset;
              top = Math.max(top, 0);
              top = Math.min(top, adapter.getCount() * rowHeight - rowHeight);

              // During auto-scroll the row is pinned to the viewport edge, and dragOffset is
              // rewritten to match so that shifting and the drop use the pinned spot; with scrollY
              // 300, viewport 400, rowHeight 50 and index 4, top becomes 650 and the offset 450.
              if (scrollAnimator != null) {
                if (dragOffset > 0 || autoScrollDown) {
                  top = scrollView.getScrollY() + scrollView.getMeasuredHeight() - rowHeight;
                  dragOffset = scrollView.getScrollY() - (dragFromIndex * rowHeight) + scrollView.getMeasuredHeight() - rowHeight;
                } else {
                  top = scrollView.getScrollY();
                  dragOffset = scrollView.getScrollY() - (dragFromIndex * rowHeight);
                }
              }

              draggedRow.layout(0, top, scrollView.getMeasuredWidth(), top + rowHeight);
              layoutRowChildren(draggedRow, scrollView.getMeasuredWidth(), rowHeight);
              // Draws the dragged row above the neighbours it passes over.
              draggedRow.bringToFront();

              //shift rows from original position when dragging
              int newShiftCount = Math.abs(dragOffset) / rowHeight;
              if (Math.abs(dragOffset) % rowHeight * 2 > rowHeight)
                newShiftCount++;

              // Dragging down moves each newly covered row below up one slot into the gap: from
              // index 2, growing from 0 to 2 shifts moves rows 3 and 4 to the slots of 2 and 3.
              if (dragOffset > 0) {

                for (int i = shiftCount; i < newShiftCount; i++) {
                  int from = (dragFromIndex + i) + 1;
                  // Ignores neighbours past either end of the list.
                  if (from >= 0 && from < rowViews.length) {
                    View view = rowViews[from];
                    int y = (dragFromIndex + i) * rowHeight;
                    if (view != null) {
                      view.layout(0, y, scrollView.getMeasuredWidth(), y + rowHeight);
                      layoutRowChildren(draggedRow, scrollView.getMeasuredWidth(), rowHeight);
                    }
                  }
                }
                // Rows the pointer has moved back above return to their own slot.
                for (int i = newShiftCount; i < shiftCount; i++) {
                  int from = (dragFromIndex + i) + 1;
                  if (from >= 0 && from < rowViews.length) {
                    View view = rowViews[from];
                    int y = from * rowHeight;
                    if (view != null) {
                      view.layout(0, y, scrollView.getMeasuredWidth(), y + rowHeight);
                      layoutRowChildren(draggedRow, scrollView.getMeasuredWidth(), rowHeight);
                    }
                  }
                }
              } else {

                //drag up
                for (int i = shiftCount; i < newShiftCount; i++) {
                  int from = dragFromIndex - i;
                  from -= 1;
                  if (from >= 0 && from < rowViews.length) {
                    View view = rowViews[from];
                    int y = (dragFromIndex - i) * rowHeight;
                    if (view != null) {
                      view.layout(0, y, scrollView.getMeasuredWidth(), y + rowHeight);
                      layoutRowChildren(draggedRow, scrollView.getMeasuredWidth(), rowHeight);
                    }
                  }
                }
                for (int i = newShiftCount; i < shiftCount; i++) {
                  int from = dragFromIndex - i;
                  from -= 1;
                  if (from >= 0 && from < rowViews.length) {
                    View view = rowViews[from];
                    int y = from * rowHeight;
                    if (view != null) {
                      view.layout(0, y, scrollView.getMeasuredWidth(), y + rowHeight);
                      layoutRowChildren(draggedRow, scrollView.getMeasuredWidth(), rowHeight);
                    }
                  }
                }
              }

              // Records the applied shift so that the next pass moves only the difference.
              shiftCount = newShiftCount;
            }
          } else {

            //render
            content.layout(0, 0, scrollView.getMeasuredWidth(), (adapter.getCount() * rowHeight) + 2);

            //layout all existing children
            for (int i = 0; i < rowViews.length; i++) {
              View view = rowViews[i];

              if (view == null)
                continue;

              view.layout(0, rowHeight * i, scrollView.getMeasuredWidth(), ((i + 1) * rowHeight) + 2);
              layoutRowChildren(view, scrollView.getMeasuredWidth(), rowHeight);
            }
          }
        }
      }
    };

    // Subclasses can restyle the container through this hook.
    styleLayoutBackground(content);

    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    content.setLayoutParams(contentParams);
    scrollView.addView(content);

    // Nested scrolling is only available from API level 21.
    if (Build.VERSION.SDK_INT >= 21) {
      scrollView.setNestedScrollingEnabled(true);
    }

    LockableScrollView.applyScrollLock(scrollView, true);

    // Receives every drag event over the container and drives the whole sort interaction, from the
    // start anchor through auto-scroll to the drop.
    content.setOnDragListener(new View.OnDragListener() {
      @Override
      public boolean onDrag(View v, DragEvent evt) {
        if (!sortEnabled)
          return false;
        // The local state is the row view passed to startDrag by the handle listener.
        View view = (View) evt.getLocalState();

        if (evt.getAction() == DragEvent.ACTION_DRAG_STARTED) {
          int index = indexOfRow(view);
          // Anchors the drag at the row's centre in content coordinates; index 4 with rowHeight 50
          // gives 225.
          dragAnchorY = (index * rowHeight) + (rowHeight / 2);
        } else if (evt.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
        } else if (evt.getAction() == DragEvent.ACTION_DRAG_EXITED) {
        } else if (evt.getAction() == DragEvent.ACTION_DRAG_LOCATION) {

          //update dragged view position
          dragOffset = (int) evt.getY() - dragAnchorY;

          //if the pointer reaches the top half row of the viewport, scroll up
          if (evt.getY() - scrollView.getScrollY() - rowHeight / 2 < 0 &&
              scrollView.getScrollY() > 0) {

            //auto-scroll up
            scrollView.setSmoothScrollingEnabled(true);

            // Scrolling up starts when the pointer is within half a row of the viewport top and
            // the view is not at the top. Only one animator runs at a time; it animates scrollY to
            // 0 for 100 ms per row of distance, so 1200 ms from a scrollY of 600 with 50 pixel
            // rows.
            if (scrollAnimator == null) {
              dragStartScroll = scrollView.getScrollY();
              int startScroll = scrollView.getScrollY();
              scrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", 0);
              scrollAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                  super.onAnimationEnd(animation);
                  // A natural end leaves the drag in progress, so snapDraggedRow commits the move
                  // so far and re-anchors the drag at the new index.
                  scrollAnimator = null;
                  snapDraggedRow();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                  super.onAnimationRepeat(animation);
                }
              });
              autoScrollDown = false;

              //calculate the scroll duration
              int distance = (startScroll);
              scrollAnimator.setDuration((distance / rowHeight) * 100).start();
            }
          }

          //if the pointer reaches the last row of the viewport, scroll down
          else if (evt.getY() > (scrollView.getScrollY() + scrollView.getMeasuredHeight() - rowHeight) &&
              scrollView.getScrollY() < (adapter.getCount() * rowHeight) - scrollView.getMeasuredHeight()) {

            //auto-scroll down
            scrollView.setSmoothScrollingEnabled(true);

            // Scrolling down starts when the pointer enters the last row of the viewport and the
            // maximum scroll, count times rowHeight minus the viewport height, is not yet reached.
            // The duration is again 100 ms per row: 30 rows of 50 from scrollY 200 gives 26 rows,
            // 2600 ms.
            if (scrollAnimator == null) {
              dragStartScroll = scrollView.getScrollY();
              int startScroll = scrollView.getScrollY();
              scrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", (adapter.getCount() * rowHeight) - scrollView.getMeasuredHeight());
              scrollAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                  super.onAnimationEnd(animation);
                  scrollAnimator = null;
                  snapDraggedRow();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                  super.onAnimationRepeat(animation);
                }
              });

              autoScrollDown = true;

              //calculate the scroll duration
              int distance = (adapter.getCount() * rowHeight) - scrollView.getScrollY();
              scrollAnimator.setDuration((distance / rowHeight) * 100).start();
            }
          }

          //cancel animation in progress
          else {
            // Once the pointer is back inside the viewport band, the scroll stops and the move so
            // far is committed.
            if (scrollAnimator != null) {
              scrollAnimator.cancel();
              scrollAnimator = null;

              snapDraggedRow();
            }
          }

          // Triggers onLayout, which moves the dragged row to the new offset and shifts
          // neighbours.
          resizeContent();
        } else if (evt.getAction() == DragEvent.ACTION_DRAG_ENDED) {
          if (scrollAnimator != null) {
            // Cancelling a running Animator also calls onAnimationEnd, whose listener commits the
            // pending offset through snapDraggedRow and resets dragOffset before the drop rounding
            // below.
            scrollAnimator.cancel();
            scrollAnimator = null;
          }

          //snap to row boundary positioning
          int snapped = (dragOffset / rowHeight) * rowHeight;
          // Same half-row rounding as snapDraggedRow, so the drop lands on the slot the neighbour
          // shifting showed.
          if (Math.abs(dragOffset % rowHeight) * 2 > rowHeight) {
            if (dragOffset > 0)
              snapped += rowHeight;
            else
              snapped -= rowHeight;
          }
          dragOffset = snapped;

          //compute the drop row
          int to = dragFromIndex + (dragOffset / rowHeight);
          if (to != dragFromIndex) {

            // Notifications stay off during the move, so the observer does not rebuild between
            // remove and insert.
            adapter.setNotifyOnChange(false);
            ArrayAdapter arrayAdapter = adapter;
            Object item;

            if (to > dragFromIndex) {

              item = arrayAdapter.getItem(dragFromIndex);
              adapter.remove(item);

              // After the removal, a target at or beyond the new count appends instead: count 5
              // moving index 1 to 4 leaves 4 items, so the item is added at the end.
              if (to >= adapter.getCount())
                adapter.add(item);
              else
                adapter.insert(item, to);
            } else {

              // Moving up needs no adjustment, because removing a later item does not change the
              // earlier target index.
              item = arrayAdapter.getItem(dragFromIndex);
              adapter.remove(item);
              adapter.insert(item, to);
            }
            adapter.setNotifyOnChange(true);
          }

          // Resets the drag state and rebuilds the visible rows in the adapter's new order; this
          // rebuild also clears the selection.
          draggedRow = null;
          dragOffset = 0;
          dragAnchorY = 0;
          shiftCount = 0;
          renderRange(firstRow, lastRenderedRow);

          // Hook for subclasses, called after every drop, whether or not the order changed.
          onSortFinished();
        }

        // Accepting only while visible and in sort mode tells the system whether this view wants
        // the rest of the drag's events.
        return root.getVisibility() == View.VISIBLE && sortEnabled;
      }
    });

    // The sort button exists only with a title bar; black marks active sort mode, and the colour
    // is chosen from the state before the toggle.
    if (sortButton != null) {
      sortButton.setOnClickListener(new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View v) {

          if (sortEnabled)
            sortButton.setBackgroundColor(Color.TRANSPARENT);
          else
            sortButton.setBackgroundColor(Color.BLACK);

          toggleSortMode();
        }
      });
    }
  }

  /**
   * Creates views for rows firstVisibleRow up to the current firstRow when scrolling up; the
   * caller then lowers firstRow.
   */
  public void renderAbove(int firstVisibleRow) {

    for (int i = firstVisibleRow; i < firstRow; i++) {
      View oldRow = rowViews[i];
      View view = adapter.createItemView(i, content);
      LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + 2);
      layoutParams.setMargins(0, rowHeight * i, 0, 0);
      setRowSelected(view, selectedRow == i);
      if (sortEnabled)
        addDragHandle(view);

      view.setScrollContainer(false);
      content.addView(view, layoutParams);
      pendingLayoutRows.add(new Integer(i));
      rowViews[i] = view;
      bindRowClick(view);
      if (oldRow != null)
        content.removeViewInLayout(oldRow);
    }
    if (scrollAnimator == null)
      resizeContent();
  }

  /**
   * Only RelativeLayout rows get a handle, a 30 pixel (scaled) square placed 45 scaled pixels in
   * from the scroll view's measured width and centred vertically: with rowHeight 60 its top is 15.
   */
  protected void addDragHandle(View view) {
    if (view instanceof RelativeLayout) {

      ImageView imageView = new ImageView(view.getContext());
      imageView.setBackgroundResource(R.drawable.sort);
      LayoutParams layoutParams = new LayoutParams(ScreenLayout.applyScale(30), ScreenLayout.applyScale(30));
      layoutParams.setMargins(scrollView.getMeasuredWidth() - ScreenLayout.applyScale(45),
          (rowHeight - ScreenLayout.applyScale(30)) / 2, 0, 0);
      imageView.setLayoutParams(layoutParams);
      ((RelativeLayout) view).addView(imageView);
      imageView.setOnTouchListener(dragHandleListener);
    }
  }

  /**
   * Needed because the container never lets rows run their own RelativeLayout layout. Children are
   * placed only by their left and top margins and fixed sizes, and wrap or match sizes stretch to
   * the row's right or bottom edge. Alignment rules are ignored. A child with a wrap width and a
   * left margin of 10 in a 400 wide row spans 10 to 400.
   */
  public void layoutRowChildren(View view, int width, int height) {
    if (view instanceof RelativeLayout) {

      RelativeLayout rowLayout = (RelativeLayout) view;

      for (int i = 0; i < rowLayout.getChildCount(); i++) {

        View child = rowLayout.getChildAt(i);
        LayoutParams params = (LayoutParams) child.getLayoutParams();

        int innerHeight = params.height;
        //if layout parameters is wrap_content, then use outer view bounds
        if (params.height == LayoutParams.WRAP_CONTENT || params.height == LayoutParams.MATCH_PARENT)
          innerHeight = height - params.topMargin;

        int innerWidth = params.width;
        if (params.width == LayoutParams.WRAP_CONTENT || params.width == LayoutParams.MATCH_PARENT)
          innerWidth = width - params.leftMargin;

        child.layout(params.leftMargin, params.topMargin, params.leftMargin + innerWidth, params.topMargin + innerHeight);
      }
    }
  }

  /**
   * Selection is shown only by swapping between these two backgrounds.
   */
  protected void setRowSelected(View view, boolean selected) {
    view.setBackgroundResource(selected ? R.drawable.listselected : R.drawable.listitem);
  }

  /**
   * Defaults to a 13 scaled pixel inset and a title bar.
   */
  public void buildTable(ViewGroup holder, int width, int height) {
    buildTable(holder, width, height, true);
  }

  public void buildTable(ViewGroup holder, int width, int height, boolean addBar) {

    buildTable(holder, ScreenLayout.applyScale(13), ScreenLayout.applyScale(13),
        width, height, addBar);
  }

  /**
   * Build the container and scroll view
   */
  public void buildTable(ViewGroup holder,
                         int left, int top, int width, int height, boolean addBar) {

    // The main holder
    root = new RelativeLayout(holder.getContext());
    // The requested width and height set the root size; left and top set its position, and the
    // right and bottom margins are fixed at 13 scaled pixels.
    LayoutParams layoutParams = new LayoutParams(width, height);
    layoutParams.setMargins(left, top,
        ScreenLayout.applyScale(13),
        ScreenLayout.applyScale(13));
    root.setLayoutParams(layoutParams);
    holder.addView(root);

    root.setBackgroundColor(Color.parseColor("#7090f0"));
    root.setScrollContainer(false);

    // The bar holds the title and five buttons aligned right and spaced by their right margins;
    // edit, delete and save start disabled for subclasses to enable.
    if (addBar) {

      // Title bar
      TextView caption = new TextView(root.getContext());
      caption.setText(title);
      caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(20));
      caption.setTextColor(Color.WHITE);
      LayoutParams captionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      captionParams.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(10), 0, 0);
      caption.setLayoutParams(captionParams);
      root.addView(caption);

      // -- Edit button
      editButton = new IconButton(root.getContext());
      editButton.setBackgroundResource(R.drawable.pencil);
      LayoutParams editBtnLayoutParams = new LayoutParams(ScreenLayout.applyScale(40), ScreenLayout.applyScale(40));
      editBtnLayoutParams.setMargins(0, ScreenLayout.applyScale(3), ScreenLayout.applyScale(3), 0);
      editBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      editButton.setLayoutParams(editBtnLayoutParams);
      editButton.setEnabled(false);
      root.addView(editButton);

      // -- Delete Button
      deleteButton = new IconButton(root.getContext());
      deleteButton.setBackgroundResource(R.drawable.delete);
      LayoutParams deleteBtnLayoutParams = new LayoutParams(ScreenLayout.applyScale(40), ScreenLayout.applyScale(40));
      deleteBtnLayoutParams.setMargins(0, ScreenLayout.applyScale(3), ScreenLayout.applyScale(53), 0);
      deleteBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      deleteButton.setLayoutParams(deleteBtnLayoutParams);
      deleteButton.setEnabled(false);
      root.addView(deleteButton);

      // -- Add Button
      addButton = new IconButton(root.getContext());
      addButton.setBackgroundResource(R.drawable.add);
      LayoutParams addBtnLayoutParams = new LayoutParams(ScreenLayout.applyScale(40), ScreenLayout.applyScale(40));
      addBtnLayoutParams.setMargins(0, ScreenLayout.applyScale(3), ScreenLayout.applyScale(103), 0);
      addBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      addButton.setLayoutParams(addBtnLayoutParams);
      root.addView(addButton);

      // -- Save Button
      saveButton = new IconButton(root.getContext());
      saveButton.setBackgroundResource(R.drawable.save);
      LayoutParams saveBtnLayoutParams = new LayoutParams(ScreenLayout.applyScale(40), ScreenLayout.applyScale(40));
      saveBtnLayoutParams.setMargins(0, ScreenLayout.applyScale(3), ScreenLayout.applyScale(153), 0);
      saveBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      saveButton.setLayoutParams(saveBtnLayoutParams);
      saveButton.setEnabled(false);
      root.addView(saveButton);

      // -- Sort Button
      sortButton = new IconButton(root.getContext());
      sortButton.setImageResource(R.drawable.docsort);
      sortButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
      sortButton.setPadding(0, 0, 0, 0);
      LayoutParams sortBtnLayoutParams = new LayoutParams(ScreenLayout.applyScale(40), ScreenLayout.applyScale(40));
      sortBtnLayoutParams.setMargins(0, ScreenLayout.applyScale(3), ScreenLayout.applyScale(153), 0);
      sortBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      sortButton.setLayoutParams(sortBtnLayoutParams);
      root.addView(sortButton);
    }

    // The scroll view
    scrollHolder = new RelativeLayout(root.getContext());
    scrollHolder.setBackgroundColor(Color.parseColor("#808080"));

    LayoutParams scrollLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // With a bar, the scroll area starts 46 scaled pixels down, below the 40 pixel buttons and
    // their 3 pixel top margin.
    if (addBar)
      scrollLayoutParams.setMargins(0, ScreenLayout.applyScale(46), 0, 0);
    scrollHolder.setLayoutParams(scrollLayoutParams);

    root.addView(scrollHolder);

    // Must come last, because setupViews attaches the scroll view to scrollHolder.
    setupViews();
  }

  /**
   * Hook for the container background; the default is mid grey.
   */
  protected void styleLayoutBackground(RelativeLayout layout) {
    layout.setBackgroundColor(Color.parseColor("#808080"));
  }

  /**
   * The observer synchronizes on content and calls scrollView, so this must follow buildTable.
   * Every change rebuilds rows. An empty adapter clears everything, and the firstRow of 0 it sets
   * then sends control into initRows, which returns early.
   */
  public void setAdapter(final SelectableArrayAdapter adapter) {

    this.adapter = adapter;
    this.adapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {

        synchronized (content) {
          //no rows left, clear everything
          if (adapter.getCount() == 0) {
            content.removeAllViewsInLayout();
            rowViews = new View[0];
            onRowSelected(null);
            resizeContent();
            firstRow = 0;
          }

          //recreate all rows if we're at the top
          if (firstRow == 0) {

            // Scrolls to the top first, because initRows renders the window from row 0.
            scrollView.scrollTo(0, 0);
            initRows();
          }

          //recreate all rows if the view doesn't break the scroll bounds
          else if (adapter.getCount() >= lastRenderedRow) {

            //recreate the rows in view
            renderRange(firstRow, lastRenderedRow);

            // Jumps back to the top after rerendering; the resulting scroll change lets
            // onScrollChanged render the rows above and recycle the rest.
            scrollView.scrollTo(0, 0);
          }

          //if scroll bounds can be broken, force back to top
          else {
            // When the list shrank below the rendered window, the view starts over from the top.
            content.removeAllViewsInLayout();

            scrollView.scrollTo(0, 0);
            rowViews = new View[0];
            firstRow = 0;
            initRows();
          }
        }
      }
    });
  }

  /**
   * Recycles rows before the first
   */
  public void recycleRowsBefore(int first) {
    // Removes views from the current firstRow up to first, keeping the dragged row; the caller
    // then raises firstRow.
    for (int i = firstRow; i < first; i++) {
      View view = rowViews[i];
      if (view != null && view != draggedRow) {
        content.removeViewInLayout(view);
        rowViews[i] = null;
      }
    }
  }

  public RelativeLayout getScrollHolder() {
    return scrollHolder;
  }

  public ImageButton getAddButton() {
    return addButton;
  }

  /**
   * Selects a row from code. Unlike a click, it does not call onRowSelected. Requests for the
   * current row, or for an index beyond the adapter, are ignored.
   */
  public void selectRow(int newRow) {

    if (selectedRow == newRow || selectedRow >= adapter.getCount() ||
        newRow >= adapter.getCount())
      return;

    // Repaints the previous selection as unselected before the new row is drawn highlighted.
    refreshSelectedRow();

    //reset the old selected row
    if (selectedRow >= 0 && selectedRow < rowViews.length) {

      View oldView = rowViews[selectedRow];
      // Queues the old index so that the incremental layout places its replacement view.
      pendingLayoutRows.add(new Integer(selectedRow));
    }

    selectedRow = newRow;
    pendingLayoutRows.add(new Integer(newRow));

    View view = adapter.createItemView(this.selectedRow, content);
    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + 2);
    layoutParams.setMargins(0, selectedRow * rowHeight, 0, 0);
    setRowSelected(view, true);
    view.setOnClickListener(rowClickListener);
    view.setScrollContainer(false);
    content.addView(view, layoutParams);

    rowViews[selectedRow] = view;
    // Positions the queued views, since the new row was added without a layout request.
    resizeContent();
  }

  public IconButton getEditButton() {
    return editButton;
  }

  public IconButton getDeleteButton() {
    return deleteButton;
  }

  public IconButton getSortButton() {
    return sortButton;
  }

  public RelativeLayout getRootLayout() {
    return root;
  }

  public Object getSelectedItem() {
    // Returns null when no row is selected.
    return (selectedRow >= 0) ? adapter.getItem(selectedRow) : null;
  }

  /**
   * get title
   *
   * @return current table title
   */
  public String getTitle() {
    return title;
  }

  public boolean isSortEnabled() {
    return sortEnabled;
  }

  /**
   * Flipping the flag and notifying makes the data set observer rebuild the rows, which adds or
   * drops drag handles and click listeners to match.
   */
  public void toggleSortMode() {
    sortEnabled = !sortEnabled;
    adapter.notifyDataSetChanged();
  }

  /**
   * Called after rows were reordered by drag and drop.
   */
  public void onSortFinished() {
  }

  public void scrollToSelected() {

    // Scrolls only when the selection lies outside the rendered window; the animation is posted so
    // that it runs after pending layout work.
    if (selectedRow < firstRow || //scroll into range
        selectedRow > lastRenderedRow) {

      scrollView.setSmoothScrollingEnabled(true);
      scrollView.post(new Runnable() {

        @Override
        public void run() {
          // Animates over 2000 ms to the selected row's top edge; row 40 with rowHeight 50 scrolls
          // to 2000.
          ObjectAnimator.ofInt(scrollView, "scrollY", (selectedRow * rowHeight)).setDuration(2000).start();
        }
      });
    }
  }

  /**
   * Places the scroll view inside scrollHolder with a 2 pixel inset and always-visible scrollbars;
   * subclasses may attach it differently.
   */
  protected void attachScrollView() {

    scrollView.setBackgroundColor(Color.parseColor("#e0e0e0"));
    LayoutParams scrollLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    scrollLayoutParams.setMargins(2, 2, 2, 2);
    scrollView.setLayoutParams(scrollLayoutParams);
    scrollHolder.addView(scrollView);
    scrollView.setScrollbarFadingEnabled(false);
    scrollView.setScrollContainer(false);
  }

  /**
   * Called when the table is scrolled.
   *
   * @param scrollY the new vertical scroll position in pixels
   */
  public void onScrolled(int scrollY) {

  }
}
