package devices;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's IR emitter under Robolectric (which has no ConsumerIrManager shadow):
 * reports an emitter taking carriers of 30-60 kHz and records each transmitted frame
 * (carrier and pattern). Use with @Config(shadows = ShadowConsumerIrManagerStandIn.class).
 */
@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManagerStandIn {

	/** One transmitted frame. */
	public static class Frame {
		public final int carrierFrequency;
		public final int[] pattern;

		Frame(int carrierFrequency, int[] pattern) {
			this.carrierFrequency = carrierFrequency;
			this.pattern = pattern;
		}
	}

	private static final List<Frame> FRAMES = Collections.synchronizedList(new ArrayList<Frame>());

	/** The phone's IR service is this stand-in, so nothing is looked up. */
	@Implementation
	protected void __constructor__(Context context) {
	}

	@Implementation
	protected boolean hasIrEmitter() {
		// Always reports an emitter here, whatever the device; the real ConsumerIrManager answers
		// from the phone's hardware and gives false on phones without one.
		return true;
	}

	@Implementation
	protected void transmit(int carrierFrequency, int[] pattern) {
		if (carrierFrequency < 30000 || carrierFrequency > 60000) {
			throw new IllegalArgumentException("carrier frequency out of range: " + carrierFrequency);
		}
		FRAMES.add(new Frame(carrierFrequency, pattern.clone()));
	}

	public static List<Frame> getFrames() {
		return new ArrayList<Frame>(FRAMES);
	}

	public static void clear() {
		FRAMES.clear();
	}
}
