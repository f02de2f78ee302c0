/*
 * Decodes a stream of AA 55 frames into screen on/off values and pushes each one to the observer.
 * The framing matches BindingResponseDecoder, but errors never stop the stream. A bad header or
 * CRC drops one byte and rescans. A frame for another module or channel resets both assemblies and
 * is skipped whole. A fragment that does not fit its assembly discards only that assembly. accept
 * and close share the object's lock, so the observer runs while that lock is held.
 */
package com.telmevo.lensspark.protocol;

import java.util.Arrays;
import java.util.function.IntConsumer;

public final class ScreenStatusDecoder implements AutoCloseable {
    private final IntConsumer observer;
    // Room for one frame: 12-byte header, up to 4096 payload bytes and a 2-byte CRC.
    private final byte[] pending = new byte[4110];
    private int used;
    private final Assembly[] assemblies = {
        new Assembly(), new Assembly()
    };
    private boolean closed;

    public ScreenStatusDecoder(IntConsumer observer) { this.observer = observer; }

    public synchronized void accept(byte[] input, int count) {
        // Input arriving after close is ignored rather than rejected.
        if (closed) return;
        if (count < 0 || count > input.length) throw new IllegalArgumentException("Invalid byte count");
        for (int i = 0; i < count; i++) {
            pending[used++] = input[i];
            parse();
        }
    }

    private void parse() {
        while (used >= 2) {
            if ((pending[0] & 0xff) != 0xaa || (pending[1] & 0xff) != 0x55) { discard(1); continue; }
            if (used < 12) return;
            int payloadLength = u16(10), total = u16(4), index = u16(6), seq = u16(2);
            int module = pending[8] & 0xff, channel = pending[9] & 0xff;
            // Dropping a single byte and rescanning lets a false AA 55 inside payload data be
            // passed over.
            if (payloadLength > 4096 || total == 0 || total > BindingResponseDecoder.MAX_FRAGMENTS
                    || index >= total) { resetAll(); discard(1); continue; }
            int frameLength = 12 + payloadLength + 2;
            if (used < frameLength) return;
            if (Go3Protocol.crc16(pending, 12 + payloadLength) != u16(12 + payloadLength)) {
                resetAll(); discard(1); continue;
            }
            if (!((module == 1 || module == 2) && channel == 3)) { resetAll(); discard(frameLength); continue; }
            Assembly assembly = assemblies[module - 1];
            // Fragment 0 always restarts the assembly, so a reply broken off midway is replaced by
            // the next one instead of blocking it.
            if (index == 0) { assembly.clear(); assembly.sequence = seq; assembly.fragments = total; }
            if (seq != assembly.sequence || total != assembly.fragments || index != assembly.nextIndex
                    || assembly.length + payloadLength > assembly.message.length) {
                // The mismatching frame is consumed along with the partial message. For example,
                // index 2 arriving right after index 0 discards both.
                assembly.clear(); discard(frameLength); continue;
            }
            System.arraycopy(pending, 12, assembly.message, assembly.length, payloadLength);
            assembly.length += payloadLength; assembly.nextIndex++; discard(frameLength);
            if (assembly.nextIndex == assembly.fragments) {
                byte[] payload = Arrays.copyOf(assembly.message, assembly.length);
                int status;
                try { status = ScreenStatusParser.parse(payload); }
                finally { Arrays.fill(payload, (byte) 0); assembly.clear(); }
                // Negative results, meaning unrelated or malformed payloads, are not reported.
                if (status >= 0) observer.accept(status);
            }
        }
    }

    private void resetAll() { for (Assembly assembly : assemblies) assembly.clear(); }
    private int u16(int offset) { return ((pending[offset] & 0xff) << 8) | (pending[offset + 1] & 0xff); }
    private void discard(int count) { System.arraycopy(pending, count, pending, 0, used - count); Arrays.fill(pending, used - count, used, (byte) 0); used -= count; }
    @Override public synchronized void close() { closed = true; Arrays.fill(pending, (byte) 0); used = 0; resetAll(); }

    private static final class Assembly {
        final byte[] message = new byte[4096];
        int length, sequence = -1, fragments, nextIndex;
        /**
         * A sequence of -1 never equals a 16-bit value read from a frame, so a cleared assembly
         * can only be restarted by fragment 0.
         */
        void clear() { Arrays.fill(message, (byte) 0); length = fragments = nextIndex = 0; sequence = -1; }
    }
}
