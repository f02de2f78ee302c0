/*
 * Builds a Go3Link that has reached the home screen, in timed steps. connect opens a first link
 * only for the binding check and copies any identifier. It then closes that link, pauses, and
 * opens a second link that starts the session with or without that identifier and goes home;
 * reconnect skips the check. Every link is tracked by the Operation before it opens, and a drop
 * during connect becomes a Failure.
 */
package com.telmevo.lensspark.link;

import com.telmevo.lensspark.protocol.BindingReply;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * Dials the glasses through a {@link Channel}: a first link reads the binding check and is
 * closed, then a fresh link starts the session and goes home.
 */
public final class Connector {

    /**
     * Used for a drop anywhere in connect; reconnect lets Channel.Dropped through unchanged.
     */
    static final String DROPPED_DURING_CONNECT =
        "The glasses disconnected. If they show the language or setup screen, finish setup on " +
        "the glasses, then tap Share screen.";

    /** How long to wait for the glasses' answer to the binding check. */
    static final long QUERY_TIMEOUT_MS = 3_000L;

    /** Opens {@link Channel}s for one attempt. */
    public interface Channels {
        Channel create() throws IOException;
    }

    /**
     * Receives each step's name and the milliseconds since the previous step, or since begin for
     * the first.
     */
    public interface Steps {
        void step(String name, long ms);
    }

    /** A dial to the glasses failed for a reason the user can act on. */
    public static final class Failure extends IOException {
        public Failure(String message) { super(message); }
    }

    private final Channels channels;
    private final Go3Link.Sleeper sleeper;
    private final IntConsumer onScreen;

    private Steps steps = (n, ms) -> {};
    private long stepStartedAt;

    public Connector(Channels channels, Go3Link.Sleeper sleeper, IntConsumer onScreen) {
        this.channels = channels;
        this.sleeper = sleeper;
        this.onScreen = onScreen;
    }

    public Connector withSteps(Steps steps) {
        this.steps = steps;
        return this;
    }

    private void begin() { stepStartedAt = System.nanoTime(); }

    /**
     * Reports the time since the last mark and moves the mark: begin at 0 ms and steps at 120 and
     * 450 ms report 120 and 330.
     */
    private void step(String name) {
        long now = System.nanoTime();
        steps.step(name, (now - stepStartedAt) / 1_000_000L);
        stepStartedAt = now;
    }

    /** Brings a fresh link to the home screen. */
    public Go3Link connect(Operation operation, Runnable beforeHome) throws IOException {
        begin();
        // Declared outside the try so the finally block can zero it however connect ends.
        byte[] identifier = null;
        try {
            // The binding check on a first link, closed again once it has answered or not.
            try (Go3Link check = open(operation, () -> {})) {
                step("gatt open check");
                try (BindingReply reply = check.queryBinding(QUERY_TIMEOUT_MS)) {
                    // ACCESS_FOUND keeps a copy of the identifier for the login and UNBOUND means
                    // no login; any other kind throws a Failure from unexpected, after
                    // try-with-resources has closed the reply and the check link.
                    identifier = switch (reply.kind) {
                        case ACCESS_FOUND -> reply.copyIdentifier();
                        case UNBOUND -> null;
                        default -> throw unexpected(reply);
                    };
                    step("binding check");
                } catch (Go3Link.NoAnswer ignored) {
                    // No answer: go on without a login.
                    step("binding check (no answer)");
                }
            }

            // The session starts on a fresh link.
            pause(operation, 500L);
            step("pause");
            Go3Link link = open(operation, beforeHome);
            step("gatt open session");
            // A null identifier, from UNBOUND or from an unanswered check, starts the session
            // without a login.
            link.startGattSession(identifier);
            step(identifier == null ? "start session (no login)" : "start session (login)");
            link.goHome();
            step("home");
            return link;
        } catch (Channel.Dropped ignored) {
            throw new Failure(DROPPED_DURING_CONNECT);
        } finally {
            if (identifier != null) Arrays.fill(identifier, (byte) 0);
        }
    }

    /** Opens a session on a fresh link without the binding check and goes home. */
    public Go3Link reconnect(Operation operation, Runnable beforeShare) throws IOException {
        // Timed from a fresh begin; there is no pause and no login, and a drop is not rewritten.
        begin();
        Go3Link link = open(operation, beforeShare);
        step("gatt open session");
        link.startGattSession(null);
        step("start session (no login)");
        link.goHome();
        step("home");
        return link;
    }

    /** Shows a last image, ignoring a failure to do so, and closes the link. */
    public void disconnect(Go3Link link, byte[] lastImage) {
        if (link == null) return;
        try {
            // An IOException from showImage is swallowed so close still runs.
            link.showImage(lastImage);
        } catch (IOException ignored) {}
        link.close();
    }

    private Go3Link open(Operation operation, Runnable beforeHome) throws IOException {
        // Each link gets a new channel from the factory and is tracked before open, so it is
        // registered even if open throws.
        Go3Link link = operation.track(new Go3Link(channels.create(), sleeper, onScreen));
        link.open(beforeHome);
        return link;
    }

    private void pause(Operation operation, long ms) throws IOException {
        try {
            sleeper.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt restores the flag and ends the wait as a Cancelled IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Cancelled");
        }
        operation.check(); // cancel() may have landed while we slept
    }

    /**
     * Maps reply kinds that connect cannot use to user messages; kinds without a case of their own
     * get the generic message.
     */
    private static Failure unexpected(BindingReply reply) {
        return switch (reply.kind) {
            case VENDOR_ERROR -> new Failure("The glasses refused the binding check. Try again.");
            case IDENTIFIER_MISSING ->
                new Failure("The glasses reported a binding without an identifier. Try again.");
            default -> new Failure("The glasses gave an unexpected binding answer. Try again.");
        };
    }
}
