/*
 * Describes a readable value as a Source, a target id and a path, given directly or parsed from a
 * text expression. parse accepts a gateway service form such as "service:hue/lights/1/state.on"
 * and a "Source:target/path" form. getExpression writes the second form, so a parsed Device or
 * Gateway expression gives back the same expression when parsed again. equals compares all three
 * parts.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.StringUtils;

public class DynamicProperty {

	public enum Source {
		Gateway, Device, System;

		/**
		 * Matches case-insensitively, so "device" yields Device; null or unknown text gives null.
		 */
		public static Source fromString(String text) {
			if (text != null) {
				for (Source source : Source.values()) {
					if (source.toString().toLowerCase()
							.equals(text.toLowerCase())) {
						return source;
					}
				}
			}
			return null;
		}
	}

	private boolean enabled = true;
	private Source source;
	private String path;
	private String target;

	public DynamicProperty(Source source, String target, String path) {
		this.path = path;
		this.source = source;
		this.target = target;
	}

	/**
	 * Any exception from parse is logged, not thrown. A malformed expression keeps null in the
	 * fields parse had not set yet, and an empty expression leaves all of them null.
	 */
	public DynamicProperty(String expression) {
		try {
			if (!StringUtils.isEmpty(expression)) {
				parse(expression);
			}
		} catch (Exception e) {
			Log.logThrowable("Error in Dynamic Property Definition",
					LogCategory.CONFIGURATION, e);
		}
	}

	/**
	 * Returns the text between "service:" and the next "/", either at the start or inside "[...]".
	 * For "[service:hue/a.b]" the bracket contents "service:hue/a.b" give "hue"; other ids yield
	 * null.
	 */
	public static String getServiceName(String id) {
		if (id != null && id.startsWith("service:")) {
			id = id.substring("service:".length());
			return id.substring(0, id.indexOf("/"));
		} else if (id != null && id.contains("[service:")) {
			int sp = id.indexOf("[");
			int ep = id.indexOf("]");
			if (sp >= 0 && ep >= 0) {
				id = id.substring(sp + 1, ep);
				id = id.substring("service:".length());
				return id.substring(0, id.indexOf("/"));
			}
		}
		return null;
	}

	public String getPath() {
		return path;
	}

	public void parse(String expression) {

		// Gateway form: "service:hue/lights/1/state.on" gives target "hue" and path
		// "lights/1/state.on". The last dot then becomes "#", giving "lights/1/state#on", and the
		// bracketed form loses its trailing "]".
		if (expression.startsWith("service") || expression.startsWith("[service")) {
			source = Source.Gateway;
			target = getServiceName(expression);
			String remainder = expression.substring(expression.indexOf("/") + 1);
			if (expression.startsWith("[") && expression.endsWith("]")) {
				path = remainder.substring(0, remainder.length() - 1);
			} else {
				path = remainder;
			}
			// A service name containing "http:" or "https:" stands for a URL, so its path keeps
			// its dots and the source becomes System.
			if (target.contains("http:") || target.contains("https:")) {
				source = Source.System;
			} else {
				int lastDotIndex = path.lastIndexOf(".");
				path = path.substring(0, lastDotIndex) + "#"
						+ path.substring(lastDotIndex + 1);
			}
		} else {
			String[] tokens = expression.split(":");

			// "Device:tv/a/b" yields source Device, target "tv" and path "a/b". With no "/" after
			// the colon the target stays null and the path empty, so isUnbound reports true.
			if (tokens.length == 2 & tokens[0].length() > 1) {
				source = Source.fromString(tokens[0]);
				path = "";
				String[] tokens2 = tokens[1].split("/");
				if (tokens2.length >= 2) {
					target = tokens2[0];
					for (int i = 1; i < tokens2.length; i++) {
						if (path.length() > 0) {
							path += "/";
						}
						path += tokens2[i];
					}
				}
			} else {
				if (tokens.length == 3) {
					if ("http".equals(tokens[1]) || "https".equals(tokens[1])) {
						source = Source.valueOf(tokens[0]);
						target = tokens[1] + ":";
						path = tokens[2].substring(1);
					}
				}
			}
		}
	}

	public String getExpression() {
		return enabled ? source + ":" + target + "/" + path : "";
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	public Source getSource() {
		return source;
	}

	public boolean isUnbound() {
		return target == null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DynamicProperty) {
			DynamicProperty target = (DynamicProperty) obj;
			if (!source.equals(target.getSource())) {
				return false;
			}
			if (!this.target.equals(target.getTarget())) {
				return false;
			}
			if (!path.equals(target.getPath())) {
				return false;
			}
			return true;
		}
		return super.equals(obj);
	}
}
