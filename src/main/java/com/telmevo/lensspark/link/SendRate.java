/*
 * Paces GATT writes to a target rate that adapts to the link. waitNanos spaces packets so bytes
 * leave no faster than targetKbps. A quick confirmation raises the target by a sixteenth, a slow
 * one lowers it by as much, and a blocked write or a dropped link halves it, within MIN_KBPS and
 * MAX_KBPS. One instance outlives sessions, so a new connection starts at the rate the last one
 * learned. Every method takes the object's lock, since the writer and the GATT callback both
 * report here.
 */
package com.telmevo.lensspark.link;

import java.util.Locale;

public final class SendRate {
    static final int START_KBPS = 512;
    static final int MIN_KBPS = 32;
    static final int MAX_KBPS = 4096;
    /** A confirmation slower than this hints that the link is full. */
    static final long QUICK_CONFIRM_MS = 250;

    private int targetKbps = START_KBPS;
    /** System.nanoTime before which the next write may not start. */
    private long nextAt;
    private long achievedKbps;
    private int batchWrites;
    private int drops;
    private int blocks;

    /**
     * Only the last fragment of a frame asks the glasses for a confirmation, so a frame's earlier
     * fragments stream without waiting; a packet that is not an AA 55 frame always asks.
     */
    public static boolean confirms(byte[] packet) {
        if (packet.length < 12 || (packet[0] & 0xff) != 0xaa || (packet[1] & 0xff) != 0x55) return true;
        int count = ((packet[4] & 0xff) << 8) | (packet[5] & 0xff);
        int index = ((packet[6] & 0xff) << 8) | (packet[7] & 0xff);
        return index == count - 1;
    }

    /** A fresh link owes nothing to the pacing of the last one. */
    public synchronized void connectionStarted(long now) {
        nextAt = now;
    }

    /**
     * How long to wait before writing {@code bytes}, and books their airtime: at 512 kbps a
     * 230-byte packet takes about 3.6 ms, so a second one asked for at once waits that long.
     */
    public synchronized long waitNanos(int bytes, long now) {
        long start = Math.max(now, nextAt);
        nextAt = start + bytes * 8_000_000L / targetKbps;
        return start - now;
    }

    /** An acknowledged write came back: the batch since the last one took {@code batchNanos}. */
    public synchronized void confirmed(long confirmMs, int writes, long bytes, long batchNanos, long now) {
        achievedKbps = bytes * 8_000_000L / Math.max(1, batchNanos);
        batchWrites = writes;
        int step = Math.max(1, targetKbps / 16);
        targetKbps = confirmMs <= QUICK_CONFIRM_MS
                ? Math.min(MAX_KBPS, targetKbps + step)
                : Math.max(MIN_KBPS, targetKbps - step);
    }

    /** A write took over a second to confirm. */
    public synchronized void blocked(long now) {
        blocks++;
        halve(now);
    }

    /** The link dropped while open. */
    public synchronized void dropped() {
        drops++;
        halve(System.nanoTime());
    }

    private void halve(long now) {
        targetKbps = Math.max(MIN_KBPS, targetKbps / 2);
        nextAt = Math.max(nextAt, now);
    }

    public synchronized int targetKbps() { return targetKbps; }

    public synchronized String describe() {
        return String.format(Locale.ROOT, "targetKbps=%d achievedKbps=%d batchWrites=%d drops=%d blocked=%d",
                targetKbps, achievedKbps, batchWrites, drops, blocks);
    }
}
