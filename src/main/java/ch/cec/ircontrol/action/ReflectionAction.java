/*
 * Reads a class name and a method name from its XML. When run, it finds the class with
 * Class.forName and invokes the method with no arguments and a null target. Any failure is caught
 * and logged instead of thrown, whether the class or method is unknown, the method is not static
 * or the call itself throws.
 */
package ch.cec.ircontrol.action;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Action, type "Reflection", that calls a public static method without arguments, named by its
 * class and method.
 */
public class ReflectionAction extends Action {
	private String className;
	private String method;

	public ReflectionAction() {
	}

	public ReflectionAction(Node node) {
		super(node);
		try {
			className = XmlUtils.getChildText(node, "class");
			method = XmlUtils.getChildText(node, "method");
		} catch (Exception e) {
			// A node that cannot be read leaves the action disabled.
			setEnabled(false);
		}
	}

	@Override
	public ActionEditor createEditor() {
		return new ActionEditor(this) {
			@Override
			public int getIconResource() {
				return R.drawable.system_run;
			}
		};
	}

	@Override
	public void copyTo(Action action) {
		super.copyTo(action);
		if (action instanceof ReflectionAction) {
			((ReflectionAction) action).className = className;
			((ReflectionAction) action).method = method;
		}
	}

	@Override
	public ReflectionAction clone() {
		ReflectionAction action = new ReflectionAction();
		copyTo(action);
		return action;
	}

	@Override
	public String contentXml(String lead) {
		String cr = lead.length() > 0 ? "\r\n" : "";
		String xml = super.contentXml(lead);
		xml += lead + "<class>" + className + "</class>" + cr;
		xml += lead + "<method>" + method + "</method>" + cr;
		return xml;
	}

	@Override
	protected void doExecute() {
		try {
			// getMethod finds only public methods taking no parameters. invoke with a null target
			// throws NullPointerException for an instance method, and exceptions thrown inside the
			// method arrive wrapped in InvocationTargetException; both are logged by the catch
			// below.
			Class.forName(className).getMethod(method).invoke(null);
		} catch (Exception e) {
			Log.logThrowable("Error while calling " + className + "." + method, LogCategory.ACTION, e);
		}
	}

	@Override
	public String getTypeName() {
		return "Reflection";
	}

	@Override
	public String getDisplayName() {
		return "Reflection Action";
	}
}
