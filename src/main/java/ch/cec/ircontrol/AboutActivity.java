package ch.cec.ircontrol;

import static ch.cec.ircontrol.widget.ScreenLayout.applyScale;
import static ch.cec.ircontrol.widget.ScreenLayout.getScreenHeight;
import static ch.cec.ircontrol.widget.ScreenLayout.getScreenWidth;
import static ch.cec.ircontrol.widget.ScreenLayout.isLargeScreen;
import static ch.cec.ircontrol.widget.ScreenLayout.selectScale;
import static ch.cec.ircontrol.widget.ScreenLayout.setAltScale;
import static ch.cec.ircontrol.widget.ScreenLayout.setScale;
import static ch.cec.ircontrol.widget.ScreenLayout.textSize;
import static ch.cec.ircontrol.widget.ScreenLayout.toggleLargeOverride;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.license.LicenseManager;
import ch.cec.ircontrol.license.PackageLicenseActivity;
import ch.cec.ircontrol.license.TrialManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.SetupMenu;
import ch.cec.ircontrol.setup.dialogs.PrivacyPolicyController;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

public class AboutActivity extends AppCompatActivity
{
	/**
	 * Opens a square SetupDialog, 600 scaled units on each side, whose fillContent builds one
	 * scrolling TextView. Each component appears as a bold heading line followed by plain lines of
	 * licence text and a blank line.
	 */
	private void showCopyrights () 
	{
		SetupDialog dialog = new SetupDialog (this,applyScale(600),applyScale(600))
		{
			@Override
			public void fillContent(RelativeLayout container, Object contextObject)
			{
		   	 	container.setBackgroundColor(Color.BLACK);

		   	 	ScrollView scrollView = new ScrollView (container.getContext());
		   	    RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		   	    scrollView.setLayoutParams(layoutParameters);
		   	    scrollView.setScrollbarFadingEnabled(false);
		   	 
		   	    container.addView(scrollView);
		     
		   	    TextView textView = new TextView(container.getContext());
		   	    // Sets 20 on large screens and 30 otherwise, passed through textSize. The unit is
		   	    // PX, so the returned value is used as raw pixels with no further density
		   	    // conversion.
		   	    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(isLargeScreen() ? 20 : 30));
		   	    textView.setPadding(applyScale(10), applyScale(10), applyScale(10), applyScale(10));
		   	    
		   	    // Only this first block uses setText. Every later block is added with append,
		   	    // which keeps the spans of each appended SpannableString.
		   	    SpannableString text1 = new SpannableString ("Copyright notes from embeded components:\n\n");
		   	    textView.setText(text1);
		   		   	    
		   	    SpannableString text2 = new SpannableString ("MakeHex\n");
		   	 	// The bold span covers the whole heading, including its trailing newline, so only
		   	 	// the heading line is bold and the licence lines appended after it stay plain.
		   	 	text2.setSpan(new StyleSpan(Typeface.BOLD), 0, text2.length(), 0);
		   	 	
		   	 	textView.append(text2);
		   	    textView.append(new SpannableString ("Original Copyright by Alex Sample\n" +
		   	    									 "Java Translation by Alex Sample\n\n"));

		   	    SpannableString text3 = new SpannableString ("Oxygen Icons\n");
		   	 	text3.setSpan(new StyleSpan(Typeface.BOLD), 0, text3.length(), 0);
		   	 	
		   	 	textView.append(text3);
		   	    textView.append(new SpannableString ("GNU LGPL\n" +
		   	    									 "https://github.com/exampleuser/oxygen-icons-png\n\n"));
		   	    
		   	    SpannableString text4 = new SpannableString ("Cast Companion Library\n");
		   	 	text4.setSpan(new StyleSpan(Typeface.BOLD), 0, text4.length(), 0);
		   	 	
		   	 	textView.append(text4);
		   	    textView.append(new SpannableString ("Apache License 2.0\n" +
		   	    									 "http://www.apache.org/licenses/LICENSE-2.0\n\n"));

		   	    SpannableString text5 = new SpannableString ("jmDNS Library\n");
		   	 	text5.setSpan(new StyleSpan(Typeface.BOLD), 0, text5.length(), 0);
		   	 	
		   	 	textView.append(text5);
		   	    textView.append(new SpannableString ("Apache License 2.0\n" +
		   	    									 "http://www.apache.org/licenses/LICENSE-2.0\n\n"));

		   	    SpannableString text6 = new SpannableString ("Protocol Buffers\n");
		   	 	text6.setSpan(new StyleSpan(Typeface.BOLD), 0, text6.length(), 0);
		   	 	
		   	 	textView.append(text6);
		   	    textView.append(new SpannableString ("Copyright 2008 by Google Inc.\n" + 
		   	    									 "Apache License 2.0\n" +
		   	    									 "http://www.apache.org/licenses/LICENSE-2.0\n\n"));

		   	    SpannableString text7 = new SpannableString ("FTDI Driver\n");
		   	 	text7.setSpan(new StyleSpan(Typeface.BOLD), 0, text7.length(), 0);
		   	 	
		   	 	textView.append(text7);
		   	    textView.append(new SpannableString ("Copyright 2011 @sampleuser\n" + 
		   	    									 "Apache License 2.0\n" +
		   	    									 "http://www.apache.org/licenses/LICENSE-2.0\n\n"));
		   	    
		   	    // Colours the whole TextView at once. The spans above only add bold, so every line
		   	    // ends up with the same colour.
		   	    textView.setTextColor (NamedColors.defaultColor);

			    RelativeLayout.LayoutParams layoutParams = new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			    layoutParams.setMargins(applyScale(25), applyScale(30),0, 0);
			    textView.setLayoutParams(layoutParams);
		   	    
		   	    scrollView.addView(textView);
		   	    
		   	    // The dialog's OK button is hidden, so this dialog offers no confirm action.
		   	    getOk().setVisibility(View.INVISIBLE);
			}
		};
		
		dialog.setTitle("Copyrights / Licenses");
		dialog.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Create the screen from the activity_about.xml layout file
		// =========================================================
		this.setContentView(R.layout.activity_about);
		
		// Must run before the getScreenWidth and getScreenHeight calls below, which read the
		// metrics this call refreshes.
		ScreenLayout.updateMetrics(this);
		
		final RelativeLayout titleLayout = (RelativeLayout)     findViewById(R.id.titlelayout );
		final RelativeLayout gridLayout  = (RelativeLayout)     findViewById(R.id.gridlayout  );
		
		// A ScrollView holds a single child, so every content view is added to contentLayout and
		// positioned there by margins rather than directly in the scroll view.
		ScrollView scrollView = new ScrollView (this);
		
	    RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	
	    scrollView.setBackgroundColor(Color.BLACK);
		scrollView.setLayoutParams(layoutParameters);
		
		gridLayout.addView(scrollView);
		
		final RelativeLayout contentLayout = new RelativeLayout(this);
		scrollView.addView(contentLayout);
		
	    // Draw the title...
	    // ================
		if (Math.max(getScreenWidth(),getScreenHeight()) < 1024 && IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP) selectScale();
		// Narrow screens get a scale derived from their width. For example, a width of 720 gives
		// setScale(648). This runs before the title views below, so their applyScale sizes already
		// use it.
		if (getScreenWidth() < 900)
		{
			setScale((int)(getScreenWidth()*0.9));
		}
			
		ImageView imageView = new ImageView (this);

		imageView.setImageResource(R.drawable.systemhelp);
		
		// The icon is 53x53 scaled, at 35 from the left. The heading below starts at 100, leaving
		// room for the icon beside it.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams (applyScale(53),applyScale(53));

		rlp.topMargin  = applyScale(10);
		rlp.leftMargin = applyScale(35);
		
		imageView.setLayoutParams(rlp);
		
		titleLayout.addView(imageView);
		
		TextView title = new TextView (this);
		
		title.setText ("About IRControl");
		title.setTextColor(Color.WHITE);
		
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(30));
		
		rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rlp.topMargin  = applyScale(12);
		rlp.leftMargin = applyScale(100);

		title.setLayoutParams(rlp);
		titleLayout.addView(title);
		
		// Adjust the origin of the gridLayout
		rlp = (RelativeLayout.LayoutParams)gridLayout.getLayoutParams();
		rlp.topMargin = applyScale(70);
		
		// Runs after the title is built, so the title keeps the earlier scale while the content
		// below may use a new one. A screen whose larger side is under 700 in sleep mode passes
		// both this test and the 1024 test above, so selectScale is called twice.
		if (Math.max(getScreenWidth(),getScreenHeight()) < 700 && IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP) selectScale();
		
		// Uses the smaller side: a 480x800 screen, for example, has 480, which is under 600, so
		// the About page turns to sensor landscape.
		if (Math.min(getScreenWidth (),getScreenHeight()) < 600)
		{
			// Small screens show the About page in landscape mode
			// ===================================================
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		
		TextView text = new TextView (this);
		
		text.setText("Copyright 2016-2019 by");
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
		text.setTextColor(NamedColors.defaultColor);

	    // The content uses two columns: the left one at about 25–35 scaled units and the right one
	    // at 300. The top margins set the vertical order.
	    rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    rlp.setMargins(applyScale(30), applyScale(40),0, 0);
	    
		text.setLayoutParams(rlp);
		
		contentLayout.addView(text);

		imageView = new ImageView (this); 
		imageView.setImageResource(R.drawable.ceclogo);
		
	    rlp = new RelativeLayout.LayoutParams(applyScale(200), applyScale(180));
	    rlp.setMargins (applyScale(35), applyScale(50),0, 0);
	    
	    imageView.setLayoutParams(rlp);

		contentLayout.addView(imageView);
		
		text = new TextView (this);
		
		text.setText ("Sample Works\nSoftware Ltd");
		text.setTextColor(NamedColors.defaultColor);
		
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
		text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		
		rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    rlp.setMargins(applyScale(25), applyScale(210),0, 0);
	    
		text.setLayoutParams(rlp);
		
		contentLayout.addView(text);
		
		text = new TextView (this);
		
		text.setText ("Sample Street 1\n0000 Sampletown\nExampleland");
		text.setTextColor(NamedColors.defaultColor);
		
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
		
		rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
	    rlp.setMargins(applyScale(300), applyScale(75),0, 0);
	    
		text.setLayoutParams(rlp);
		
		contentLayout.addView(text);

		text = new TextView (this);
		
		String textStr;
		
		// The version line depends on the mode, checked in this order: sleep, then maintenance,
		// then active, then the default text.
		if (IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP)
		{
			textStr = "IRControl Executor " + IRControlApplication.getVersion();
		}
		else if (IRControlApplication.getMode() == IRControlApplication.MODE_MAINTENANCE)
		{
			// A daysLeft of exactly zero selects the "over" message. Any other value is printed as
			// the number of days, so 5 gives "ends in 5 days".
			int daysLeft = TrialManager.getRemainingTrialDays ();
			
			if (daysLeft != 0)
			{
			 	textStr = "IRControl Trial Verson " + IRControlApplication.getVersion() + "\n\n" + "The evaluation period ends\nin " + daysLeft + " days";
			}
			else
			{
				textStr = "IRControl Trial Verson " + IRControlApplication.getVersion() + "\n\n" + "The evaluation period is over";
			}
		}
		else if (IRControlApplication.isActiveMode())
		{
			textStr = "IRControl Plus Version " + IRControlApplication.getVersion();
		}
		else
		{
			textStr = "IRControl Version " + IRControlApplication.getVersion();
		}
		
		text.setText (textStr);
		text.setTextColor(NamedColors.defaultColor);
		
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
		
		// A fixed width of 280 scaled units makes long version lines wrap before they reach the
		// right column at 300.
		rlp = new RelativeLayout.LayoutParams (applyScale(280),LayoutParams.WRAP_CONTENT);
		
	    rlp.setMargins(applyScale(30), applyScale(300),0, 0);
	    
		text.setLayoutParams(rlp);
		
		contentLayout.addView(text);

		text = new TextView (this);
		
		SpannableString spannableString = new SpannableString ("http://www.sample-works.example");
		
		// The foreground span covers the whole string and the underline covers it too, so the link
		// colour and underline come from the spans.
		spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#5ba9f7")), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);

		text.setText(spannableString);
		text.setTextColor(NamedColors.defaultColor);
		
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
		
		rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
	    rlp.setMargins(applyScale(300), applyScale(160),0, 0);
	    
		text.setLayoutParams(rlp);
		
		contentLayout.addView(text);
		
		text.setClickable(true);
		// Opens the address with ACTION_VIEW, which hands it to whichever app on the device
		// handles web links.
		text.setOnClickListener(new ThrottledClickListener () 
		{			
			@Override
			public void onThrottledClick(final View view)
			{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-works.example"));
    			startActivity(intent);
			}
		});

		text = new TextView (this);
		text.setText ("For the online documentation\nof IRControl visit:");
		text.setTextColor(NamedColors.defaultColor);
		
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
		
		rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
	    rlp.setMargins(applyScale(300), applyScale(225),0, 0);
	    
		text.setLayoutParams(rlp);
		
		contentLayout.addView(text);
		
		text = new TextView (this);
		
		spannableString = new SpannableString ("http://manual.sample-works.example");
		
		spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#5ba9f7")), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);

		text.setText(spannableString);
		text.setTextColor(NamedColors.defaultColor);
		
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
		
		rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
	    rlp.setMargins(applyScale(300), applyScale(280),0, 0);
	    
		text.setLayoutParams(rlp);
		
		contentLayout.addView(text);
		
		text.setClickable(true);
		text.setOnClickListener(new ThrottledClickListener () 
		{			
			@Override
			public void onThrottledClick(final View view)
			{
				String url;
				
				// Only the exact code "de" selects the German manual path. Any other value,
				// including null, falls to the other path, because "de".equals(null) is false.
				if ("de".equals (IRControlApplication.getLanguageCode()))
				{
					url = "http://manual.sample-works.example/handbuch";
				}
				else
				{
					url = "http://manual.sample-works.example/manual";
				}
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			startActivity(intent);
			}
		});

		

		text = new TextView (this);
		text.setText ("If you have any questions, visit us\nin our support forum:");
		text.setTextColor(NamedColors.defaultColor);
		
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
		
		rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
	    rlp.setMargins(applyScale(300), applyScale(330),0, 0);
	    
		text.setLayoutParams(rlp);
		
		contentLayout.addView(text);
		
		text = new TextView (this);
		
		spannableString = new SpannableString ("http://forum.sample-works.example");
		
		spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#5ba9f7")), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);

		text.setText(spannableString);
		text.setTextColor(NamedColors.defaultColor);
		
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
		
		rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
	    rlp.setMargins(applyScale(300), applyScale(385),0, 0);
	    
		text.setLayoutParams(rlp);
		
		contentLayout.addView(text);
		
		text.setClickable(true);
		text.setOnClickListener(new ThrottledClickListener () 
		{			
			@Override
			public void onThrottledClick(final View view)
			{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.sample-works.example"));
    			startActivity(intent);
			}
		});
		
		// This image is the drag handle for the setup unlock. It is 60x60 scaled, pinned to the
		// right edge, 60 down and 20 in from the right.
		final ImageView frog = new ImageView (contentLayout.getContext());
		frog.setImageResource(R.drawable.frosch);
		
		rlp = new RelativeLayout.LayoutParams (applyScale(60),applyScale(60));
		
		rlp.setMargins(0, applyScale(60), applyScale(20) , 0);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		frog.setLayoutParams(rlp);
		contentLayout.addView(frog);
		
		// Once setup is unlocked, the image is hidden and no drag listeners are attached, so the
		// gesture cannot start again.
		if (SetupMenu.isSetupUnlocked())
		{
			frog.setVisibility(View.INVISIBLE);
		}
		else
		{
			frog.setOnLongClickListener(new View.OnLongClickListener () 
			{
				@Override
		        public boolean onLongClick(View v)
				{
					// The drag carries empty clip data. The frog view goes as local state, and the
					// drop is recognised only by which view receives it.
					ClipData data = ClipData.newPlainText("", "");
					
					View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder (frog);

					// Flags 0 do not include the global drag flag, so the drag stays within this
					// app's window.
					frog.startDrag(data, shadowBuilder, frog, 0);

					return true;
				}
			});

			// A drop on empty content moves the frog to the drop point. The drag listener on
			// imageView handles drops on the logo, because imageView was reassigned to the logo
			// image above.
			contentLayout.setOnDragListener(new ImageDragListener (this,frog));
			
			// Dropping the frog on the logo unlocks the setup
			imageView.setOnDragListener(new View.OnDragListener () 
			{
				@Override
				public boolean onDrag (View v, DragEvent event)
				{
					// Returning true on ACTION_DRAG_STARTED is what makes the logo receive the
					// later ACTION_DROP for this drag.
					if (event.getAction() == DragEvent.ACTION_DRAG_STARTED)
					{
						frog.setVisibility(View.INVISIBLE);
					}
					else if (event.getAction() == DragEvent.ACTION_DROP)
					{
						// A drop on the logo unlocks setup and enables frog mode. The frog was
						// hidden when the drag started and is not shown again here.
						SetupMenu.unlockSetup();
						IRControlApplication.enableFrogMode();
					}
					return true;
				}
			});
		}
		
		// The screen-size toggle appears only in remote mode. Its label reflects isLargeScreen,
		// and each click flips the override and then reads the state again for the new label.
		if (IRControlApplication.getMode() == IRControlApplication.MODE_REMOTE)
		{
			final ShiftButton modeButton = new ShiftButton (contentLayout.getContext());
			
			modeButton.setLabel (isLargeScreen() ? "Tablet" : "Phone", 20);
			modeButton.setBackgroundResource(R.drawable.setupbutton);
			// Clears any text transformation, such as the all-caps style that buttons often get,
			// so the label shows exactly as set.
			modeButton.setTransformationMethod(null);
			
			rlp = new RelativeLayout.LayoutParams (applyScale(140),applyScale(80));
			
			rlp.setMargins(0, applyScale(200), applyScale(20), 0);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			modeButton.setLayoutParams(rlp);		
			contentLayout.addView(modeButton);	
			
			modeButton.setOnClickListener(new ThrottledClickListener () 
			{			
				@Override
				public void onThrottledClick(final View view)
				{
					toggleLargeOverride ();
					modeButton.setLabel (isLargeScreen() ? "Tablet" : "Phone",20);
				}
			});
		}
		
		ImageView swissFlag = new ImageView (contentLayout.getContext());
		swissFlag.setImageResource(R.drawable.swissflag);
		
		rlp = new RelativeLayout.LayoutParams (applyScale(80),applyScale(80));
		
		rlp.setMargins(0, applyScale(520), applyScale(70), 0);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		swissFlag.setLayoutParams(rlp);		
		contentLayout.addView(swissFlag);	

		text = new TextView (this);
		
		text.setText("Swiss Software");
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
		text.setTextColor(NamedColors.defaultColor);

	    rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    rlp.setMargins(applyScale(0), applyScale(600),applyScale(40), 0);
	    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		text.setLayoutParams(rlp);
		
		contentLayout.addView(text);
		
		// The license button and its caption appear in sleep mode, or in startup mode when
		// LicenseManager reports a paid device.
		if (IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP ||
			(IRControlApplication.getMode() == IRControlApplication.MODE_STARTUP && LicenseManager.hasPaidDevice()))
		{
			final ShiftImageButton licenseButton = new ShiftImageButton (this);
			
			licenseButton.setImageResource(R.drawable.kword);
			licenseButton.setBackgroundResource(R.drawable.setupbutton);
			
			RelativeLayout.LayoutParams buttonRlp = new RelativeLayout.LayoutParams (applyScale(80),applyScale(80));
			
			licenseButton.setPadding(0,0,0,0);
			buttonRlp.setMargins (applyScale(35),applyScale(400),0,0);
			
			licenseButton.setLayoutParams(buttonRlp);		
			
			licenseButton.setOnClickListener(new ThrottledClickListener () 
			{			
				@Override
				public void onThrottledClick(final View view)
				{
					// Starts the license activity with an empty extras bundle and request code 0.
					Intent intent = new Intent(AboutActivity.this, PackageLicenseActivity.class);
					Bundle dataBundle = new Bundle();
					intent.putExtras(dataBundle);
					AboutActivity.this.startActivityForResult(intent, 0);
				}
			});
			
			contentLayout.addView(licenseButton);
		
			text = new TextView (this);
			
			text.setText("ipac License");
			text.setTextColor(NamedColors.defaultColor);
			
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
			
			rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			
		    rlp.setMargins(applyScale(130), applyScale(430),0, 0);
		    
			text.setLayoutParams(rlp);
			
			contentLayout.addView(text);
		}
		
		final ShiftImageButton privacyButton = new ShiftImageButton (this);
		
		privacyButton.setImageResource(R.drawable.datalock);
		privacyButton.setBackgroundResource(R.drawable.setupbutton);
		
		RelativeLayout.LayoutParams buttonRlp = new RelativeLayout.LayoutParams (applyScale(80),applyScale(80));
		
		privacyButton.setPadding(applyScale(5),applyScale(5),applyScale(5),applyScale(5));
		
		// The icon buttons sit at 400, 500 and 600 scaled units down the left column, and each
		// caption sits at 130 beside its button.
		buttonRlp.setMargins (applyScale(35),applyScale(500),0,0);
		
		privacyButton.setLayoutParams(buttonRlp);		

		privacyButton.setOnClickListener(new ThrottledClickListener () 
		{			
			@Override
			public void onThrottledClick(final View view)
			{
				PrivacyPolicyController privacyPolicyController = new PrivacyPolicyController (false);
				privacyPolicyController.show();
			}
		});
		
		contentLayout.addView(privacyButton);
		
		text = new TextView (this);
		
		text.setText("Privacy Policy");
		text.setTextColor(NamedColors.defaultColor);
		
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
		
		rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
	    rlp.setMargins(applyScale(130), applyScale(530),0, 0);
	    
		text.setLayoutParams(rlp);
		
		contentLayout.addView(text);
		
		final ShiftImageButton copyrightButton = new ShiftImageButton (this);
		
		copyrightButton.setImageResource(R.drawable.copyright);
		copyrightButton.setBackgroundResource(R.drawable.setupbutton);
		
		RelativeLayout.LayoutParams copyrightRlp = new RelativeLayout.LayoutParams (applyScale(80),applyScale(80));
		
		copyrightButton.setPadding(applyScale(10),applyScale(10),applyScale(5),applyScale(5));
		
		copyrightRlp.setMargins (applyScale(35),applyScale(600),0,0);
		
		copyrightButton.setLayoutParams(copyrightRlp);		

		copyrightButton.setOnClickListener(new ThrottledClickListener () 
		{			
			@Override
			public void onThrottledClick(final View view)
			{
				showCopyrights ();
			}
		});
		
		contentLayout.addView(copyrightButton);
		
		TextView copyrightTextView = new TextView (this);
		SpannableString sp1 = new SpannableString ("Copyrights of\nembeded components");

		copyrightTextView.setText(sp1);
		copyrightTextView.setTextColor(NamedColors.defaultColor);
		
		copyrightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(20));
		
		RelativeLayout.LayoutParams copyrightTextRlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
		// The caption at 614 sits inside the span of the button, which runs from 600 to 680 at 80
		// scaled units tall, so the two-line text lines up beside it.
		copyrightTextRlp.setMargins(applyScale(130), applyScale(614),0, 0);
	    
		copyrightTextView.setLayoutParams(copyrightTextRlp);
		
		contentLayout.addView(copyrightTextView);
		
		// setNavigationBarColor exists only from Lollipop on. Any exception is logged, and the
		// screen still finishes building.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Accessing navigation bar color for versions starting with Lollipop...
			// =====================================================================
		  	try
		  	{
		  		getWindow().setNavigationBarColor(Color.DKGRAY);
		  	}
		  	catch (Exception e)
		  	{
				Log.logThrowable("Error while setting Navigation color)", LogCategory.CONFIGURATION,e);
		  	}
		}
		// Runs last, after every applyScale call above, so all views on this screen are sized with
		// the scale chosen before the switch.
		setAltScale(true);
	}

  	@Override
  	public void onPause()
  	{
      super.onPause();
	  // Passing 0 for both animations turns off the transition when this activity is left, and it
	  // is called right after super.onPause.
	  overridePendingTransition(0, 0);
  	}
}
