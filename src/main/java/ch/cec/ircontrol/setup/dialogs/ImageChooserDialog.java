/*
 * Abstract setup dialog that lets the user pick a page template from a list and shows that
 * template's image in a preview box. The constructor sizes the dialog from the portrait flag and
 * the screen class. It also builds the adapter, whose rows show each template's name and
 * orientation. fillContent later creates the list panel, attaches that adapter and lays out a dark
 * preview box whose image is replaced on each selection. Callers fill the list through addItems
 * and read the choice through getSelectedValue, which needs fillContent to have run because picker
 * is created there.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.layouttemplate.LayoutTemplatePage;
import ch.cec.ircontrol.setup.layouttemplate.LayoutTemplatePage.PageTemplate;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;

public abstract class ImageChooserDialog extends SetupDialog
{
	/**
	 * Null until fillContent builds it.
	 */
	private ListPanel picker;
	/**
	 * Created in the constructor, so addItems can be called before fillContent attaches it to
	 * picker.
	 */
	private SelectableArrayAdapter<Object> adapter;
	private ImageView previewView;
	
	/**
	 * True when the screen is narrower than it is tall; fillContent uses it to choose between the
	 * list and preview positions.
	 */
	public static boolean isSmallScreen() {
		return (ScreenLayout.getScreenWidth() < ScreenLayout.getScreenHeight());	
	}

	public ImageChooserDialog(final Activity activity, String title, boolean portrait) {
		// Width is 720 scaled for portrait dialogs, otherwise 900 on large screens or 1175
		// elsewhere. Height is 485 on large screens, otherwise 1000 when ScreenLayout reports
		// portrait or 600; the portrait argument plays no part in the height.
		super(activity, 
			portrait ? ScreenLayout.scaleValue(720) : (ScreenLayout.isLargeScreen() ? ScreenLayout.scaleValue(900) : ScreenLayout.scaleValue(1175)), 
				(ScreenLayout.isLargeScreen() ? ScreenLayout.scaleValue(485) : (ScreenLayout.isPortrait() ? ScreenLayout.scaleValue(1000) : ScreenLayout.scaleValue(600))));
			
		setTitle(title);
		adapter = new SelectableArrayAdapter<Object>(activity, R.layout.listitem) {
			@Override
			public View createItemView(int position, ViewGroup parent) {
				// Every item is cast to PageTemplate, so addItems must receive only PageTemplate
				// objects or row creation throws ClassCastException.
				PageTemplate template = (PageTemplate) getItem(position);
				Context ctx = parent.getContext();
				RelativeLayout layout = new RelativeLayout(ctx);

				// Large screens use a row height of 55 scaled for portrait dialogs and 44
				// otherwise; other screens use 52 in both cases.
				layout.setLayoutParams(ScreenLayout.isLargeScreen() ? new AbsListView.LayoutParams (LayoutParams.MATCH_PARENT, portrait ? ScreenLayout.scaleValue(55) : ScreenLayout.scaleValue(44)) :
								    new AbsListView.LayoutParams (LayoutParams.MATCH_PARENT, portrait ? ScreenLayout.scaleValue(52) : ScreenLayout.scaleValue(52)));
				Context ctx2 = layout.getContext();
				TextView v2 = new TextView(ctx2);
				v2.setText(template.getName());
				v2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
				v2.setTextColor(getSelectedTextColor());
				LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp2.setMargins(ScreenLayout.scaleValue(6), ScreenLayout.scaleValue(3), 0, 0);
				v2.setLayoutParams(lp2);				
				
				layout.addView(v2);
				
				Context ctx3 = layout.getContext();
				TextView v3 = new TextView(ctx3);
				// Any orientation value other than LayoutTemplatePage.PORTRAIT is labelled
				// landscape.
				v3.setText(template.getOrientation() == LayoutTemplatePage.PORTRAIT ? "portrait" : "landscape");
				v3.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 18 : 26));
				v3.setTextColor(getSelectedTextColor());
				LayoutParams lp3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// On large screens in portrait dialogs, the orientation label drops below the name
				// with a top margin of 28. In every other case it stays on the name's line, pushed
				// right by 300 scaled on large landscape dialogs or by 450 otherwise.
				if (portrait)
					if (ScreenLayout.isLargeScreen())
						lp3.setMargins(ScreenLayout.scaleValue(6), ScreenLayout.scaleValue(28), 0, 0);
					else
						lp3.setMargins(ScreenLayout.scaleValue(450), ScreenLayout.scaleValue(3), 0, 0);
				else
					if (ScreenLayout.isLargeScreen())
						lp3.setMargins(ScreenLayout.scaleValue(300), ScreenLayout.scaleValue(3), 0, 0);
					else
						lp3.setMargins(ScreenLayout.scaleValue(450), ScreenLayout.scaleValue(3), 0, 0);
				
				v3.setLayoutParams(lp3);				
				layout.addView(v3);
				
				return layout;
			}						
		};
	}
	
	@Override
	public void fillContent(RelativeLayout content, Object param) {	
		content.setBackgroundColor(Color.BLACK);
		// OK is enabled only while an item is selected. The preview changes only when the image
		// file decodes, so an unreadable or missing file leaves the previous image showing.
		picker = new ListPanel("") { 
			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				getOk().setEnabled(item != null);
				PageTemplate template = (PageTemplate) item;
				if (template != null) {					
					// The template's image path is appended as-is to the files directory path,
					// with no separator inserted between them.
					Bitmap bimg = BitmapFactory.decodeFile(IRControlApplication.getInstance().getFilesDirPath() + template.getImagePath());
					if (bimg != null)
						previewView.setImageBitmap(bimg);
				}
			}
		};
		
		// The list width sets where the preview can start: 280 scaled on large portrait screens
		// and 422 or 600 side by side. The small portrait case offsets the list by 470 scaled
		// instead.
		if (isSmallScreen()) {
			if (!ScreenLayout.isLargeScreen())
				picker.build(content, 0, ScreenLayout.scaleValue(470), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
			else
				picker.build(content, 0, 0, ScreenLayout.scaleValue(280), LayoutParams.MATCH_PARENT, false);
		} else
			picker.build(content, 0, 0, ScreenLayout.isLargeScreen() ? ScreenLayout.scaleValue(422) : ScreenLayout.scaleValue(600), LayoutParams.MATCH_PARENT, false);

		// Items given to addItems before this call are already held by the adapter and appear in
		// the list.
		picker.setDataAdapter(adapter);
		
		RelativeLayout layout = new RelativeLayout(content.getContext());
		layout.setBackgroundColor(Color.DKGRAY);
		// Large screens get a fixed 465 by 465 square; other screens stretch the box across the
		// width at the same height.
		LayoutParams lpw = (ScreenLayout.isLargeScreen() ? new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(465), ScreenLayout.scaleValue(465)) :
					new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.scaleValue(465)));

		// The left margins clear the list by 13 scaled: 280+13 gives 293, and 422+13 gives 435.
		// The small portrait case keeps a plain 13 margin because the list is offset vertically
		// instead.
		if (isSmallScreen())
			if (!ScreenLayout.isLargeScreen())
				lpw.setMargins(ScreenLayout.scaleValue(13), ScreenLayout.scaleValue(13), ScreenLayout.scaleValue(13), ScreenLayout.scaleValue(13));
			else
				lpw.setMargins(ScreenLayout.scaleValue(293), ScreenLayout.scaleValue(13), ScreenLayout.scaleValue(13), ScreenLayout.scaleValue(13));
		else
			lpw.setMargins(ScreenLayout.isLargeScreen() ? ScreenLayout.scaleValue(435) : ScreenLayout.scaleValue(610), ScreenLayout.scaleValue(13), ScreenLayout.scaleValue(13), ScreenLayout.scaleValue(13));
		
		layout.setLayoutParams(lpw);
		content.addView(layout);
		
		// Placeholder text centred in the box, visible until a decoded image covers it.
		TextView t = new TextView(content.getContext());
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 24 : 36));
		t.setTextColor(NamedColors.defaultColor);
		t.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        LayoutParams lpt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpt.addRule(RelativeLayout.CENTER_VERTICAL);
        t.setLayoutParams(lpt);
        t.setText("Preview");
        layout.addView(t);
        
        // Added after the label, so a set bitmap draws over the "Preview" text.
        previewView = new ImageView(content.getContext());
        LayoutParams lpimg = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        previewView.setLayoutParams(lpimg);
        layout.addView(previewView);
	}
	
	public void addItems(Object [] items) {
		adapter.addAll(items);
	}
	
	/**
	 * Delegates to picker, so this is valid only after fillContent has run.
	 */
	public Object getSelectedValue() {
		return picker.getSelectedItem();
	}
}
