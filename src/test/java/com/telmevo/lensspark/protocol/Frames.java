/* Builds and reads AA 55 frames for the tests. */
package com.telmevo.lensspark.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Frames {
    /** A frame as the glasses send it: module 1, channel 3. */
    public static byte[] frame(int seq, int count, int index, byte[] payload) {
        // Header: AA 55, then seq, count and index as big-endian 16-bit values, bytes 01 03 and
        // the payload length; two zero bytes reserve room for the CRC.
        byte[] frame = cat(Go3Protocol.bytes(0xaa, 0x55, seq >> 8, seq, count >> 8, count, index >> 8, index, 1, 3,
                payload.length >> 8, payload.length), payload, new byte[2]);
        // The CRC covers header and payload, all but the last two bytes, and is stored high byte
        // first.
        int crc = Go3Protocol.crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    /** The payloads of the whole, single-fragment frames in {@code wire}. */
    public static List<byte[]> payloads(byte[] wire) {
        List<byte[]> payloads = new ArrayList<>();
        // Each frame takes 14 bytes plus the length at offset 10; fragments are not joined, so a
        // split payload comes back as separate pieces.
        for (int at = 0; at + 14 <= wire.length; at += 14 + u16(wire, at + 10)) {
            payloads.add(Arrays.copyOfRange(wire, at + 12, at + 12 + u16(wire, at + 10)));
        }
        return payloads;
    }

    public static byte[] hex(String text) {
        // Parts must be two-digit hex values separated by single spaces.
        String[] parts = text.split(" ");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = (byte) Integer.parseInt(parts[i], 16);
        return out;
    }

    public static byte[] cat(byte[]... parts) { return Go3Protocol.cat(parts); }

    static int u16(byte[] value, int at) { return ((value[at] & 0xff) << 8) | (value[at + 1] & 0xff); }
}
