/*
 * Checks encodePronto on a list of three bursts, and that the app's drawables load under a plain
 * Application.
 */
package ch.cec.ircontrol.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProntoEncoderTest {

    /**
     * 600 × 38000 / 1000000 = 22.8 and 1200 gives 45.6, so cycle counts are cut down rather than
     * rounded, giving 0x16 and 0x2D.
     */
    @Test
    public void oddTimingListIsPaddedWithItsShortestBurst() {
        // 38 kHz: 600 us and 1200 us become 22 and 45 carrier cycles; the third burst is padded.
        assertEquals("0000 006D 0000 0002 0016 002D 0016 0016",
                ProntoEncoder.encodePronto(38000, new int[] {600, 1200, 600}));
    }

    @Test
    public void resourcesOfTheAppAreLoaded() {
        assertNotNull(RuntimeEnvironment.getApplication().getResources()
                .getDrawable(ch.cec.ircontrol.trial.R.drawable.greenbulp, null));
    }
}
