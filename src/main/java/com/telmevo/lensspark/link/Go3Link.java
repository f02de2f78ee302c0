/*
 * One session with the glasses over a Channel, in Go3Protocol frames. open starts the channel and
 * feeds every inbound packet to the screen status decoder and, while queryBinding waits, to a
 * binding decoder, polled through the Sleeper until the reply or the timeout. startGattSession
 * enables GATT over BR/EDR, logs in when given an identifier and advertises navigation; goHome
 * shows the home screen; showImage opens navigation and sends the PNG as the destination image.
 */
package com.telmevo.lensspark.link;

import com.telmevo.lensspark.protocol.BindingReply;
import com.telmevo.lensspark.protocol.BindingResponseDecoder;
import com.telmevo.lensspark.protocol.Go3Protocol;
import com.telmevo.lensspark.protocol.ScreenStatusDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.IntConsumer;

/** A session on the glasses. */
public final class Go3Link implements Closeable {

    /** Waits between polls; {@code Thread::sleep} in the app. */
    public interface Sleeper {
        void sleep(long ms) throws InterruptedException;
    }

    /** The glasses did not answer the binding check in time. */
    public static final class NoAnswer extends IOException {
        public NoAnswer() { super("The glasses did not answer the binding check."); }
    }

    /** How often queryBinding looks for the reply. */
    static final long POLL_MS = 50L;

    private final Channel channel;
    private final Sleeper sleeper;
    private final ScreenStatusDecoder screen;
    private final Go3Protocol protocol = new Go3Protocol();
    /** Set only while queryBinding waits; guarded by this. */
    private BindingResponseDecoder binding;

    public Go3Link(Channel channel, Sleeper sleeper, IntConsumer onScreen) {
        this.channel = channel;
        this.sleeper = sleeper;
        this.screen = new ScreenStatusDecoder(onScreen);
    }

    /** Opens the channel; {@code onLost} runs if the opened link drops. */
    public void open(Runnable onLost) throws IOException {
        channel.open(this::inbound, onLost);
    }

    private void inbound(byte[] packet) {
        screen.accept(packet, packet.length);
        synchronized (this) {
            if (binding != null) binding.accept(packet, packet.length);
        }
    }

    /** Asks whether the glasses are bound to this phone; the caller closes the reply. */
    public BindingReply queryBinding(long timeoutMs) throws IOException {
        BindingResponseDecoder decoder = new BindingResponseDecoder();
        synchronized (this) { binding = decoder; }
        try {
            protocol.queryBindState(channel.output());
            for (long waited = 0; ; waited += POLL_MS) {
                BindingReply reply;
                synchronized (this) { reply = decoder.takeReply(); }
                if (reply != null) return reply;
                if (waited >= timeoutMs) throw new NoAnswer();
                try {
                    sleeper.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Cancelled");
                }
            }
        } finally {
            synchronized (this) {
                binding = null;
                decoder.close();
            }
        }
    }

    /** Starts the session, logged in when {@code identifier} is not null. */
    public void startGattSession(byte[] identifier) throws IOException {
        OutputStream out = channel.output();
        protocol.enableGattOverBredr(out);
        if (identifier != null) protocol.login(out, identifier);
        protocol.advertiseNavigation(out);
    }

    public void goHome() throws IOException {
        protocol.goHome(channel.output());
    }

    /** Shows a PNG on the glasses. */
    public void showImage(byte[] png) throws IOException {
        OutputStream out = channel.output();
        protocol.openNavigation(out);
        protocol.destinationArrived(out, png);
    }

    public String takeWriteStats() { return channel.takeWriteStats(); }

    @Override public void close() {
        screen.close();
        channel.close();
    }
}
