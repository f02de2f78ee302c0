/*
 * Builds outgoing GO3 command payloads and writes them as CRC-checked AA 55 frames. Each public
 * command assembles a payload from fixed bytes and varint-length-prefixed nested blocks, using
 * bytes, varint and cat, then passes it to send. send splits the payload into fragments of at most
 * 230 bytes that share one sequence number. The sequence counter is the only state, and it
 * advances once per send under the object's lock, so frames from concurrent sends never
 * interleave.
 */
package com.telmevo.lensspark.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class Go3Protocol {
    private int sequence = 0x7000;
    /**
     * Example: a 500-byte payload goes out as three frames carrying 230, 230 and 40 bytes.
     */
    static final int MAX_FRAGMENT = 230;

    public void enableGattOverBredr(OutputStream out) throws IOException {
        send(out, bytes(0x10, 0x14, 0xa2, 0x01, 0x02, 0x50, 0x00));
    }

    public void login(OutputStream out, byte[] access) throws IOException {
        // Throws before anything is written when AccessIdentifier.valid refuses the access bytes.
        if (!AccessIdentifier.valid(access)) throw new IOException("GO3 access is unavailable");
        sendBindingOperation(out, 1, access);
    }

    public void queryBindState(OutputStream out) throws IOException {
        send(out, bytes(0x10, 0x18, 0xda, 0x01, 0x02, 0x08, 0x00));
    }

    public void advertiseNavigation(OutputStream out) throws IOException {
        send(out, bytes(0x10, 0x23, 0xb2, 0x02, 0x03, 0x0a, 0x01, 0x02));
    }

    public void goHome(OutputStream out) throws IOException {
        send(out, bytes(0x10, 0x02, 0x2a, 0x02, 0x08, 0x05));
    }

    public void openNavigation(OutputStream out) throws IOException {
        send(out, bytes(0x10, 0x0f, 0x92, 0x01, 0x02, 0x08, 0x0d));
    }

    public void destinationArrived(OutputStream out, byte[] encodedAddress) throws IOException {
        // Each layer's varint length is computed after its contents are built, so encodedAddress
        // ends up as the innermost block. For example, varint(0x748) yields C8 0E.
        byte[] address = cat(bytes(0x08), varint(0x748), bytes(0x10), varint(0x1a2),
                bytes(0x1a, 0x03, 0x55, 0x53, 0x41, 0x22), varint(encodedAddress.length), encodedAddress);
        byte[] body = cat(bytes(0x08, 0x0a, 0x62), varint(address.length), address);
        send(out, cat(bytes(0x10, 0x21, 0xa2, 0x02), varint(body.length), body));
    }

    private void sendBindingOperation(OutputStream out, int operation, byte[] value) throws IOException {
        byte[] body = cat(bytes(0x08, operation, 0x12), varint(value.length), value);
        byte[] payload = cat(bytes(0x10, 0x18, 0xda, 0x01), varint(body.length), body);
        // Both temporary buffers are zeroed even when the write fails. The caller's value array is
        // left as it is.
        try { send(out, payload); } finally { Arrays.fill(body, (byte) 0); Arrays.fill(payload, (byte) 0); }
    }

    // Frame: AA 55, sequence, fragment count, fragment index, 03 01, length, payload, CRC-16 (big-endian fields).
    synchronized void send(OutputStream out, byte[] payload) throws IOException {
        // Rounds up, and an empty payload still yields one frame whose length field is 0.
        int fragments = Math.max(1, (payload.length + MAX_FRAGMENT - 1) / MAX_FRAGMENT);
        // Every fragment of one payload carries the same sequence, wrapped to 16 bits after the
        // counter passes 0xffff.
        int seq = sequence++ & 0xffff;
        for (int i = 0; i < fragments; i++) {
            int offset = i * MAX_FRAGMENT, length = Math.min(MAX_FRAGMENT, payload.length - offset);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0xaa); frame.write(0x55); u16(frame, seq); u16(frame, fragments); u16(frame, i);
            frame.write(3); frame.write(1); u16(frame, length); frame.write(payload, offset, length);
            // The CRC covers only this fragment's header and payload bytes and is appended
            // big-endian.
            u16(frame, crc16(frame.toByteArray()));
            out.write(frame.toByteArray());
        }
        // Flushed once after all fragments, not after each frame.
        out.flush();
    }

    static int crc16(byte[] value) {
        return crc16(value, value.length);
    }

    // CRC-16/CCITT-FALSE over the first length bytes.
    static int crc16(byte[] value, int length) {
        int crc = 0xffff;
        for (int j = 0; j < length; j++) {
            crc ^= (value[j] & 0xff) << 8;
            for (int i = 0; i < 8; i++) crc = ((crc << 1) ^ (((crc & 0x8000) != 0) ? 0x1021 : 0)) & 0xffff;
        }
        return crc;
    }

    static byte[] varint(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Emits seven bits at a time, lowest group first, and sets the top bit on every byte
        // except the last. For example, 0x1a2 gives A2 03.
        while ((value & ~0x7f) != 0) { out.write((value & 0x7f) | 0x80); value >>>= 7; }
        out.write(value); return out.toByteArray();
    }

    static byte[] bytes(int... values) {
        // Keeps only the low eight bits of each value.
        byte[] out = new byte[values.length]; for (int i = 0; i < values.length; i++) out[i] = (byte) values[i]; return out;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); for (byte[] part : parts) out.write(part, 0, part.length); return out.toByteArray();
    }

    private static void u16(ByteArrayOutputStream out, int value) { out.write((value >> 8) & 0xff); out.write(value & 0xff); }
}
