/*
 * Base for setup pages that draw their own tab-style header bar inside a DataActivity. A page gets
 * its activity through setActivity. It then places plain and toggle tabs left to right in the
 * activity's grid layout, and a running horizontal offset decides where each next tab goes. Ok and
 * Cancel are pinned to the right edge, and a disabled spacer fills the gap between them and the
 * tabs. An optional bottom bar holds Back and Continue, validity callbacks enable Continue and Ok,
 * and empty hooks such as onOk, onCancelled and onToggleSelected let subclasses react to clicks.
 */
package ch.cec.ircontrol.setup.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.editor.TabButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.ViewAnimator;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftToggleButton;

import java.util.ArrayList;

public abstract class SetupPageBase	implements ButtonBuilder, ValidityListener {
	
	
	/**
	 * Plain tabs added by addButton, kept so clearButtons can take them off the grid layout again.
	 */
	private ArrayList<Button> buttons = new ArrayList<Button>();
	/**
	 * Toggle tabs in the order they were added; selectedIndex indexes into this list, and
	 * selectToggle walks it so only one stays checked.
	 */
	private ArrayList<ToggleButton> toggleButtons = new ArrayList<ToggleButton>();
	private TabButton backButton;
	/**
	 * Left edge, in pixels, for the next tab. Each addButton or addToggleButton places its view at
	 * this margin and then adds its own width, so tabs sit edge to edge; clearButtons and
	 * clearToggles set it back to 0.
	 */
	private int tabOffset;
	private TabButton continueButton;
	/**
	 * Guards showNavigationBar so the bottom bar is built only once; reset clears it, and hideBar
	 * and showBar do nothing while it is false.
	 */
	private boolean navigationShown = false;
	private RelativeLayout navigationBar;
	private TabButton okButton;
	private DataActivity activity;
	private DataActivity.Transition transition;
	private Repository model;
	private Point screenSize;
	/**
	 * Disabled filler in the header between the last tab and the right-hand buttons; each
	 * addCancelButton or addOkButton call creates a new one and replaces this reference.
	 */
	private Button spacerButton;
	private TabButton cancelButton;
	/**
	 * Index into toggleButtons of the selected toggle; it starts at 0, so getSelectedToggle
	 * returns the first toggle before any selection is made.
	 */
	private int selectedIndex;
		
		
	
	/**
	 * Builds the bottom bar inside the content layout, with Back on the left, Continue aligned
	 * right and a disabled filler between them. Sizes differ between large and other screens, and
	 * pixel values pass through ScreenLayout.applyScale.
	 */
	private void addNavigationBar(){
		
		int screenHeight = ScreenLayout.getScreenHeight();
		
		// Gap kept above the bottom edge; the first estimate below uses it twice, while the
		// correction after layout uses it once.
		int margin = ScreenLayout.isLargeScreen()? 70 : 90;
		
		int height = activity.getHeaderHeight();
		
		RelativeLayout border= activity.getContentLayout();
		
		navigationBar = new RelativeLayout(border.getContext());
		
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
		// First placement comes from the screen height, because the content layout has not been
		// measured yet. Example at scale 1 on a large screen with screen height 1200 and header
		// height 60: top margin = 1200 - (60 + 2 × 70) = 1000.
		lay.setMargins(0,
				screenHeight-
				(ScreenLayout.applyScale(height + 2 *margin)),0,0);
		navigationBar.setLayoutParams(lay);
		border.addView(navigationBar);
		
		
		// The real content height is only known after layout, so a one-shot global layout listener
		// moves the bar once that height exists.
		ViewTreeObserver vto = navigationBar.getRootView().getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
	
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first so it runs once; otherwise it would run
					// again on every later layout pass.
					navigationBar.getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

					int height = getActivity().getContentLayout().getHeight();
					LayoutParams lay = (LayoutParams) navigationBar.getLayoutParams();

					// Example at scale 1 on a large screen with content height 1100: top margin =
					// 1100 - 70 = 1030.
					lay.topMargin = height - ScreenLayout.applyScale(
							ScreenLayout.isLargeScreen()? 70 : 90);
					navigationBar.setLayoutParams(lay);
					
				}
			});
		
		
		// Back and Continue are wider on non-large screens (250 against 170 before scaling) and
		// use text size 30 against 20.
		int buttonWidth = ScreenLayout.applyScale(170);
		int textSize = 20;
		if (!ScreenLayout.isLargeScreen()){
			buttonWidth = ScreenLayout.applyScale(250);
			textSize = 30;
		}
		
		backButton = new TabButton(navigationBar.getContext());
		backButton.setText("Back");
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenLayout.textSize(textSize));
		
		backButton.setCompoundDrawablePadding(
				ScreenLayout.applyScale(
				ScreenLayout.isLargeScreen()? 25 : 32));
		backButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
		backButton.setPadding(0, 0,  ScreenLayout.applyScale(
				ScreenLayout.isLargeScreen()? 15 : 30), 0);
		backButton.setButtonBarStyle(true);
		
		// Back arrow drawn left of the text; the bounds are scaled and larger on non-large
		// screens.
		Drawable image = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.go_previous);
		
		if (ScreenLayout.isLargeScreen())
			image.setBounds(
					ScreenLayout.applyScale(15),
					ScreenLayout.applyScale(0),
					ScreenLayout.applyScale(60),
					ScreenLayout.applyScale(45));
		else
			image.setBounds(
					ScreenLayout.applyScale(15),
					ScreenLayout.applyScale(0),
					ScreenLayout.applyScale(75),
					ScreenLayout.applyScale(60));

		backButton.setCompoundDrawables(image, null, null, null);
		// A null transformation method drops any transformation the theme applies, such as
		// all-caps, so the label shows as written.
		backButton.setTransformationMethod(null);
		
		backButton.setTextColor(Color.WHITE);
		
		
				
		LayoutParams params = new RelativeLayout.LayoutParams(
				buttonWidth,
				height);
		params.setMargins(ScreenLayout.applyScale(0),
				ScreenLayout.applyScale(0), 0, 0);
		
		backButton.setLayoutParams(params);
		navigationBar.addView(backButton);
		
		
		// a disabled filler between the back and the continue button
		
		Button b = new Button(navigationBar.getContext());
		b.setBackgroundResource(R.drawable.tabbutton);
		
		LayoutParams par = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				height);
		// Margins of one button width on each side leave room for Back at the left and Continue at
		// the right, so the filler covers exactly the gap between them.
		par.setMargins(buttonWidth, ScreenLayout.applyScale(0), buttonWidth, 0);
		par.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		b.setLayoutParams(par);		
		
		b.setEnabled(false);
		navigationBar.addView(b);
		

		continueButton = new TabButton(navigationBar.getContext());
		continueButton.setText("Continue");
		continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenLayout.textSize(textSize));
		
		continueButton.setCompoundDrawablePadding(
				ScreenLayout.applyScale(
				ScreenLayout.isLargeScreen()? 25 : 32));
		
		continueButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
		continueButton.setPadding(ScreenLayout.applyScale(
				ScreenLayout.isLargeScreen() ? 15 : 30), 0,  0,0);
		continueButton.setButtonBarStyle(true);
		// This must come after continueButton is created above, because setContinueButton writes
		// its text and right-side icon into that field.
		setContinueButton("Continue", R.drawable.go_next);
		continueButton.setTransformationMethod(null);
		
		continueButton.setTextColor(Color.WHITE);
		
		
		params = new RelativeLayout.LayoutParams(buttonWidth, height);
		params.setMargins(ScreenLayout.applyScale(0),
				ScreenLayout.applyScale(0), 0, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		continueButton.setLayoutParams(params);
		navigationBar.addView(continueButton);
				
		
		ViewAnimator.fadeIn(getNavigationBar(),1000);
	}
	
	/**
	 * Takes the bar off the content layout and drops the reference, so a later showNavigationBar
	 * after reset builds a fresh bar.
	 */
	private void removeNavigationBar(){
		if (navigationBar != null){
			RelativeLayout border = activity.getContentLayout();
			border.removeView(navigationBar);
			navigationBar = null;
		}
	}
	
	
	/**
	 * Keeps the spacer starting where the tabs end by setting its left margin to tabOffset.
	 * addButton calls this after each new tab, and it does nothing until addCancelButton or
	 * addOkButton has created a spacer.
	 */
	public void alignSpacer() {
		if (spacerButton != null) {
			LayoutParams lay = (LayoutParams) spacerButton.getLayoutParams();
			
			lay.leftMargin = tabOffset;
			spacerButton.setLayoutParams(lay);
		}
	}
		
		public abstract void buildContent(RelativeLayout rel);
		
		/**
		 * Removes every plain and toggle tab from the grid layout, empties both lists and resets
		 * tabOffset so new tabs start again at the left edge. The spacer, Ok and Cancel buttons
		 * are not in these lists and stay where they are.
		 */
		public void clearButtons () {
			RelativeLayout rel=activity.getGridLayout();
			
			for (Button b : buttons) {
				rel.removeView(b);
			}
			buttons.clear();
			
			for (ToggleButton b : toggleButtons) {
				rel.removeView(b);
			}
			toggleButtons.clear();
			
			tabOffset = 0;
		}
		
		/**
		 * Forgets that the bottom bar was shown and removes it, so the next showNavigationBar
		 * rebuilds it from scratch.
		 */
		public void reset(){
			navigationShown = false;
			removeNavigationBar();
		}
		
		protected void onShowContent() {};
		protected void onHideContent() {};
		
		
		
		
		/**
		 * Hands this page to DataActivity.start; the Fix and Transparent variants below do the
		 * same with their own activity classes.
		 */
		public void openDataPage () {
			DataActivity.start(this);
		}
		
		
		

		public void openFixPage(){
			DataActivityFixPage.start(this);
		}
		
		public void openTransparentPage(){
			DataActivityTransparent.start(this);
		}
		
		@Override
		public Button addButton(String label, int iconId) {	
			int width = ScreenLayout.applyScale(
					(ScreenLayout.isLargeScreen()) ? 180 : 200);
			return addButton(label, iconId, width);
		}
		
		@Override
		public Button addButton(String label, int iconId, int width) {	
			RelativeLayout rel = activity.getGridLayout();
			int height = activity.getHeaderHeight();
			int textSize = ScreenLayout.isLargeScreen() ? 20 : 30;
			TabButton b = new TabButton(rel.getContext());
			b.setButtonBarStyle(true);
			b.setText(label);
			if (ScreenLayout.isLargeScreen()){
				b.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenLayout.textSize(textSize));
				Drawable image = ContextCompat.getDrawable(IRControlApplication.getInstance(), iconId);
					
				image.setBounds(
						ScreenLayout.applyScale(10),
						ScreenLayout.applyScale(0),
						ScreenLayout.applyScale(65),
						ScreenLayout.applyScale(55));
				b.setCompoundDrawablePadding(
						ScreenLayout.applyScale(20));
				b.setCompoundDrawables(
						image, null,null, null);
				b.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
			} else {
				b.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenLayout.textSize(textSize));
			}
			b.setTransformationMethod(null);
			b.setButtonBarStyle(true);
			b.setBackgroundResource(R.drawable.tabbutton);
			b.setTextColor(Color.WHITE);
	
			LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.setMargins(tabOffset,ScreenLayout.applyScale(0), 0, 0);
			b.setLayoutParams(params);
			rel.addView(b);
			
			tabOffset += width;
			buttons.add(b);
			
			alignSpacer();
			return b;
		}
		
		/**
		 * Returns null for every key; subclasses may override it.
		 */
		public String getHelpUrl(String key) {
			return null;
		}
		
		
		// add the cancel button right behind the last added button
		
		public void addCancelButton(){
			
			// The spacer's left edge comes from the current tab offset, so call this only after
			// all tabs have been added.
			int width = tabOffset;
	
			addCancelButton(width);
		}
		
		
		/**
		 * Pins Cancel to the right edge of the grid layout over a disabled spacer that starts at
		 * w. On large landscape screens Cancel is a labelled button 160 wide, and the spacer stops
		 * short of it by that width. Elsewhere Cancel is a header-high square icon with no
		 * background, drawn over a spacer that reaches the right edge.
		 */
		public void addCancelButton(int w) {
			
			RelativeLayout rel = activity.getGridLayout();		
			int height = activity.getHeaderHeight();
			int width = ScreenLayout.applyScale(160);
			// for small screen we just use one square for cancel/ok
			int textSize = 20;
			if (ScreenLayout.isPortrait() || !ScreenLayout.isLargeScreen()) {
				
				textSize = 30;
				width = height;
			}
			
			if (ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait()) {
							
				spacerButton =  new Button(rel.getContext());
				spacerButton.setBackgroundResource(R.drawable.tabbutton);
				
				LayoutParams lay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
				lay.setMargins(w,ScreenLayout.applyScale(0), width, 0);
				spacerButton.setLayoutParams(lay);
				
			}
			else{
				spacerButton =  new Button(rel.getContext());
				spacerButton.setBackgroundResource(R.drawable.tabbutton);
				
				LayoutParams lay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
				lay.setMargins(w,ScreenLayout.applyScale(0), 0, 0);
				spacerButton.setLayoutParams(lay);
				
			}	
			
			// Right alignment is added after either branch, so the spacer's right margin is
			// measured from the parent's right edge.
			LayoutParams lay = (LayoutParams) spacerButton.getLayoutParams();
			
			lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			spacerButton.setLayoutParams(lay);
			
			spacerButton.setEnabled(false);
			// The spacer is added before Cancel, so Cancel is drawn on top of it where the two
			// overlap.
			rel.addView(spacerButton);
			

			
			cancelButton = new TabButton(rel.getContext());
			// text only on large landscape screens
			if (ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait()){
				cancelButton.setText("Cancel");
				cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenLayout.textSize(textSize));
				cancelButton.setCompoundDrawablePadding(
						ScreenLayout.applyScale(25));
				cancelButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
			} else {
				
				cancelButton.setBackground(null);
			}
			cancelButton.setButtonBarStyle(true);
			
			Drawable image = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.deleteicon);
			
			if (ScreenLayout.isLargeScreen())
				image.setBounds(
						ScreenLayout.applyScale(15),
						ScreenLayout.applyScale(0),
						ScreenLayout.applyScale(60),
						ScreenLayout.applyScale(45));
			else
				image.setBounds(
						ScreenLayout.applyScale(15),
						ScreenLayout.applyScale(0),
						ScreenLayout.applyScale(75),
						ScreenLayout.applyScale(60));
					
			cancelButton.setCompoundDrawables(image, null, null, null);
			
			cancelButton.setTransformationMethod(null);
			cancelButton.setTextColor(Color.WHITE);
			
			LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(0), 0, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			cancelButton.setLayoutParams(params);
			rel.addView(cancelButton);
			
			// Runs the onCancelled hook and then finishes the activity directly, not through
			// closePage.
			cancelButton.setOnClickListener(new ThrottledClickListener(){
				@Override
				public void onThrottledClick(View s){
					onCancelled();
					activity.finish();
				}
				
			});
		}
		
		/**
		 * Empty defaults that subclasses override to handle activity results and configuration
		 * changes.
		 */
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
		
		public void onConfigurationChanged(Configuration config) {}
		
			
		
		
		/**
		 * Only stored here and returned by getScreenSize; this class does not use it for layout.
		 */
		public void setScreenSize(Point s) {

			this.screenSize = s;
		}

		/**
		 * Puts an icon at the start of an existing button using the same sizes as the tabs, with
		 * larger bounds and padding on non-large screens.
		 */
		public void styleButton (Button b, int iconId){
			
			Drawable image = ContextCompat.getDrawable(IRControlApplication.getInstance(), iconId);
				
			if (ScreenLayout.isLargeScreen()) {
				image.setBounds(
						ScreenLayout.applyScale(10),
						ScreenLayout.applyScale(0),
						ScreenLayout.applyScale(65),
						ScreenLayout.applyScale(55));
				b.setCompoundDrawablePadding(
						ScreenLayout.applyScale(20));
						
			} else {
			
				image.setBounds(
						ScreenLayout.applyScale(15),
						ScreenLayout.applyScale(0),
						ScreenLayout.applyScale(75),
						ScreenLayout.applyScale(60));
				b.setCompoundDrawablePadding(
						ScreenLayout.applyScale(26));
			}

			b.setCompoundDrawables(
					image, null,null, null);
			b.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
		}

		/**
		 * Makes b the single checked toggle. Matching is by identity: the match is highlighted and
		 * its index saved, while every other toggle is unchecked and gets smaller silver text (18
		 * or 26 before scaling). If b is not in the list, all toggles end up unchecked,
		 * selectedIndex keeps its old value, and onToggleSelected still runs.
		 */
		public void selectToggle(ToggleButton b) {
			
			int textSize = ScreenLayout.isLargeScreen() ? 18 : 26;
			for (int i = 0; i < toggleButtons.size(); i++) {
				
				ToggleButton tb = toggleButtons.get(i);
				if (tb == b) {
					highlightToggle(tb);
					selectedIndex = i;
				} else {					
					tb.setChecked(false);
					tb.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenLayout.textSize(textSize));
					tb.setTextColor(Color.parseColor("silver"));
				}
			}
			
			// The hook runs after the states are updated, so an override sees the new selection.
			onToggleSelected(b);
		}

		public void setTransition(DataActivity.Transition transition) {
			this.transition=transition;			
		}

		/**
		 * This must be set before any add, title or message call, because those read the activity
		 * without a null check.
		 */
		public void setActivity(DataActivity dataActivity) {

			activity = dataActivity;
		}

		public void setModel(Repository model) {

			this.model = model;
		}

		
		/**
		 * The null check makes this do nothing once releasePage has dropped the activity.
		 */
		public void setBusy(boolean spinning) {

			if (activity != null)
				activity.setWheelSpinning(spinning);
		}
		
		public ToggleButton addToggleButton(String label, int iconId) {

			// Uses the same default widths as addButton.
			int width = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 180 : 200);
			return addToggleButton(label, iconId, width);
		}
		
		/**
		 * The icon is used only on large screens; small screens
		 * show the label alone.
		 */
		public ToggleButton addToggleButton(String label, int iconId, int width) {

			// Places the toggle at tabOffset and advances the offset like addButton does. Its
			// click routes through selectToggle, so only one toggle stays checked.
			RelativeLayout rel = activity.getGridLayout();
			int height = activity.getHeaderHeight();
			int textSize = ScreenLayout.isLargeScreen() ? 18 : 26;
			ShiftToggleButton b =new ShiftToggleButton(rel.getContext());
			b.setLabel(label, textSize);
			if (ScreenLayout.isLargeScreen()){
				
				Drawable image = ContextCompat.getDrawable(IRControlApplication.getInstance(), iconId);
				// mutate gives this drawable its own state, so changes made to it do not spread to
				// other drawables loaded from the same resource.
				image.mutate();
				
				image.setBounds(
						ScreenLayout.applyScale(15),
						ScreenLayout.applyScale(0),
						ScreenLayout.applyScale(70),
						ScreenLayout.applyScale(55));
				b.setCompoundDrawablePadding(
						ScreenLayout.applyScale(25));
				b.setCompoundDrawables(
						image, null,null, null);
				b.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);

			} 
			b.setTransformationMethod(null);
			b.setBackgroundResource(R.drawable.tabbutton);
			// Starts in the unselected colour; selectToggle and highlightToggle change it later.
			b.setTextColor(NamedColors.defaultColor);
	
			LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.setMargins(tabOffset, ScreenLayout.applyScale(0), 0, 0);
			b.setLayoutParams(params);
			rel.addView(b);
				
			tabOffset += width;			
			toggleButtons.add(b);
			b.setOnClickListener(new ThrottledClickListener(){
				@Override
				public void onThrottledClick(View v){
					selectToggle(b);
				}
			});
			
			
			
			return b;
			
		}

	/**
	 * The spacer starts at the current tabOffset, so add the tabs first.
	 */
	public void addOkButton(){
		int w = tabOffset;

		addOkButton(w);
	}

	/**
	 * Adds Ok and Cancel at the right edge over a disabled spacer starting at the given offset,
	 * which shadows the field of the same name. On large landscape screens both buttons are 160
	 * wide with labels; elsewhere each is a header-high square. Ok sits one button width in from
	 * the edge and Cancel sits at the edge.
	 */
	public void addOkButton(int tabOffset){

		RelativeLayout rel = activity.getGridLayout();
		int height = activity.getHeaderHeight();
		int width = ScreenLayout.applyScale(160);
		int textSize = 20;

		// for small screen we just use one square for cancel/ok
		if (ScreenLayout.isPortrait() || !ScreenLayout.isLargeScreen()) {
			textSize = 30;
			width = height;
		}

		if (ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait()) {
			spacerButton =  new Button(rel.getContext());
			spacerButton.setBackgroundResource(R.drawable.tabbutton);

			LayoutParams lay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
			// Example at scale 1: leaving room for two 160-wide buttons means a right margin of
			// 320.
			lay.setMargins(tabOffset,ScreenLayout.applyScale(0), 2*width, 0);
			spacerButton.setLayoutParams(lay);
		}
		else{
			spacerButton =  new Button(rel.getContext());
			spacerButton.setBackgroundResource(R.drawable.tabbutton);

			LayoutParams lay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
			lay.setMargins(tabOffset,ScreenLayout.applyScale(0), 0, 0);
			spacerButton.setLayoutParams(lay);

		}

		LayoutParams lay = (LayoutParams) spacerButton.getLayoutParams();

		lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		spacerButton.setLayoutParams(lay);

		spacerButton.setEnabled(false);
		rel.addView(spacerButton);

		okButton = new TabButton(rel.getContext());
		// text only on large landscape screens
		if (ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait()){
			okButton.setText("Ok");
			okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenLayout.textSize(textSize));
			okButton.setCompoundDrawablePadding(
					ScreenLayout.applyScale(25));
			okButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
		} else {

			okButton.setBackground(null);
		}
		okButton.setButtonBarStyle(true);

		Drawable image = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.checkicon);

		if (ScreenLayout.isLargeScreen())
			image.setBounds(
					ScreenLayout.applyScale(15),
					ScreenLayout.applyScale(0),
					ScreenLayout.applyScale(60),
					ScreenLayout.applyScale(45));
		else
			image.setBounds(
					ScreenLayout.applyScale(15),
					ScreenLayout.applyScale(0),
					ScreenLayout.applyScale(75),
					ScreenLayout.applyScale(60));

		okButton.setCompoundDrawables(image, null, null, null);

		okButton.setTransformationMethod(null);
		okButton.setTextColor(Color.WHITE);

		LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		// A right margin of one button width puts Ok directly left of Cancel.
		params.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(0), width, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		okButton.setLayoutParams(params);
		rel.addView(okButton);

		okButton.setOnClickListener(new ThrottledClickListener(){
			@Override
			public void onThrottledClick(View s){
				// onOk runs first. canClose returns true by default, which calls
				// closePage and finishes the activity.
				onOk();
				if (canClose()) {
					closePage();
				}
			}

		});
		// Ok starts disabled until onValidityChanged(true) enables it.
		okButton.setEnabled(false);

		cancelButton = new TabButton(rel.getContext());
		// text only on large landscape screens
		if (ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait()){
			cancelButton.setText("Cancel");
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenLayout.textSize(textSize));
			cancelButton.setCompoundDrawablePadding(
					ScreenLayout.applyScale(25));
			cancelButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
		} else {

			cancelButton.setBackground(null);
		}
		cancelButton.setButtonBarStyle(true);

		image = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.deleteicon);

		if (ScreenLayout.isLargeScreen())
			image.setBounds(
					ScreenLayout.applyScale(15),
					ScreenLayout.applyScale(0),
					ScreenLayout.applyScale(60),
					ScreenLayout.applyScale(45));
		else
			image.setBounds(
					ScreenLayout.applyScale(15),
					ScreenLayout.applyScale(0),
					ScreenLayout.applyScale(75),
					ScreenLayout.applyScale(60));

		cancelButton.setCompoundDrawables(image, null, null, null);

		cancelButton.setTransformationMethod(null);
		cancelButton.setTextColor(Color.WHITE);

		params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(0), 0, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cancelButton.setLayoutParams(params);
		rel.addView(cancelButton);

		cancelButton.setOnClickListener(new ThrottledClickListener(){
			@Override
			public void onThrottledClick(View s){
				// This Cancel goes through closePage, so an override of closePage applies here,
				// unlike the Cancel from addCancelButton.
				onCancelled();
				closePage();
			}

		});

	}

		/**
		 * Marks the toggle checked and gives it white text that is larger than on unselected
		 * toggles (20 against 18, or 30 against 26).
		 */
		public void highlightToggle(ToggleButton b) {
			int textSize = ScreenLayout.isLargeScreen() ? 20 : 30;
					
			b.setChecked(true);
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenLayout.textSize(textSize));
			b.setTextColor(Color.WHITE);
		}

		public void setTitle(String title) {

			activity.addGearTitle(title);
		}
		
		public void setSystemNavigationVisible(boolean visible) {
			
			SystemUiHelper.setNavigationVisible(activity,visible);
		}
		
		/**
		 * Builds the bar only the first time; later calls return at once until reset clears the
		 * flag.
		 */
		public void showNavigationBar(){
			
			if (navigationShown) {
				return;
			}
			navigationShown = true;
			addNavigationBar();
		}
		
		/**
		 * continueButton must already exist, so call this only after the bar is built. The icon
		 * goes right of the text, and its negative left bound shifts it toward the text.
		 */
		protected void setContinueButton(String text, int icon){
			
			continueButton.setText(text);
			Drawable image = ContextCompat.getDrawable(IRControlApplication.getInstance(), icon);
			if (ScreenLayout.isLargeScreen())
				image.setBounds(ScreenLayout.applyScale(-15),
						ScreenLayout.applyScale(0),
						ScreenLayout.applyScale(30),
						ScreenLayout.applyScale(45));
			else
				image.setBounds(ScreenLayout.applyScale(-15),
						ScreenLayout.applyScale(0),
						ScreenLayout.applyScale(45),
						ScreenLayout.applyScale(60));
					
			continueButton.setCompoundDrawables(null, null, image, null);
	
		}
		
		protected void onToggleSelected(ToggleButton b) {}

		/**
		 * An editor's validity enables or disables Continue and Ok.
		 */
		@Override
		public void onValidityChanged(boolean isValid) {
			// Either button may not exist yet, so each one is updated only once it has been
			// created.
			if (continueButton != null) {
				continueButton.setEnabled(isValid);
			}
			if (okButton != null) {
				okButton.setEnabled(isValid);
			}
		}
		
		/**
		 * true turns Continue into Finish with a check icon; false restores Continue with the
		 * forward arrow.
		 */
		public void setFinishState(boolean b) {
			
			int iconId; String text;
			
			if (b) {
				iconId = R.drawable.checkicon;
				text = "Finish";
			} else {
				
				iconId = R.drawable.go_next;
				text = "Continue";
			}
			
			setContinueButton(text,iconId);
		}
		
		public void showMessage(String msg, int icon) {

			activity.addTitle(msg, icon);
		}
		
		/**
		 * The Ok handler asks this after onOk; returning false keeps the page open.
		 */
		public boolean canClose() {
			return true;
		}
		
		/**
		 * Overridable close step, used by Ok and by the Cancel from addOkButton.
		 */
		public void closePage() {
			activity.finish();

		}
		
		/**
		 * After this call only setBusy and getLayout check for the missing activity; the other
		 * methods use it without a check.
		 */
		public void releasePage() {
			
			activity = null;
		}
		
		public DataActivity getActivity() {
			return activity;
		}
		
		public DataActivity.Transition getTransition() {
				
			// Falls back to right_left when no transition was set and stores that default for
			// later calls.
			if (transition == null) transition = DataActivity.Transition.right_left;
			
			return transition;
		}
		
		public TabButton getBackButton() {
			
			return backButton;
		}
		
		public Button getCancelButton() {
			
			return cancelButton;
		}
		
		public ToggleButton getSelectedToggle () {
			
			// Returns null when the saved index is past the end, for example after clearToggles
			// has emptied the list.
			if (selectedIndex < toggleButtons.size()) {
				return toggleButtons.get(selectedIndex);
			}
			return null;
		}
		
		public TabButton getContinueButton() {
			
			return continueButton;
		}
		
		public Repository getModel() {
			
			// Falls back to the shared SetupDataManager instance when no model was set.
			return model == null ? SetupDataManager.getInstance() : model;
		}
		
		public Point getScreenSize() {
			
			return screenSize;
		}
		
		public RelativeLayout getLayout() {
			
			return activity != null? activity.getGridLayout() : null;
		}
	
		public Button getOkButton() {
			
			return okButton;
		}
		
		public ToggleButton[] getToggleButtons () {
			
			// Returns a new array, so callers cannot change the internal list through it.
			return toggleButtons.toArray(new ToggleButton[toggleButtons.size()]);
		}
		
		public RelativeLayout getNavigationBar() {
			
			return navigationBar;
		}

		public void hideKeyboard() {

			InputMethodManager imm = (InputMethodManager) IRControlApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard only when a view has focus, because it needs that view's window
			// token.
			if (getActivity().getCurrentFocus() != null)
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

		}

		/**
		 * Resets only the list and the offset; the toggle views themselves are not taken off the
		 * layout here.
		 */
		public void clearToggles() {
			tabOffset = 0;
			toggleButtons.clear();
		}

		protected void lockOrientation(){
		
			activity.lockOrientation();
		}
		
		/**
		 * Called by both Cancel handlers before the page closes.
		 */
		public void onCancelled() {}
		
		protected void onPrepare(){}
		
		/**
		 * Called by the Ok handler before canClose is checked.
		 */
		public void onOk() {}
		
		public void hideBar() {
			
			// navigationShown is true only after addNavigationBar has run, so navigationBar is not
			// null here. Hiding the bar also shows the system navigation, and showing it hides it
			// again.
			if (navigationShown) {
				setSystemNavigationVisible(true);
				navigationBar.setVisibility(View.INVISIBLE);
			}
		}
		/**
		 * Counterpart of hideBar: hides the system navigation again and fades the bar back in.
		 */
		public void showBar() {

			if (navigationShown) {
				setSystemNavigationVisible(false);
				navigationBar.setVisibility(View.VISIBLE);
				ViewAnimator.fadeIn(navigationBar,1000);

			}
		}


}
