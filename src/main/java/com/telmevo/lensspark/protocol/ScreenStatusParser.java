/*
 * Reads a screen status from a reassembled protobuf-style payload with BindingReplyParser's Reader
 * and returns ON, OFF or a negative code. The root must carry field 2 equal to 20 and a nested
 * field 23. Inside that, field 1 must equal 10 and field 11 holds the status message. Payloads
 * that fail those selectors are UNRELATED, and any Invalid raised while reading becomes MALFORMED.
 */
package com.telmevo.lensspark.protocol;

public final class ScreenStatusParser {
    public static final int OFF = 0, ON = 1, UNRELATED = -1, MALFORMED = -2;

    public static int parse(byte[] value) {
        if (value == null || value.length > 4096) return MALFORMED;
        try {
            BindingReplyParser.Reader root = new BindingReplyParser.Reader(value, 0, value.length);
            Long oneof = null, body = null;
            BindingReplyParser.Reader operation = null, status = null;
            // Unknown fields are tolerated only in messages that turn out to be unrelated.
            boolean rootExtra = false, operationExtra = false;
            while (root.more()) {
                int key = root.tag(), field = key >>> 3, wire = key & 7;
                // Fields 23 and 2 may appear only once each, and field 1 must be a varint whose
                // value is ignored. The wrong wire type is malformed.
                if (field == 23) { if (operation != null || wire != 2) throw new BindingReplyParser.Invalid(); operation = root.nested(4096); }
                else if (field == 2) { if (oneof != null || wire != 0) throw new BindingReplyParser.Invalid(); oneof = root.scalar(); }
                else if (field == 1) { if (wire != 0) throw new BindingReplyParser.Invalid(); root.scalar(); }
                else { root.skip(wire); rootExtra = true; }
            }
            // Selectors are checked before the extra-field flag, so an unrelated message with
            // unknown fields still returns UNRELATED.
            if (oneof == null || oneof != 20 || operation == null) return UNRELATED;
            if (rootExtra) throw new BindingReplyParser.Invalid();
            while (operation.more()) {
                int key = operation.tag(), field = key >>> 3, wire = key & 7;
                if (field == 1) { if (body != null || wire != 0) throw new BindingReplyParser.Invalid(); body = operation.scalar(); }
                else if (field == 11) { if (status != null || wire != 2) throw new BindingReplyParser.Invalid(); status = operation.nested(4096); }
                else { operation.skip(wire); operationExtra = true; }
            }
            // Same order as at the root: a missing or different body value returns UNRELATED
            // before operationExtra is considered.
            if (body == null || body != 10) return UNRELATED;
            if (status == null || operationExtra) throw new BindingReplyParser.Invalid();
            // An empty status message means the screen is off.
            if (!status.more()) return OFF;
            Long state = null;
            while (status.more()) {
                // Only tag 8, meaning field 1 as a varint, is allowed, and only once.
                if (status.tag() != ((1 << 3) | 0) || state != null) throw new BindingReplyParser.Invalid();
                state = status.scalar();
            }
            // Anything above 1 is malformed, so 0 returns OFF and 1 returns ON.
            if (state > 1) throw new BindingReplyParser.Invalid();
            return state.intValue();
        } catch (BindingReplyParser.Invalid malformed) { return MALFORMED; }
    }

    private ScreenStatusParser() { }
}
