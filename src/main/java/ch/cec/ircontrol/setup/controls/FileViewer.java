/*
 * Shows the text of one file in a scrollable, read-only dialog. setFile must be called before
 * fillContent runs, because fillContent builds the text view and then reads the file into it.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.File;
import java.io.FileReader;

public class FileViewer extends SetupDialog {
	
	private TextView textView;
	private File file;

	public FileViewer(Activity activity, int width, int height) {
		super(activity, width, height);
	}
	
	/**
	 * Reads the file in one call into a char buffer sized from its byte length, then shows the
	 * result. Any failure is logged by file name only, and the view keeps whatever text it had.
	 */
	private void loadFile(File file) {
		try {
			FileReader fileReader = new FileReader(file);
			char[] buffer = new char[(int) file.length()];
			fileReader.read(buffer);
			textView.setText(new String(buffer));
			fileReader.close();
		} catch (Exception e) {
			Log.logWithoutThrowable("Error while viewing file "+file.getName(), LogCategory.FILESYSTEM);
		}
	}

	@Override
	public void fillContent(RelativeLayout view, Object data) {
		view.setBackgroundColor(Color.BLACK);
		ScrollView scrollView = new ScrollView(view.getContext());
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scrollParams.setMargins(ScreenLayout.scaleValue(2), ScreenLayout.scaleValue(2), ScreenLayout.scaleValue(2), ScreenLayout.scaleValue(2));
		scrollView.setLayoutParams(scrollParams);
		view.addView(scrollView);

		textView = new TextView(scrollView.getContext());
		// Multi-line mode plus setSingleLine(false) lets long text wrap over many lines inside the
		// scroll view.
		textView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		textView.setSingleLine(false);
		textView.setTextColor(NamedColors.defaultColor);
		textView.setBackgroundColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 16 : 24));
		RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(textViewParams);
		scrollView.addView(textView);
		
		// Needs the file set beforehand.
		loadFile(file);
		
	}
	
	public void setFile(File file) {
		this.file = file;
	}

}
