/*
 * Lets the user bring in Control Tower infrared code data, as text pasted into a multi-line field
 * or read from a chosen file, and parses it when OK is pressed. The "Load File" button fills the
 * field either through the system document picker, whose result comes back in onActivityResult, or
 * through a FileBrowser on older platforms. A TextWatcher keeps OK enabled only while the field
 * holds text. onOk runs parseEntries, which turns quoted "name","code" lines into CodeEntry
 * objects and passes them to loadEntries. The imported flag, set by a successful parse or by
 * cancel, is what canClose returns.
 */
package ch.cec.ircontrol.setup.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.api.CodeEntry;
import ch.cec.ircontrol.api.ControlTowerClient;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.UriFileUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ControlTowerActivity2 extends SetupPageBase {

	/**
	 * Request code for the document picker; onActivityResult only reads a result whose code equals
	 * this value.
	 */
	private static int requestCode = 1;
	/**
	 * Set by a successful parse in onOk and also by cancel; canClose reports it.
	 */
	private boolean imported = false;
	
	private EditText dataText;
	private TextView importLabel;
	/**
	 * Handed to the separate ControlTowerActivity as its host when "Request data" is pressed; it
	 * stays null unless setTowerListener was called first.
	 */
	private Device2 towerListener;
	
	public void setTowerListener(Device2 listener) {
		this.towerListener = listener;
	}
	
	public void loadEntries(CodeEntry[] codes) {
		
	}
	
	public ControlTowerActivity2() {
		ControlTowerClient client = ControlTowerClient.getInstance();
	}
	

	@Override
	public String getHelpUrl(String language) {
		if ("de".equals(language)) {
			return "http://manual.ircontrol.app/handbuch/spezialkonfigurationen/control-tower/";
		} 	
		return "http://manual.ircontrol.app/manual/specialconfiguration/control-tower/";
	}

	// Parses lines of the form "name","code" (an optional third column is allowed) into code entries.
	private boolean parseEntries() {
		String data;
		ArrayList<CodeEntry> entries = new ArrayList<>();
		data = dataText.getText().toString();		
		// Each pass consumes one line plus its separator. Line breaks are first unified to "\r\n",
		// so single "\n" breaks split lines as well; pairs are searched as "\r\n" first, then "\n\n".
		data = data.replace("\r\n", "\n").replace("\n", "\r\n");
		// Example after normalization: "\"TV\",\"X1\"\r\n\"On\",\"X2\"" gives pos 11 and line
		// "\"TV\",\"X1\"". The remaining data still starts with "\r\n", so the next pass hits pos
		// 0 and drops those two characters.
		while (data.length() > 0) {
			int pos = data.indexOf("\r\n", 0);
			if (pos == -1) {
				pos = data.indexOf("\n\n", 0);
			}
			// A separator at the very start, whether left over from the previous line or coming
			// from an empty line, is skipped without producing a line.
			if (pos == 0) {
				data = data.substring(2);
				continue;
			}
			String line;
			if (pos == -1) {
				line = data;
				data = "";
			} else {
				// pos is at least 1 here, so pos - 1 is a valid index; one trailing comma before
				// the break is cut so the line can still end with a quote.
				if (data.charAt(pos - 1) == ',') {
					line = data.substring(0, pos - 1);
				} else {
					line = data.substring(0, pos);
				}
				data = data.substring(pos);
			}
			
			// Lines not wrapped in quotes are ignored silently, as are lines whose name or code
			// contains a comma, since the split then yields more than three tokens.
			if (line.startsWith("\"") && line.endsWith("\"")) {
				String[] tokens = line.split(",");
				// With three tokens the third column is read but discarded; only the first two
				// become the entry's name and code.
				if (tokens.length == 2 || tokens.length == 3) {
					String name = tokens[0];
					String code = tokens[1];
					if (name.startsWith("\"") && name.endsWith("\"") && code.startsWith("\"") && code.endsWith("\"")) {
						name = name.substring(1, name.length() - 1);
						code = code.substring(1, code.length() - 1);
						entries.add(new CodeEntry(name, code));
					}
				}
			}
			
		}
		// Returns false when no line matched, so one malformed file yields no entries rather than
		// an empty array.
		if (entries.size() > 0) {
			loadEntries(entries.toArray(new CodeEntry[entries.size()]));
			return true;
		}
		return false;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == ControlTowerActivity2.requestCode && data != null) {
	    	
	    	try {
	    		ContentResolver cr = IRControlApplication.getInstance().getContentResolver();
	    		InputStream io = cr.openInputStream(data.getData());	    		    		
	        	// Reads the whole stream in 1024-byte chunks; a read of 0 just loops again and
	        	// only -1 ends it. Each chunk is decoded with the platform default charset.
	        	StringBuffer sb = new StringBuffer();
	    		
	        	byte[] buffer = new byte[1024]; 	        	
	        	int len;
	        	
	        	for (;;) {
	        		len = io.read(buffer);
	        		if (len > 0) {
	        			sb.append(new String(buffer, 0, len));
	        		}
	        		if (len < 0) {
	        			break;
	        		}
	        	}
	              
	    		// Setting the text fires the TextWatcher, which enables OK when the file was not
	    		// empty; parsing waits until OK is pressed.
	    		dataText.setText(sb);
	    		io.close();
	    	} catch (Exception e) {
	    		// Any failure, including a URI that cannot be opened, is only logged with the file
	    		// name; the field keeps its previous text.
	    		Log.logThrowable("Error while reading " + UriFileUtils.getFileName(data.getData()), LogCategory.FILESYSTEM, e);
	    	}
	    }
	}
	
	
	@Override
	public void buildContent(RelativeLayout mainLayout) {
		setTitle("Control Tower");
		
		
		// Both buttons share one width, 210 scaled on large screens and 220 otherwise.
		Button loadControlCodes = addButton("Load File", R.drawable.open, ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(210) : ScreenLayout.applyScale(220));
		Button loadTowerData = addButton("Request data", R.drawable.download, ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(210) : ScreenLayout.applyScale(220));
		RelativeLayout.LayoutParams lp;
		addOkButton();

		// The first size is the square logo edge and the second is the left margin of the title
		// labels, so the text starts right of the logo. Large screen: logo 10 + 66 = 76 ends
		// before 83; otherwise 10 + 95 = 105 ends before 110.
		int globalCecSizeP = 66;
		int globalCecSizeL = 83;
		if (!ScreenLayout.isLargeScreen()) {
			globalCecSizeP = 95;
			globalCecSizeL = 110;
		}

		ImageView globalCecImage = new ImageView(mainLayout.getContext());
		globalCecImage.setImageResource(R.drawable.globalcache_logo);
		globalCecImage.setScaleType(ScaleType.FIT_CENTER);
		lp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(globalCecSizeP), ScreenLayout.applyScale(globalCecSizeP));
		lp.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(13), 0, 0);
		globalCecImage.setLayoutParams(lp);
		mainLayout.addView(globalCecImage);
					
		TextView label = new TextView(mainLayout.getContext());
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 32 : 45));
		label.setTextColor(NamedColors.defaultColor);
		
		label.setText("Global Caché");
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(ScreenLayout.applyScale(globalCecSizeL), ScreenLayout.applyScale(10), 0, 0);
		label.setLayoutParams(lp);
		mainLayout.addView(label);

		label = new TextView(mainLayout.getContext());
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		label.setTextColor(NamedColors.defaultColor);
		label.setText("Control Tower Infrared Database");
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(ScreenLayout.applyScale(globalCecSizeL), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 50 : 70), 0, 0);
		label.setLayoutParams(lp);
		mainLayout.addView(label);
				
			
		importLabel = new TextView(mainLayout.getContext());
		importLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		importLabel.setTextColor(NamedColors.defaultColor);
		importLabel.setText("Data import (paste data from EMail)");
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 106 : 130), 0, 0);
		importLabel.setLayoutParams(lp);
		mainLayout.addView(importLabel);

		// The top margin, 140 on large screens and 180 otherwise, places the field below
		// importLabel, whose top margins are 106 and 130.
		dataText = new AppCompatEditText(mainLayout.getContext());
		dataText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		dataText.setCursorVisible(true);
		dataText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 18 : 26));
		dataText.setTextColor(NamedColors.defaultColor);
		if (ScreenLayout.isLargeScreen()) {
			if (ScreenLayout.isPortrait()){
				lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(400));
			} else {
				lp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(800),
						ScreenLayout.applyScale(400));
			}
			lp.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(140), ScreenLayout.applyScale(10), 0);
		} else {
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(400));
			lp.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(180), ScreenLayout.applyScale(10), ScreenLayout.applyScale(20));
		}
		dataText.setLayoutParams(lp);
		mainLayout.addView(dataText);
		// Runs after setInputType so line breaks are allowed; pasted data keeps the line structure
		// that parseEntries splits on.
		dataText.setSingleLine(false);
		dataText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		dataText.setBackgroundResource(R.drawable.simpleeditblack);
		dataText.setVerticalScrollBarEnabled(true);
		dataText.setMovementMethod(ScrollingMovementMethod.getInstance());
		dataText.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_INSET);
		dataText.setGravity(Gravity.TOP);
				
		dataText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// OK follows emptiness only; whether the text parses is checked later in onOk.
				if (dataText.getText().length() > 0) {
					getOkButton().setEnabled(true);
				}
				else {
					getOkButton().setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}
		});


		loadControlCodes.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				final Activity activity = IRControlApplication.getCurrentActivity();
				
				// From SDK 29 the system document picker is used with any MIME type, and its
				// result goes to onActivityResult. Earlier versions browse external storage in-app
				// and read the file here directly.
				if (Build.VERSION.SDK_INT >= 29) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					// Started from the hosting activity, so the result goes to that activity; it
					// reaches onActivityResult here only if the host forwards it.
					ControlTowerActivity2.this.getActivity().startActivityForResult(intent, requestCode);
				} else {
					FileBrowser browser = new FileBrowser(activity) {
						@Override
						public void onFileChosen() {
							File file = this.getSelectedFile();
							try {
								FileInputStream fi = new FileInputStream(file);
								StringBuffer sb = new StringBuffer();
								
					        	byte[] buffer = new byte[1024]; 	        	
					        	int len;
					        	
					        	for (;;) {
					        		len = fi.read(buffer);
					        		if (len > 0) {
					        			sb.append(new String(buffer, 0, len));
					        		}
					        		if (len < 0) {
					        			break;
					        		}
					        	}
							        
					    		dataText.setText(sb);
					    		fi.close();
							} catch (Exception exe) {
								Log.logThrowable("Error while reading " + file, LogCategory.FILESYSTEM, exe);
							}
						}
					};
					browser.showDirectory(Environment.getExternalStorageDirectory());
					browser.setTitle("Select File with Control Tower Data");
					browser.loadDirectory(Environment.getExternalStorageDirectory()); 
				}	
									
			}
		});
		
		loadTowerData.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// Opens a separate data page that slides in from below and receives towerListener
				// as its host; this page's field is not changed here.
				ControlTowerActivity activity = new ControlTowerActivity();
				activity.setHost(towerListener);
				activity.setTransition(DataActivity.Transition.down_up);
				activity.openDataPage();				
			}
		});
	}
	
	@Override
	public void onOk() {
		// The base class handling runs before parsing, so it does not see the new imported value.
		super.onOk();
		// imported stays false when nothing parsed, so canClose returns false.
		if (parseEntries()) {
			imported = true;
		}
	}

	@Override
	public boolean canClose() {
		return imported;
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		// Cancelling also marks the page as imported, so canClose returns true.
		imported = true;
	}
}
