/*
 * Shows the privacy policy as a web page with an analytics opt-in checkbox and, when requested,
 * its own Accept button. The checkbox starts from CccReporter's current state but only changes a
 * local flag. That flag reaches CccReporter.setEnabled on acceptance, through the Accept button or
 * the dialog's OK. The Accept button also marks the policy accepted in the application and closes
 * the dialog. onAccept and onDecline have empty bodies for subclasses to override. show measures
 * the current screen before building and sizing the dialog.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.ccc.CccReporter;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

public class PrivacyPolicyController {

	/**
	 * The pending choice, seeded from CccReporter when the controller is constructed and applied
	 * only on acceptance.
	 */
	private boolean analyticsEnabled;
	/**
	 * When true, a custom Accept button replaces the dialog's OK button.
	 */
	private boolean acceptVisible;
	
	public PrivacyPolicyController(boolean acceptVisible) {
		this.acceptVisible = acceptVisible;
		this.analyticsEnabled = CccReporter.isEnabled();				
	}
	
	public void show() {
		
		Activity activity = IRControlApplication.getCurrentActivity();
		// Metrics are refreshed before any scaleValue call, so the sizes below match this
		// activity.
		ScreenLayout.updateMetrics(activity);
		// The default is 1000 by 700 scaled, swapped to 700 by 1000 when the screen is taller than
		// wide.
		int width = ScreenLayout.scaleValue(1000);
		int height = ScreenLayout.scaleValue(700);
		
		if (ScreenLayout.getScreenHeight() > ScreenLayout.getScreenWidth()) {
			width = ScreenLayout.scaleValue(700);
			height = ScreenLayout.scaleValue(1000);
		}
		
		// Runs after width and height are computed, so the new scale affects only the scaleValue
		// calls made later in fillContent.
		if (ScreenLayout.getScreenWidth() < 700) {
			ScreenLayout.setScale(600);
		}
		
		// Each dimension is clamped to the screen. For example, a scaled height of 1000 on a 900
		// pixel screen with a 50 pixel status bar becomes 850; width is clamped to the full screen
		// width.
		if (height > ScreenLayout.getScreenHeight())
			height = ScreenLayout.getScreenHeight() - ScreenLayout.getStatusBarHeight();
		if (width > ScreenLayout.getScreenWidth())
			width = ScreenLayout.getScreenWidth();
		
		SetupDialog pp = new SetupDialog(activity, width, height) {

			@Override
			public void fillContent(RelativeLayout content, Object param) {
				
				content.setBackgroundColor(Color.LTGRAY);

				ScrollView scroller = new ScrollView(content.getContext());
				RelativeLayout.LayoutParams scrollerLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// The bottom margin leaves room for the checkbox row: 110 scaled on small portrait
				// screens, 80 otherwise.
				scrollerLayout.setMargins(0, 0, 0, ScreenLayout.scaleValue((!ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait())  ? 110 : 80));
				scroller.setLayoutParams(scrollerLayout);
				scroller.setScrollbarFadingEnabled(false);
				content.addView(scroller);
				
				WebView webView = new WebView(content.getContext());
				// With a WebViewClient set, links inside the page load in this WebView instead of
				// being handed to another app.
				webView.setWebViewClient(new WebViewClient());
				// The German page is chosen only when the language code is exactly "de"; every
				// other language gets the default page.
				webView.loadUrl("de".equals(IRControlApplication.getLanguageCode()) ? "http://www.vendor.example/ppde.html" : "http://www.vendor.example/pp.html");			
				scroller.addView(webView);
				
		        final ch.cec.ircontrol.editor.CheckBox cb = new ch.cec.ircontrol.editor.CheckBox(content.getContext());
		        LayoutParams lpcb = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(50), ScreenLayout.scaleValue(50));
		        if (!ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait())
		        	lpcb.setMargins(ScreenLayout.scaleValue(20), ScreenLayout.scaleValue(0), ScreenLayout.scaleValue(0), ScreenLayout.scaleValue(34));
		        else
		        	lpcb.setMargins(ScreenLayout.scaleValue(20), ScreenLayout.scaleValue(0), ScreenLayout.scaleValue(0), ScreenLayout.scaleValue(20));
		        lpcb.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        cb.setLayoutParams(lpcb);
		        content.addView(cb);	
		        // Ticking the box only updates analyticsEnabled, and CccReporter stays unchanged
		        // until acceptance.
		        cb.setChecked(analyticsEnabled);
		        cb.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						analyticsEnabled = isChecked;
					}		        	
		        });
		        
				TextView tv = new TextView(content.getContext());
				tv.setText("Enable Data Analytics (for improvement of IRControl)");
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
				tv.setGravity(Gravity.CENTER_VERTICAL);
				LayoutParams lp = (!ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait()) ? new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScreenLayout.scaleValue(80)) :
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScreenLayout.scaleValue(64));
				
				lp.setMargins(ScreenLayout.scaleValue(80), ScreenLayout.scaleValue(0), ScreenLayout.scaleValue(150), ScreenLayout.scaleValue(10));
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        tv.setLayoutParams(lp);
		        content.addView(tv);		
		        
		        // With the custom button, OK is made invisible but keeps its layout space; without
		        // it, OK is enabled directly.
		        if (acceptVisible) {
			        ShiftButton sb = new ShiftButton(content.getContext());
			        sb.setLabel("Accept", 20);
			        sb.setBackgroundResource(R.drawable.setupbutton);
			        LayoutParams lpsb = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(120), ScreenLayout.scaleValue(60));
			        lpsb.setMargins(ScreenLayout.scaleValue(0), ScreenLayout.scaleValue(0), ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(10));
			        lpsb.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			        lpsb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			        sb.setLayoutParams(lpsb);
			        content.addView(sb);
			        
					sb.setOnClickListener(new ThrottledClickListener() {
						@Override
						public void onThrottledClick(View v) {
							// The analytics choice is applied and the policy marked accepted
							// before the dialog closes.
							CccReporter.setEnabled(analyticsEnabled);
							IRControlApplication.getInstance().markPrivacyAccepted();
							close();
						}					
					});
					
					getOk().setVisibility(View.INVISIBLE);
		        } else
		        	getOk().setEnabled(true);
			}
			
			// Cancelling calls onDecline, while OK calls onAccept.
			@Override
			public void onCancel() {
				super.onCancel();
				onDecline();
			}

			@Override
			public void onOkClicked() {
				// The superclass handling runs first, then the analytics choice is applied, and
				// onAccept comes last.
				super.onOkClicked();
				CccReporter.setEnabled(analyticsEnabled);
				onAccept();
			}};
		
		pp.setTitle("Privacy Policy");
		pp.show();
	}
	
	public void onAccept() {}
	public void onDecline() {}
}
