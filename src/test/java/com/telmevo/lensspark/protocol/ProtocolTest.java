/*
 * Checks Go3Protocol's wire format and the decoders for what the glasses send back. Outgoing
 * frames are read with Frames.u16 at fixed offsets: magic at 0, sequence at 2, fragment count at
 * 4, index at 6, bytes 03 01 at 8, payload length at 10, payload from 12 and a CRC after it.
 * Incoming frames are built with Frames.frame and fed to BindingResponseDecoder and
 * ScreenStatusDecoder, whose accept takes a buffer and how many of its bytes are valid.
 */
package com.telmevo.lensspark.protocol;

import static com.telmevo.lensspark.protocol.Frames.cat;
import static com.telmevo.lensspark.protocol.Frames.frame;
import static com.telmevo.lensspark.protocol.Frames.hex;
import static com.telmevo.lensspark.protocol.Frames.payloads;
import static com.telmevo.lensspark.protocol.Frames.u16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProtocolTest {
    /** The binding check's answer: bound, with identifier 01 02 03 04. */
    static final byte[] BOUND = hex("10 18 da 01 0a 08 00 18 01 12 04 01 02 03 04");

    @Test
    public void sendSplitsPayloadIntoCrcCheckedFragmentsOfOneSequence() throws IOException {
        Go3Protocol protocol = new Go3Protocol();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] payload = new byte[500];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) i;
        // 500 bytes go out as 230 + 230 + 40 under sequence 0x7000; the empty send still writes
        // one frame of length 0 under the next sequence, 0x7001.
        protocol.send(out, payload);
        protocol.send(out, new byte[0]);

        byte[] wire = out.toByteArray();
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        int at = 0;
        // Each row: sequence, fragment count, index, payload length.
        int[][] expected = {{0x7000, 3, 0, 230}, {0x7000, 3, 1, 230}, {0x7000, 3, 2, 40}, {0x7001, 1, 0, 0}};
        for (int[] header : expected) {
            assertEquals(0xaa55, u16(wire, at));
            assertArrayEquals(header, new int[] {u16(wire, at + 2), u16(wire, at + 4), u16(wire, at + 6), u16(wire, at + 10)});
            assertEquals(0x0301, u16(wire, at + 8));
            byte[] frame = Arrays.copyOfRange(wire, at, at + 12 + header[3]);
            // The CRC covers the 12 header bytes and the payload.
            assertEquals(Go3Protocol.crc16(frame), u16(wire, at + 12 + header[3]));
            if (header[0] == 0x7000) joined.write(frame, 12, header[3]);
            at += 14 + header[3];
        }
        // Nothing follows the last frame.
        assertEquals(wire.length, at);
        assertArrayEquals(payload, joined.toByteArray());
    }

    @Test
    public void crcIsCcittFalse() {
        // 0x29b1 is the standard check value of CRC-16/CCITT-FALSE over "123456789".
        assertEquals(0x29b1, Go3Protocol.crc16("123456789".getBytes()));
    }

    @Test
    public void loginSendsAccessAndRefusesWipedAccessBeforeWriting() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Go3Protocol protocol = new Go3Protocol();
        // A zero-filled and a null access are both refused, and the empty stream shows the refusal
        // comes before any byte is written.
        assertThrows(IOException.class, () -> protocol.login(out, new byte[4]));
        assertThrows(IOException.class, () -> protocol.login(out, null));
        assertEquals(0, out.size());

        byte[] access = {9, 8, 7};
        protocol.login(out, access);
        assertArrayEquals(hex("10 18 da 01 07 08 01 12 03 09 08 07"), payloads(out.toByteArray()).get(0));
        // login leaves the caller's access array unchanged.
        assertArrayEquals(new byte[] {9, 8, 7}, access);
    }

    @Test
    public void destinationImageIsNestedWithVarintLengths() throws Exception {
        byte[] image = new byte[200];
        Arrays.fill(image, (byte) 0x5a);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Go3Protocol().destinationArrived(out, image);
        byte[] payload = payloads(out.toByteArray()).get(0);

        // Reader walks protobuf-style fields: tag() returns field number << 3 | wire type, 2
        // meaning length-delimited, scalar() reads a varint, and nested(limit) opens the next
        // length-delimited field with an upper bound on its length.
        BindingReplyParser.Reader root = new BindingReplyParser.Reader(payload, 0, payload.length);
        assertEquals(2 << 3, root.tag());
        // Field 2 of the outer message holds 33, the command LinkTest sees last after showImage
        // and Start counts per frame.
        assertEquals(33, root.scalar());
        assertEquals(36 << 3 | 2, root.tag());
        BindingReplyParser.Reader body = root.nested(4096);
        assertEquals(1 << 3, body.tag());
        assertEquals(10, body.scalar());
        assertEquals(12 << 3 | 2, body.tag());
        BindingReplyParser.Reader address = body.nested(4096);
        assertEquals(1 << 3, address.tag());
        assertEquals(0x748, address.scalar());
        assertEquals(2 << 3, address.tag());
        assertEquals(0x1a2, address.scalar());
        assertEquals(3 << 3 | 2, address.tag());
        // A limit of 3 matches the 3 bytes of "USA" exactly.
        assertArrayEquals("USA".getBytes(), address.nested(3).bytes());
        assertEquals(4 << 3 | 2, address.tag());
        // 200 bytes need a two-byte varint length, since varints hold 7 bits per byte and 200 >
        // 127; the enclosing lengths are larger still.
        assertArrayEquals(image, address.nested(4096).bytes());
        // No field is left over at any level.
        assertEquals(false, root.more() || body.more() || address.more());
    }

    @Test
    public void decoderJoinsFragmentsAfterNoiseIntoTheBindingReply() {
        // Noise, including an aa without 55 after it, comes before the reply, which is split after
        // its sixth byte into two fragments of sequence 5.
        byte[] wire = cat(hex("00 aa 13"), frame(5, 2, 0, Arrays.copyOf(BOUND, 6)),
                frame(5, 2, 1, Arrays.copyOfRange(BOUND, 6, BOUND.length)));
        BindingResponseDecoder decoder = new BindingResponseDecoder();
        // One byte per call makes the decoder keep partial frames between calls.
        for (byte b : wire) decoder.accept(new byte[] {b}, 1);
        try (BindingReply reply = decoder.takeReply()) {
            assertEquals(BindingReply.Kind.ACCESS_FOUND, reply.kind);
            assertArrayEquals(hex("01 02 03 04"), reply.copyIdentifier());
        }
        // A reply is handed out once; the next take finds nothing.
        assertNull(decoder.takeReply());
    }

    @Test
    public void decoderFailureHoldsUntilTakenAndUnrelatedRepliesAreDropped() {
        BindingResponseDecoder decoder = new BindingResponseDecoder();
        byte[] corrupt = frame(1, 1, 0, BOUND);
        // Flipping the last CRC bit corrupts the first frame.
        corrupt[corrupt.length - 1] ^= 1;
        byte[] good = frame(2, 1, 0, BOUND);
        decoder.accept(cat(corrupt, good), corrupt.length + good.length);
        assertEquals(BindingReply.Kind.MALFORMED, decoder.takeReply().kind);
        // After MALFORMED the decoder stops, so the good frame behind the corrupt one is never
        // reported.
        assertNull("bytes after a failure are not consumed", decoder.takeReply());

        decoder.accept(frame(3, 2, 1, BOUND), BOUND.length + 14);
        assertEquals("a reply must start at fragment 0", BindingReply.Kind.MALFORMED, decoder.takeReply().kind);
        byte[] login = hex("10 18 da 01 02 08 01");
        // The frame named login is passed over, and the good frame after it is still reported.
        decoder.accept(cat(frame(4, 1, 0, login), good), login.length + 14 + good.length);
        assertEquals(BindingReply.Kind.ACCESS_FOUND, decoder.takeReply().kind);

        BindingResponseDecoder flooded = new BindingResponseDecoder();
        // One byte over MAX_WIRE_BYTES, all zero so no frame starts, is enough for LIMIT_EXCEEDED.
        flooded.accept(new byte[BindingResponseDecoder.MAX_WIRE_BYTES + 1], BindingResponseDecoder.MAX_WIRE_BYTES + 1);
        assertEquals(BindingReply.Kind.LIMIT_EXCEEDED, flooded.takeReply().kind);
    }

    @Test
    public void parserTellsEachBindingAnswerApart() {
        Object[][] cases = {
            {"10 18 da 01 04 08 00 18 00", BindingReply.Kind.UNBOUND},
            {"10 18 da 01 06 08 00 20 07 18 01", BindingReply.Kind.VENDOR_ERROR},
            {"10 18 da 01 08 08 00 18 01 12 02 00 00", BindingReply.Kind.IDENTIFIER_MISSING},
            {"10 18 da 01 04 08 00 18 02", BindingReply.Kind.MALFORMED},
            {"10 18 da 01 06 08 00 18 00 28 01", BindingReply.Kind.MALFORMED},
            {"10 18 da 01 09 08 00 18 01", BindingReply.Kind.MALFORMED},
            {"10 18 da 01 04 08 01 18 00", BindingReply.Kind.UNRELATED},
            {"10 14 da 01 04 08 00 18 00", BindingReply.Kind.UNRELATED},
        };
        // Each hex payload is parsed alone and must yield its Kind; the rows differ only in a few
        // bytes.
        for (Object[] c : cases) assertEquals((String) c[0], c[1], BindingReplyParser.parse(hex((String) c[0])).kind);
    }

    @Test
    public void screenStatusIsReportedFromFramesAndBadOnesAreSkipped() {
        List<Integer> seen = new ArrayList<>();
        ScreenStatusDecoder decoder = new ScreenStatusDecoder(seen::add);
        byte[] on = frame(1, 1, 0, hex("10 14 ba 01 06 08 0a 5a 02 08 01"));
        byte[] corrupt = on.clone();
        // Byte 13 lies inside the payload, so this copy fails its CRC and is skipped.
        corrupt[13] ^= 1;
        byte[] off = frame(2, 1, 0, hex("10 14 ba 01 04 08 0a 5a 00"));
        byte[] wire = cat(corrupt, on, frame(3, 1, 0, BOUND), off);
        decoder.accept(wire, wire.length);
        // The BOUND frame between on and off is no screen status and is skipped too, so only the
        // two good statuses arrive, in wire order.
        assertEquals(List.of(ScreenStatusParser.ON, ScreenStatusParser.OFF), seen);

        // parse returns MALFORMED for a changed value and UNRELATED for a changed field, rather
        // than throwing.
        assertEquals(ScreenStatusParser.MALFORMED, ScreenStatusParser.parse(hex("10 14 ba 01 06 08 0a 5a 02 08 02")));
        assertEquals(ScreenStatusParser.UNRELATED, ScreenStatusParser.parse(hex("10 14 ba 01 06 08 0b 5a 02 08 01")));
    }
}
