/*
 * Turns a protocol template read from XML into IR timings for one device, subdevice and function
 * code. The constructor copies the child elements into fields and then calls prepare, which parses
 * the default extras into the defaults map. Every encode variant ends in buildTimings. It stacks
 * defaults, per-call extras and the D, S, F and T values into one lookup table, then walks the
 * format tokens to collect signed tick counts. It merges neighbouring marks or spaces, scales them
 * by tick, and hands the result with the carrier frequency to ProntoEncoder.
 */
package ch.cec.ircontrol.device;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.signal.ProntoEncoder;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * An IR protocol template, read from an &lt;IRProtocol&gt; element of IRProtocols.xml. Timings are
 * comma-separated tick counts, a positive count a mark and a negative one a space; the tick is in
 * microseconds.
 * <p>
 * The format is a comma-separated list of tokens, as IrProtocolMatcher reads it: "*" the header (the
 * repeat header after the first frame), ";*" a new frame with the full header, "name:count" or
 * "name:count:shift" a field of count bits, "_" the trailer (the repeat trailer after the first),
 * "_;*" the trailer and then the repeat header, and a number a gap of that many ticks. A field name
 * D is the device, S the subdevice, F the function and T the toggle; a number is a constant, a
 * leading "~" inverts the bits, a shift takes the bits from that bit position on, and any other name
 * is taken from the extras ("name=value;..."), then from the default extras. The encoders build the
 * timings and return them as a Pronto CCF string, the form the IR gateways send.
 */
public class ProtocolDefinition {
	private String id;
	private String name;
	/**
	 * Carrier frequency handed to ProntoEncoder; it stays 38000 when the XML has no readable
	 * frequency element.
	 */
	private int frequency = 38000;
	/**
	 * Microseconds per tick. Every tick count, including trailingGap, is multiplied by it and
	 * rounded.
	 */
	private double tick;
	private String header;
	private String repeatHeader;
	private String trailer;
	private String repeatTrailer;
	/**
	 * Comma-separated signed tick counts emitted for each 1 bit; zeroBit holds the same for each 0
	 * bit.
	 */
	private String oneBit;
	private String zeroBit;
	private String format;
	/**
	 * When true, a field's bits go from bit count-1 down to 0; otherwise from bit 0 up.
	 */
	private boolean msbFirst;
	/**
	 * Extra space after the format, counted in ticks like every other timing, not in microseconds.
	 */
	private double trailingGap;
	private int priority;
	private String layout;
	private String symbols;
	private int emitter;
	private String defaultExtras;
	private String sequence;
	private int frameLength;
	private Repository repository;
	/**
	 * Lowest layer of the values table: per-call extras and the D, S, F and T values override it.
	 * prepare replaces it as a whole.
	 */
	private HashMap<String, Integer> defaults = new HashMap<String, Integer>();

	public ProtocolDefinition(Node node) {
		id = XmlUtils.getChildText(node, "id");
		// Falls back to the id when no name element can be read.
		name = XmlUtils.isParsableAs(node, "name", String.class) ? XmlUtils.getChildText(node, "name") : id;
		frequency = XmlUtils.getIntChild(node, "frequency", 38000);
		tick = XmlUtils.getDouble(node, "tick", 0.0);
		header = text(node, "header");
		repeatHeader = text(node, "repeatheader");
		trailer = text(node, "trailer");
		repeatTrailer = text(node, "repeattrailer");
		oneBit = text(node, "one");
		zeroBit = text(node, "zero");
		format = text(node, "format");
		msbFirst = XmlUtils.getBoolean(node, "msbfirst");
		trailingGap = XmlUtils.getDouble(node, "trailinggap", 0.0);
		priority = XmlUtils.getIntChild(node, "priority", 0);
		layout = text(node, "layout");
		symbols = text(node, "symbols");
		emitter = XmlUtils.getIntChild(node, "emitter", 0);
		defaultExtras = text(node, "extras");
		sequence = text(node, "sequence");
		// Must come after defaultExtras is assigned, so that defaults reflects it.
		prepare();
	}

	/**
	 * Gives null rather than an empty string for a missing child; buildTimings tests the repeat
	 * header and repeat trailer for null to fall back to the full ones.
	 */
	private static String text(Node node, String child) {
		return XmlUtils.isParsableAs(node, child, String.class) ? XmlUtils.getChildText(node, child) : null;
	}

	/** Reads the default extras into the values the encoders fall back on. */
	public void prepare() {
		defaults = parseExtras(defaultExtras);
	}

	public void load() {
		prepare();
	}

	/**
	 * Splits on ';' and then '='. A pair is kept only with exactly one '=' and a value
	 * StringUtils.isInteger accepts, so "a=1; b = 2;c=x;d" gives {a=1, b=2}. Keys and values are
	 * trimmed, and a repeated key keeps its last value.
	 */
	private static HashMap<String, Integer> parseExtras(String extras) {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		if (!StringUtils.isBlank(extras)) {
			for (String pair : extras.split("[;]")) {
				String[] kv = pair.split("[=]");
				if (kv.length == 2 && StringUtils.isInteger(kv[1].trim())) {
					map.put(kv[0].trim(), Integer.parseInt(kv[1].trim()));
				}
			}
		}
		return map;
	}

	/**
	 * The code for device, subdevice and function as a Pronto CCF string. A subdevice of null or
	 * -1 counts as 0.
	 */
	public String encode(Integer device, Integer subdevice, Integer function, String extras, int toggle) {
		// The timing array starts with a mark and alternates, because buildTimings drops any
		// leading space.
		return ProntoEncoder.encodePronto(frequency, buildTimings(device, subdevice, function, extras, toggle));
	}

	public String encodeAlt(Integer device, Integer subdevice, Integer function, String extras, int toggle) {
		return encode(device, subdevice, function, extras, toggle);
	}

	public String encodeSend(Integer device, Integer subdevice, Integer function, String extras, int toggle) {
		return encode(device, subdevice, function, extras, toggle);
	}

	public String buildCode(Integer device, Integer subdevice, Integer function, String extras, int toggle) {
		return encode(device, subdevice, function, extras, toggle);
	}

	public String buildCcf(Integer device, Integer subdevice, Integer function, String extras, int toggle) {
		return encode(device, subdevice, function, extras, toggle);
	}

	/** The mark and space durations in microseconds, marks first, alternating. */
	int[] buildTimings(Integer device, Integer subdevice, Integer function, String extras, int toggle) {
		// Works on a copy, so the shared defaults map is never changed. The order of the puts sets
		// precedence: defaults, then call extras, then the four fixed fields.
		HashMap<String, Integer> values = new HashMap<String, Integer>(defaults);
		values.putAll(parseExtras(extras));
		values.put("D", device == null ? 0 : device);
		// A negative subdevice also becomes 0, so -1 contributes only zero bits.
		values.put("S", subdevice == null || subdevice < 0 ? 0 : subdevice);
		values.put("F", function == null ? 0 : function);
		values.put("T", toggle);

		ArrayList<Integer> ticks = new ArrayList<Integer>();
		// After the first '*' or '_', later ones use the repeat versions; a null repeat text falls
		// back to the full one.
		boolean headerDone = false;
		boolean trailerDone = false;
		for (String pat : format.split("[,]")) {
			pat = pat.trim();
			// ';*' clears headerDone to force the full header, then is handled as a plain '*'.
			if (pat.equals(";*")) {
				headerDone = false;
				pat = "*";
			}
			if (pat.equals("*")) {
				add(ticks, headerDone && repeatHeader != null ? repeatHeader : header);
				headerDone = true;
			} else if (pat.equals("_") || pat.equals("_;*")) {
				add(ticks, trailerDone && repeatTrailer != null ? repeatTrailer : trailer);
				trailerDone = true;
				if (pat.equals("_;*")) {
					// This repeat header is added regardless of headerDone, even if no header was
					// sent yet.
					add(ticks, repeatHeader != null ? repeatHeader : header);
				}
			} else if (pat.indexOf(':') >= 0) {
				String[] p = pat.split("[:]");
				// For "D:4:4" with D=0x5A, the shift gives 5. With a leading '~', the bits are
				// inverted after the shift. Only the low count bits are read, so sign bits from
				// '~' or from a negative value never appear.
				int count = Integer.parseInt(p[1]);
				int value = fieldValue(p[0], values);
				if (p.length == 3) {
					value = value >> Integer.parseInt(p[2]);
				}
				if (p[0].startsWith("~")) {
					value = ~value;
				}
				for (int b = 0; b < count; b++) {
					// With count 4 and value 5 (binary 0101), MSB first sends zero, one, zero,
					// one; LSB first sends one, zero, one, zero.
					int bit = msbFirst ? count - 1 - b : b;
					add(ticks, ((value >> bit) & 1) == 1 ? oneBit : zeroBit);
				}
			} else if (StringUtils.isInteger(pat)) {
				// A bare number is always a space: both "40" and "-40" add -40.
				ticks.add(-Math.abs(Integer.parseInt(pat)));
			}
			// "^" and "(" carry no timing of their own.
		}
		if (trailingGap > 0.0) {
			// The gap is rounded to whole ticks here, before it is scaled by tick.
			ticks.add(-(int) Math.round(trailingGap));
		}

		// Neighbouring marks (or spaces) are one burst.
		ArrayList<Integer> merged = new ArrayList<Integer>();
		for (int t : ticks) {
			int last = merged.size() - 1;
			// Same sign means same kind, so marks add up and spaces add up: 1,-3,-8 becomes 1,-11.
			// A zero counts as a space.
			if (last >= 0 && (merged.get(last) > 0) == (t > 0)) {
				merged.set(last, merged.get(last) + t);
			} else if (merged.size() > 0 || t > 0) {
				merged.add(t);
			}
		}
		int[] result = new int[merged.size()];
		for (int i = 0; i < result.length; i++) {
			// Example: 16 ticks at a tick of 562.5 give 9000 microseconds.
			result[i] = (int) Math.round(Math.abs(merged.get(i)) * tick);
		}
		return result;
	}

	/**
	 * The '~' is stripped here and applied by the caller, so "~3:2" is the constant 3 inverted. A
	 * name not in values reads as 0.
	 */
	private static int fieldValue(String name, HashMap<String, Integer> values) {
		if (name.startsWith("~")) {
			name = name.substring(1);
		}
		if (StringUtils.isInteger(name)) {
			return Integer.parseInt(name);
		}
		Integer v = values.get(name);
		return v == null ? 0 : v;
	}

	/**
	 * Null or empty timing text adds nothing, so an absent header or trailer leaves no pulses.
	 */
	private static void add(ArrayList<Integer> ticks, String timing) {
		if (!StringUtils.isEmpty(timing)) {
			for (String t : timing.split("[,]")) {
				ticks.add(Integer.parseInt(t.trim()));
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getProtocolName() {
		return id;
	}

	public double getTick() {
		return tick;
	}

	public String getHeader() {
		return header;
	}

	public String getRepeatHeader() {
		return repeatHeader;
	}

	public String getTrailer() {
		return trailer;
	}

	public String getRepeatTrailer() {
		return repeatTrailer;
	}

	public String getOneBit() {
		return oneBit;
	}

	public String getZeroBit() {
		return zeroBit;
	}

	public String getFormat() {
		return format;
	}

	public boolean isMsbFirst() {
		return msbFirst;
	}

	public double getTrailingGap() {
		return trailingGap;
	}

	/** The length in timings of one frame, as the matcher found it. */
	public void setFrameLength(int frameLength) {
		this.frameLength = frameLength;
	}

	public int getPriority() {
		return priority;
	}

	public String getLayout() {
		return layout;
	}

	public String getSymbols() {
		return symbols;
	}

	public int getEmitter() {
		return emitter;
	}

	public String getDefaultExtras() {
		return defaultExtras;
	}

	public String getExtras() {
		return defaultExtras;
	}

	public String getSequence() {
		return sequence;
	}

	public Repository getRepository() {
		return repository;
	}

	@Override
	public String toString() {
		return name;
	}
}
