/*
 * Holds one reply rule of a command and tests reply text against it. Its fields are read from the
 * id, expression, parameter and value children of a response element, and toXml writes them back
 * in that shape. matches and extract compile the expression again on every call with DOTALL, so
 * "." also matches line breaks in multi-line replies.
 */
package ch.cec.ircontrol.command;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Turns the reply to a command into an event: when the regular expression matches the reply, the
 * event parameter gets the value. The value "#value" publishes the text the expression extracts
 * (its first group, or the whole match when it has no group) instead. Written as a
 * &lt;response&gt; element of its command.
 */
public class ResponseHandler {

	private String id;
	private String parameter;
	private String value;
	private String expression;
	private Command command;

	public ResponseHandler(Command command) {
		this.command = command;
	}

	public ResponseHandler(Command command, Node node) {
		this.command = command;
		if (XmlUtils.isParsableAs(node, "id", String.class)) {
			id = XmlUtils.getChildText(node, "id");
		}
		// These three are read without the isParsableAs check that id gets.
		expression = XmlUtils.getChildText(node, "expression");
		parameter = XmlUtils.getChildText(node, "parameter");
		value = XmlUtils.getChildText(node, "value");
	}

	/** True when the expression is found in the data. */
	public boolean matches(String data) {
		if (data == null || expression == null) {
			return false;
		}
		// find searches anywhere in the data, so the expression need not cover the whole reply. An
		// invalid expression makes compile throw PatternSyntaxException.
		return Pattern.compile(expression, Pattern.DOTALL).matcher(data).find();
	}

	/**
	 * The first group of the first match of the expression, or the whole match when the
	 * expression has no group; null when it is not found.
	 */
	public String extract(String data) {
		if (data == null || expression == null) {
			return null;
		}
		Matcher m = Pattern.compile(expression, Pattern.DOTALL).matcher(data);
		if (!m.find()) {
			return null;
		}
		// For example, the expression vol=(\d+) on "vol=42;" gives "42", and ready on "ready"
		// gives "ready". An optional first group that took no part in the match gives null.
		return m.groupCount() > 0 ? m.group(1) : m.group();
	}

	public String toXml(String indent) {
		String xml = indent + "<response>\r\n";
		if (!StringUtils.isEmpty(id)) {
			xml += indent + "\t<id>" + id + "</id>\r\n";
		}
		// Expression, parameter and value are always written, unlike id, which is left out when
		// empty.
		xml += indent + "\t<expression>" + XmlUtils.escapeXml(expression) + "</expression>\r\n";
		xml += indent + "\t<parameter>" + XmlUtils.escapeXml(parameter) + "</parameter>\r\n";
		xml += indent + "\t<value>" + XmlUtils.escapeXml(value) + "</value>\r\n";
		return xml + indent + "</response>\r\n";
	}

	@Override
	public ResponseHandler clone() {
		ResponseHandler copy = new ResponseHandler(command);
		copy.id = id;
		copy.parameter = parameter;
		copy.value = value;
		copy.expression = expression;
		return copy;
	}

	/** Copies of the handlers, each bound to the given command. */
	public static ResponseHandler[] copyAll(ResponseHandler[] handlers, Command command) {
		ResponseHandler[] copies = new ResponseHandler[handlers.length];
		for (int i = 0; i < copies.length; i++) {
			copies[i] = handlers[i].clone();
			// Rebinding is needed because clone keeps the original command.
			copies[i].setCommand(command);
		}
		return copies;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public Command getCommand() {
		return command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}
}
