/*
 * Fetches a UPnP service description over HTTP in the constructor and parses it at once, filling
 * one map of state variables and one of actions, each keyed by name. The inner classes each parse
 * one XML node: an action reads its arguments in order, and a state variable reads its allowed
 * values. Errors are logged rather than thrown, leaving the maps empty or holding whatever was
 * parsed before the failure.
 */
package ch.cec.ircontrol.upnp;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.net.HttpRequest;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Holds the state variables and actions parsed from a UPnP service description (SCPD) fetched
 * over HTTP; getAction returns null for a name the service does not list.
 */
public class ServiceDescription {

	/**
	 * A later entry with a name already present replaces the earlier one.
	 */
	private HashMap<String, StateVariable> stateVariables = new HashMap<String, StateVariable>();
	private HashMap<String, ServiceAction> actions = new HashMap<String, ServiceAction>();

	/**
	 * The caller blocks until the description has been downloaded and parsed.
	 */
	protected ServiceDescription(String scphref) {
		loadDescription(scphref);
	}

	private void loadDescription(String scphref) {
		InputStream answer = null;
		try {
			// A malformed URL is logged and leaves answer null, so nothing is parsed and both maps
			// stay empty.
			HttpRequest req = new HttpRequest(new URL(scphref), "");
			answer = req.open();
		} catch (MalformedURLException e) {
			Log.logWithoutThrowable("Error while execute HTTP GET " + scphref,
					LogCategory.NETWORK);
		}
		if (answer != null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// Do not resolve external entities of the downloaded document
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// the parser does not support these features
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				// Any exception from parsing or from the node classes below is caught once, so a
				// failure part-way keeps the entries already added.
				Document doc = builder.parse(answer);
				Node scpd = XmlUtils.findChild(doc, "scpd");
				Node vars = XmlUtils.findChild(scpd, "serviceStateTable");
				// serviceStateTable and actionList are optional; when either is missing, its map
				// simply stays empty.
				if (vars != null) {
					for (Node node : XmlUtils.getChildNodesByName(vars,
							"stateVariable")) {
						StateVariable stateVar = new StateVariable(node);
						stateVariables.put(stateVar.getName(), stateVar);
					}
				}
				Node actionList = XmlUtils.findChild(scpd, "actionList");
				if (actionList != null) {
					for (Node node : XmlUtils.getChildNodesByName(actionList, "action")) {
						ServiceAction action = new ServiceAction(node);
						actions.put(action.getName(), action);
					}
				}
			} catch (Exception e) {
				Log.logWithoutThrowable("Error while parsing UPnP SCPD for "
						+ scphref, LogCategory.NETWORK);
			} finally {
				try {
					// The stream is closed whether parsing succeeded or failed, and errors from
					// closing are ignored.
					answer.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	public ServiceAction getAction(String string) {
		return actions.get(string);
	}

	public class ServiceAction {

		private String name;
		private ArrayList<ActionArgument> arguments = new ArrayList<ActionArgument>();

		/**
		 * An action with its arguments in the listed order.
		 */
		public ServiceAction(Node node) {
			// A missing argumentList leaves the argument list empty.
			name = XmlUtils.getChildText(node, "name");
			Node argumentList = XmlUtils.findChild(node, "argumentList");
			if (argumentList != null) {
				for (Node arg : XmlUtils.getChildNodesByName(argumentList, "argument")) {
					arguments.add(new ActionArgument(arg));
				}
			}
		}

		/**
		 * Callers get the internal list itself, not a copy.
		 */
		public ArrayList<ActionArgument> getArguments() {
			return arguments;
		}

		public String getName() {
			return name;
		}

	}

	public class ActionArgument {

		String name;
		String direction;

		/**
		 * The direction is "in" or "out".
		 */
		public ActionArgument(Node node) {
			name = XmlUtils.getChildText(node, "name");
			direction = XmlUtils.getChildText(node, "direction");
		}

		public String getDirection() {
			return direction;
		}

		public String getName() {
			return name;
		}
	}

	public class StateVariable {

		private String name;
		private ArrayList<String> allowedValues = new ArrayList<String>();

		public StateVariable(Node node) {
			boolean sendEvents = "yes".equals(XmlUtils.getAttribute(node,
					"sendEvents"));
			name = XmlUtils.getChildText(node, "name");
			String dataType = XmlUtils.getChildText(node, "dataType");
			// Allowed values are collected in document order, and only when the list element is
			// present.
			if (XmlUtils.isParsableAs(node, "allowedValueList", String.class)) {
				Node allowedVals = XmlUtils.findChild(node, "allowedValueList");
				for (Node val : XmlUtils.getChildNodesByName(allowedVals, "allowedValue")) {
					allowedValues.add(XmlUtils.getNodeText(val));
				}
			}
		}

		public String getName() {
			return name;
		}

	}

}
