/*
 * Defines a transport for one link: open it with a packet consumer and a loss callback, send
 * through output, read write diagnostics, then close it; Dropped marks a lost link.
 */
package com.telmevo.lensspark.link;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

/** A link to the glasses: a byte sink plus an inbound callback. */
public interface Channel extends Closeable {

    /** Open the link and start delivering inbound packets to {@code inbound}. */
    void open(Consumer<byte[]> inbound, Runnable onLost) throws IOException;

    /** The outbound side. */
    OutputStream output();

    /** The transport's write-side diagnostics, reset once read; "" when it keeps none. */
    default String takeWriteStats() { return ""; }

    /**
     * Redeclared without throws, so calling close needs no IOException handling.
     */
    @Override
    void close();

    /** The link to the glasses dropped. */
    final class Dropped extends IOException {
        public Dropped() { super("The glasses disconnected."); }
    }
}
