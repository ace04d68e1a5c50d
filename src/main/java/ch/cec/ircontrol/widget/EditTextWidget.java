/*
 * Embeds a single-line Android text field as a widget that is read from XML and written back to
 * it. The XML constructor or copyFrom stores the size and the raw enabled and focusable strings.
 * init then builds the field on the current activity, applies those values and adds the field to
 * the context layout. It also attaches a watcher that runs the "ontextchanged" actions on each
 * edit. Attribute changes from events are replayed on the UI thread, so init must run before any
 * of them, or setEnabled, reach the field.
 */
package ch.cec.ircontrol.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.OnEvent.EventAttribute;
import ch.cec.ircontrol.util.HoldingTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class EditTextWidget extends Widget implements EventListener
{
	private EditText editText;
	private TextWatcher textWatcher;
	/**
	 * Font size in layout units, 12 when the XML has none; init converts it to pixels with
	 * ScreenLayout.textSize.
	 */
	private int size;
	/**
	 * Kept as the raw XML string, or null when absent, so toXml writes back exactly what was read;
	 * init acts only on "false" here and on "true" or "false" for focusableFlag.
	 */
	private String enabledFlag;
	private String focusableFlag;	
	
	public EditTextWidget()
	{
		super();
	}
	
	public EditTextWidget(Widget parent, Node xmlNode)
	{
		super(parent, xmlNode);
		size = XmlUtils.getIntChild(xmlNode, "size", 12);
		if (XmlUtils.isParsableAs(xmlNode, "enabled", String.class)) {
			enabledFlag = XmlUtils.getChildText(xmlNode, "enabled");
		}
		if (XmlUtils.isParsableAs(xmlNode, "focusable", String.class)) {
			focusableFlag = XmlUtils.getChildText(xmlNode, "focusable");
		}	
	}
	
	/**
	 * Sets keyboard and touch-mode focusability together, so taps gain or lose focus along with
	 * key navigation.
	 */
	private void setFocusableState(boolean flag)
	{
		editText.setFocusable(flag); 
		editText.setFocusableInTouchMode(flag);
	}
	
	/**
	 * Forces the soft keyboard open for the field's window and then moves focus into the field;
	 * only the "focus" attribute with value "set" reaches this.
	 */
	private void showKeyboard()
	{
        InputMethodManager inputMgr = (InputMethodManager) IRControlApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);		
        editText.requestFocus();
	}
 	
    @Override
    public void onEvent(Event trigger)
    {
    	super.onEvent(trigger);
    }

    @Override
    protected void onAttributeChanged(final EventAttribute attribute)
    {
       // The attribute travels into the UI-thread task through HoldingTask and is read back with
       // getValue, because the view may only be touched on that thread. Boolean.parseBoolean gives
       // false for anything but "true" ignoring case, so "yes" disables the field.
       ThreadPool.postToUiThread(new HoldingTask<EventAttribute>(attribute) {@Override public void run() {
    	    EventAttribute sharingAttribute = getValue();
   	    	if ("enabled".equals(sharingAttribute.getId())) {
    	    	setEnabled(Boolean.parseBoolean(sharingAttribute.getValue()));
   	    	} else if ("focusable".equals(sharingAttribute.getId())) {
    	    	setFocusableState(Boolean.parseBoolean(sharingAttribute.getValue()));
   	    	} else if ("text".equals(sharingAttribute.getId())) {
   	    		editText.setText(sharingAttribute.getValue());
   	    	} else if ("focus".equals(sharingAttribute.getId()) && ("set".equals(sharingAttribute.getValue()))) {
   	    		showKeyboard();
   	    	}
      }});
    }

	@Override
	public void init(ScreenLayout scaler, Loader loader, RelativeLayout contextLayout)
	{
		super.init(scaler, loader, contextLayout);
		Activity activity = IRControlApplication.getCurrentActivity();
		editText = new androidx.appcompat.widget.AppCompatEditText(activity);   
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(size));
		editText.setSingleLine();
		applyLayout(editText);
		// A color value of 0 counts as unset and falls back to black.
		int textColor = getTextColorInt();
		if (textColor != 0) {
			editText.setTextColor(textColor);
		} else {
			editText.setTextColor(Color.BLACK);
		}
		contextLayout.addView(editText);
		if ("false".equals(enabledFlag)) {
			editText.setEnabled(false);
		}
		// Unlike setFocusableState, this sets only plain focusability; any other value keeps the
		// view's default.
		if ("true".equals(focusableFlag)) {
			editText.setFocusable(true);
		} else if ("false".equals(focusableFlag)) {
			editText.setFocusable(false);
		}
		// Each change runs a clone of every "ontextchanged" action. In a CommandAction whose value
		// is the placeholder "edit.text", the clone gets the current text, so typing "ab" sends
		// "a" and then "ab". Changing only the clone keeps the placeholder in the stored action
		// for the next edit.
		textWatcher = new TextWatcher() {
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	for (Action action : getActionsByName("ontextchanged")) {
		    		if (action != null) {
		    			Action clonedAction = action.clone();
		    			if (clonedAction instanceof CommandAction) {
		    				CommandAction command = (CommandAction)clonedAction;
		    				if ("edit.text".equals(command.getValue())) {
		    					command.setValue(editText.getText().toString());
		    				}
		    			}
		    			runAction(clonedAction);
		    		}
		    	}
		    }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    @Override
		    public void afterTextChanged(Editable s) {}
		};
		editText.addTextChangedListener(textWatcher);
	}
	
	/**
	 * Copies configuration only, not the view, so a copy made through clone needs its own init
	 * before use.
	 */
	@Override
	public void copyFrom(Widget original)
	{
		super.copyFrom(original);
		if (original instanceof EditTextWidget) {
			EditTextWidget source = ((EditTextWidget) original);
			size = source.size;
			enabledFlag = source.enabledFlag;
			focusableFlag = source.focusableFlag;
		}
	}
	
	@Override
	public void setEnabled(boolean flag)
	{
		editText.setEnabled(flag);
	}
	
	@Override
	public EditTextWidget clone()
	{
		EditTextWidget result = new EditTextWidget();
		result.copyFrom(this);
		return result;
	}
	
	@Override
	public void buildLayout()
	{
	}
	
    /**
     * size is always written; the flags are written only when they were present in the XML.
     */
    @Override
    public String toXml(String offset)
    {
    	String result = super.toXml(offset);
		result += offset + "<size>" + size + "</size>\r\n";
		if (enabledFlag != null) {
			result += offset + "<enabled>" + enabledFlag + "</enabled>\r\n";
		}
    	if (focusableFlag != null) {
    	    result += offset + "<focusable>" + focusableFlag + "</focusable>\r\n";
    	}
    	return result;
    }
    
	@Override
	public String toXmlElement(String offset)
	{
		String result = offset + "<EditText>\r\n";
		result += toXml(offset + "\t");
	    result += getActionValues(offset + "\t");
		result += getEventValue(offset + "\t");
		result += offset + "</EditText>\r\n";
		return result;
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		if (editText != null) {
			// The watcher is removed before the field is dropped, so a later change on the
			// detached view runs no actions.
			editText.removeTextChangedListener(textWatcher);
	    	editText = null;
		}
	}
	
}
