/*
 * Keeps one process-wide SessionMachine and SendRate and routes UI requests either to the attached
 * LensSparkService or straight to the machine. The service calls attach and detach around its
 * life. changed tells every registered screen to re-read the machine's getters. share starts the
 * service as a foreground service while disconnected; cancel and consent results go through the
 * service whenever one is attached. No locking guards the listener list or the service field, and
 * every shown caller runs on the main thread.
 */
package com.telmevo.lensspark;

import android.content.Context;
import android.content.Intent;

import com.telmevo.lensspark.link.SendRate;
import com.telmevo.lensspark.session.SessionMachine;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the UI observe and drive a sharing session without knowing whether the {@link
 * LensSparkService} behind it exists yet.
 *
 * <p>The UI can appear before the service does, so actions go to the service while one is
 * attached and to the machine otherwise.
 */
public final class SessionHub {
  /** The screen's seam. One method because one kind of thing changes: the session state. */
  public interface Listener {
    void changed();
  }

  /**
   * Created eagerly; get returns this same hub for the whole process.
   */
  private static final SessionHub INSTANCE = new SessionHub();

  public static SessionHub get() {
    return INSTANCE;
  }

  /** The one source of truth, outliving any single activity or service. */
  final SessionMachine machine = new SessionMachine(System::currentTimeMillis);

  /** Shared across sessions; outlives the service. */
  final SendRate rate = new SendRate();

  /**
   * Listeners are notified in registration order, and a listener added twice is notified twice.
   */
  private final List<Listener> listeners = new ArrayList<>();

  private LensSparkService service;

  public SessionMachine.Phase phase() {
    return machine.phase();
  }

  public String problem() {
    return machine.problem();
  }

  public long problemAt() {
    return machine.problemAt();
  }

  public boolean glassesAsleep() {
    return machine.glassesAsleep();
  }

  public boolean capturing() {
    return machine.capturing();
  }

  public int reconnectAttempt() {
    return machine.reconnectAttempt();
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  // MARK: The service's side

  /** Routes later actions to {@code newService}. */
  void attach(LensSparkService newService) {
    service = newService;
  }

  /**
   * Clears only when the detaching service is the attached one, so a newer service that attached
   * before the old one detached keeps its routing.
   */
  void detach(LensSparkService gone) {
    if (service == gone) {
      service = null;
    }
  }

  /** Notifies listeners; iterates a copy so a listener may remove itself. */
  void changed() {
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.changed();
    }
  }

  // MARK: The UI's side

  /**
   * Starts sharing: when disconnected, starts the service to connect; otherwise asks the machine
   * to share.
   */
  public void share(Context context) {
    // In any phase other than DISCONNECTED, sharing is a machine transition followed by a notify,
    // so the screen re-renders.
    if (machine.phase() == SessionMachine.Phase.DISCONNECTED) {
      // A service start rather than a call into one, because the service may not be running yet.
      context.startForegroundService(
          new Intent(context, LensSparkService.class).setAction(LensSparkService.ACTION_CONNECT));
      return;
    }
    machine.share();
    changed();
  }

  /** True when the session wants the consent screen shown; the activity then starts it. */
  public boolean takeConsentRequest() {
    return machine.takeConsentRequest();
  }

  public void cancel() {
    // Without a service, the hub moves the machine and notifies listeners itself.
    if (service != null) {
      service.cancel();
    } else {
      machine.cancel();
      changed();
    }
  }

  /**
   * Hands a granted consent result to the service, which builds the MediaProjection. A refusal, or
   * any result while no service is attached, is recorded as consent denied.
   */
  public void consentResult(Context context, int result, Intent data) {
    // Only a granted result (non-null data) with a service present is forwarded, as a start
    // command carrying the result code and data as extras.
    if (data != null && service != null) {
      context.startService(
          new Intent(context, LensSparkService.class)
              .setAction(LensSparkService.ACTION_CAPTURE)
              .putExtra(LensSparkService.EXTRA_RESULT_CODE, result)
              .putExtra(LensSparkService.EXTRA_RESULT_DATA, data));
      return;
    }
    if (service != null) {
      service.consentDenied();
    } else {
      machine.consentDenied();
      changed();
    }
  }

  public void stopSharing() {
    // With no service attached this does nothing.
    if (service != null) {
      service.stopSharing();
    }
  }

  public void reportProblem(String message) {
    // Problems raised by the screen, such as pairing failures, are stored in the machine, so the
    // next render shows them with their time.
    machine.reportProblem(message);
    changed();
  }

  public void dismissProblem() {
    machine.dismissProblem();
    changed();
  }
}
