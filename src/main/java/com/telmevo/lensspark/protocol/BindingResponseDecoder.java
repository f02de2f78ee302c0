/*
 * Reassembles binding replies from a raw byte stream of AA 55 frames and hands back at most one
 * decoded reply at a time. accept feeds bytes one at a time into pending, and parse takes
 * complete, CRC-checked frames off its front. Each payload is appended to the assembly for the
 * frame's module until all its fragments have arrived. The joined payload goes to
 * BindingReplyParser: unrelated replies are closed and dropped, and any other reply is held until
 * takeReply. Any framing error, fragment mismatch or lifetime overflow becomes a failure reply and
 * wipes every buffer, and no more bytes are consumed until takeReply empties the slot.
 */
package com.telmevo.lensspark.protocol;

import java.util.Arrays;

public final class BindingResponseDecoder implements AutoCloseable {
    /**
     * Counted over the decoder's whole life, not per reply, because total is never reset.
     */
    public static final int MAX_WIRE_BYTES = 32 * 1024;
    public static final int MAX_FRAGMENTS = 32;
    // Room for one frame: 12-byte header, up to 4096 payload bytes and a 2-byte CRC.
    private final byte[] pending = new byte[4110];
    /**
     * Count of valid bytes at the front of pending. It never exceeds 4110 because a frame is
     * consumed as soon as it is whole, and a header that announces more than 4096 payload bytes is
     * rejected.
     */
    private int used;
    private int total;
    /**
     * One assembly per accepted module: module 1 uses index 0 and module 2 uses index 1.
     */
    private final Assembly[] assemblies = {new Assembly(), new Assembly()};
    private BindingReply reply;
    private boolean closed;

    public void accept(byte[] input, int count) {
        if (closed) throw new IllegalStateException("Decoder closed");
        if (count < 0 || count > input.length) throw new IllegalArgumentException("Invalid read size");
        // Stops at the byte that produces a reply, so the rest of input is neither counted nor
        // buffered.
        for (int i = 0; i < count && reply == null; i++) {
            total++;
            if (total > MAX_WIRE_BYTES) {
                fail(BindingReply.Kind.LIMIT_EXCEEDED);
                return;
            }
            pending[used++] = input[i];
            parse();
        }
    }

    private void parse() {
        while (used >= 2 && reply == null) {
            if ((pending[0] & 0xff) != 0xaa || (pending[1] & 0xff) != 0x55) {
                discard(1);
                continue;
            }
            // Waits for the full 12-byte header; every u16 field in it is read big-endian.
            if (used < 12) return;
            int payloadLength = readU16(10);
            int fragmentCount = readU16(4);
            int fragmentIndex = readU16(6);
            int sequence = readU16(2);
            int module = pending[8] & 0xff, channel = pending[9] & 0xff;
            if (payloadLength > 4096 || fragmentCount == 0 || fragmentCount > MAX_FRAGMENTS
                    || fragmentIndex >= fragmentCount) {
                fail(BindingReply.Kind.MALFORMED);
                return;
            }
            int frameLength = 12 + payloadLength + 2;
            if (used < frameLength) return;
            // The CRC covers the header and payload and is stored big-endian right after them.
            if (Go3Protocol.crc16(pending, 12 + payloadLength) != readU16(12 + payloadLength)) {
                fail(BindingReply.Kind.MALFORMED);
                return;
            }
            if (!((module == 1 || module == 2) && channel == 3)) {
                fail(BindingReply.Kind.MALFORMED);
                return;
            }
            Assembly assembly = assemblies[module - 1];
            // A fresh assembly must start at fragment 0, which fixes the sequence and fragment
            // count that later frames must repeat.
            if (assembly.nextIndex == 0) {
                if (fragmentIndex != 0) {
                    fail(BindingReply.Kind.MALFORMED);
                    return;
                }
                assembly.sequence = sequence;
                assembly.fragments = fragmentCount;
            }
            // Example: a 3-fragment reply must arrive as indexes 0, 1, 2 with one sequence. A
            // repeated index, a frame from another sequence, or more than 4096 joined bytes fails
            // the decoder.
            if (sequence != assembly.sequence || fragmentCount != assembly.fragments
                    || fragmentIndex != assembly.nextIndex
                    || assembly.length + payloadLength > assembly.bytes.length) {
                fail(BindingReply.Kind.MALFORMED);
                return;
            }
            System.arraycopy(pending, 12, assembly.bytes, assembly.length, payloadLength);
            assembly.length += payloadLength;
            assembly.nextIndex++;
            discard(frameLength);
            if (assembly.nextIndex == assembly.fragments) {
                byte[] payload = Arrays.copyOf(assembly.bytes, assembly.length);
                BindingReply parsed;
                // The copy is zeroed and the assembly cleared even if the parser throws.
                try {
                    parsed = BindingReplyParser.parse(payload);
                } finally {
                    Arrays.fill(payload, (byte) 0);
                    assembly.clear();
                }
                if (parsed.kind == BindingReply.Kind.UNRELATED) parsed.close();
                else reply = parsed;
            }
        }
    }

    public BindingReply takeReply() {
        BindingReply value = reply;
        reply = null;
        return value;
    }

    /**
     * The failure stays in reply, which stops accept and parse until takeReply clears it.
     */
    private void fail(BindingReply.Kind kind) {
        reply = new BindingReply(kind);
        Arrays.fill(pending, (byte) 0);
        used = 0;
        for (Assembly assembly : assemblies) assembly.clear();
    }

    private int readU16(int offset) { return ((pending[offset] & 0xff) << 8) | (pending[offset + 1] & 0xff); }

    private void discard(int count) {
        // Shifts the remaining bytes to the front and zeroes the vacated tail.
        System.arraycopy(pending, count, pending, 0, used - count);
        Arrays.fill(pending, used - count, used, (byte) 0);
        used -= count;
    }

    @Override public void close() {
        closed = true;
        Arrays.fill(pending, (byte) 0);
        for (Assembly assembly : assemblies) assembly.clear();
        if (reply != null) reply.close();
        reply = null;
    }

    private static final class Assembly {
        final byte[] bytes = new byte[4096];
        int length;
        int sequence = -1;
        int fragments;
        int nextIndex;

        void clear() {
            Arrays.fill(bytes, (byte) 0);
            length = sequence = fragments = nextIndex = 0;
            sequence = -1;
        }
    }
}
