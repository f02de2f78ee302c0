/*
 * Checks JustInTime's capture delay, which is 0 until a prepare time is known and again after
 * reset(), and FrameStats' one-line summary of recent frames.
 */
package com.telmevo.lensspark.capture;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CaptureTest {
    @Test
    public void justInTimeCapturesSoTheFrameIsReadyAsTheSendEnds() {
        JustInTime timing = new JustInTime();
        assertEquals(0, timing.delayMs(1100, 1000, 10_000));
        timing.prepared(200);
        timing.sent(10_000, 500);
        // After one 200 ms prepare and a send the delay is 200 ms; raising the first argument from
        // 1100 to 1400 brings it to 0.
        assertEquals(200, timing.delayMs(1100, 1000, 10_000));
        assertEquals(0, timing.delayMs(1400, 1000, 10_000));
        timing.prepared(600);
        assertEquals("prepare time is averaged to 300", 100, timing.delayMs(1100, 1000, 10_000));
        timing.reset();
        assertEquals(0, timing.delayMs(1100, 1000, 10_000));
    }

    @Test
    public void frameStatsDescribeTheLastFrames() {
        FrameStats stats = new FrameStats();
        stats.sent(600, 1000, 18_000, 320, 512);
        stats.sent(1090, 1400, 18_432, 320, 512);
        // Second arguments 400 ms apart give 2.5 fps, and the age 310 is 1400 − 1090, from the
        // last frame.
        assertEquals("2.5 fps · 18 KB · send 320 ms · age 310 ms · 512 kbps", stats.describe());
        stats.setGlassesBattery(80);
        assertEquals("2.5 fps · 18 KB · send 320 ms · age 310 ms · 512 kbps · battery 80%", stats.describe());
    }
}
