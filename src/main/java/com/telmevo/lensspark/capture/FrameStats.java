/*
 * Collects what the stats strip shows about the frames sent to the glasses: the frame rate from
 * the gap between the last two sends, the last frame's size, write time and age, the link's
 * target rate and the glasses' battery. The worker, a broadcast and the capture thread all reach
 * it, so every method takes the object's lock.
 */
package com.telmevo.lensspark.capture;

import java.util.Locale;

public final class FrameStats {
    private long lastSentAt;
    private long intervalMs;
    private int bytes;
    private long writeMs;
    private long ageMs;
    private int targetKbps;
    /** -1 while the level is unknown. */
    private int battery = -1;

    /** A frame captured at {@code capturedAt} finished sending at {@code sentAt} (both elapsedRealtime). */
    public synchronized void sent(long capturedAt, long sentAt, int bytes, long writeMs, int targetKbps) {
        intervalMs = lastSentAt == 0 ? 0 : sentAt - lastSentAt;
        lastSentAt = sentAt;
        this.bytes = bytes;
        this.writeMs = writeMs;
        this.ageMs = sentAt - capturedAt;
        this.targetKbps = targetKbps;
    }

    public synchronized void setGlassesBattery(int level) {
        battery = level;
    }

    /** The strip's line, for example "2.5 fps · 18 KB · send 320 ms · age 410 ms · 512 kbps · battery 80%". */
    public synchronized String describe() {
        return String.format(Locale.ROOT, "%.1f fps \u00b7 %d KB \u00b7 send %d ms \u00b7 age %d ms \u00b7 %d kbps",
                intervalMs > 0 ? 1000.0 / intervalMs : 0.0, (bytes + 512) / 1024, writeMs, ageMs, targetKbps)
                + (battery >= 0 ? " \u00b7 battery " + battery + "%" : "");
    }
}
