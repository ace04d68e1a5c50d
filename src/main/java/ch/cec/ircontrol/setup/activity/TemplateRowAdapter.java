/*
 * Builds one row view for each layout item of the template in the control-matching list. A row
 * shows the control's type name and widget id, then one line for each IR action. Each line holds
 * the action's command, the bound command key and a button to pick an existing command. When the
 * target device is online, a second button learns a new command. Rows with bindings also get a
 * check box that writes to the item and is registered in the step's commandCheckBoxes.
 */
package ch.cec.ircontrol.setup.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.layouttemplate.LayoutTemplatePage;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;

class TemplateRowAdapter extends SelectableArrayAdapter<LayoutTemplatePage.LayoutItem> {
	final LayoutTemplateStep step;
	
	TemplateRowAdapter(LayoutTemplateStep step, Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		
		this.step = step;
	}

	@Override
	public View createItemView(int position, ViewGroup parent) {
		// Large screens use 20 for text and 35 for the square buttons and check box; other screens
		// use 30 and 50.
		int fontSize = ScreenLayout.isLargeScreen() ? 20 : 30;
		
		int iconMargin = ScreenLayout.isLargeScreen() ? 35 : 50;
		
		final LayoutTemplatePage.LayoutItem item = getItem(position);
		
		final RelativeLayout layout = new RelativeLayout(parent.getContext());
		
		TextView childView = new TextView(layout.getContext());
		childView.setText(item.getControl().getTypeName());
		childView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
		childView.setTextColor(getSelectedTextColor());
		
		LayoutParams childLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		childLp.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(3), 0, 0);
		childView.setLayoutParams(childLp);
		layout.addView(childView);
		
		childView = new TextView(layout.getContext());
		childView.setText(item.getControl().getWidgetId());
		childView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
		// A long widget id is cut at its start, so its end stays visible on a single line.
		childView.setEllipsize(TextUtils.TruncateAt.START);
		childView.setMaxLines(1);
		childView.setTextColor(getSelectedTextColor());
		
	    // On large screens (y 30) and small landscape (y 38), the widget id sits under the type
	    // name. On small portrait it sits beside the name in a column 240 wide at x 250.
	    if (ScreenLayout.isLargeScreen()) {
			childLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	childLp.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(30), 0, 0);
	    } else {
	    	if (ScreenLayout.isPortrait()) {
	    		childLp = new LayoutParams(ScreenLayout.applyScale(240), LayoutParams.WRAP_CONTENT);
	    		childLp.setMargins(ScreenLayout.applyScale(250), ScreenLayout.applyScale(3), 0, 0);
	    	} else {
	    		childLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    		childLp.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(38), 0, 0);
	    	}
	    }
		childView.setLayoutParams(childLp);
		layout.addView(childView);
		
		// y is the top offset of the current action line and grows with each IR action.
		int y = ScreenLayout.applyScale(3);
		
		Action[] actions = item.getControl().getActionArray();
		// commands is indexed by IR action order, because index counts only IrActions. For actions
		// [IrAction, other, IrAction], the second IR action reads commands[1]. commands needs an
		// entry for every IR action.
		Command[] commands = item.getBindings();
		
		int index = 0;
		for (Action action : actions) {
			if (action instanceof IrAction) {
				//create second text-view
				TextView secondView = new TextView(layout.getContext());
				IrAction ir = (IrAction)action;
				secondView.setText(ir.getCommand());
				secondView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
				secondView.setTextColor(getSelectedTextColor());
				
				LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				
				// The action column is at x 200 on large screens and x 330 on small landscape.
				// Small portrait places it under the name at x 6, 35 units lower.
				if (ScreenLayout.isLargeScreen()) {
					lp2.setMargins(ScreenLayout.applyScale(200), y, 0, 0);
				} else {
					if (ScreenLayout.isPortrait()) {
						lp2.setMargins(ScreenLayout.applyScale(6), y + ScreenLayout.applyScale(35), 0, 0);
					} else {
						lp2.setMargins(ScreenLayout.applyScale(330), y, 0, 0);
					}
				}
				
				secondView.setLayoutParams(lp2);
				
				layout.addView(secondView);
				
				//create item of selected command
				
				TextView selectedCommandView = new TextView(layout.getContext());
				// A null entry means the action has no binding yet, so the command cell stays
				// empty.
				if (commands[index] != null) {
					selectedCommandView.setText(commands[index].getKey());
				}
				selectedCommandView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
				selectedCommandView.setTextColor(getSelectedTextColor());
				
				lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				if (ScreenLayout.isLargeScreen()) {
					lp2.setMargins(ScreenLayout.applyScale(350), y, 0, 0);
				} else {
					if (ScreenLayout.isPortrait()) {
						lp2.setMargins(ScreenLayout.applyScale(250), y + ScreenLayout.applyScale(35), 0, 0);
					} else {
						lp2.setMargins(ScreenLayout.applyScale(600), y, 0, 0);
					}
				}
				
				selectedCommandView.setLayoutParams(lp2);
				
				layout.addView(selectedCommandView);

				//add small image button for search command dialog
				ShiftImageButton imgButton = new ShiftImageButton(layout.getContext());
				imgButton.setImageResource(R.drawable.lupe);
				lp2 = new LayoutParams(ScreenLayout.applyScale(iconMargin), ScreenLayout.applyScale(iconMargin));
				
				// The search button sits at 500 scaled units, or at 880 on small landscape, where
				// the columns are wider.
				int buttonX = 500;
				if (!ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait()) {
					buttonX = 880;
				}
				
				lp2.setMargins(ScreenLayout.applyScale(buttonX), y, 0, 0);
				imgButton.setLayoutParams(lp2);
				
				layout.addView(imgButton);
				
				// The same bound command, which may be null, goes to both listeners so either one
				// can update it.
				final Command command = commands[index];
				
				imgButton.setOnClickListener(new CommandSearchClickListener(this, selectedCommandView, command, (IrAction)action, item));
				
				// The learn button is offered only when the target device is online.
				if (step.getLayoutTemplate().getTargetDevice().isOnline()) {
					imgButton = new ShiftImageButton(layout.getContext());
					imgButton.setImageResource(R.drawable.add);
					lp2 = new LayoutParams(ScreenLayout.applyScale(iconMargin), ScreenLayout.applyScale(iconMargin));
					lp2.setMargins(ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(560) : (ScreenLayout.applyScale(ScreenLayout.isPortrait() ? 580 : 960)), y, 0, 0);
					imgButton.setLayoutParams(lp2);
					
					layout.addView(imgButton);
					
					imgButton.setOnClickListener(new AddCommandClickListener(this, (IrAction)action, selectedCommandView, command, item));
				}
				
				// The next action line starts 50 (large) or 60 scaled units lower.
				y += ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 50 : 60);
				
				index++;
			}
		}
		
		// The check box shows and edits whether the item is bound. After a binding, the dialogs
		// also tick it through the map entry made here.
		if (item.hasBindings()) {
			CheckBox commandBox = new CheckBox(layout.getContext());
			commandBox.makeDark();
			commandBox.setChecked(item.isBound());
			
			commandBox.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					item.setBound((((CheckBox)v).isChecked()));
				}
			});
			
			LayoutParams lp2 = new LayoutParams(ScreenLayout.applyScale(iconMargin), ScreenLayout.applyScale(iconMargin));
			if (ScreenLayout.isLargeScreen()) {
				lp2.setMargins(ScreenLayout.applyScale(620), ScreenLayout.applyScale(3), 0, 0);
			} else {
				lp2.setMargins(ScreenLayout.applyScale(ScreenLayout.isPortrait() ? 660 : 1040), ScreenLayout.applyScale(3), 0, 0);
			}
			
			commandBox.setLayoutParams(lp2);
			
			layout.addView(commandBox);
			
			step.commandCheckBoxes.put(item, commandBox);
		}
		
		// Row height is one base height plus one more for each extra action, counting all actions,
		// not only IR ones. For example, three actions on a large screen give applyScale(58) plus
		// 2 × applyScale(58).
		int height = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 58 : 80);
		
		if (actions.length > 1) {
			height += (actions.length - 1) * ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 58 : 80);
		}
		
		layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
		return layout;
	}
}
