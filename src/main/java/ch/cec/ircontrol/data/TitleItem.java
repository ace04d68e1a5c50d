/*
 * Renders a heading row in the transfer list: white title text on a tab-button background that
 * fills the row. It has no parent, children or references, and its title serves as both its
 * default name and its sort key.
 */
package ch.cec.ircontrol.data;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

public class TitleItem extends TransferItem {

	private String title;
	
	public TitleItem(String title) {
		// A title is always top level, so it is created without a parent node.
		super(null);
		this.title = title;
	}
	
	@Override
	public void addContent(RelativeLayout view) {
		setHeight(view, ScreenLayout.isLargeScreen() ? 60 :80);
		// The inner layout matches the parent so the tab background covers the whole row set by
		// setHeight.
		RelativeLayout rLayout = new RelativeLayout(view.getContext());
		rLayout.setBackgroundResource(R.drawable.tabbutton);
		rLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.addView(rLayout);

		TextView textView = new TextView(view.getContext());
		textView.setText(title);
		// Text size and left margin shrink on large screens to match the shorter 60 height.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 26 : 36));
		textView.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams txLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		txLayoutParams.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 6 : 10), ScreenLayout.applyScale(10), ScreenLayout.applyScale(13), 0);
		textView.setLayoutParams(txLayoutParams);
		rLayout.addView(textView);
	}

	@Override
	public String getDefaultName() {
		return title;
	}
	
	@Override
	public ControlBinding[] getReferences() {
		return new ControlBinding[0];
	}

	@Override
	public String getSortKey() {
		return title;
	}

	@Override
	public TransferItem[] getChildren() {
		return new TransferItem[0];
	}
	
	@Override
	protected int getKind() {
		return 0;
	}

	@Override
	public String getDescription() {
		return "Title";
	}
	
	@Override
	public boolean renameReferences(TransferItem node, String oldValue, String newValue) {
		return false;
	}
	
}
