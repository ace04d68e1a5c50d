/*
 * LircReader fills a remote through the package-private setters, and everything else only reads
 * it. The timing list keeps one rule throughout: even indexes are pulses and odd indexes are
 * spaces. add and addSpace keep that rule by merging lengths instead of placing two of the same
 * kind side by side.
 */
package ch.cec.ircontrol.lirc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One remote of a LIRC configuration file. getTimings gives a button's signal as alternating
 * pulse and space lengths in microseconds, ending with a space: raw codes as written, and
 * bit-encoded codes (SPACE_ENC, or bi-phase with the RC5 flag) built from header, plead, pre_data,
 * the code, post_data, ptrail and gap.
 */
public class LircRemote {

	/**
	 * Text of each parameter's first word, such as the remote's name or its flags list.
	 */
	private final Map<String, String> flags = new HashMap<String, String>();
	private final Map<String, List<Long>> parameters = new HashMap<String, List<Long>>();
	/**
	 * Insertion order keeps buttons in file order for getButtonNames.
	 */
	private final Map<String, Long> codes = new LinkedHashMap<String, Long>();
	private final Map<String, List<Long>> rawCodes = new LinkedHashMap<String, List<Long>>();

	void setParameter(String name, String text, List<Long> values) {
		flags.put(name, text);
		parameters.put(name, values);
	}

	void addCode(String name, long code) {
		codes.put(name, code);
	}

	void addRawCode(String name, List<Long> timings) {
		rawCodes.put(name, timings);
	}

	public String getName() {
		return flags.get("name");
	}

	public List<String> getButtonNames() {
		// Bit-encoded buttons come first, then raw ones. A name present in both lists appears
		// twice, and getTimings then uses the raw code.
		List<String> names = new ArrayList<String>(codes.keySet());
		names.addAll(rawCodes.keySet());
		return names;
	}

	public ArrayList<Long> getTimings(String button) {
		ArrayList<Long> result = new ArrayList<Long>();
		if (rawCodes.containsKey(button)) {
			result.addAll(rawCodes.get(button));
			// An odd count ends on a pulse, so the gap is appended as the closing space.
			if (result.size() % 2 == 1) {
				result.add(value("gap", 0));
			}
			return result;
		}
		Long code = codes.get(button);
		if (code == null) {
			return result;
		}

		List<Long> header = parameters.get("header");
		if (header != null && header.size() == 2) {
			add(result, header.get(0), header.get(1));
		}
		if (value("plead", 0) > 0) {
			// plead is a lone pulse; since it has no space, the first pulse that follows merges
			// into it.
			add(result, value("plead", 0), 0);
		}
		addBits(result, value("pre_data", 0), (int) value("pre_data_bits", 0));
		addBits(result, code, (int) value("bits", 0));
		addBits(result, value("post_data", 0), (int) value("post_data_bits", 0));
		if (value("ptrail", 0) > 0) {
			add(result, value("ptrail", 0), 0);
		}

		long gap = value("gap", 0);
		String flagText = flags.get("flags");
		if (flagText != null && flagText.toUpperCase().contains("CONST_LENGTH")) {
			// the gap is the length of the whole frame
			long length = 0;
			for (long t : result) {
				length += t;
			}
			// For example, a gap of 108000 with a 67500 µs frame leaves a 40500 trailing space; a
			// frame longer than the gap gets none.
			gap = Math.max(gap - length, 0);
		}
		// An odd size ends on a pulse, so the gap becomes its space; otherwise the gap is added to
		// the last space.
		if (result.size() % 2 == 1) {
			result.add(gap);
		} else if (!result.isEmpty()) {
			result.set(result.size() - 1, result.get(result.size() - 1) + gap);
		}
		return result;
	}

	private long value(String name, long fallback) {
		List<Long> values = parameters.get(name);
		return values != null && !values.isEmpty() ? values.get(0) : fallback;
	}

	/**
	 * Adds the bits of data, most significant first, as the pulse/space pairs of "one" and "zero".
	 * With the RC5 flag (bi-phase) a one is sent as its space, then its pulse.
	 */
	private void addBits(List<Long> result, long data, int bits) {
		List<Long> one = parameters.get("one");
		List<Long> zero = parameters.get("zero");
		// Without both a one pair and a zero pair no bits are added, so the signal holds only
		// header, plead and ptrail.
		if (one == null || zero == null || one.size() < 2 || zero.size() < 2) {
			return;
		}
		String flagText = flags.get("flags");
		boolean biphase = flagText != null && flagText.toUpperCase().contains("RC5");
		// Bits go most significant first: data 0b10 with 2 bits sends a one, then a zero. Bits
		// above the count are ignored.
		for (int i = bits - 1; i >= 0; i--) {
			boolean set = ((data >> i) & 1) == 1;
			List<Long> bit = set ? one : zero;
			if (biphase && set) {
				addSpace(result, bit.get(1));
				add(result, bit.get(0), 0);
			} else {
				add(result, bit.get(0), bit.get(1));
			}
		}
	}

	/** Appends a space, joining it to a space before it; a signal does not start with a space. */
	private static void addSpace(List<Long> result, long space) {
		// An even, non-empty size ends on a space, so the new space is added to it; in an empty
		// list the space is dropped.
		if (result.size() % 2 == 1) {
			result.add(space);
		} else if (!result.isEmpty()) {
			result.set(result.size() - 1, result.get(result.size() - 1) + space);
		}
	}

	/**
	 * Appends a pulse and a space, joining lengths of the same kind (a pulse after a pulse, or a
	 * zero-length space).
	 */
	private static void add(List<Long> result, long pulse, long space) {
		if (result.size() % 2 == 1) {
			result.set(result.size() - 1, result.get(result.size() - 1) + pulse);
		} else {
			result.add(pulse);
		}
		// A zero space is left out, so the next pulse added joins this one.
		if (space > 0) {
			result.add(space);
		}
	}
}
