/*
 * Adds layout helpers to the setup screens' list panel. They work on the inherited fields buttons,
 * listView and container, so they only make sense after build has run. createDefault builds the
 * panel with its header buttons. resetButtons repacks the visible header buttons from the right
 * edge. resetListTopMargin moves the list area below the lowest header view.
 */
package ch.cec.ircontrol.setup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.widget.ScreenLayout;

/**
 * The list panel the setup screens create: a SelectableListPanel that can be used as it is, with
 * the header buttons laid out again after some are hidden or added.
 */
public class ListPanel extends SelectableListPanel {

    public ListPanel(String title) {
        super(title);
    }

    public ListPanel(String title, ScreenLayout scale) {
        super(title, scale);
    }

    /**
     * Builds the panel with its header buttons at the given place and size.
     */
    public void createDefault(ViewGroup parent, int left, int top, int width, int height) {
        build(parent, left, top, width, height, true);
    }

    /**
     * Lays the visible header buttons out in a row from the right edge, in the order they were
     * added, with the same 66/67 unit step build uses (right margins 3, 69, 136, 203, ...).
     */
    public void resetButtons() {
        resetButtons(0);
    }

    /**
     * As resetButtons, with the whole row moved left by rightOffset pixels.
     */
    public void resetButtons(int rightOffset) {
        int index = 0;
        // Hidden buttons take no slot, so the remaining ones close up towards the right edge.
        for (IconButton button : buttons) {
            if (button.getVisibility() != View.VISIBLE) {
                continue;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
            // index * 200 / 3 is computed as a whole rather than as index times 66, so the steps
            // do not drift: index 3 gives exactly 203 units; toPixels then converts the units to
            // pixels.
            params.rightMargin = rightOffset + toPixels(3 + index * 200 / 3);
            button.setLayoutParams(params);
            index++;
        }
    }

    /**
     * Puts the list right below the header: below the title and the tallest header button.
     */
    public void resetListTopMargin() {
        // listView sits inside its own area view, and that parent is what gets moved and hidden.
        View listArea = (View) listView.getParent();
        int headerBottom = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // The list area and GONE views are not counted; INVISIBLE ones are, since they keep
            // their space.
            if (child == listArea || child.getVisibility() == View.GONE) {
                continue;
            }
            child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A fixed layout height wins over the measured one; for example, topMargin 6 with
            // height 40 puts that child's bottom at 46.
            int height = lp.height > 0 ? lp.height : child.getMeasuredHeight();
            int top = lp instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) lp).topMargin : 0;
            headerBottom = Math.max(headerBottom, top + height);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listArea.getLayoutParams();
        // The list starts 3 vertical units below the lowest header view.
        params.topMargin = headerBottom + toPixelsVertical(3);
        listArea.setLayoutParams(params);
    }

    /**
     * INVISIBLE keeps the list area's space, so the header layout does not shift.
     */
    public void setListVisible(boolean visible) {
        ((View) listView.getParent()).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public ListView getListView() {
        return listView;
    }
}
