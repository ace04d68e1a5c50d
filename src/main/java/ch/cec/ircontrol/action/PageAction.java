/*
 * Action that opens a control page. It keeps the page file, pageType, returns and parameter, reads
 * them from an XML node, and writes them back through toXml and contentXml. On execution it starts
 * TabControlpageActivity for the file. The returns field is held as the string "true" or as empty,
 * rather than as a boolean.
 */
package ch.cec.ircontrol.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import org.w3c.dom.Node;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.TabControlpageActivity;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

public class PageAction extends Action {

	private String file;
	private String pageType;
	private String returns;
	private String parameter;

	/**
	 * New page actions default to returning to the calling page.
	 */
	public PageAction() {
		super("");
		setReturnToPage(true);
	}

	/**
	 * If reading any of these fields throws, the action stays in the setup but is disabled.
	 */
	public PageAction(Node node) {
		super(node);
		try {
			file = XmlUtils
					.getChildText(node, "file");

			pageType = XmlUtils
					.getAttribute(node, "pageType");
			returns = XmlUtils
					.getAttribute(node, "returns");
			parameter = XmlUtils
					.getAttribute(node, "parameter");

		} catch (Exception ex) {
			setEnabled(false);
		}
	}

	public PageActionEditor createEditor() {
		return new PageActionEditor(this);
	}

	 public void copyTo(Action target) {
	        super.copyTo(target);
	        if (target instanceof PageAction) {
	            PageAction pageAction = (PageAction) target;
	            pageAction.file = file;
	            pageAction.pageType = pageType;
	            pageAction.returns = returns;
	            pageAction.parameter = parameter;
	        }
	    }

	/**
	 * Same layout as the base toXml, with pageType, returns and parameter attributes added between
	 * trigger and delay, each left out when empty. A returns of "" therefore produces no
	 * attribute.
	 */
	public String toXml(String intent) {

		String nl = "";
		String ti = "";
		if (intent.length() > 0) {
			 nl = "\r\n";
			 ti = "\t";
		}

		String xml = intent + "<Action type=\"" + getTypeName() + "\"";
		if (getTrigger() != null && getTrigger().length() > 0) {
			xml += " trigger=\"" + getTrigger() + "\"";
		}
		if (pageType != null && pageType.length() > 0) {
			xml += " pageType=\"" + pageType + "\"";
		}
		if (returns != null && returns.length() > 0) {
			xml += " returns=\"" + returns + "\"";
		}
		if (parameter != null && parameter.length() > 0) {
			xml += " parameter=\"" + parameter + "\"";
		}
		if (getDelay() > 0) {
			xml += " delay=\"" + getDelay() + "\"";
		}
		xml += ">" + nl;
		xml += contentXml(intent + ti);
		xml += intent + "</Action>" + nl;
		return xml;

	}

	public String contentXml(String intent) {
		String xml = super.contentXml(intent);
		String nl = "";
		// Unlike the base elements, the file line only ends in CRLF when an indent is given.
		if (intent.length() > 0) {
			nl = "\r\n";
		}
		// The value is inserted without escaping.
		xml += intent + "<file>" + file + "</file>" + nl;
		return xml;
	}

	@Override
	public Action clone() {

		PageAction newAction = new PageAction();
		copyTo(newAction);
		return newAction;

	}

	@Override
	public void doExecute() {
		Log.log("Start Page " + file + " Type: " + pageType,
                LogCategory.ACTION);
		
		String path = IRControlApplication.getFilePath(file);
		// A missing page file is logged and nothing is started.
		if (!new File(path).exists()) {
			Log.logWithoutThrowable("Page File does not exists", LogCategory.CONFIGURATION);
			return;
		}
		Activity act = IRControlApplication.getCurrentActivity();
		Bundle b = new Bundle();
		Intent nextScript = new Intent(IRControlApplication.getInstance().getApplicationContext(), TabControlpageActivity.class);

		// Only the file name reaches the new activity; pageType and parameter are not put in the
		// bundle.
		b.putSerializable("ControlFile", file);
		nextScript.putExtras(b);
		nextScript.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		act.startActivityForResult(nextScript, 0);
		// The current activity is finished after the launch unless it is MainActivity or returns
		// is "true", in which case it stays beneath the new page.
		if (! (act instanceof MainActivity) ) {
			if (!"true".equals(returns)) {
				act.finish();
			}
		}
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setParameter(String p) {
		this.parameter = p;
	}

	public void setReturnToPage(boolean checkBox) {
		returns = checkBox ? "true" : "";
	}

	public String getTypeName() {
		return "Page";
	}
	public String getDisplayName() {
		return "Page Action";
	}

	public boolean isBlocking() {
		return false;
	}

	public String getFile() {
		return file;
	}

	public String getParameter() {
		return parameter;
	}

	public boolean isReturnToPage() {
		return "true".equals(returns);
	}

}
