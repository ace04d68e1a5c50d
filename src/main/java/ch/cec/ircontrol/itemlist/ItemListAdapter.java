/*
 * Builds the row view for each action editor in a list: a fixed-height RelativeLayout with an icon
 * and four single-line, end-ellipsized text fields in two rows and two columns. The top row shows
 * the action's display name and its trigger. The second row shows the editor's labels 0 and 1.
 * Every position, width and text size starts in base units and goes through ScreenLayout, and
 * large screens use a smaller set of columns, text size and row height.
 */
package ch.cec.ircontrol.itemlist;

import android.content.Context;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.DeviceSelection;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

public class ItemListAdapter extends SelectableArrayAdapter<ActionEditor> {

	public ItemListAdapter( Context context ) {
		super(context, R.layout.listitem);
	}


	@Override
	public View createItemView( int position, ViewGroup parent ) {
		ActionEditor item = getItem(position);
		Action action = item.getModel();
		RelativeLayout rl = new RelativeLayout(parent.getContext());
        // Row height is 85 base units, or 65 on large screens, before scaling. The params are
        // AbsListView.LayoutParams because the row is placed directly into a list view.
        rl.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 
        		ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 65 : 85)));
        // col1 is the left edge of the right-hand column, col2 the left edge of the left-hand
        // column (past the icon), col3 the top offset of the second row, and ts the unscaled text
        // size. Example on a normal screen: the name starts at x=80 and is 410 wide, the trigger
        // starts at x=430, and the command line sits at y=40 and is 430-80-20 = 330 wide.
        int col1 = 430; // calculate colum layout
        int col2 = 80;
        int col3 = 40;
        int ts = 30;
        if (ScreenLayout.isLargeScreen()) {
          col1 = 360;
          col2 = 64;
          col3 = 30;
          ts = 20;
        }
        // The icon sits 6 units from the left and 6 (large) or 10 units from the top. Those
        // offsets are scaled, while the final argument, 50 or 65, is passed without scaleValue.
        addImage(rl, item.getIconResource(), ScreenLayout.scaleValue(6),
        		ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 6 : 10),
        		ScreenLayout.isLargeScreen() ? 50 : 65 );
        
        // Name of the command
        // ===================
        TextView t1 = new TextView(rl.getContext());
        t1.setText(action.getDisplayName());
        t1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ts));
        t1.setTextColor(NamedColors.defaultColor);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(col1-20),
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(ScreenLayout.scaleValue(col2), ScreenLayout.scaleValue(3),
        		ScreenLayout.scaleValue(6), 0);
        t1.setLayoutParams(lp);
        t1.setLines(1);
        t1.setEllipsize(TruncateAt.END);
        rl.addView(t1);
      
        // Trigger
        // =======
        TextView t2 = new TextView(rl.getContext());
        t2.setText(action.getTrigger());
        t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ts));
        t2.setTextColor(NamedColors.defaultColor);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(col1-20),
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(ScreenLayout.scaleValue(col1), ScreenLayout.scaleValue(3),
        		ScreenLayout.scaleValue(6), 0);
        t2.setLayoutParams(lp2);
        t2.setLines(1);
        t2.setEllipsize(TruncateAt.END);
        rl.addView(t2);
        
        // Command
        // =======
        TextView t3 = new TextView(rl.getContext());
        // A non-empty label 0 always wins. Otherwise a DeviceSelection editor with no device shows
        // a warning text, and any other editor leaves the field empty.
        if( !StringUtils.isEmpty(item.getLabel(0)))
          t3.setText(item.getLabel(0));
        else if( item instanceof DeviceSelection && ((DeviceSelection)item).getDevice() == null )
          t3.setText("!! Invalid Target !!");
        t3.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ts));
        t3.setTextColor(NamedColors.defaultColor);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(col1-col2-20),
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp3.setMargins(ScreenLayout.scaleValue(col2), ScreenLayout.scaleValue(col3),
        		ScreenLayout.scaleValue(6), 0);
        t3.setLayoutParams(lp3);
        t3.setLines(1);
        t3.setEllipsize(TruncateAt.END);
        rl.addView(t3);
        
        // Label
        // =====
        TextView t4 = new TextView(rl.getContext());
        // Label 1 is set as returned, and a null label shows as empty text.
        t4.setText(item.getLabel(1));
        t4.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ts));
        t4.setTextColor(NamedColors.defaultColor);
        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(col1-20),
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp4.setMargins(ScreenLayout.scaleValue(col1), ScreenLayout.scaleValue(col3),
        		ScreenLayout.scaleValue(6), 0);
        t4.setLayoutParams(lp4);
        t4.setLines(1);
        t4.setEllipsize(TruncateAt.END);
        rl.addView(t4);
        
        // A new row is built on every call, and nothing is reused between positions.
        return rl;
	}
	
}
