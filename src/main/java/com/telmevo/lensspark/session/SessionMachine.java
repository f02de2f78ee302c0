/*
 * Tracks one glasses link through seven phases and answers each user action or async result with a
 * new phase plus an unmodifiable set of effects for the caller to run. Async results carry the
 * generation that was current when their work began, or the idle epoch for the idle timer. They
 * are ignored once that value no longer matches, and every path that abandons or replaces
 * in-flight work bumps generation first. Problem text with a timestamp from the injected clock,
 * glasses sleep state and reconnect bookkeeping are kept alongside for display.
 */
package com.telmevo.lensspark.session;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * Pure state for the glasses connection lifecycle (no Android, no I/O), so every
 * transition is unit-testable. The caller executes the {@link Effect}s each call
 * returns; {@link #generation} stamps async completions so a stale one can't move a
 * dead session (cancel-while-connecting, failed connect, reconnect attempts).
 */
public final class SessionMachine {

    /** Reconnect attempts before giving up and surfacing the dead link. */
    public static final int RECONNECT_ATTEMPTS = 5;
    /** Back-off before each reconnect attempt, 1-based: ~30s total across five. */
    private static final long[] RECONNECT_DELAYS_MS = {1000, 2000, 4000, 8000, 15000};

    /** How long an idle connection lingers before it is torn down. */
    public static final long IDLE_DISCONNECT_MS = 10 * 60 * 1000;

    public enum Phase { DISCONNECTED, CONNECTING, CONNECTED, CONSENT, SHARING, RECONNECTING, DISCONNECTING }

    /**
     * Effect sets are EnumSets, so they iterate in declaration order rather than the order passed
     * to of: {STOP_CAPTURE, CLOSE_LINK} yields CLOSE_LINK first.
     */
    public enum Effect { CONNECT, CLOSE_LINK, START_CAPTURE, STOP_CAPTURE, SEND_STOPPED_CARD, DISCONNECT, RECONNECT }

    private final LongSupplier clock;

    private Phase phase = Phase.DISCONNECTED;
    /**
     * Each async completion must present the value that was current when its work started;
     * handlers compare it for equality.
     */
    private long generation;
    /**
     * Null means nothing to show; setProblem never stores null or empty text.
     */
    private String problem;
    private long problemAt;
    private boolean glassesAsleep;
    /** Consent is owed at most once per request: cleared when it is taken. */
    private boolean consentDue;
    /**
     * Set only when share starts a connect, so a successful connect goes straight to CONSENT
     * instead of idle; cleared on cancel, on failure and on success.
     */
    private boolean shareWhenConnected;
    /**
     * 1-based during RECONNECTING; reset to 0 on reconnect or give-up.
     */
    private int reconnectAttempt;
    /** Reason given for the most recent link loss. */
    private String lostReason;

    /** Bumped each time the session settles idle, so a scheduled idle-linger
     *  callback only fires for the idle period that scheduled it. */
    private long idleEpoch;

    /** Whether an interrupted reconnect will resume sharing once the link is back. */
    private boolean resumeSharing;

    public SessionMachine(LongSupplier clock) {
        this.clock = clock;
    }

    public Phase phase() { return phase; }
    public long generation() { return generation; }
    public String problem() { return problem; }
    public long problemAt() { return problemAt; }
    public boolean glassesAsleep() { return glassesAsleep; }
    /**
     * CONSENT and SHARING count as connected because the link is already up in both.
     */
    public boolean connected() { return phase == Phase.CONNECTED || phase == Phase.CONSENT || phase == Phase.SHARING; }
    /** Current reconnect attempt, 1-based; 0 outside {@link Phase#RECONNECTING}. */
    public int reconnectAttempt() { return reconnectAttempt; }
    /** Back-off to wait before the attempt {@link #reconnectAttempt()} names. */
    public long reconnectDelayMs() { return RECONNECT_DELAYS_MS[Math.max(0, Math.min(reconnectAttempt, RECONNECT_ATTEMPTS) - 1)]; }
    /** Whether a reconnect that succeeds will resume sharing (vs. idle control). */
    public boolean resumeSharing() { return resumeSharing; }
    /** The screen stream is up (SHARING), or coming back up (RECONNECTING with a share
     *  to resume). */
    public boolean capturing() { return phase == Phase.SHARING || (phase == Phase.RECONNECTING && resumeSharing); }
    /** Epoch for scheduled idle-linger callbacks. */
    public long idleEpoch() { return idleEpoch; }

    /** Reuse button: start a fresh connect, or (on an idle link) ask consent. */
    public Set<Effect> share() {
        if (phase == Phase.DISCONNECTED) {
            phase = Phase.CONNECTING;
            // Bumped so results from any earlier connect attempt no longer match.
            generation++;
            glassesAsleep = false;
            shareWhenConnected = true;
            return of(Effect.CONNECT);
        }
        // CONNECTED moves to CONSENT without effects; every other phase is left as is and gets no
        // effects, so taps while busy are ignored.
        if (phase == Phase.CONNECTED) askConsent();
        return none();
    }

    /** True once if the system consent dialog is owed. */
    public boolean takeConsentRequest() {
        // The flag clears even when the phase is no longer CONSENT, so later calls return false
        // until askConsent sets it again.
        boolean due = consentDue && phase == Phase.CONSENT;
        consentDue = false;
        return due;
    }

    private void askConsent() {
        phase = Phase.CONSENT;
        consentDue = true;
    }

    private void becomeIdle() {
        phase = Phase.CONNECTED;
        consentDue = false;
        // Any scheduled idle-linger belongs to the old idle period; bump so it can't dispatch.
        idleEpoch++;
    }

    /** Reuse button mid-connect/reconnect: back out. While reconnecting, "Cancel"
     *  means stop trying — and stop the phone-side share ("Stop sharing" is what
     *  this button reads while that's possible). If the link surfaces as down a
     *  moment later, the stale `linkLost` is stamped out by this bump. */
    public Set<Effect> cancel() {
        if (phase == Phase.RECONNECTING) {
            // Read before endReconnect, which clears resumeSharing.
            boolean wasSharing = resumeSharing;
            endReconnect();
            // The button can read "Stop sharing" here, so go all the way: stop
            // phone capture and drop the link.
            return wasSharing ? of(Effect.STOP_CAPTURE, Effect.CLOSE_LINK)
                              : of(Effect.CLOSE_LINK);
        } if (phase == Phase.CONNECTING) {
            phase = Phase.DISCONNECTED;
            // Bump so a now-stale connect() completion is ignored rather than idling the app after it bails.
            generation++;
            shareWhenConnected = false;
            return of(Effect.CLOSE_LINK);
        }
        // DISCONNECTED, CONNECTED, SHARING and DISCONNECTING fall through with no effects.
        if (phase == Phase.CONSENT) {
            // Backing out of consent lands on the live idle link.
            becomeIdle();
        }
        return none();
    }

    public Set<Effect> connected(long gen) {
        // Only the completion of the current connect counts; one stamped before a cancel or
        // failure bump is dropped.
        if (phase != Phase.CONNECTING || gen != generation) return none();
        problem = null;
        if (shareWhenConnected) askConsent(); else becomeIdle();
        shareWhenConnected = false;
        return none();
    }

    public Set<Effect> connectFailed(long gen, String message) {
        if (phase != Phase.CONNECTING || gen != generation) return none();
        phase = Phase.DISCONNECTED;
        // Bump so a stale connect callback can't move us again.
        generation++;
        shareWhenConnected = false;
        setProblem(message);
        return of(Effect.CLOSE_LINK);
    }

    /** Idle linger expired: tear down. No-op if the idle epoch moved. */
    public Set<Effect> idleExpired(long epoch) {
        // Requires the epoch that was current when the linger was scheduled; every return to
        // CONNECTED goes through becomeIdle, which moves it on. From CONNECTED, disconnect yields
        // DISCONNECT alone.
        if (phase != Phase.CONNECTED || epoch != idleEpoch) return none();
        return disconnect();
    }

    /** App-driven tear-down; completion arrives through {@link #disconnected}. */
    public Set<Effect> disconnect() {
        // From CONSENT no capture has started yet, so only SHARING adds STOP_CAPTURE.
        if (!connected()) return none();
        boolean wasSharing = phase == Phase.SHARING;
        phase = Phase.DISCONNECTING;
        // After this bump, the disconnected completion must carry generation() as read after this
        // call; a linkLost stamped earlier is ignored.
        generation++;
        return wasSharing ? of(Effect.STOP_CAPTURE, Effect.DISCONNECT) : of(Effect.DISCONNECT);
    }

    public Set<Effect> disconnected(long gen, String loss) {
        if (phase != Phase.DISCONNECTING || gen != generation) return none();
        phase = Phase.DISCONNECTED;
        generation++;
        // A null loss marks a requested, clean tear-down and clears any old problem; otherwise the
        // loss text becomes the problem.
        if (loss == null) problem = null;
        else setProblem(loss);
        return of(Effect.CLOSE_LINK);
    }

    public Set<Effect> consentGranted() {
        // There is no generation check: consent results are tied to the phase alone, so a result
        // arriving after CONSENT was left is ignored.
        if (phase != Phase.CONSENT) return none();
        phase = Phase.SHARING;
        consentDue = false;
        return of(Effect.START_CAPTURE);
    }

    public Set<Effect> consentDenied() {
        if (phase != Phase.CONSENT) return none();
        becomeIdle();
        return none();
    }

    public Set<Effect> stopSharing() {
        // Mid-reconnect, stopping drops the share that would have resumed.
        if (phase == Phase.RECONNECTING && resumeSharing) {
            resumeSharing = false;
            return of(Effect.STOP_CAPTURE);
        }
        if (phase == Phase.CONSENT) {
            // Backing out of the system consent isn't sharing; land on an idle
            // link.
            becomeIdle();
            return none();
        }
        if (phase != Phase.SHARING) return none();
        // becomeIdle also bumps idleEpoch here, starting a new idle period.
        becomeIdle();
        return of(Effect.STOP_CAPTURE, Effect.SEND_STOPPED_CARD);
    }

    /** Capture ended from outside the app: land exactly where tapping
     *  "Stop sharing" would have, card and all. */
    public Set<Effect> captureEnded() {
        return stopSharing();
    }

    /** The link dropped while connected: remember whether a share was running,
     *  then take the reconnect path. */
    public Set<Effect> linkLost(long gen, String message) {
        if (!connected() || gen != generation) return none();
        boolean wasSharing = phase == Phase.SHARING;
        // Only SHARING resumes. A drop during CONSENT comes back idle, and consentDue is cleared
        // so takeConsentRequest returns false afterward.
        resumeSharing = wasSharing;
        phase = Phase.RECONNECTING;
        consentDue = false;
        generation++;
        // Attempt 1 makes reconnectDelayMs return 1000 ms for the first try.
        reconnectAttempt = 1;
        lostReason = message;
        return of(Effect.CLOSE_LINK, Effect.RECONNECT);
    }

    /** The reconnect landed. Resume the share the drop interrupted, or settle
     *  idle when capture was off before the drop. */
    public Set<Effect> reconnected(long gen) {
        if (phase != Phase.RECONNECTING || gen != generation) return none();
        // Resuming goes straight to SHARING with no START_CAPTURE effect; the idle case goes
        // through becomeIdle, which starts a new idle epoch.
        if (resumeSharing) phase = Phase.SHARING; else becomeIdle();
        resumeSharing = false;
        reconnectAttempt = 0;
        problem = null;
        return none();
    }

    /** The attempt in flight failed: schedule the next one, or — past the
     *  five-attempt budget or when retrying isn't possible — give up and
     *  surface the dead link. */
    public Set<Effect> reconnectFailed(long gen, String message, boolean canRetry) {
        if (phase != Phase.RECONNECTING || gen != generation) return none();
        // Example: attempts run from 1 to 5, and a failure at attempt 5 gives up; so does any
        // failure with canRetry false, even at attempt 1.
        if (!canRetry || reconnectAttempt >= RECONNECT_ATTEMPTS) {
            boolean wasSharing = resumeSharing;
            endReconnect();
            // A null message ends the text with a period; otherwise the message follows a colon.
            setProblem("Lost the glasses and couldn't reconnect"
                    + (message == null ? "." : ": " + message));
            if (wasSharing) return of(Effect.STOP_CAPTURE, Effect.CLOSE_LINK);
            return of(Effect.CLOSE_LINK);
        }
        // Attempt 2 then waits 2000 ms; attempt 5 waits 15000 ms.
        reconnectAttempt++;
        // End the old connection's callback era before the next attempt lands.
        generation++;
        return of(Effect.CLOSE_LINK, Effect.RECONNECT);
    }

    private void endReconnect() {
        phase = Phase.DISCONNECTED;
        // Bumped so completions from the abandoned attempt no longer match.
        generation++;
        resumeSharing = false;
        reconnectAttempt = 0;
    }

    /**
     * Set only by linkLost and never cleared, so it keeps the last loss reason after reconnecting
     * or giving up.
     */
    public String lostReason() { return lostReason; }

    /**
     * Only the sleep flag changes; the phase and effects are untouched, and share resets it to
     * awake on a fresh connect.
     */
    public void glassesScreen(boolean on) { glassesAsleep = !on; }

    public void reportProblem(String message) { setProblem(message); }
    public void dismissProblem() { problem = null; }

    private void setProblem(String message) {
        // Null or empty text becomes a generic message, and problemAt takes the clock's reading at
        // this moment.
        problem = message == null || message.isEmpty() ? "Something went wrong" : message;
        problemAt = clock.getAsLong();
    }

    private static Set<Effect> none() { return Collections.emptySet(); }
    private static Set<Effect> of(Effect a, Effect... rest) {
        // Unmodifiable EnumSet; duplicate arguments collapse to one entry.
        return Collections.unmodifiableSet(EnumSet.of(a, rest));
    }
}
