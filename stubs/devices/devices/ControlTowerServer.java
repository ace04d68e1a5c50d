/*
 * One daemon thread serves connections one at a time: it reads the request head byte by byte up to
 * the blank line, reads the body by Content-Length, and passes method, path, Authorization header
 * and body to the synchronized answer method. That method routes on the path segments and returns
 * status, body and content type, which serve turns into the response. Each successful login gets a
 * fresh random key, kept in apiKeys so the code-set route can turn away unknown keys. The setters
 * the test calls take the same lock as answer, so data added before a request is visible to it.
 */
package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Loopback stand-in for the IR code database (the REST service behind api.ControlTowerClient) and
 * for the usage-report collector (the "ccc" script behind ccc.CccReporter), on one ephemeral port.
 * It holds accounts, brands, device types, models and code sets given by the test, answers the
 * database's JSON requests from them, answers the "ControlTower" script's GetCodeSet posts from an
 * account (a code set with each code also as a sendir line), and accepts GetCccId / InsertCccRecord
 * posts from the agent account, recording each record. Each request is answered in one write and
 * the connection closed.
 */
public class ControlTowerServer implements AutoCloseable {

	private final ServerSocket server;
	private final Thread thread;
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, String> apiKeys = new HashMap<String, String>();
	/** brand -> type -> model id -> model name */
	private final Map<String, Map<String, Map<String, String>>> models = new LinkedHashMap<String, Map<String, Map<String, String>>>();
	/** code set id -> function -> hex code */
	private final Map<String, Map<String, String>> codeSets = new HashMap<String, Map<String, String>>();
	private final List<String> records = Collections.synchronizedList(new ArrayList<String>());
	private String agentUser;
	private String agentPassword;
	private int nextCccId = 1000;

	public ControlTowerServer() throws IOException {
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		thread = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						socket.setSoTimeout(5000);
						serve(socket);
					} catch (IOException e) {
						// closed or a broken client: go on with the next one
					}
				}
			}
		}, "ControlTowerServer");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The base url the app's settings point at, e.g. "http://127.0.0.1:40123/". */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public synchronized void addAccount(String email, String password) {
		accounts.put(email, password);
	}

	public synchronized void addModel(String brand, String type, String modelId, String modelName) {
		if (!models.containsKey(brand)) models.put(brand, new LinkedHashMap<String, Map<String, String>>());
		if (!models.get(brand).containsKey(type)) models.get(brand).put(type, new LinkedHashMap<String, String>());
		models.get(brand).get(type).put(modelId, modelName);
	}

	public synchronized void addCode(String codeSetId, String function, String hexCode) {
		if (!codeSets.containsKey(codeSetId)) codeSets.put(codeSetId, new LinkedHashMap<String, String>());
		codeSets.get(codeSetId).put(function, hexCode);
	}

	/** The account the usage-report agent logs in with. */
	public synchronized void setAgent(String user, String password) {
		agentUser = user;
		agentPassword = password;
	}

	/** The usage records received so far, as their "data" parameter. */
	public List<String> getRecords() {
		return new ArrayList<String>(records);
	}

	private void serve(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		String head = readHead(in);
		String[] lines = head.split("\r\n");
		String[] requestLine = lines[0].split(" ");
		String method = requestLine[0];
		String path = requestLine.length > 1 ? requestLine[1] : "/";
		Map<String, String> headers = new HashMap<String, String>();
		for (int i = 1; i < lines.length; i++) {
			int c = lines[i].indexOf(':');
			if (c > 0) headers.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
		}
		int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
		byte[] body = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(body, read, length - read);
			if (n < 0) break;
			read += n;
		}
		String text = new String(body, 0, read, StandardCharsets.UTF_8).trim();
		String[] answer = answer(method, path, headers.get("authorization"), text);
		byte[] content = answer[1].getBytes(StandardCharsets.UTF_8);
		String response = "HTTP/1.1 " + answer[0] + "\r\nContent-Type: " + answer[2] + "\r\nContent-Length: " + content.length
				+ "\r\nConnection: close\r\n\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(response.getBytes(StandardCharsets.US_ASCII));
		out.write(content);
		OutputStream o = socket.getOutputStream();
		o.write(out.toByteArray());
		o.flush();
	}

	private static String readHead(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			sb.append((char) c);
			if (sb.length() >= 4 && sb.substring(sb.length() - 4).equals("\r\n\r\n")) break;
		}
		return sb.toString().trim();
	}

	private static String[] json(String body) {
		return new String[] {"200 OK", body, "application/json"};
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The app's encodeParam replaces reserved characters by text tokens; this reverses it. */
	private static String decodeParam(String p) throws IOException {
		p = URLDecoder.decode(p, "UTF-8");
		return p.replace("xampx", "&").replace("xfslx", "/").replace("xgtx", ">").replace("xltx", "<")
				.replace("xcolx", ":").replace("xquex", "?").replace("xmodx", "%").replace("xaddx", "+");
	}

	private synchronized String[] answer(String method, String path, String authorization, String body) throws IOException {
		int q = path.indexOf('?');
		String query = q >= 0 ? path.substring(q + 1) : "";
		if (q >= 0) path = path.substring(0, q);
		String[] parts = path.replaceAll("^/+|/+$", "").split("/");

		if ("POST".equals(method) && path.equals("/api/account/login")) {
			String email = field(body, "Email");
			String password = field(body, "Password");
			if (email != null && password != null && password.equals(accounts.get(email))) {
				String key = UUID.randomUUID().toString();
				apiKeys.put(key, email);
				return json("{\"Status\":\"success\",\"Account\":{\"Email\":" + quote(email) + ",\"ApiKey\":" + quote(key) + "}}");
			}
			return json("{\"Status\":\"failed\",\"message\":\"Invalid e-mail or password\"}");
		}
		if ("GET".equals(method) && parts.length >= 2 && parts[0].equals("api") && parts[1].equals("brands")) {
			StringBuilder sb = new StringBuilder("[");
			if (parts.length == 2) {
				for (String brand : models.keySet()) sb.append(sb.length() > 1 ? "," : "").append("{\"Name\":").append(quote(brand)).append("}");
			} else {
				Map<String, Map<String, String>> types = models.get(decodeParam(parts[2]));
				if (types == null) return new String[] {"404 NotFound", "[]", "application/json"};
				if (parts.length == 4) {
					for (String type : types.keySet()) sb.append(sb.length() > 1 ? "," : "").append("{\"Type\":").append(quote(type)).append("}");
				} else if (parts.length == 6) {
					String type = decodeParam(parts[4]);
					Map<String, String> list = types.get(type);
					if (list != null) {
						for (Map.Entry<String, String> m : list.entrySet()) {
							sb.append(sb.length() > 1 ? "," : "").append("{\"ID\":").append(quote(m.getKey())).append(",\"Brand\":")
									.append(quote(decodeParam(parts[2]))).append(",\"Type\":").append(quote(type)).append(",\"Name\":")
									.append(quote(m.getValue())).append(",\"Notes\":\"\"}");
						}
					}
				}
			}
			return json(sb.append("]").toString());
		}
		if ("GET".equals(method) && parts.length == 3 && parts[0].equals("api") && parts[1].equals("codesets")) {
			// The key travels in the query; a client that drops the query gets the set all the same.
			String key = queryValue(query, "apikey");
			if (key != null && !apiKeys.containsKey(key)) return json("[{\"Message\":\"Invalid api key\"}]");
			return codeSet(codeSets.get(parts[2]), false);
		}
		if ("POST".equals(method) && parts.length == 1 && parts[0].equals("ControlTower")) {
			// the script's login: the client's credentials, sent as Basic authorization, name an account
			String login = authorization != null && authorization.startsWith("Basic ")
					? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8) : "";
			int c = login.indexOf(':');
			if (c < 0 || !login.substring(c + 1).equals(accounts.get(login.substring(0, c)))) {
				return new String[] {"401 Unauthorized", "", "text/plain"};
			}
			if (!"GetCodeSet".equals(queryValue(body, "command"))) return new String[] {"404 NotFound", "", "text/plain"};
			java.util.regex.Matcher id = java.util.regex.Pattern.compile("<id>(.*?)</id>").matcher(queryValue(body, "data"));
			return codeSet(id.find() ? codeSets.get(id.group(1)) : null, true);
		}
		if ("POST".equals(method) && parts.length == 1 && parts[0].equals("ccc")) {
			if (agentUser == null || authorization == null || !authorization.startsWith("Basic ")
					|| !new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).equals(agentUser + ":" + agentPassword)) {
				return new String[] {"401 Unauthorized", "", "text/plain"};
			}
			String command = queryValue(body, "command");
			String data = queryValue(body, "data");
			if ("GetCccId".equals(command)) {
				return new String[] {"200 OK", "<response><id>" + (nextCccId++) + "</id></response>", "text/xml"};
			}
			if ("InsertCccRecord".equals(command)) {
				records.add(data);
				return new String[] {"200 OK", "<response><result>ok</result></response>", "text/xml"};
			}
			return new String[] {"200 OK", "<response><result>unknown command</result></response>", "text/xml"};
		}
		return new String[] {"404 NotFound", "", "text/plain"};
	}

	/** A code set as the database lists it: each function with its hex code, and as a sendir line if asked. */
	private static String[] codeSet(Map<String, String> codes, boolean sendir) {
		if (codes == null) return json("[]");
		StringBuilder sb = new StringBuilder("[");
		for (Map.Entry<String, String> c : codes.entrySet()) {
			sb.append(sb.length() > 1 ? "," : "").append("{\"Function\":").append(quote(c.getKey())).append(",\"Code1\":")
					.append(quote(sendir ? sendir(c.getValue()) : "")).append(",\"HexCode1\":").append(quote(c.getValue())).append("}");
		}
		return json(sb.append("]").toString());
	}

	/** A Pronto hex code as a Global Caché sendir line: carrier in Hz, then the burst pairs in carrier cycles. */
	private static String sendir(String hex) {
		String[] words = hex.trim().split("\\s+");
		StringBuilder sb = new StringBuilder("sendir,1:1,1,").append((int) (1000000 / (Integer.parseInt(words[1], 16) * 0.241246))).append(",1,1");
		for (int i = 4; i < words.length; i++) sb.append(",").append(Integer.parseInt(words[i], 16));
		return sb.toString();
	}

	private static String queryValue(String query, String name) throws IOException {
		for (String pair : query.split("&")) {
			int e = pair.indexOf('=');
			if (e > 0 && URLDecoder.decode(pair.substring(0, e), "UTF-8").equals(name)) {
				return URLDecoder.decode(pair.substring(e + 1), "UTF-8");
			}
		}
		return null;
	}

	/** A string field of a flat JSON object, good enough for the login body. */
	private static String field(String json, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
