/*
 * Times the next capture so that its frame is ready just as the link frees. It learns, as moving
 * averages, how long a frame takes to prepare and how many milliseconds each byte takes to send,
 * and from them when the send in flight should end. Until both are known, or after reset, it
 * asks for no delay.
 */
package com.telmevo.lensspark.capture;

public final class JustInTime {
    private long prepareMs = -1;
    private double msPerByte = -1;

    public synchronized void prepared(long ms) {
        prepareMs = prepareMs < 0 ? ms : (prepareMs * 3 + ms) / 4;
    }

    public synchronized void sent(int bytes, long writeMs) {
        if (bytes <= 0) return;
        double rate = (double) writeMs / bytes;
        msPerByte = msPerByte < 0 ? rate : (msPerByte * 3 + rate) / 4;
    }

    /**
     * How long to wait before capturing: the send that began at {@code sendStartedAt} with
     * {@code sendingBytes} should end at start + bytes × msPerByte, and the frame needs prepareMs
     * before that. A send of 10,000 bytes at 0.05 ms a byte started at 1,000 ends at 1,500; with
     * 200 ms to prepare, a capture asked for at 1,100 waits 200 ms.
     */
    public synchronized long delayMs(long now, long sendStartedAt, int sendingBytes) {
        if (prepareMs < 0 || msPerByte < 0) return 0;
        long sendEnds = sendStartedAt + Math.round(sendingBytes * msPerByte);
        return Math.max(0, sendEnds - prepareMs - now);
    }

    public synchronized void reset() {
        prepareMs = -1;
        msPerByte = -1;
    }
}
