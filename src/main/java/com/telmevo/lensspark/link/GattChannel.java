/*
 * Runs a Bluetooth GATT connection as a Channel. The Android callback only turns stack events into
 * {kind, status} pairs on a bounded queue and forwards notifications. open runs on the caller's
 * thread: it connects, negotiates the MTU, finds the service and enables notifications, waiting on
 * the queue for each answer. Writes go one at a time under the object lock; each is paced by
 * SendRate, submitted, and then waits for its write event, while counters gather the timings that
 * takeWriteStats reports. close sets closed and pushes a final event so any waiting step ends.
 */
package com.telmevo.lensspark.link;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.telmevo.lensspark.DebugLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

/**
 * A GATT link to the glasses: one service with a write characteristic and a notify
 * characteristic.
 */
public final class GattChannel implements Channel {

    private static final String TAG = "LensSpark";

    private static final UUID SERVICE = uuid16(0x2020);
    private static final UUID WRITE = uuid16(0x2021);
    private static final UUID NOTIFY = uuid16(0x2022);
    private static final UUID CCCD = uuid16(0x2902);

    /** How long, in seconds, one write confirmation may take before the write fails. */
    public static final int SILENT_WAIT_S = 25;

    /** Events the callback hands to the thread driving the open. */
    private static final int CONNECTED = 1;
    private static final int MTU = 2;
    private static final int SERVICES = 3;
    private static final int DESCRIPTOR = 4;
    private static final int WRITTEN = 5;
    private static final int DISCONNECTED = 6;

    /**
     * Each entry is {kind, status}; the queue is never cleared, so a waiting step skips and
     * discards stray events of other kinds.
     */
    private final BlockingQueue<int[]> events = new ArrayBlockingQueue<>(64);

    private final Context context;
    private final BluetoothDevice device;
    private final SendRate rate;

    private volatile Consumer<byte[]> inbound;
    private volatile Runnable onLost;
    /**
     * Set once by close and never cleared; every wait and every write checks it.
     */
    private volatile boolean closed;
    /** False until the channel actually opened; only a drop after that reaches {@link #onLost}. */
    private volatile boolean opened;

    /** Write diagnostics since the last {@link #takeWriteStats}. */
    private int writes;
    private long bytes;
    /** Writes and bytes submitted since the last confirmation. */
    private int sinceConfirmWrites;
    /**
     * Reset only after an acknowledged write, so no-response writes pile into the next
     * acknowledged write's batch; takeWriteStats leaves them alone.
     */
    private long sinceConfirmBytes;
    /** When the first write since the last confirmation was submitted. */
    private long sinceConfirmStartedAt;
    /** Notifications delivered since the last {@link #takeWriteStats}. */
    private volatile int notifications;
    /**
     * These counters, like writes and bytes, change only inside submit's synchronized block and
     * are reset by takeWriteStats.
     */
    private int confirmed;
    private int rejected;
    /** Write confirmations that failed or never came. */
    private int failedStatus;
    private long writeMsMax;

    private BluetoothGattCharacteristic write;
    private volatile BluetoothGatt gatt;
    /**
     * Makes rate.dropped run at most once per channel, whether the callback or a failed write
     * confirmation notices the drop first.
     */
    private final AtomicBoolean dropNoted = new AtomicBoolean();

    /**
     * Counts every notification, even one ignored because the channel is closed, has no consumer,
     * or came from another characteristic; the consumer gets a clone, so it owns its bytes.
     */
    private void deliver(BluetoothGattCharacteristic characteristic, byte[] value) {
        notifications++;
        Consumer<byte[]> in = inbound;
        if (closed || in == null || value == null) return;
        if (!NOTIFY.equals(characteristic.getUuid())) return;
        in.accept(value.clone());
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            // Only a successful connect counts as CONNECTED; a connected state with a failing
            // status is treated as a drop, and other states reported with success, such as
            // connecting, are ignored.
            if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                event(CONNECTED, status);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                event(DISCONNECTED, status);
                // A drop during the open fails the open itself; a drop once opened is reported
                // through onLost.
                Runnable lost = onLost;
                if (opened && !closed) noteDrop(); // before the callback, so its stats cover the drop
                if (opened && !closed && lost != null) lost.run();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            DebugLog.d(TAG, "gatt mtu=" + mtu + " status=" + status);
            event(MTU, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            event(SERVICES, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid())) event(DESCRIPTOR, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            // Only the write characteristic's confirmations feed the queue; a failing status still
            // queues WRITTEN, which expect turns into an error.
            if (!WRITE.equals(ch.getUuid())) return;
            if (status != BluetoothGatt.GATT_SUCCESS) Log.w(TAG, "gatt write confirm status=" + status);
            event(WRITTEN, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            deliver(ch, value);
        }
    };

    public GattChannel(Context context, BluetoothDevice device, SendRate rate) {
        this.context = context.getApplicationContext();
        this.device = device;
        this.rate = rate;
    }

    private void event(int kind, int status) {
        events.offer(new int[] { kind, status });
    }

    @Override
    public void open(Consumer<byte[]> inbound, Runnable onLost) throws IOException {
        this.inbound = inbound;
        this.onLost = onLost;
        rate.connectionStarted(System.nanoTime());
        BluetoothGatt g;
        // Under close's monitor, so a close either comes first or finds the new connection.
        synchronized (events) {
            if (closed) throw new IOException("Cancelled");
            // autoConnect is false, so this is a direct attempt that expect bounds to 15 seconds;
            // the transport is fixed to BR/EDR.
            g = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_BREDR);
            if (g == null) throw new IOException("Couldn't open a GATT connection to the glasses.");
            gatt = g;
        }

        expect(CONNECTED, 15);

        // A larger MTU lets one write carry more; an unanswered request is not fatal.
        if (g.requestMtu(247)) {
            try {
                expect(MTU, 2);
            } catch (IOException e) {
                // Any error while waiting for the MTU answer, a timeout included, is ignored
                // unless close caused it.
                if (closed) throw e;
            }
        }

        // If the service is absent, refresh clears the stack's cached table and discovery runs
        // once more; when refresh is unavailable, the first result stands.
        BluetoothGattService service = discover(g);
        if (service == null && refresh(g)) {
            DebugLog.d(TAG, "gatt service missing; refreshed cache, discovering again");
            service = discover(g);
        }
        if (service == null) throw new IOException(SERVICE_MISSING);

        write = service.getCharacteristic(WRITE);
        BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
        if (write == null || notify == null) {
            throw new IOException("The glasses' GATT channel is missing.");
        }
        BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD);
        // Notifications are enabled locally first, then on the glasses by writing the CCCD, whose
        // answer arrives as a DESCRIPTOR event.
        if (cccd == null || !g.setCharacteristicNotification(notify, true)) {
            throw new IOException("Couldn't subscribe to the glasses.");
        }
        if (g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                != BluetoothGatt.GATT_SUCCESS) {
            throw new IOException("Couldn't subscribe to the glasses.");
        }
        expect(DESCRIPTOR, 10);

        // Only from here on does a drop reach onLost and count as a drop for the rate.
        opened = true;
    }

    /** Requests service discovery. Returns null when it can't start or fails, otherwise the
     *  image service, which may also be null. */
    private BluetoothGattService discover(BluetoothGatt g) throws IOException {
        // A discovery that cannot start returns null without waiting, as does a finished one that
        // lacks the service, so the caller cannot tell them apart.
        if (!g.discoverServices()) return null;
        int status = expectStatus(SERVICES, 15);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "gatt discovery status=" + status);
            return null;
        }
        return g.getService(SERVICE);
    }

    /** Clears the cached attribute table through the hidden BluetoothGatt.refresh and waits a
     *  moment for it to settle; returns false if the stack will not. */
    private boolean refresh(BluetoothGatt g) throws IOException {
        boolean done;
        try {
            // refresh is called by reflection; a missing method, a failed call or a result other
            // than true all mean no refresh.
            Object result = g.getClass().getMethod("refresh").invoke(g);
            done = Boolean.TRUE.equals(result);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
        if (!done) return false;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Cancelled");
        }
        if (closed) throw new IOException("Cancelled");
        return true;
    }

    /**
     * Turns a failing status into an error for every kind but MTU; timeouts, drops and cancels
     * come from expectStatus.
     */
    private void expect(int kind, int seconds) throws IOException {
        int status = expectStatus(kind, seconds);
        // A refused MTU negotiation is not a refused connection; every other step failing is.
        if (status != BluetoothGatt.GATT_SUCCESS && kind != MTU) {
            throw new IOException("Bluetooth error " + status + " talking to the glasses.");
        }
    }

    private int expectStatus(int kind, int seconds) throws IOException {
        // One deadline covers the whole wait, so skipped events do not extend it: with 10 s and a
        // stray MTU event at 3 s, the next poll waits about 7 s.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!closed) {
            long left = deadline - System.nanoTime();
            int[] event;
            try {
                event = left > 0 ? events.poll(left, TimeUnit.NANOSECONDS) : null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Cancelled");
            }
            // closed is checked before the event itself, so the DISCONNECTED event pushed by close
            // ends a wait as Cancelled rather than as a drop.
            if (closed) throw new IOException("Cancelled");
            if (event == null) throw new IOException("The glasses stopped responding.");
            if (event[0] == DISCONNECTED) throw new Channel.Dropped();
            if (event[0] == kind) return event[1];
        }
        // Reached only when the channel was already closed before the first poll.
        throw new IOException("Cancelled");
    }

    private void noteDrop() {
        // compareAndSet lets the callback thread and a writing thread both get here while
        // rate.dropped still runs once.
        if (dropNoted.compareAndSet(false, true)) rate.dropped();
    }

    @Override
    public OutputStream output() {
        return new OutputStream() {
            // Single bytes are unsupported; each array write is sent as exactly one GATT write.
            @Override public void write(int b) { throw new UnsupportedOperationException(); }

            @Override
            public void write(byte[] b, int offset, int length) throws IOException {
                // Copies the slice so the caller's buffer is not held, and zeroes the copy after
                // submit whether or not it threw.
                byte[] packet = Arrays.copyOfRange(b, offset, offset + length);
                try {
                    submit(packet, SendRate.confirms(packet));
                } finally {
                    Arrays.fill(packet, (byte) 0);
                }
            }
        };
    }

    private void submit(byte[] packet, boolean confirm) throws IOException {
        synchronized (this) {
            if (sinceConfirmWrites == 0) sinceConfirmStartedAt = System.nanoTime();
        }
        // Pacing happens outside the lock, so takeWriteStats is not held up while a write waits
        // its turn.
        park(rate.waitNanos(packet.length, System.nanoTime()));

        synchronized (this) {
            BluetoothGatt g = gatt;
            if (closed || g == null || write == null) throw new IOException("Connection closed");

            long sentAt = System.nanoTime();
            writes++;
            bytes += packet.length;
            sinceConfirmWrites++;
            sinceConfirmBytes += packet.length;
            // Acknowledged packets use WRITE_TYPE_DEFAULT and the rest WRITE_TYPE_NO_RESPONSE;
            // either way the code below waits for a WRITTEN event.
            int type = confirm ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                               : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            // The int-returning overload reports a refused submission at once; it counts as
            // rejected and is not waited on.
            int result = g.writeCharacteristic(write, packet, type);
            if (result != BluetoothGatt.GATT_SUCCESS) {
                rejected++;
                Log.w(TAG, "gatt write submit rejected code=" + result + " bytes=" + packet.length);
                throw new IOException("The glasses rejected a write (" + result + ").");
            }

            try {
                // Waiting while holding the lock serializes writes: no other submit can write
                // until this confirmation arrives or 25 seconds pass, and takeWriteStats waits
                // too.
                expect(WRITTEN, SILENT_WAIT_S);
            } catch (IOException e) {
                // A missing or failed confirmation counts as failedStatus and, unless close caused
                // it, as a drop for the rate.
                failedStatus++;
                if (!closed) noteDrop();
                Log.w(TAG, "gatt write confirm failed: " + e.getMessage());
                throw e;
            }
            long confirmedAt = System.nanoTime();
            // Measured from just before submission: submitted at 0 ms and confirmed at 1,250 ms
            // gives 1,250, which is over the limit and reported as blocked.
            long confirmMs = (confirmedAt - sentAt) / 1_000_000;
            writeMsMax = Math.max(writeMsMax, confirmMs);
            // A confirm slower than a second is reported as blocked; only faster confirms of
            // acknowledged writes feed the rate's confirmation timing.
            if (confirmMs > 1_000) {
                Log.w(TAG, "gatt write blocked ms=" + confirmMs);
                rate.blocked(confirmedAt);
            } else if (confirm) {
                // Passes the batch since the last acknowledged write: two 200-byte no-response
                // writes and then this 100-byte write give 3 writes and 500 bytes, timed from the
                // batch start.
                rate.confirmed(confirmMs, sinceConfirmWrites, sinceConfirmBytes,
                        confirmedAt - sinceConfirmStartedAt, confirmedAt);
            }
            // The batch counters reset after every acknowledged write, even a blocked one that
            // skipped rate.confirmed.
            if (confirm) {
                confirmed++;
                sinceConfirmWrites = 0;
                sinceConfirmBytes = 0;
            }
        }
    }

    /** Holds the caller for at least {@code nanos}, parking again whenever parkNanos returns early. */
    private void park(long nanos) throws IOException {
        // A zero or negative wait returns at once, after the closed check.
        long deadline = System.nanoTime() + nanos;
        for (long left; (left = deadline - System.nanoTime()) > 0; ) LockSupport.parkNanos(left);
        if (closed) throw new IOException("Connection closed");
    }

    @Override
    public synchronized String takeWriteStats() {
        String stats = "writes=" + writes + " bytes=" + bytes + " confirmed=" + confirmed
                + " rejected=" + rejected + " confirmFailed=" + failedStatus
                + " writeMsMax=" + writeMsMax + " notifications=" + notifications
                + " " + rate.describe();
        writes = 0; bytes = 0; confirmed = 0; rejected = 0; failedStatus = 0; writeMsMax = 0; notifications = 0;
        return stats;
    }

    @Override
    public void close() {
        BluetoothGatt g;
        // The check and the set of closed run under the events monitor, as open's connect does, so
        // concurrent close calls shut the connection only once and none misses it.
        synchronized (events) {
            if (closed) return;
            closed = true;
            g = gatt;
        }
        event(DISCONNECTED, 0); // unblock a pending expect()
        if (g != null) {
            // Runtime errors from the stack during shutdown are swallowed so close completes.
            try { g.disconnect(); } catch (RuntimeException ignored) {}
            try { g.close(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Puts the id as four lowercase hex digits into the base UUID: 0x2902 gives
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid16(int id) {
        return UUID.fromString(String.format(Locale.ROOT, "0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /**
     * Thrown by open when the service is still absent after discovery and any refresh.
     */
    static final String SERVICE_MISSING =
        "Android can't see the glasses' image service. Turn Bluetooth off and on, then tap Share screen.";
}
