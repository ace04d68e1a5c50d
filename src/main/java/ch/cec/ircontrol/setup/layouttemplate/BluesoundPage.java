/*
 * Builds a predefined page for one Bluesound system by loading a page XML file chosen by screen
 * orientation and putting the configured system name in place of each "[bluesoundsystem]"
 * placeholder. The system name comes from a "system" child node through readXml, or from
 * setSystemName, and appendSystem writes it back as a system element. In the editor, attach builds
 * a text field and a magnifier button that lists the known Bluesound gateways. reset copies
 * systemName into the field and commit copies the field back, so attach must run before reset,
 * commit or isValid, which all use systemInput.
 */
package ch.cec.ircontrol.setup.layouttemplate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.dialogs.ListSelectDialog;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

public class BluesoundPage extends PageContent{

   
    private String systemName;

    @Override
    public String render(PageBuilder pb)
    {
        // Resolve page file path
        String filePath = IRControlApplication.getFilePath("int/page/Bluesound.xml");
        
        // Portrait screens get their own page file; in any other case the landscape file chosen
        // above is kept.
        if (ScreenLayout.isPortrait()) {
            filePath = IRControlApplication.getFilePath("int/page/Bluesound_portrait.xml");
        }
        
        // read file
        File file = new File(filePath);
        // Starts empty, so a missing file gives an empty page string; only a read error returns
        // null.
        String pageString = "";
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                
                // Each pass reads up to 1024 bytes and appends only the bytes actually read; read
                // returns -1 at end of stream, which closes the stream and ends the loop.
                while (true) {
                    byte[] buffer = new byte[1024];
                    int read = fis.read(buffer);
                    if (read == -1) {
                        fis.close();
                        break;
                    }
                    
                    pageString += new String(buffer, 0, read);
                }
            }
            catch (Exception e) {
                // A read failure is logged and null is returned, so the caller gets no page at
                // all.
                Log.logThrowable("Error while reading predefined page file " + file.getPath(), LogCategory.FILESYSTEM, e);
                return null;
            }
        }
        // replaceAll takes a regular expression, so the brackets are escaped to match the literal
        // placeholder; systemName is used as the replacement text, where "$" and "\" have special
        // meaning.
        pageString = pageString.replaceAll("\\[bluesoundsystem\\]", systemName);
        return pageString;
    }

    @Override
    public String appendSystem(String xml)
    {
        // Appends one line with CRLF, for example "<system>Kitchen</system>\r\n" when systemName
        // is "Kitchen"; readXml reads this same element back.
        xml += "<system>"+systemName+"</system>\r\n";
        return xml;
    }

	@Override
	public EditMode getEditState() {
		return this.editState;
	}
	@Override
	public Object getModel() {
		// The page object itself is the model being edited.
		return this;
	}
	@Override
	public void setEditState(EditMode editState) {
		this.editState = editState;
	}
	
    private EditMode editState;
    private EditText  systemInput;
    
	@Override
	public void attach(FormBuilder fm) {
			fm.addSimpleLabel("Bluesound System");
	    	// systemInput exists only after attach has run; reset, commit and isValid read it.
	    	systemInput = fm.addEditText(FormBuilder.InputKind.text);
	    	fm.setFocusStyle(systemInput, true);
	    	View lupe = fm.addLupeInline();
	    	lupe.setOnClickListener(new ThrottledClickListener() {
	 			
				@Override
				public void onThrottledClick(View v) {
					// show a dialog for selecting the Bluesound System
					Activity activity = IRControlApplication.getCurrentActivity();
					
					// The dialog is sized at 350 by 250 before screen scaling.
					ListSelectDialog lsd = new ListSelectDialog(activity, "Select Bluesound System", ScreenLayout.applyScale(350), ScreenLayout.applyScale(250)) {
						@Override
						public void onOkClicked(){
							
							super.onOkClicked();
							// The list holds the gateways added below, so the selected value is
							// cast to BaseGateway2 and its id is placed in the text field.
							BaseGateway2 bluesoundSystem = (BaseGateway2) this.getSelectedValue();
							systemInput.setText(bluesoundSystem.getId());
						}
					};
					
					lsd.show();
					DeviceStore store = DeviceStore.getInstance();
					// Items are added after show, taken from all gateways of type BluesoundSystem
					// in the device store.
					lsd.addItems(store.getGatewaysOfType(BluesoundSystem.class));
				}
			});
	    	fm.nextRow();
	    	fm.nextRow();
	    	
		
	   	// These two labels warn that choosing this page replaces every other control on the layout
	   	// page.
	   	fm.addLabel("You can not have any other controls on your layout with this option.", ScreenLayout.applyScale(13), LayoutParams.WRAP_CONTENT);
	    	fm.nextRow();
	   	fm.addLabel("All your other controls on your layout page will be deleted!", ScreenLayout.applyScale(13), LayoutParams.WRAP_CONTENT);
	    	fm.nextRow();
	}

	@Override
	public void readXml(Node pageNode) {
        // systemName changes only when a parsable "system" child exists; otherwise any earlier
        // value is kept.
        if (XmlUtils.isParsableAs(pageNode, "system", String.class)) {
       		systemName = XmlUtils.getChildText(pageNode, "system");
        }
	}

	@Override
	public boolean isValid() {
		// Checks only that the field is not empty, not that the id names a known gateway.
		return (systemInput.getText().length() > 0);
	}

	@Override
	public void reset() {
		systemInput.setText(systemName);
	}
	
	public void setSystemName(String systemName)
	{
		this.systemName = systemName;
	}

	@Override
	public void commit() {
		// Copies the edited field into systemName, which render and appendSystem then use.
		systemName = this.systemInput.getText().toString();
	}
	
	public String getSystemName()
	{
		return systemName;
	}
}
