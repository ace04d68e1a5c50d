/*
 * readRemotes goes through the text line by line and keeps three pieces of state: the open remote,
 * the open section, and the raw code being collected. A remote joins the result only at its end
 * line, so a last remote with no end line is dropped.
 */
package ch.cec.ircontrol.lirc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the remotes of a LIRC configuration file (lircd.conf): each "begin remote" ... "end remote"
 * block with its parameters, its "codes" (bit-encoded) and its "raw_codes" (timings in
 * microseconds).
 */
public class LircReader {

	private final BufferedReader reader;

	public LircReader(Reader reader) {
		this.reader = new BufferedReader(reader);
	}

	public List<LircRemote> readRemotes() throws IOException {
		List<LircRemote> remotes = new ArrayList<LircRemote>();
		LircRemote remote = null;
		String section = null;
		String rawName = null;
		List<Long> rawTimings = null;

		String line;
		while ((line = reader.readLine()) != null) {
			// Everything after # is a comment, so a # inside a value also cuts the value off.
			int comment = line.indexOf('#');
			if (comment >= 0) {
				line = line.substring(0, comment);
			}
			String[] words = line.trim().split("\\s+");
			// A blank or comment-only line splits into a single empty word and is skipped.
			if (words[0].length() == 0) {
				continue;
			}
			String key = words[0].toLowerCase();

			if (key.equals("begin") && words.length > 1) {
				String what = words[1].toLowerCase();
				if (what.equals("remote")) {
					remote = new LircRemote();
				} else {
					// Any other begin, such as codes or raw_codes, only names the section. Lines
					// in a section of another name fall through to parameter handling.
					section = what;
				}
				continue;
			}
			if (key.equals("end") && words.length > 1) {
				String what = words[1].toLowerCase();
				if (what.equals("remote")) {
					if (remote != null) {
						remotes.add(remote);
					}
					remote = null;
				} else {
					// Closing a section stores the raw code still being collected.
					if (rawName != null && remote != null) {
						remote.addRawCode(rawName, rawTimings);
					}
					rawName = null;
					section = null;
				}
				continue;
			}
			// Lines outside a remote block are ignored.
			if (remote == null) {
				continue;
			}

			if ("codes".equals(section)) {
				// "KEY_POWER 0x10EF" (a second value is a repeat code and is left out)
				if (words.length > 1) {
					remote.addCode(words[0], parseNumber(words[1]));
				}
			} else if ("raw_codes".equals(section)) {
				// A name line stores the previous raw code and starts a new list; timing lines
				// before the first name are ignored.
				if (key.equals("name")) {
					if (rawName != null) {
						remote.addRawCode(rawName, rawTimings);
					}
					rawName = words.length > 1 ? words[1] : "";
					rawTimings = new ArrayList<Long>();
				} else if (rawTimings != null) {
					for (String w : words) {
						rawTimings.add(Long.parseLong(w));
					}
				}
			} else {
				List<Long> values = new ArrayList<Long>();
				for (int i = 1; i < words.length; i++) {
					if (words[i].matches("(0[xX][0-9a-fA-F]+)|([0-9]+)")) {
						values.add(parseNumber(words[i]));
					}
				}
				// The first word after the key is stored as text, which is what name and flags
				// use, and every numeric word is stored as a value. For example, header 9000 4500
				// gives [9000, 4500], while a word like SPACE_ENC|CONST_LENGTH keeps only its
				// text.
				remote.setParameter(key, words.length > 1 ? words[1] : "", values);
			}
		}
		return remotes;
	}

	private static long parseNumber(String text) {
		if (text.startsWith("0x") || text.startsWith("0X")) {
			// A 0x prefix marks hex, e.g. 0x10EF gives 4335. Anything else must be decimal, or
			// Long.parseLong throws.
			return Long.parseLong(text.substring(2), 16);
		}
		return Long.parseLong(text);
	}
}
