package com.elrario.sdk.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BufferedAudioSourceTest {

    // 8000 Hz mono, blocks of 1600 bytes, one second: a ring of 2 * 8000 / 1600 + 10 = 20 blocks
    private final BufferedAudioSource source = new BufferedAudioSource(8000, 1, 1600, 1);

    @Test
    public void externalAudioComesBackOldestFirst() {
        for (int i = 0; i < 25; i++) source.push(new byte[]{(byte) i});
        byte[][] taken = source.takeSince(false);
        assertEquals(20, taken.length);
        assertArrayEquals(new byte[]{5}, taken[0]);
        assertArrayEquals(new byte[]{24}, taken[19]);
        assertEquals(0, source.takeSince(false).length);
        assertEquals(8000, source.getSize());
        assertEquals(1, source.getCount());
    }

    @Test
    public void takeUntilFullHoldsBackAPartRing() {
        for (int i = 0; i < 19; i++) source.push(new byte[]{(byte) i});
        assertEquals(0, source.takeSince(true).length);
        source.push(new byte[]{19});
        byte[][] taken = source.takeSince(true);
        assertEquals(20, taken.length);
        assertArrayEquals(new byte[]{19}, taken[19]);
    }
}
