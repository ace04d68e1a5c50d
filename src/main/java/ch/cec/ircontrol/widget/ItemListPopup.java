/*
 * Shows the entries of a waste-bin list in a PopupWindow sized to a parent composite widget. Each
 * entry becomes a row cloned from the parent's "TVContext" child. The constructor builds a padded
 * root with a scroll view, installs a touch interceptor that closes the popup on a press outside
 * its bounds, then calls rebuildItems and relayoutItems. rebuildItems sorts the entries by id,
 * builds one row per entry through PageBuilder from the template's XML, and wires each row's
 * delete button. A delete removes the row from itemViews and the view tree and removes the entry
 * from the waste list. It then calls relayoutItems, which positions rows by their index in
 * itemViews.
 */
package ch.cec.ircontrol.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.PageType;

public class ItemListPopup extends PopupWindow {

    /**
     * Supplies the entries shown and receives removals when a delete button is pressed.
     */
    private DividerItem.WasteEntries wasteEntries;
    /**
     * List order is display order; relayoutItems uses each row's index as its vertical slot.
     */
    private ArrayList<ItemView> itemViews = new ArrayList<ItemView>();
    private ArrayList<ImageButton> deleteButtons = new ArrayList<ImageButton>();
    /**
     * The template row; rows are built from its XML node and laid out with its width, height and
     * x, so the parent must contain a CompositeWidget named "TVContext".
     */
    private CompositeWidget tvContext;
    /**
     * Sits inside the scroll view and holds every row as a direct child.
     */
    private RelativeLayout contentLayout;
    private Loader dataSource;
    private ScreenLayout screen;

    public ItemListPopup(ScreenLayout screen, Loader dataSource, CompositeWidget parent, DividerItem.WasteEntries wasteEntries) {
        super(parent.getView().getContext());

        this.screen = screen;
        this.dataSource = dataSource;
        this.wasteEntries = wasteEntries;

        Widget tv = parent.findChild("TVContext");
        if (tv instanceof CompositeWidget) {
            tvContext = (CompositeWidget) tv;
            // The template is made visible here.
            tvContext.setVisible(true);
        }

        final RelativeLayout root = new RelativeLayout(parent.getView().getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(parent.getWidth(), parent.getHeight());
        // Top and bottom padding of 13 units, scaled by scalePercent, keeps rows off the popup's
        // edges.
        root.setPadding(0, scalePercent(13), 0, scalePercent(13));
        root.setLayoutParams(params);
        root.setBackgroundColor(parent.parseColor(parent.getBgColor()));
        setContentView(root);
        setFocusable(true);
        setOutsideTouchable(false);

        ScrollView scrollView = new ScrollView(root.getContext());
        scrollView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        root.addView(scrollView);

        contentLayout = new RelativeLayout(root.getContext());
        scrollView.addView(contentLayout);
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int)event.getX();
                int y = (int)event.getY();
                // Only a press outside the popup's width and height closes it; every other event
                // is passed on to the root and consumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN &&
                        ((x < 0) || (x >= getWidth()) ||
                        (y < 0) || (y >= getHeight()))) {
                    // Click on surroundings - close the picker
                    root.playSoundEffect(SoundEffectConstants.CLICK);
                    dismiss();
                    return true;
                }
                root.dispatchTouchEvent(event);
                return true;
            }
         });
        rebuildItems();
        relayoutItems();
    }

    /**
     * Linear search by entry id; returns null when no row holds that id.
     */
    private ItemView findItemView(Integer id) {
        for (ItemView itemView : itemViews) {
            if (itemView.getItemId().equals(id)) {
                return itemView;
            }
        }
        return null;
    }

    /**
     * A row whose contents PageBuilder builds from the template XML; it expects image buttons
     * named "TVItem" and "DeleteButton" among the built widgets.
     */
    private class ItemView extends RelativeLayout  {

        private DirectoryEntry item;
        private ImageButtonWidget tvItem;
        private ImageButtonWidget deleteButton;

        public ImageButtonWidget getDeleteButton() {
            return deleteButton;
        }

        public ItemView(Context context, ScreenLayout screen, Loader dataSource) {
            super(context);
            tvContext.clearTouch(this);
            PageBuilder pageBuilder = new PageBuilder(screen, dataSource);
            pageBuilder.buildPageNode(tvContext.getXmlNode(), this, PageType.ELEMENT);
            Widget child = pageBuilder.findWidget("TVItem");
            if (child instanceof ImageButtonWidget) {
                tvItem = (ImageButtonWidget) child;
            }
            child = pageBuilder.findWidget("DeleteButton");
            if (child instanceof ImageButtonWidget) {
                deleteButton = (ImageButtonWidget) child;
            }
        }

        /**
         * The delete button's view id is set to the entry id, which is how the click handler maps
         * a pressed button back to its row and entry; both named widgets must have been found.
         */
        public void bind(DirectoryEntry item) {
            this.item = item;
            tvItem.setBitmap(item.getBitmap());
            deleteButton.getView().setId(item.getId());
        }

        public Integer getItemId() {
            return item.getId();
        }

        /**
         * Two rows are equal when their entry ids match, which is what ArrayList.remove relies on
         * in the delete handler.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ItemView) {
                return ((ItemView)obj).getItemId().equals(getItemId());
            }
            return super.equals(obj);
        }
    }

    public int scaleSize(int sz) {
        return screen.scaleSize(sz);
    }

    /**
     * Rows are appended to the existing lists and layout; entries are copied first so sorting
     * leaves the waste list's own order untouched.
     */
    public void rebuildItems() {
        ArrayList<DirectoryEntry> fi = new ArrayList<>();
        fi.addAll(wasteEntries.getEntries());
        // Sort by Id
        Collections.sort(fi, new Comparator<DirectoryEntry>() {
            @Override
            public int compare(DirectoryEntry lhs, DirectoryEntry rhs) {
                // Ascending by Integer id, so entries 9, 2, 5 appear as 2, 5, 9.
                return lhs.getId().compareTo(rhs.getId());
            }
        });
        for (DirectoryEntry item : fi) {
            ItemView itemView = new ItemView(getContentView().getContext(), screen, dataSource);
            itemView.bind(item);
            contentLayout.addView(itemView);
            itemViews.add(itemView);
            ImageButton button = (ImageButton)itemView.getDeleteButton().getView();
            deleteButtons.add(button);
            button.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The button id is the entry id: pressing the button of entry 5 finds row 5,
                    // removes it and entry 5, and relayout moves entry 9 up into slot 1.
                    ImageButton button = (ImageButton) v;
                    ItemView itemView = findItemView(button.getId());
                    itemViews.remove(itemView);
                    contentLayout.removeView(itemView);
                    deleteButtons.remove(button);
                    contentLayout.removeView(button);
                    wasteEntries.removeEntry(button.getId());
                    relayoutItems();
                }
            });
        }
    }

    public int scalePercent(int sz) {
        return screen.scalePercent(sz);
    }

    /**
     * Every row gets the template's scaled size, the template's x as left margin, and a top margin
     * of scalePercent(height + 10) times its index. With a template height of 20, row i starts at
     * scalePercent(30) * i, so there is a gap of about 10 scaled units below each row.
     */
    public void relayoutItems() {
        for (int i = 0; i < itemViews.size(); ++i) {
            int width = tvContext.getWidth();
            int height = tvContext.getHeight();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaleSize(width), scalePercent(height));
            params.setMargins(scaleSize(tvContext.getX()), scalePercent(height + 10) * i, 0, 0);
            itemViews.get(i).setLayoutParams(params);
        }
    }
}
