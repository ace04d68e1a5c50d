/*
 * Sends the listener's expanded sequence over a plain TCP socket to the gateway's serial port and
 * reads back one reply. The reply is trimmed, logged and run through the listener's response
 * handlers. Each handler that applies fires an event for the target on the EventBus and feeds a
 * CallbackCommand listener. serialize separately builds the set_SERIAL line that sets baud, flow
 * control, parity and stop bits for the module and port. Failures in send are logged and never
 * rethrown, so callers see only a null or stale result.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.util.StringUtils;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class SerialCommand extends GcCommand {
	private SerialTarget target;
	private String result;
	private ItachGateway gateway;
	private SequenceCommand listener;

	public SerialCommand(ItachGateway gateway, SerialTarget target, SequenceCommand listener) {
		this.target = target;
		this.listener = listener;
		this.gateway = gateway;
	}

	private void handleResponse(String res) {
		if (res != null)
		{
			// Every handler is tried in order, so one reply can fire several events and callbacks.
			ResponseHandler[] handlers = listener.getResponseHandlers();

			for (ResponseHandler handler : handlers)
			{
				handler.getExpression();
				String val = handler.getValue();
				// A "#value" handler extracts part of the reply and reports it under the handler's
				// parameter name; other handlers report their fixed value only when the reply
				// matches.
				if ("#value".equals(val))
				{
					String param = handler.getParameter();
					String value = handler.extract(res);

					EventBus.fire(new Event(this.target.getId(), param, value));
					if (this.listener instanceof CallbackCommand)
						((CallbackCommand)this.listener).callback(value);


					// For Calls with one result, also report single Event with Id2 of command
					// Name of the Event Equals to Call Id, plus #Handler ID
					if ((handlers.length == 1) && (!StringUtils.isEmpty(handler.getId())))
					{
						// With one handler whose id is "1" and a listener key of "getVolume", the
						// extra event is named "getVolume#1".
						EventBus.fire(new Event(this.target.getId(), this.listener.getKey()+"#"+handler.getId(), value));
					}

				} else
				{
					// For a non-"#value" handler the callback receives the handler's configured
					// value, not the reply text.
					if (handler.matches(res))
					{
						EventBus.fire(new Event(this.target.getId(), handler.getParameter(), handler.getValue()));
						if (this.listener instanceof CallbackCommand)
							((CallbackCommand)this.listener).callback(handler.getValue());
					}

				}
			}

			// With no handlers at all, a CallbackCommand listener receives the raw trimmed reply
			// instead.
			if ((this.listener.getResponseHandlers().length == 0) && (this.listener instanceof CallbackCommand))
				((CallbackCommand)this.listener).callback(res);

		}
	}

	@Override
	public String serialize() {
		// Module 1, port 1 and baud 9600 give "set_SERIAL,1:1,9600," followed by flow control and
		// parity, then a comma and the stop bits unless they are NONE, then CRLF.
		StringBuilder result = new StringBuilder("set_SERIAL,")
		.append(target.getModule()).append(":")
		.append(target.getPort()).append(",")
		.append(Integer.toString(target.getBaud())).append(",")
		.append(target.getFlowControl()).append(",")
		.append(target.getParity())
		.append(SerialTarget.StopBits.NONE.equals(target.getStopBits())? "" : ","+target.getStopBits())
		.append("\r\n");
		return result.toString();
	}

	public String getResult() {
		return result;
	}

	public SequenceCommand getListener() {
		return listener;
	}

	public void send() {
		Socket s = null;
		PrintWriter out = null;
		InputStreamReader in = null;

		try {
			String msg = listener.expandSequence();
			// Each send opens a new connection to the target's serial port on the gateway's IP.
			s = new Socket(gateway.getIp(), target.getSerialPort());
			// Timeout after 5 seconds
			s.setSoTimeout(5000);
			out = new PrintWriter(s.getOutputStream(), true);
			in = new InputStreamReader(s.getInputStream());

			out.print(msg.toCharArray());
			// Autoflush in PrintWriter acts only on println, printf and format, so print needs
			// this explicit flush.
			out.flush();

			// A single read of up to 4096 characters is taken as the whole reply; anything
			// arriving later is not read.
			char[] buffer = new char[4096];
			int i = in.read(buffer);
			// Only one trailing CR or LF is removed: a read of "OK\r\n" has i = 4 and ends in
			// '\n', so the result is "OK\r". When nothing is read, result keeps its previous
			// value.
			if (i > 0)
				result = String.copyValueOf(buffer, 0, (buffer[i-1] == '\r' || buffer[i-1] == '\n') ? i-1 : i);
			Log.log("iTach Serial Result "+result, LogCategory.GATEWAYCOMM);
			// The handlers run only after the reply has been logged, and they skip a null result.
			handleResponse(result);
		} catch (Exception e) {
			Log.logThrowable("Error while sending serial Command ", LogCategory.GATEWAYCOMM, e);
		}
		finally
		{
			// Streams are closed before the socket, and any error while closing is swallowed so
			// the finally block never throws.
			if ((s != null) && (!s.isClosed()))
				try
				{
					if (in != null )
						in.close();
					if (out != null )
						out.close();
					if ((s != null) && (!s.isClosed()))
						s.close();
				} catch (Exception e)
				{
					//Ignore
				}
		}
	}

}
