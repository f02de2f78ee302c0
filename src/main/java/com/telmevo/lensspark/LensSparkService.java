/*
 * Runs a foreground Android service that connects to a pair of glasses over Bluetooth, captures
 * the phone screen through MediaProjection and streams each captured PNG frame to the glasses.
 * Commands arrive as intents or direct calls and are turned by the shared SessionMachine into sets
 * of effects, which apply() carries out. Every Bluetooth operation (connect, reconnect,
 * disconnect, frames and cards) runs on one single-thread worker, and results are posted back to
 * the main handler. There, a generation number stamped when the work was launched is compared
 * before the result is used. Frame hand-off is guarded by frameLock: at most one send is in flight
 * and at most one newer frame waits behind it. A watchdog, an idle timer and two Bluetooth
 * broadcasts feed link loss and battery state back into the same session.
 */
package com.telmevo.lensspark;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.telmevo.lensspark.capture.FrameStats;
import com.telmevo.lensspark.capture.JustInTime;
import com.telmevo.lensspark.capture.ScreenCapture;
import com.telmevo.lensspark.image.PngEncoder;
import com.telmevo.lensspark.image.Quality;
import com.telmevo.lensspark.link.Connector;
import com.telmevo.lensspark.link.GattChannel;
import com.telmevo.lensspark.link.Go3Link;
import com.telmevo.lensspark.link.Operation;
import com.telmevo.lensspark.render.GlassesCard;
import com.telmevo.lensspark.session.Controls;
import com.telmevo.lensspark.session.SessionMachine;
import com.telmevo.lensspark.session.SessionMachine.Effect;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Owns the glasses session, MediaProjection capture, and foreground notification. */
public final class LensSparkService extends Service {
	private static final String TAG = "LensSpark";
	private static final String CHANNEL = "session";
	/**
	 * Notification id shared by startForeground and notify, so each update replaces the one
	 * foreground notification.
	 */
	private static final int NOTIFICATION = 1;
	/** How long each of Connect, Reconnect and Disconnect may take before it is given up. */
	private static final long CONNECT_TIMEOUT_MS = 45_000;
	/**
	 * The reconnect timeout is posted only once the delayed attempt actually starts, not when it
	 * is scheduled.
	 */
	private static final long RECONNECT_TIMEOUT_MS = 20_000;
	/**
	 * If the worker has not finished by then, disconnected is applied with a timeout reason.
	 */
	private static final long DISCONNECT_TIMEOUT_MS = 10_000;

	/**
	 * ACTION_CAPTURE carries the screen-capture consent result in EXTRA_RESULT_CODE and
	 * EXTRA_RESULT_DATA; the other actions carry no extras.
	 */
	static final String ACTION_CONNECT = "com.telmevo.lensspark.CONNECT";
	static final String ACTION_CAPTURE = "com.telmevo.lensspark.CAPTURE";
	static final String ACTION_STOP_SHARING = "com.telmevo.lensspark.STOP_SHARING";
	static final String ACTION_DISCONNECT = "com.telmevo.lensspark.DISCONNECT";
	static final String ACTION_CANCEL = "com.telmevo.lensspark.CANCEL";
	static final String EXTRA_RESULT_CODE = "resultCode";
	static final String EXTRA_RESULT_DATA = "resultData";

	/**
	 * The machine is taken from the hub rather than created here, so its state is shared with
	 * anything else that reads the hub.
	 */
	private final SessionHub hub = SessionHub.get();
	private final SessionMachine machine = hub.machine;
	/**
	 * Timeouts, the watchdog, the idle timer and every worker result are posted to this handler.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/** One worker serializes every Bluetooth operation (connect/send/disconnect). */
	private final ExecutorService worker =
		Executors.newSingleThreadExecutor(r -> new Thread(r, "LensSpark link"));
	private final FrameStats stats = new FrameStats();
	/**
	 * Guards waiting and its two timestamps, skips, sendStartedAt and sendingBytes, and the
	 * changes of sharing and sending that must be seen together with them.
	 */
	private final Object frameLock = new Object();

	private Settings settings;
	private ScreenCapture capture;
	private Operation operation;
	/**
	 * Read from the worker and capture callbacks; null whenever no link is up.
	 */
	private volatile Go3Link session;
	/** Generation the live session was connected for. */
	private volatile long sessionGeneration;
	/**
	 * Set each time connector() selects a device; the two receivers use it to ignore broadcasts
	 * from other devices.
	 */
	private volatile String sessionAddress;
	private volatile boolean sharing;
	/**
	 * Start time of the worker's current write, or 0 when the worker is idle; the watchdog polls
	 * it.
	 */
	private volatile long ioStartedAt;
	/**
	 * Copy of the machine's sleep flag, so ready() can check it without touching the machine.
	 */
	private volatile boolean glassesAsleep;

	// Serialized frame delivery: at most one BLE send runs at a time.
	private byte[] waiting;
	/**
	 * These two values travel with the waiting frame and are passed to submit when it is sent.
	 */
	private long waitingCapturedAt;
	private long waitingPrepareMs;
	/**
	 * True from the moment a frame claims the send slot until a send finishes with no waiting
	 * frame behind it.
	 */
	private volatile boolean sending;
	/**
	 * Counts refusals while sharing and is never reset, so it only spaces out the log lines.
	 */
	private int skips;
	private final JustInTime timing = new JustInTime();
	/** When the in-flight GATT send started, and how many frame bytes it carries. */
	private long sendStartedAt;
	private int sendingBytes;
	/**
	 * Idle epoch whose timer is already posted, or -1 for none; it stops apply() from posting a
	 * second timer for the same epoch.
	 */
	private long idleScheduledFor = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		settings = new Settings(this);
		// The capture calls ready() to ask whether to grab a frame now, and frame() to hand over
		// the encoded result.
		capture = new ScreenCapture(this, settings, stats, new ScreenCapture.Sink() {
			@Override
			public boolean ready() {
				synchronized (frameLock) {
					// An in-flight send does not block capture; only a waiting frame does, so one
					// frame can be sending while the next is prepared.
					boolean ready = sharing && waiting == null && !glassesAsleep && session != null;
					// Pre-increment with % 10 == 1 logs on skip counts 1, 11, 21 and so on.
					if (!ready && sharing && ++skips % 10 == 1) {
						// Could not send: log every tenth skip with what
						// is holding the frame back.
						DebugLog.d(TAG, "not ready skips=" + skips
							+ " waiting=" + (waiting != null)
							+ " asleep=" + glassesAsleep);
					}
					if (!ready) {
						return false;
					}
					// Just-in-time: grab the next frame late enough that it
					// is as fresh as possible when the send can start,
					// instead of always filling the idle capture interval.
					long now = SystemClock.elapsedRealtime();
					// The delay is derived by timing from when the current send began and how many
					// bytes it carries; with no send in flight, capture starts at once.
					long delay = sending
						? timing.delayMs(now, sendStartedAt, sendingBytes)
						: 0;
					if (delay > 0) {
						// Asks the capture to try again after the delay and refuses now, so the
						// frame is taken close to when the slot frees.
						capture.pumpAfter(delay);
					}
					return delay <= 0;
				}
			}

			@Override
			public void frame(byte[] png, long capturedAt, long prepareMs) {
				sendFrame(png, capturedAt, prepareMs);
			}
		});
		getSystemService(NotificationManager.class).createNotificationChannel(
			new NotificationChannel(CHANNEL, "Glasses connection",
				NotificationManager.IMPORTANCE_LOW));
		hub.attach(this);
		// These system broadcasts come from outside the app, so both receivers are registered as
		// exported.
		registerReceiver(linkDown,
			new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED),
			Context.RECEIVER_EXPORTED);
		registerReceiver(batteryLevel,
			new IntentFilter("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"),
			Context.RECEIVER_EXPORTED);
		// First watchdog tick; each run reposts itself every two seconds.
		main.postDelayed(watchdog, 2_000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and falls through to the phase check.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_CONNECT.equals(action)) {
			// Goes foreground with the connected-device type only; the media-projection type is
			// added in startCapture after consent.
			foreground(false);
			apply(machine.share());
		} else if (ACTION_CAPTURE.equals(action)) {
			// A missing result code is read as 0.
			startCapture(intent.getIntExtra(EXTRA_RESULT_CODE, 0),
				intent.getParcelableExtra(EXTRA_RESULT_DATA, Intent.class));
		} else if (ACTION_STOP_SHARING.equals(action)) {
			stopSharing();
		} else if (ACTION_DISCONNECT.equals(action)) {
			disconnect();
		} else if (ACTION_CANCEL.equals(action)) {
			cancel();
		}
		// Any command, or none, that leaves the machine DISCONNECTED stops the service.
		if (machine.phase() == SessionMachine.Phase.DISCONNECTED) {
			finish();
		}
		// START_NOT_STICKY: the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Each of these wrappers feeds one user command to the machine and runs the effects it
	 * returns.
	 */
	void cancel() { apply(machine.cancel()); }

	void disconnect() { apply(machine.disconnect()); }

	void stopSharing() { apply(machine.stopSharing()); }

	void consentDenied() { apply(machine.consentDenied()); }

	// --- Capture -----------------------------------------------------------

	private void startCapture(int resultCode, Intent data) {
		Set<Effect> effects = machine.consentGranted();
		if (!effects.contains(Effect.START_CAPTURE)) {
			return; // phase moved on (e.g. Disconnect beat the dialog)
		}
		try {
			// The service must already be foreground with the media-projection type before
			// getMediaProjection is called.
			foreground(true);
			MediaProjectionManager projections =
				getSystemService(MediaProjectionManager.class);
			MediaProjection projection = projections.getMediaProjection(resultCode, data);
			if (projection == null) {
				throw new IllegalStateException(
					"Screen sharing permission was not granted.");
			}
			// Set under the lock before capture starts, so the first ready() call already sees
			// sharing.
			synchronized (frameLock) {
				sharing = true;
			}
			// When capture ends on its own, captureEnded is fed to the machine.
			capture.start(projection, () -> apply(machine.captureEnded()));
		} catch (RuntimeException e) {
			machine.reportProblem("Couldn't start screen sharing.");
			apply(machine.stopSharing());
			return;
		}
		// The consent effects run only after capture has started.
		apply(effects);
	}

	// --- Effects interpreter -----------------------------------------------

	private void apply(Set<Effect> effects) {
		// Read before any effect runs; each worker launched below is stamped with it.
		long generation = machine.generation();
		DebugLog.d(TAG, "phase=" + machine.phase()
			+ " status=\"" + Controls.status(machine.phase(),
				machine.glassesAsleep(), machine.reconnectAttempt()) + "\""
			+ " effects=" + effects
			+ (machine.problem() == null ? "" : " problem=\"" + machine.problem() + "\""));
		// Effects run in a fixed order: capture and link are torn down before the stopped card is
		// sent and before any connect, disconnect or reconnect is launched.
		if (effects.contains(Effect.STOP_CAPTURE)) stopCapture();
		if (effects.contains(Effect.CLOSE_LINK)) closeLink();
		if (effects.contains(Effect.SEND_STOPPED_CARD)) sendCard(GlassesCard.Kind.STOPPED);
		if (effects.contains(Effect.CONNECT)) startConnect(generation);
		if (effects.contains(Effect.DISCONNECT)) startDisconnect(generation);
		if (effects.contains(Effect.RECONNECT)) startReconnect(generation, machine.reconnectDelayMs());

		hub.changed();
		// A DISCONNECTED machine ends the service; any other phase refreshes the notification text
		// and buttons.
		if (machine.phase() == SessionMachine.Phase.DISCONNECTED) {
			finish();
		} else {
			updateNotification();
		}
		// A connected session is checked for idleness after ten minutes.
		if (machine.phase() == SessionMachine.Phase.CONNECTED) {
			scheduleIdleDisconnect(machine.idleEpoch());
		}
	}

	/**
	 * At most one timer is posted per idle epoch; when it fires, idleExpired decides, and an empty
	 * result means nothing is done. finish() clears the timer and resets the epoch, so a later
	 * session posts again.
	 */
	private void scheduleIdleDisconnect(long epoch) {
		if (epoch == idleScheduledFor) {
			return;
		}
		idleScheduledFor = epoch;
		main.postDelayed(() -> {
			Set<Effect> effects = machine.idleExpired(epoch);
			if (!effects.isEmpty()) {
				DebugLog.d(TAG, "idle disconnect");
				apply(effects);
			}
		}, SessionMachine.IDLE_DISCONNECT_MS);
	}

	// --- Connect / Reconnect / Disconnect workers ---------------------------

	private void startConnect(long generation) {
		// Replacing operation lets closeLink or startDisconnect cancel this attempt.
		Operation op = operation = new Operation();
		// The timeout is left posted after success and still calls connectFailed with this
		// generation when it fires.
		main.postDelayed(() -> apply(machine.connectFailed(generation,
			"Connecting took too long. Check the glasses are on and nearby.")),
			CONNECT_TIMEOUT_MS);
		worker.execute(() -> {
			try {
				Runnable dropped = () -> main.post(() ->
					apply(machine.linkLost(generation, "The glasses disconnected.")));
				// Blocks the worker until the link is up or fails; a failure from device selection
				// lands in the same catch.
				Go3Link link = connector().connect(op, dropped);
				main.post(() -> {
					// A result that arrives after a cancel, disconnect or newer attempt is closed
					// instead of used.
					if (machine.generation() != generation
						|| machine.phase() != SessionMachine.Phase.CONNECTING) {
						link.close();
						return;
					}
					// The session is published before connected is applied, then the ready card
					// follows.
					session = link;
					sessionGeneration = generation;
					apply(machine.connected(generation));
					sendReady(generation, link);
				});
			} catch (IOException e) {
				// A cancelled attempt reports a null reason instead of the exception message.
				String reason = op.cancelled() ? null : e.getMessage();
				main.post(() -> apply(machine.connectFailed(generation, reason)));
			}
		});
	}

	private void startReconnect(long generation, long delayMs) {
		Operation op = operation = new Operation();
		DebugLog.d(TAG, "reconnect attempt=" + machine.reconnectAttempt()
			+ " delayMs=" + delayMs
			+ " lost=\"" + machine.lostReason() + "\"");
		main.postDelayed(() -> {
			// Drops the attempt if the generation moved on during the delay.
			if (machine.generation() != generation) return;
			main.postDelayed(() -> apply(machine.reconnectFailed(generation, "timed out", true)),
				RECONNECT_TIMEOUT_MS);
			worker.execute(() -> {
				try {
					Runnable dropped = () -> main.post(() ->
						apply(machine.linkLost(generation, "The glasses disconnected.")));
					Go3Link link = connector().reconnect(op, dropped);
					main.post(() -> {
						if (machine.generation() != generation
							|| machine.phase() != SessionMachine.Phase.RECONNECTING) {
							link.close();
							return;
						}
						session = link;
						sessionGeneration = generation;
						apply(machine.reconnected(generation));
						sendReady(generation, link);
						// Resume capturing onto the new link.
						capture.invalidate();
						capture.pump();
					});
				} catch (IOException e) {
					String reason = e.getMessage();
					main.post(() -> apply(machine.reconnectFailed(generation, reason, true)));
				}
			});
		}, delayMs);
	}

	/**
	 * Clearing session first makes ready() and sendFrame stop using the link at once.
	 */
	private void startDisconnect(long generation) {
		Go3Link link = session;
		session = null;
		Operation disconnectOp = new Operation();
		Operation previous = operation;
		// With a live session the previous operation is left alone; the new operation tracks the
		// link instead.
		if (previous != null && link == null) {
			previous.cancel(); // no session to end; cancel the in-flight attempt
		}
		operation = disconnectOp;
		// Render before the timeout starts.
		byte[] notConnected = card(GlassesCard.Kind.NOT_CONNECTED);
		main.postDelayed(() -> apply(machine.disconnected(generation, "Disconnect timed out.")),
			DISCONNECT_TIMEOUT_MS);
		worker.execute(() -> {
			try {
				if (link != null) {
					disconnectOp.track(link);
				}
				// May run with a null link; the not-connected card is wiped afterwards whether or
				// not it was sent.
				connector().disconnect(link, notConnected);
			} catch (IOException ignored) {
				// Best effort: a failed final image doesn't keep us connected.
			} finally {
				Arrays.fill(notConnected, (byte) 0);
			}
			DebugLog.d(TAG, "disconnect finished");
			// If the timeout fired first, this second disconnected call carries a null reason.
			main.post(() -> apply(machine.disconnected(generation, null)));
		});
	}

	/**
	 * The device is selected on each call and its address recorded; an IOException here reaches
	 * the caller's catch on the worker.
	 */
	private Connector connector() throws IOException {
		BluetoothDevice device = Glasses.select(this, settings);
		sessionAddress = device.getAddress();
		// Passes a channel factory, Thread::sleep for the connector's waits, and glassesScreen for
		// screen reports; each connect step is logged with its time.
		return new Connector(
			() -> new GattChannel(this, device, hub.rate),
			Thread::sleep,
			this::glassesScreen)
			.withSteps((step, ms) -> DebugLog.d(TAG, "connect step=\"" + step + "\" ms=" + ms));
	}

	/** Screen state reported by the glasses: 1 means on. */
	private void glassesScreen(int screen) {
		// Called from the connector, off the main thread, so the machine update is posted to main.
		DebugLog.d(TAG, "glasses screen=" + (screen == 1 ? "on" : "off"));
		main.post(() -> {
			// The old value is kept to detect an asleep-to-awake change.
			boolean was = machine.glassesAsleep();
			machine.glassesScreen(screen == 1);
			glassesAsleep = machine.glassesAsleep();
			DebugLog.d(TAG, "status=\"" + Controls.status(machine.phase(),
				machine.glassesAsleep(), machine.reconnectAttempt()) + "\"");
			// Waking up needs a fresh frame.
			if (was && !machine.glassesAsleep()) {
				capture.invalidate();
				capture.pump();
			}
			hub.changed();
		});
	}

	// --- Frames --------------------------------------------------------------

	private void closeLink() {
		// -1 marks the battery level as unknown.
		stats.setGlassesBattery(-1);
		synchronized (frameLock) {
			if (waiting != null) Arrays.fill(waiting, (byte) 0);
			waiting = null;
		}
		Operation op = operation;
		operation = null;
		if (op != null) op.cancel();
		// A send already on the worker may still finish; its finally sees session != link and does
		// not chain another frame. Cleared under the lock, so a frame that passed sendFrame's check
		// still finds the link in submit.
		Go3Link link;
		synchronized (frameLock) {
			link = session;
			session = null;
		}
		if (link != null) {
			link.close();
		}
	}

	/**
	 * Clearing sharing under the lock makes ready() and sendFrame drop frames from this point on.
	 */
	private void stopCapture() {
		synchronized (frameLock) {
			sharing = false;
			timing.reset();
			if (waiting != null) {
				Arrays.fill(waiting, (byte) 0);
			}
			waiting = null;
		}
		capture.stop();
		// While a session remains, foreground is re-entered with only the connected-device type.
		if (machine.phase() != SessionMachine.Phase.DISCONNECTED) {
			foreground(false);
		}
	}

	private void sendFrame(byte[] png, long capturedAt, long prepareMs) {
		// Prepare time is recorded even for frames that are then dropped.
		timing.prepared(prepareMs);
		synchronized (frameLock) {
			// Frames arriving after stop or with no link are wiped and dropped.
			if (!sharing || session == null) {
				Arrays.fill(png, (byte) 0);
				return;
			}
			if (sending) {
				// Hold only the freshest frame while a send is in flight;
				// wipe the one it replaces.
				if (waiting != null) Arrays.fill(waiting, (byte) 0);
				waiting = png;
				waitingCapturedAt = capturedAt;
				waitingPrepareMs = prepareMs;
				return;
			}
			// The slot is claimed under the lock, so two frames can never both start a send.
			sending = true;
			submit(png, capturedAt, prepareMs);
		}
	}

	/**
	 * The link and generation are read now, so the frame goes to this link even if session changes
	 * before the worker runs.
	 */
	private void submit(byte[] png, long capturedAt, long prepareMs) {
		Go3Link link = session;
		long generation = sessionGeneration;
		worker.execute(() -> {
			// ioStartedAt feeds the watchdog; sendStartedAt and sendingBytes feed the capture
			// delay in ready().
			long startedAt = SystemClock.elapsedRealtime();
			ioStartedAt = startedAt;
			synchronized (frameLock) {
				sendStartedAt = startedAt;
				sendingBytes = png.length;
			}
			try {
				link.showImage(png);
				long sentAt = SystemClock.elapsedRealtime();
				// For example, a write started at 1,000 ms and finished at 1,250 ms gives writeMs
				// 250.
				long writeMs = sentAt - startedAt;
				stats.sent(capturedAt, sentAt, png.length, writeMs, hub.rate.targetKbps());
				timing.sent(png.length, writeMs);
				DebugLog.d(TAG, "frame bytes=" + png.length
					+ " prepareMs=" + prepareMs
					+ " sendMs=" + writeMs
					+ " ageMs=" + (sentAt - capturedAt)
					+ " quality=" + settings.quality()
					+ " " + link.takeWriteStats()
					+ " " + capture.takeImageStats());
			} catch (IOException e) {
				// A failed send counts as a lost link.
				Log.w(TAG, "frame failed bytes=" + png.length
					+ " " + link.takeWriteStats() + " reason=" + e.getMessage());
				// Reports with the generation this link was connected for, not the machine's
				// current one.
				main.post(() -> apply(machine.linkLost(generation,
					"Couldn't send to the glasses: " + e.getMessage())));
			} finally {
				// Wipe the sent frame, then send the waiting one or release
				// the send slot.
				ioStartedAt = 0;
				Arrays.fill(png, (byte) 0);
				byte[] next;
				synchronized (frameLock) {
					// Only send the waiting frame while still sharing over
					// the same link.
					if (sharing && session == link && waiting != null) {
						next = waiting;
						waiting = null;
						submit(next, waitingCapturedAt, waitingPrepareMs);
					} else {
						sending = false;
					}
				}
				// Pumping after the slot is settled lets the capture ask ready() again.
				capture.pump();
			}
		});
	}

	// --- Watchdog --------------------------------------------------------------

	/** Catches a wedged GATT send that never returns or times out. */
	private static final long STUCK_SEND_MS = 28_000;

	private final Runnable watchdog = new Runnable() {
		@Override
		public void run() {
			// Example: a write started at 10,000 ms and still running at 40,000 ms has run 30,000
			// ms, over 28,000, so the link is reported lost.
			long started = ioStartedAt;
			if (machine.connected() && started > 0
				&& SystemClock.elapsedRealtime() - started > STUCK_SEND_MS) {
				DebugLog.d(TAG, "watchdog: send stuck "
					+ (SystemClock.elapsedRealtime() - started) + " ms");
				// Zeroing it makes one stuck write trigger only one report.
				ioStartedAt = 0;
				apply(machine.linkLost(sessionGeneration, "Sending to the glasses got stuck."));
			}
			// Reposts on every run; finish() removes it along with all other main callbacks.
			main.postDelayed(this, 2_000);
		}
	};

	/** Delay before the ready card is sent a second time. */
	private static final long READY_RESEND_MS = 2_000;

	/** Shows the ready card on the worker thread, then schedules a resend. */
	private void sendReady(long generation, Go3Link link) {
		// The card is rendered on the calling thread; the resend is scheduled only if the first
		// write succeeds.
		byte[] ready = card(GlassesCard.Kind.READY);
		worker.execute(() -> {
			long started = SystemClock.elapsedRealtime();
			ioStartedAt = started;
			try {
				link.showImage(ready);
				DebugLog.d(TAG, "ready card ms=" + (SystemClock.elapsedRealtime() - started));
				main.post(() -> resendReadyLater(generation, link));
			} catch (IOException ignored) {
				// Best effort.
			} finally {
				ioStartedAt = 0;
				Arrays.fill(ready, (byte) 0);
			}
		});
	}

	/**
	 * Only for the very session that is still connected: a session replaced
	 * inside the window (Disconnect + Connect) must not receive a stale
	 * "Connected" card.
	 */
	private void resendReadyLater(long generation, Go3Link link) {
		main.postDelayed(() -> {
			if (machine.generation() != generation
				|| machine.phase() != SessionMachine.Phase.CONNECTED
				|| session != link) {
				return;
			}
			DebugLog.d(TAG, "ready card resent");
			// The checks above ensure session is still the same link the first card went to.
			sendCard(GlassesCard.Kind.READY);
		}, READY_RESEND_MS);
	}

	private void sendCard(GlassesCard.Kind kind) {
		// Encoded before the lock is taken; the worker wipes it after the write.
		byte[] png = card(kind);
		Go3Link link;
		synchronized (frameLock) {
			// A card with no link is dropped.
			link = session;
			if (link == null) return;
			worker.execute(() -> {
				ioStartedAt = SystemClock.elapsedRealtime();
				try {
					link.showImage(png);
				} catch (IOException ignored) {
					// Best effort.
				} finally {
					ioStartedAt = 0;
					Arrays.fill(png, (byte) 0);
				}
			});
		}
	}

	/**
	 * Renders the card bitmap and encodes it as PNG; the bitmap is recycled on every path.
	 */
	private byte[] card(GlassesCard.Kind kind) {
		Bitmap bitmap = GlassesCard.render(this, kind);
		try {
			Quality quality = settings.quality();
			// Cards use the fast setting in place of the text setting.
			return PngEncoder.encode(bitmap, quality == Quality.TEXT ? Quality.FAST : quality);
		} catch (IOException e) {
			return new byte[0]; // an encoding failure yields an empty card
		} finally {
			bitmap.recycle();
		}
	}

	// --- Notification ------------------------------------------------------------

	private void foreground(boolean mediaProjection) {
		// Bitmask of types: connected-device always, plus media projection while capturing.
		int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
			| (mediaProjection ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
		// Calling startForeground again with the same id replaces both the notification and its
		// service types.
		startForeground(NOTIFICATION, notification(), types);
	}

	private void updateNotification() {
		// Updates text and buttons without changing the foreground types.
		getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
	}

	private Notification notification() {
		SessionMachine.Phase phase = machine.phase();
		PendingIntent open = PendingIntent.getActivity(this, 0,
			new Intent(this, MainActivity.class),
			PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(this, CHANNEL)
			.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle("LensSpark")
			.setContentText(Controls.status(phase,
				machine.glassesAsleep(), machine.reconnectAttempt()))
			.setContentIntent(open)
			.setOngoing(true);
		// Stop sharing appears only while capturing.
		if (machine.capturing()) {
			builder.addAction(action(ACTION_STOP_SHARING, "Stop sharing", 1));
		}
		// Cancel is offered while connecting or reconnecting, Disconnect while connected or
		// awaiting consent; other phases get neither.
		if (phase == SessionMachine.Phase.CONNECTING
			|| phase == SessionMachine.Phase.RECONNECTING) {
			builder.addAction(action(ACTION_CANCEL, "Cancel", 2));
		} else if (phase == SessionMachine.Phase.CONNECTED
			|| phase == SessionMachine.Phase.CONSENT) {
			builder.addAction(action(ACTION_DISCONNECT, "Disconnect", 3));
		}
		return builder.build();
	}

	private Notification.Action action(String act, String title, int request) {
		// Each button uses its own request code and targets this service with its action string.
		PendingIntent intent = PendingIntent.getService(this, request,
			new Intent(this, LensSparkService.class).setAction(act),
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return new Notification.Action.Builder(null, title, intent).build();
	}

	// --- System events -----------------------------------------------------------

	/** Treats an ACL disconnect of the session's glasses as a lost link. */
	private final BroadcastReceiver linkDown = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent event) {
			BluetoothDevice device =
				event.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
			String address = sessionAddress;
			// Only broadcasts for the device recorded by connector() are handled.
			if (device == null || address == null || !address.equals(device.getAddress())) {
				return;
			}
			// The drop is ignored unless the machine reports a live connection.
			if (!machine.connected()) {
				return;
			}
			DebugLog.d(TAG, "bluetooth link down broadcast");
			apply(machine.linkLost(sessionGeneration, "The glasses' Bluetooth link dropped."));
		}
	};

	private final BroadcastReceiver batteryLevel = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device =
				intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
			String address = sessionAddress;
			if (device == null || address == null || !address.equals(device.getAddress())) {
				return;
			}
			// Reads -1 when the extra is missing, the same value that marks an unknown level.
			int level = intent.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", -1);
			stats.setGlassesBattery(level);
			DebugLog.d(TAG, "glasses battery=" + level);
		}
	};

	/**
	 * Teardown order: stop capture, close the link, remove every pending main callback (timeouts,
	 * watchdog, idle and resend timers), reset the idle epoch so a later session reposts, then
	 * leave the foreground and stop.
	 */
	private void finish() {
		stopCapture();
		closeLink();
		main.removeCallbacksAndMessages(null);
		idleScheduledFor = -1;
		stopForeground(STOP_FOREGROUND_REMOVE);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// Moves the machine out of any active phase so the hub no longer reports a session; the
		// returned effects are not applied.
		if (machine.connected()) {
			machine.linkLost(machine.generation(), "LensSpark was stopped.");
		} else if (machine.phase() == SessionMachine.Phase.CONNECTING
			|| machine.phase() == SessionMachine.Phase.RECONNECTING) {
			machine.cancel();
		} else if (machine.phase() == SessionMachine.Phase.DISCONNECTING) {
			machine.disconnected(machine.generation(),
				"LensSpark was stopped during Disconnect.");
		}
		closeLink();
		capture.stop();
		// shutdownNow interrupts a running worker task and discards the queued ones.
		worker.shutdownNow();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, which is ignored here.
		try {
			unregisterReceiver(linkDown);
		} catch (IllegalArgumentException ignored) {}
		try {
			unregisterReceiver(batteryLevel);
		} catch (IllegalArgumentException ignored) {}
		hub.detach(this);
		hub.changed();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound; it is driven only by intents and direct calls.
		return null;
	}
}
