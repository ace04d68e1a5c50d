/*
 * Checks that learned IR codes are matched to a protocol definition and split into their fields.
 * Codes are made with ProtocolDefinition.encode and read back through ProntoSignal, which must
 * find the protocol and return the values passed in. A CSV code read by CsvSignal is checked for
 * its conversion from carrier cycles to microseconds.
 */
package ch.cec.ircontrol.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.setup.SetupDataManager;

@RunWith(RobolectricTestRunner.class)
public class IrProtocolMatcherTest {

	private static final String NEC = "<IRProtocol><id>NEC</id><frequency>38000</frequency><tick>564</tick>"
			+ "<header>16,-8</header><one>1,-3</one><zero>1,-1</zero><trailer>1,-78</trailer>"
			+ "<format>*,D:8,S:8,F:8,~F:8,_</format><priority>1</priority></IRProtocol>";

	/**
	 * Parsed once for the whole class, so every test sees the same definition object.
	 */
	private static ProtocolDefinition nec;

	@BeforeClass
	public static void loadProtocol() throws Exception {
		nec = new ProtocolDefinition(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(NEC.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
	}

	@Test
	public void learnedCodeIsAnalysedIntoProtocolDeviceAndFunction() {
		// findProtocol searches the registered protocols, so nec is added first; assertSame then
		// needs that very object back.
		SetupDataManager.getInstance().addProtocol(nec);
		// as a learned code comes back from a gateway: Pronto hex
		ProntoSignal learned = new ProntoSignal("tv", "power", nec.encode(4, 251, 26, null, 0));

		// By the assertions below, encode's first, second and third arguments come back as the
		// data, start and footer bits.
		assertSame(nec, learned.findProtocol());
		assertTrue(learned.applyDefinition(nec));
		assertEquals(4, learned.getDataBits());
		assertEquals(251, learned.getStartBits());
		assertEquals(26, learned.getFooterBits());
	}

	@Test
	public void learnedRc5CodeIsAnalysedIntoDeviceAndFunction() throws Exception {
		// RC5, the first protocol of the base configuration
		Element rc5 = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/baseconfiguration/int/data/IRProtocols.xml"))
				.getElementsByTagName("IRProtocol").item(0);
		// The file is opened by a path relative to the working directory, so the test has to run
		// from the module folder.
		ProtocolDefinition def = new ProtocolDefinition(rc5);
		// a function above 63 clears the second start bit
		ProntoSignal learned = new ProntoSignal("amp", "mute", def.encode(20, null, 75, null, 1));

		// The function 75 is above 63; only the data and footer bits are checked.
		assertTrue(learned.applyDefinition(def));
		assertEquals(20, learned.getDataBits());
		assertEquals(75, learned.getFooterBits());
	}

	@Test
	public void iTachCsvCodeIsReadInCarrierCycles() {
		// 38 kHz: 342 cycles are 9000 us
		CsvSignal csv = new CsvSignal("tv", "power", "38000,1,1,342,171,21,64,21,1520");
		// The timings start after the first three fields: 171 cycles at 38000 Hz are 171 × 1000000
		// / 38000 = 4500 us.
		assertEquals(38000, csv.getFrequency());
		assertEquals(9000, csv.getTimings()[0]);
		assertEquals(4500, csv.getTimings()[1]);
	}

	@Test
	public void codeOfAnotherShapeDoesNotMatch() {
		// an RC5-like code: equal marks and spaces of 889 us, no 9 ms header
		ProntoSignal other = new ProntoSignal("tv", "x", "0000 0073 0000 0004 0020 0020 0020 0020 0040 0020 0020 0CC8");
		// The check is made against nec directly, without findProtocol.
		assertFalse(other.applyDefinition(nec));
	}
}
