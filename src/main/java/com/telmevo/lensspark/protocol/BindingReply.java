/*
 * One answer to the binding check, or the failure that took its place. ACCESS_FOUND carries the
 * glasses' access identifier; copyIdentifier hands out copies and close wipes the original.
 */
package com.telmevo.lensspark.protocol;

import java.util.Arrays;

public final class BindingReply implements AutoCloseable {
    public enum Kind {
        /** Bound to this phone; the identifier logs the session in. */
        ACCESS_FOUND,
        /** Not bound; the session starts without a login. */
        UNBOUND,
        /** The glasses answered with an error code. */
        VENDOR_ERROR,
        /** Bound, but the answer held no usable identifier. */
        IDENTIFIER_MISSING,
        /** A payload that is not an answer to the binding check. */
        UNRELATED,
        MALFORMED,
        LIMIT_EXCEEDED
    }

    public final Kind kind;
    private final byte[] identifier;

    BindingReply(Kind kind) { this(kind, null); }

    BindingReply(Kind kind, byte[] identifier) {
        this.kind = kind;
        this.identifier = identifier;
    }

    /** A copy the caller must wipe, or null when the reply carries no identifier. */
    public byte[] copyIdentifier() { return identifier == null ? null : identifier.clone(); }

    @Override public void close() {
        if (identifier != null) Arrays.fill(identifier, (byte) 0);
    }
}
