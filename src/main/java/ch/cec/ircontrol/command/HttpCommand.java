/*
 * Models one HTTP request sent to a target device: protocol, url without scheme, method, body,
 * content type, and the response handlers that read its reply. It is read from a command element,
 * where each response child becomes a handler bound to this command, and idXml writes it back
 * after the base id and name. copyTo and clone give each copy its own handlers bound to that copy.
 * Running it goes through a GenericDeviceAction naming the device and the key.
 */
package ch.cec.ircontrol.command;

import java.util.ArrayList;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.gateway.HttpMethods.Method;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * An HTTP request of an HTTP target; the HttpGateway sends it and its response handlers turn the
 * reply into events. The url is written without its scheme, which the protocol supplies.
 */
public class HttpCommand extends Command {

	public enum Protocol {
		http("http://"),
		https("https://");

		private final String prefix;

		Protocol(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public String toString() {
			return prefix;
		}
	}

	private Protocol protocol = Protocol.http;
	private String url;
	private Method method = Method.GET;
	private String body;
	private String contentType = "text/plain";
	private ResponseHandler[] handlers = new ResponseHandler[0];

	public HttpCommand(Device2 remote) {
		super(remote);
	}

	public HttpCommand(Device2 remote, Node node) {
		super(remote, node);
		if (XmlUtils.isParsableAs(node, "protocol", String.class)) {
			// valueOf takes only the exact enum names that idXml writes. Any other text throws
			// IllegalArgumentException out of the constructor, and the same holds for method.
			protocol = Protocol.valueOf(XmlUtils.getChildText(node, "protocol"));
		}
		if (XmlUtils.isParsableAs(node, "url", String.class)) {
			url = XmlUtils.getChildText(node, "url");
		}
		if (XmlUtils.isParsableAs(node, "method", String.class)) {
			method = Method.valueOf(XmlUtils.getChildText(node, "method"));
		}
		if (XmlUtils.isParsableAs(node, "body", String.class)) {
			body = XmlUtils.getChildText(node, "body");
		}
		if (XmlUtils.isParsableAs(node, "contenttype", String.class)) {
			contentType = XmlUtils.getChildText(node, "contenttype");
		}
		// The handlers found replace the empty default array; with no response children the
		// command keeps an empty array.
		ArrayList<ResponseHandler> list = new ArrayList<ResponseHandler>();
		for (Node n : XmlUtils.getChildNodesByName(node, "response")) {
			list.add(new ResponseHandler(this, n));
		}
		handlers = list.toArray(new ResponseHandler[list.size()]);
	}

	@Override
	public EditItem getEditItem() {
		return new CommandEditor(this) {
		};
	}

	@Override
	public Action toModel() {
		return new GenericDeviceAction(getRemote().getId(), getKey());
	}

	@Override
	public String idXml(String indent) {
		String xml = super.idXml(indent);
		// Protocol and method are always written because they start with defaults, while url and
		// body appear only when set.
		xml += indent + "<protocol>" + protocol.name() + "</protocol>\r\n";
		if (url != null) {
			xml += indent + "<url>" + XmlUtils.escapeXml(url) + "</url>\r\n";
		}
		xml += indent + "<method>" + method.name() + "</method>\r\n";
		if (body != null) {
			xml += indent + "<body>" + XmlUtils.escapeXml(body) + "</body>\r\n";
		}
		if (contentType != null) {
			xml += indent + "<contenttype>" + contentType + "</contenttype>\r\n";
		}
		for (ResponseHandler rh : handlers) {
			xml += rh.toXml(indent);
		}
		return xml;
	}

	@Override
	public void copyTo(Command command) {
		super.copyTo(command);
		if (command instanceof HttpCommand) {
			HttpCommand other = (HttpCommand) command;
			other.protocol = protocol;
			other.url = url;
			other.method = method;
			other.body = body;
			other.contentType = contentType;
			// Handlers are copied and rebound to the target instead of shared, so each handler's
			// getCommand points at the command it belongs to.
			other.handlers = ResponseHandler.copyAll(handlers, other);
		}
	}

	@Override
	public HttpCommand clone() {
		HttpCommand clone = new HttpCommand(getRemote());
		copyTo(clone);
		return clone;
	}

	public ResponseHandler newHandler() {
		return new ResponseHandler(this);
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public String getBody() {
		return body;
	}

	public String getContentType() {
		return contentType;
	}

	public ResponseHandler[] getHandlers() {
		return handlers;
	}
}
