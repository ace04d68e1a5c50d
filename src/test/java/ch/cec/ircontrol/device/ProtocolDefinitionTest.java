/*
 * Checks that an IR protocol definition read from XML turns device and function numbers into pulse
 * timings. It does so both through the iTach "sendir" line and directly through buildTimings. The
 * definition helper parses an XML string and hands its root element to ProtocolDefinition. The
 * first test registers the definition in DeviceStore so that a target naming protocol "NEC"
 * resolves to it.
 */
package ch.cec.ircontrol.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.itach.GcItachTarget;
import ch.cec.ircontrol.itach.IrSendCommand;
import ch.cec.ircontrol.itach.IrSequenceCommand;

@RunWith(RobolectricTestRunner.class)
public class ProtocolDefinitionTest {

    /** An NEC definition as it stands in IRProtocols.xml: tick 564 us, device and function, each followed by its inverse. */
    private static final String NEC = "<IRProtocol><id>NEC</id><tick>564</tick><frequency>38000</frequency>"
            + "<header>16,-8</header><one>1,-3</one><zero>1,-1</zero><trailer>1,-70</trailer>"
            + "<format>*,D:8,~D:8,F:8,~F:8,_</format></IRProtocol>";

    /**
     * Parses the string as UTF-8 and passes the document element, the <IRProtocol> node, to the
     * constructor.
     */
    private static ProtocolDefinition definition(String xml) throws Exception {
        Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        return new ProtocolDefinition(node);
    }

    @Test
    public void itachSendsDeviceAndFunctionEncodedByTheDefinition() throws Exception {
        // Registered under its id, so the target's setProtocol("NEC") below finds this definition.
        DeviceStore.getInstance().addProtocol(definition(NEC));
        GcItachTarget target = new GcItachTarget();
        target.setId("tv");
        target.setProtocol("NEC");
        target.setModule(1);
        target.setPort(3);
        IrSequenceCommand power = new IrSequenceCommand(target);
        power.setDevice(4);
        power.setFunction(8);

        // Tick counts are turned into carrier cycles: 564 us at 38000 Hz is about 21.43 cycles,
        // and the expected values are rounded down. 1 tick gives 21, 3 give 64, 16 give 342, 8
        // give 171 and 70 give 1500. D=4 sent LSB first is 0,0,1,0,0,0,0,0, which is the pairs
        // 21,21 21,21 21,64 followed by five 21,21.
        String line = new IrSendCommand(target, power, 2).serialize();

        // carrier, repeat 2, emitter 1; header 16/8 ticks, then D=4, ~D, F=8, ~F (LSB first) in
        // carrier cycles, the trailer mark and its 70-tick gap
        assertEquals("sendir,1:3,0,38028,2,1,342,171,"
                + "21,21,21,21,21,64,21,21,21,21,21,21,21,21,21,21,"
                + "21,64,21,64,21,21,21,64,21,64,21,64,21,64,21,64,"
                + "21,21,21,21,21,21,21,64,21,21,21,21,21,21,21,21,"
                + "21,64,21,64,21,64,21,21,21,64,21,64,21,64,21,64,"
                + "21,1500\r\n", line);
    }

    @Test
    public void fieldsTakeConstantsToggleAndExtrasMostSignificantBitFirst() throws Exception {
        // With tick 100, header 2,-2 gives 200,200, a one bit gives 100,300 and a zero bit gives
        // 100,100. X=2 in two bits MSB first is 1,0, giving 100,300,100,100. The trailer mark
        // gives 100 and the final gap of 10 ticks gives 1000. The toggle slot follows the last
        // argument, 1 or 0, between the two calls.
        ProtocolDefinition def = definition("<IRProtocol><id>X</id><tick>100</tick>"
                + "<header>2,-2</header><one>1,-3</one><zero>1,-1</zero><trailer>1</trailer>"
                + "<format>*,1:1,T:1,X:2,Y:1,_,10</format><msbfirst>true</msbfirst><extras>X=2</extras></IRProtocol>");

        // constant 1, toggle 1, X=2 from the default extras (1,0), unknown Y=0; the trailer mark
        // and the 10-tick gap close the frame
        assertArrayEquals(new int[] {200, 200, 100, 300, 100, 300, 100, 300, 100, 100, 100, 100, 100, 1000},
                def.buildTimings(7, null, 1, null, 1));
        // extras given with the command win over the defaults: X=1 gives 0,1
        assertArrayEquals(new int[] {200, 200, 100, 300, 100, 100, 100, 100, 100, 300, 100, 100, 100, 1000},
                def.buildTimings(7, null, 1, "X=1", 0));
    }
}
