/*
 * Base for messages exchanged with the Apple TV gateway in a tagged binary format: a
 * four-character code, a four-byte big-endian length, then the payload. appendTag writes an
 * outgoing body into a buffer that toBytes returns. parse decodes a response into a map from code
 * to value, and the value's type depends on which code table holds the code. resolveText and
 * getInt read that map, while subclasses supply path, HTTP method and body.
 */
package ch.cec.ircontrol.appletv;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway.StatusSource;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public abstract class DaapMessage implements StatusSource {
    public static enum HttpMethod {
	GET, POST
    }

    private static final String[] intCodes = { "mstt", "mlid", "cmsr", "caps", "cash", "carp", "cafs", "cavs",
	    "caas", "caar", "ceQA", "casc", "caks", "cant", "cast", "casu", "mstm", "msdc", };

    private static final String[] textCodes = { "minm", "cann", "cana", "cang", "canl", "asaa", "asal", "asar",
	    "ascn", "asgn", "assa", "assu", "mcnm", "mcna", };

    private static final String[] booleanCodes = { "mslr", "msal", "cafe", "cave", "cavc", };

    private AppleTvGateway gateway;

    /**
     * Filled by parse. The root tag and any code outside the three tables are stored with a null
     * value, so only their presence is recorded.
     */
    private HashMap<String, Object> values = new HashMap<String, Object>();

    private ByteArrayOutputStream output;

    public DaapMessage(AppleTvGateway gateway) {
	this.gateway = gateway;
    }

    private boolean isBooleanCode(String key) {
	for (String code : booleanCodes) {
	    if (code.equals(key)) {
		return true;
	    }
	}
	return false;
    }

    private boolean isIntCode(String key) {
	for (String code : intCodes) {
	    if (code.equals(key)) {
		return true;
	    }
	}
	return false;
    }

    private boolean isTextCode(String key) {
	for (String code : textCodes) {
	    if (code.equals(key)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Reads the bytes as a big-endian value, starting at the top byte and masking each byte as
     * unsigned; for the four bytes 00 00 01 02 the result is 258.
     */
    public int readInt(byte[] content) {
	int content0 = 0;

	if (content.length == 4) {
	    content0 = 0xFF & content[3];
	}

	if (content.length >= 3) {
	    content0 += (0xFF & content[2]) << 8;
	}

	if (content.length >= 2) {
	    content0 += (0xFF & content[1]) << 16;
	}

	if (content.length >= 1) {
	    content0 += (0xFF & content[0]) << 24;
	}

	return content0;
    }

    public abstract String getBody();

    /**
     * Integers are rendered in decimal and strings are returned as they are; booleans, null-valued
     * tags and absent names all yield an empty string.
     */
    @Override
    public String resolveText(String name) {
	Object response = values.get(name);

	if (response instanceof Integer) {
	    Integer intVal = (Integer) response;

	    return Integer.toString(intVal);
	}
	if (response instanceof String) {
	    return (String) response;
	}

	return "";
    }

    /**
     * Writes the code's bytes, then the value's length as four big-endian bytes, then the value's
     * bytes; for the value "abc" the header is 00 00 00 03. The buffer is created on first use,
     * and each call appends to it.
     */
    public void appendTag(String code, String value) {
	if (output == null) {
	    output = new ByteArrayOutputStream();
	}
	try {
	    output.write(code.getBytes());

	    // big-endian length header
	    int valueLength = value.length();
	    int lengthHeader0 = (valueLength >>> 24) & 0xFF;
	    int lengthHeader1 = (valueLength >>> 16) & 0xFF;
	    int lengthHeader2 = (valueLength >>> 8) & 0xFF;
	    int lengthHeader3 = (valueLength) & 0xFF;

	    byte[] lengthHeader = { (byte) lengthHeader0, (byte) lengthHeader1, (byte) lengthHeader2,
		    (byte) lengthHeader3 };

	    output.write(lengthHeader);
	    output.write(value.getBytes());
	} catch (Exception ex) {

	}
    }

    public int getInt(String key) {
	Object val = values.get(key);

	if (val instanceof Integer) {
	    return (Integer) val;
	}

	return 0;
    }

    public abstract String getPath();

    public abstract HttpMethod getMethod();

    /**
     * Expects an eight-byte root header followed by child tags laid end to end until the array
     * ends. Each child moves pos on by its eight-byte header plus its length: for length bytes 00
     * 00 00 02 the content is the next two bytes and pos advances by 10.
     */
    public void parse(byte[] responseData) {
	String rootTag = "";
	for (int i = 0; i < 4; i++) {
	    rootTag += (char) responseData[0 + i];
	}

	int rootLength0 = responseData[7];
	int rootLength1 = responseData[6];
	int rootLength2 = responseData[5];
	int rootLength3 = responseData[4];

	values.put(rootTag, null);

	String dumpString = rootTag;

	int pos = 8;
	while (pos < responseData.length) {
	    String code = "";
	    for (int i = 0; i < 4; i++) {
		code += (char) responseData[pos + i];
	    }
	    // big-endian length, bytes read unsigned
	    int length0 = responseData[pos + 7] & 0xFF;
	    int length1 = responseData[pos + 6] & 0xFF;
	    int length2 = responseData[pos + 5] & 0xFF;
	    int length3 = responseData[pos + 4] & 0xFF;

	    int length = length0 + (length1 << 8) + (length2 << 16) + (length3 << 24);

	    byte[] content = new byte[length];

	    System.arraycopy(responseData, pos + 8, content, 0, length);

	    // An integer code longer than four bytes matches neither of the later tables, so it ends
	    // up stored as null.
	    if (isIntCode(code) && length <= 4) {
		int content0 = readInt(content);

		values.put(code, content0);
		dumpString += ", " + code + " " + content0;
	    } else if (isTextCode(code)) {
		String response = new String(content, 0, length);

		values.put(code, response);
		dumpString += ", " + code + " " + response;
	    } else if (isBooleanCode(code)) {
		Boolean response;

		// Only the first payload byte decides the value: zero gives false and anything else gives
		// true.
		if (content[0] == (char) 0) {
		    response = Boolean.FALSE;
		} else {
		    response = Boolean.TRUE;
		}

		values.put(code, response);
		dumpString += ", " + code + " " + response;
	    } else {
		values.put(code, null);
		dumpString += ", " + code;
	    }

	    pos += 8 + length;
	}

	Log.log("DAAP Result: " + dumpString, LogCategory.GATEWAYCOMM);
    }

    public byte[] toBytes() {

	return output.toByteArray();
    }

    public AppleTvGateway getGateway() {
	return this.gateway;
    }

    @Override
    public Object getState() {
	return null;
    }

}
