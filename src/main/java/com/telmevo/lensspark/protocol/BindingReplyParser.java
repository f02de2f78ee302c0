/*
 * Reads the glasses' answer to the binding check from a reassembled protobuf-style payload. The
 * root must carry field 2 equal to 24, the binding selector queryBindState sends, and a nested
 * field 27. Inside that, field 1 is the binding operation and must be 0, the query; field 4 is an
 * error code, field 3 the binding state (0 unbound, 1 bound) and field 2 the access identifier.
 * Payloads that fail the selectors are UNRELATED, and any Invalid raised while reading becomes
 * MALFORMED. Reader walks tags, varints and length-delimited fields within bounds.
 */
package com.telmevo.lensspark.protocol;

import java.util.Arrays;

public final class BindingReplyParser {
    private BindingReplyParser() { }

    public static BindingReply parse(byte[] value) {
        if (value == null || value.length > 4096) return new BindingReply(BindingReply.Kind.MALFORMED);
        byte[] identifier = null;
        try {
            Reader root = new Reader(value, 0, value.length);
            Long selector = null;
            Reader operation = null;
            // As in ScreenStatusParser, unknown fields are tolerated only in unrelated messages.
            boolean rootExtra = false, operationExtra = false;
            while (root.more()) {
                int key = root.tag(), field = key >>> 3, wire = key & 7;
                if (field == 27) { if (operation != null || wire != 2) throw new Invalid(); operation = root.nested(4096); }
                else if (field == 2) { if (selector != null || wire != 0) throw new Invalid(); selector = root.scalar(); }
                else { root.skip(wire); rootExtra = true; }
            }
            if (selector == null || selector != 24 || operation == null) return new BindingReply(BindingReply.Kind.UNRELATED);
            if (rootExtra) throw new Invalid();
            Long code = null, state = null, error = null;
            while (operation.more()) {
                int key = operation.tag(), field = key >>> 3, wire = key & 7;
                if (field == 1 && wire == 0 && code == null) code = operation.scalar();
                else if (field == 3 && wire == 0 && state == null) state = operation.scalar();
                else if (field == 4 && wire == 0 && error == null) error = operation.scalar();
                else if (field == 2 && wire == 2 && identifier == null) identifier = operation.nested(4096).bytes();
                else { operation.skip(wire); operationExtra = true; }
            }
            // Answers to other binding operations, such as the login, are not the check's answer.
            if (code == null || code != 0) return new BindingReply(BindingReply.Kind.UNRELATED);
            if (operationExtra) throw new Invalid();
            if (error != null && error != 0) return new BindingReply(BindingReply.Kind.VENDOR_ERROR);
            if (state == null || state > 1) throw new Invalid();
            if (state == 0) return new BindingReply(BindingReply.Kind.UNBOUND);
            if (!AccessIdentifier.valid(identifier)) return new BindingReply(BindingReply.Kind.IDENTIFIER_MISSING);
            BindingReply found = new BindingReply(BindingReply.Kind.ACCESS_FOUND, identifier);
            identifier = null; // now owned by the reply
            return found;
        } catch (Invalid malformed) {
            return new BindingReply(BindingReply.Kind.MALFORMED);
        } finally {
            if (identifier != null) Arrays.fill(identifier, (byte) 0);
        }
    }

    /** The payload broke the wire format or the expected layout. */
    static final class Invalid extends Exception {
        Invalid() { super(null, null, false, false); }
    }

    /** Reads protobuf wire format from {@code value} between a start and an end offset. */
    static final class Reader {
        private final byte[] value;
        private final int end;
        private int position;

        Reader(byte[] value, int offset, int end) {
            this.value = value;
            this.position = offset;
            this.end = end;
        }

        boolean more() { return position < end; }

        /** The next key: field number shifted left by three, or-ed with the wire type. */
        int tag() throws Invalid {
            long key = varint();
            if (key >>> 3 == 0 || key > Integer.MAX_VALUE) throw new Invalid();
            return (int) key;
        }

        long scalar() throws Invalid { return varint(); }

        /** A reader over the next length-delimited field, which may hold at most {@code max} bytes. */
        Reader nested(int max) throws Invalid {
            long length = varint();
            if (length > max || length > end - position) throw new Invalid();
            Reader inner = new Reader(value, position, position + (int) length);
            position += (int) length;
            return inner;
        }

        /** A copy of what is left, which is then consumed. */
        byte[] bytes() {
            byte[] copy = Arrays.copyOfRange(value, position, end);
            position = end;
            return copy;
        }

        void skip(int wire) throws Invalid {
            switch (wire) {
                case 0: varint(); break;
                case 1: advance(8); break;
                case 2: nested(end - position); break;
                case 5: advance(4); break;
                default: throw new Invalid();
            }
        }

        private void advance(int count) throws Invalid {
            if (count > end - position) throw new Invalid();
            position += count;
        }

        private long varint() throws Invalid {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (position >= end) throw new Invalid();
                int b = value[position++] & 0xff;
                result |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) return result;
            }
            throw new Invalid();
        }
    }
}
