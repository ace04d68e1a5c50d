/*
 * Parses LIRC configuration text with LircReader and checks the pulse and space durations it
 * builds. It covers a bit-encoded remote, a raw remote and a biphase remote.
 */
package ch.cec.ircontrol.lirc;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LircReaderTest {

	private static final String CONF = "# lircd.conf\n"
			+ "begin remote\n"
			+ "  name  TV\n"
			+ "  bits           8\n"
			+ "  flags SPACE_ENC|CONST_LENGTH\n"
			+ "  header       9000  4500\n"
			+ "  one           560  1690\n"
			+ "  zero          560   560\n"
			+ "  ptrail        560\n"
			+ "  pre_data_bits   8\n"
			+ "  pre_data       0x20\n"
			+ "  gap          108000\n"
			+ "  begin codes\n"
			+ "    KEY_POWER    0x81   # power\n"
			+ "    KEY_MUTE     0x01\n"
			+ "  end codes\n"
			+ "end remote\n"
			+ "begin remote\n"
			+ "  name  AMP\n"
			+ "  flags RAW_CODES\n"
			+ "  gap 40000\n"
			+ "  begin raw_codes\n"
			+ "    name VOL_UP\n"
			+ "      2400 600 1200\n"
			+ "      600 600\n"
			+ "  end raw_codes\n"
			+ "end remote\n";

	@Test
	public void readsBitEncodedAndRawRemotes() throws Exception {
		List<LircRemote> remotes = new LircReader(new StringReader(CONF)).readRemotes();

		// The remotes come back in file order, and each lists its buttons in the order of its
		// codes block.
		assertEquals(2, remotes.size());
		assertEquals(Arrays.asList("KEY_POWER", "KEY_MUTE"), remotes.get(0).getButtonNames());

		// header, pre_data 0x20 and code 0x81 MSB first, ptrail, and the rest of the 108 ms frame
		ArrayList<Long> power = remotes.get(0).getTimings("KEY_POWER");
		// There are 2 header values, then 16 bits (8 of pre_data and 8 of code) at two durations
		// each, then ptrail and the closing space, making 36.
		assertEquals(2 + 32 + 2, power.size());
		assertEquals(Arrays.asList(9000L, 4500L, 560L, 560L, 560L, 560L, 560L, 1690L), power.subList(0, 8));
		// Index 18 follows the 2 header values and the 16 values of pre_data, so it is the first
		// bit of 0x81, which is 1.
		assertEquals(Arrays.asList(560L, 1690L), power.subList(18, 20));
		long frame = 0;
		for (long t : power) {
			frame += t;
		}
		// With CONST_LENGTH the final space makes the whole frame add up to the 108000 gap.
		assertEquals(108000L, frame);

		// a raw code ending on a pulse is closed by the gap
		assertEquals(Arrays.asList(2400L, 600L, 1200L, 600L, 600L, 40000L), remotes.get(1).getTimings("VOL_UP"));
	}

	@Test
	public void biphaseButtonsComeOutAsTheirOwnBits() throws Exception {
		String conf = "begin remote\n"
				+ "  name  CD\n"
				+ "  bits           6\n"
				+ "  flags RC5|CONST_LENGTH\n"
				+ "  one           889   889\n"
				+ "  zero          889   889\n"
				+ "  plead         889\n"
				+ "  pre_data_bits   7\n"
				+ "  pre_data       0x45\n"
				+ "  gap          113792\n"
				+ "  begin codes\n"
				+ "    KEY_MUTE     0x10\n"
				+ "    KEY_PLAY     0x35\n"
				+ "  end codes\n"
				+ "end remote\n";
		// This text holds a single remote.
		LircRemote remote = new LircReader(new StringReader(conf)).readRemotes().get(0);

		// plead, then pre_data 1000101 and code 010000: a one is space then pulse, a zero pulse
		// then space, and halves of the same kind join; the frame's rest closes it
		ArrayList<Long> mute = remote.getTimings("KEY_MUTE");
		// 23114 is the sum of the 19 durations before the last one, twelve of 889 and seven of
		// 1778, so the frame totals 113792. The code's final half-bit space is merged into that
		// last value.
		assertEquals(Arrays.asList(889L, 889L, 1778L, 889L, 889L, 889L, 889L, 1778L, 1778L, 1778L, 1778L, 1778L,
				1778L, 889L, 889L, 889L, 889L, 889L, 889L, 113792L - 23114L), mute);
		// code 110101 after the same start
		assertEquals(Arrays.asList(889L, 889L, 889L, 1778L, 1778L, 1778L, 1778L, 889L),
				remote.getTimings("KEY_PLAY").subList(11, 19));
	}
}
