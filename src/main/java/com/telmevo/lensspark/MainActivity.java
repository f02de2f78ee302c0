/*
 * Drives the app's single screen. It reads the session phase from SessionHub, renders the status,
 * button, problem line and logo from it, and turns button taps into connect, share, stop or cancel
 * requests. render runs on every hub change while the activity is started, and it also checks for
 * a pending consent request and launches the capture consent screen. When nothing is bonded, it
 * first runs a pairing attempt (companion chooser, then bonding), guarded by the pairing flag and
 * a one-minute watchdog. Every exit from that attempt goes through endPairing, which clears the
 * flag, the timer and the receiver.
 */
package com.telmevo.lensspark;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telmevo.lensspark.image.Quality;
import com.telmevo.lensspark.session.Controls;
import com.telmevo.lensspark.session.SessionMachine;

import java.util.List;

/**
 * The single screen: connection status, the one action button, first pairing and the settings. It
 * renders {@link SessionMachine} through {@link SessionHub} and forwards taps; the connection itself
 * lives in {@link LensSparkService}.
 */
public final class MainActivity extends Activity implements SessionHub.Listener {
  /** Intent action that asks this screen to press its button once. */
  static final String ACTION_SHARE = "com.telmevo.lensspark.SHARE";

  /** How long a first pairing may take before it is abandoned. */
  private static final long PAIRING_TIMEOUT_MS = 60_000;

  /**
   * REQUEST_CAPTURE must differ from Companion.REQUEST_DISCOVERY, because both results arrive in
   * onActivityResult.
   */
  private static final int REQUEST_PERMISSIONS = 1;
  private static final int REQUEST_CAPTURE = 2;

  /**
   * The hub is a process-wide singleton, so session state survives this activity being recreated.
   */
  private final SessionHub hub = SessionHub.get();
  /**
   * Bound to the main looper, so the pairing watchdog runs on the UI thread like the rest of the
   * pairing code.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private TextView status;
  private Button share;
  private ImageView logo;
  private TextView logoLabel;
  private View problemRow;
  private TextView problem;

  /** Saved preferences ({@code null} until {@link #onCreate}). */
  private Settings settings;

  /** True while a pairing attempt is in flight; the Companion picker or bond is outstanding. */
  private boolean pairing;
  /**
   * The device picked in the chooser, set once bonding begins. onActivityResult uses it to tell a
   * dismissed chooser from one that already produced a device.
   */
  private BluetoothDevice pairingDevice;
  /**
   * Non-null only between bond registering it and endPairing unregistering it.
   */
  private BroadcastReceiver bondReceiver;

  /**
   * Watchdog for the pairing attempt, removed when it resolves. Without it a reply that never
   * arrives would leave {@code pairing} stuck true and Connect disabled.
   */
  private final Runnable pairingTimeout =
      () -> endPairing("Pairing with the glasses timed out. Tap Share screen to try again.");

  /** Alpha pulse on the logo while something is in flight; {@code null} when at rest. */
  private ObjectAnimator pulse;

  /** Whether the running pulse is the slower one used while sharing. */
  private boolean pulseGentle;

  /**
   * Set when Connect is waiting on the Bluetooth permission request, so
   * {@link #onRequestPermissionsResult} knows to continue connecting.
   */
  private boolean pendingConnect;

  private SeekBar quality;
  private TextView qualityLabel;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    setContentView(R.layout.activity_main);
    settings = new Settings(this);
    logo = findViewById(R.id.logo);
    logoLabel = findViewById(R.id.logo_label);
    status = findViewById(R.id.status);
    problem = findViewById(R.id.problem);
    problemRow = findViewById(R.id.problem_row);
    share = findViewById(R.id.share);
    share.setOnClickListener(v -> onButton());
    findViewById(R.id.dismiss_problem).setOnClickListener(v -> hub.dismissProblem());

    quality = findViewById(R.id.quality);
    qualityLabel = findViewById(R.id.quality_label);
    // Slider positions index into Quality.SLIDER, so the maximum is its length minus one; with
    // four entries the positions run from 0 to 3.
    quality.setMax(Quality.SLIDER.length - 1);
    quality.setProgress(Quality.sliderPosition(settings.quality()));
    showQuality(settings.quality());
    quality.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
            // The choice is saved on every step, not when the drag ends, so the setting is current
            // whatever the user does next.
            Quality picked = Quality.SLIDER[position];
            settings.setQuality(picked);
            showQuality(picked);
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public void onStopTrackingTouch(SeekBar bar) {}
        });

    CheckBox stats = findViewById(R.id.stats);
    stats.setChecked(settings.statusBar());
    // The listener is set after setChecked, so the initial value is not written back to settings.
    stats.setOnCheckedChangeListener((box, on) -> settings.setStatusBar(on));

    // The activity is recreated on rotation or process death; only a genuinely fresh launch should read
    // the intent, or a leftover SHARE action would fire again whenever the screen rotated.
    if (saved == null) {
      fromTile(getIntent());
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Delivered when the activity is already running.
    setIntent(intent);
    // setIntent keeps getIntent pointing at this intent, so later reads see its action after
    // fromTile has cleared it.
    fromTile(intent);
  }

  /**
   * Handles the SHARE action: presses the button once when the session can connect or share.
   *
   * <p>Consumes the action so returning to the task later does not repeat it.
   */
  private void fromTile(Intent intent) {
    if (intent == null || !ACTION_SHARE.equals(intent.getAction())) {
      return;
    }
    // Clearing the action on the intent object itself means a later getIntent no longer carries
    // SHARE.
    intent.setAction(null);
    SessionMachine.Phase phase = hub.phase();
    // Other phases are ignored, so a request that arrives mid-connect or while sharing never
    // cancels or stops the session.
    if (phase == SessionMachine.Phase.DISCONNECTED || phase == SessionMachine.Phase.CONNECTED) {
      onButton();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Listening only between onStart and onStop keeps the hub from updating a hidden screen; the
    // render here picks up any changes missed while stopped.
    hub.addListener(this);
    render();
  }

  @Override
  protected void onDestroy() {
    endPairing(null); // Release the receiver; nothing to report on teardown.
    super.onDestroy();
  }

  @Override
  protected void onStop() {
    hub.removeListener(this);
    super.onStop();
  }

  @Override
  public void changed() {
    render();
  }

  private void showQuality(Quality picked) {
    qualityLabel.setText(picked.label());
    quality.setStateDescription(picked.label());
  }

  /** The one button means exactly what the phase says: connect, share, stop, or cancel. */
  private void onButton() {
    // DISCONNECTING and any unlisted phase fall to default, so a tap during teardown does nothing.
    switch (hub.phase()) {
      case DISCONNECTED:
        startConnect();
        break;
      case CONNECTED:
        // hub.share notifies listeners, and the render that follows checks for a consent request.
        hub.share(this);
        break;
      case CONSENT:
      case CONNECTING:
        hub.cancel();
        break;
      case SHARING:
        hub.stopSharing();
        break;
      case RECONNECTING:
        // Stop capture if it was running when the link dropped; otherwise abandon the reconnect.
        if (hub.capturing()) hub.stopSharing();
        else hub.cancel();
        break;
      default:
        break;
    }
  }

  /** Shows the MediaProjection consent screen when the session has asked for it. */
  private void askConsentIfDue() {
    // Called from every render; the consent screen is started only when takeConsentRequest returns
    // true.
    if (!hub.takeConsentRequest()) {
      return;
    }
    MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
    startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
  }

  private void startConnect() {
    if (!Glasses.permitted(this)) {
      // The flag lets the permission callback resume connecting. Notification permission is asked
      // for at the same time, but only Bluetooth access decides whether to retry.
      pendingConnect = true;
      requestPermissions(
          new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS},
          REQUEST_PERMISSIONS);
      return;
    }
    // Nothing paired yet and the radio is on: pair the glasses first.
    List<BluetoothDevice> paired = Glasses.paired(this);
    // With Bluetooth off, or with glasses already bonded, pairing is skipped and the code goes on
    // toward sharing.
    if (paired.isEmpty() && Glasses.bluetoothOn(this)) {
      pairFromScratch();
      return;
    }
    // A single GO3 is unambiguous; everything else needs the user to have said which one is theirs.
    if (paired.size() > 1 && !contains(paired, settings.deviceAddress())) {
      choose(paired);
      return;
    }
    hub.share(this);
  }

  /** Lets the user pick one of several paired GO3s. */
  private void choose(List<BluetoothDevice> paired) {
    String[] names = new String[paired.size()];
    for (int index = 0; index < names.length; index++) {
      // Names are non-null because paired keeps only named devices, and the array order matches
      // the list, so picked indexes straight back into it.
      names[index] = paired.get(index).getName();
    }
    new AlertDialog.Builder(this)
        .setTitle("Which glasses?")
        .setItems(
            names,
            (dialog, picked) -> {
              // The address is saved before sharing so that Glasses.select, which reads it when
              // several glasses are bonded, finds the choice.
              settings.setDeviceAddress(paired.get(picked).getAddress());
              hub.share(this);
            })
        .show();
  }

  /**
   * A null address never matches, because equals is called on each device's address.
   */
  private static boolean contains(List<BluetoothDevice> paired, String address) {
    for (BluetoothDevice device : paired) {
      if (device.getAddress().equals(address)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] perms, int[] results) {
    // Results for other requests, or results arriving when no connect was waiting, are ignored.
    // The flag is cleared first so each result is handled once.
    if (request != REQUEST_PERMISSIONS || !pendingConnect) {
      return;
    }
    pendingConnect = false;
    // Rechecks the actual grant rather than reading results, since the user may have granted only
    // notifications.
    if (Glasses.permitted(this)) {
      startConnect();
    } else {
      Toast.makeText(this, "LensSpark needs Bluetooth access to reach your glasses.", Toast.LENGTH_LONG)
          .show();
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // Capture consent goes to the hub, with the data intent passed only on success. A discovery
    // result matters only when the chooser closed without OK before any device arrived, because a
    // picked device comes through the companion callback instead.
    if (request == REQUEST_CAPTURE) {
      // Anything but `RESULT_OK` is a refusal.
      hub.consentResult(this, result, result == RESULT_OK ? data : null);
    } else if (request == Companion.REQUEST_DISCOVERY && result != RESULT_OK && pairingDevice == null) {
      // The chooser was dismissed before a device was picked.
      endPairing(null);
    }
  }

  // MARK: First pairing

  /** First pairing: Companion Device Manager's chooser, then the system bonding dialog. */
  private void pairFromScratch() {
    // pairing disables the button in render and lets the discovery callback drop late replies;
    // pairingDevice stays null until a device is chosen.
    pairing = true;
    pairingDevice = null;
    // Arm the watchdog before anything that could stall: every branch's `endPairing` cancels it, so a
    // reply that never comes can at worst leave Connect disabled for a minute, not forever.
    handler.postDelayed(pairingTimeout, PAIRING_TIMEOUT_MS);
    // Render now so the button reads Pairing… and is disabled before the chooser appears.
    render();
    Companion.discover(
        this,
        device -> {
          // A late reply after the watchdog has fired must not resurrect a pairing the user has given
          // up on — it could otherwise pop a bonding dialog with no pairing in progress.
          if (!pairing) {
            return;
          }
          if (device == null) {
            endPairing(null); // cancelled: stay quiet
          } else {
            bond(device);
          }
        });
  }

  /**
   * Adopts the chosen device and finishes at once if it is already bonded. Otherwise it registers
   * for bond-state broadcasts before calling createBond, so no transition is missed.
   */
  private void bond(BluetoothDevice device) {
    pairingDevice = device;
    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
      paired(device);
      return;
    }
    bondReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            BluetoothDevice found =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
            // Bond broadcasts cover every device on the adapter, so broadcasts for other addresses
            // are ignored.
            if (found == null || !found.getAddress().equals(device.getAddress())) {
              return;
            }
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            int previous =
                intent.getIntExtra(
                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
            // Only a drop from BONDING to NONE counts as failure; other transitions, such as
            // entering BONDING, leave the watchdog running.
            if (state == BluetoothDevice.BOND_BONDED) {
              paired(device);
            } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
              endPairing("Pairing didn't finish. Tap Share screen to try again.");
            }
          }
        };
    registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), RECEIVER_EXPORTED);
    if (!device.createBond()) {
      endPairing("Android couldn't start pairing. Tap Share screen to try again.");
    }
  }

  /** Saves the newly paired glasses as the chosen ones and starts sharing. */
  private void paired(BluetoothDevice device) {
    // Saving the address before sharing means selection still finds this device if other matching
    // glasses are bonded later.
    settings.setDeviceAddress(device.getAddress());
    endPairing(null);
    hub.share(this);
  }

  /**
   * Ends the current pairing attempt, reporting {@code reportProblem} when it is not {@code null}.
   * Does nothing when no attempt is in flight.
   */
  private void endPairing(String reportProblem) {
    // The guard lets the watchdog, a late callback and onDestroy all call this safely, and it
    // keeps unregisterReceiver from running twice for one attempt.
    if (!pairing) {
      return;
    }
    pairing = false;
    pairingDevice = null;
    handler.removeCallbacks(pairingTimeout);
    if (bondReceiver != null) {
      unregisterReceiver(bondReceiver);
      bondReceiver = null;
    }
    if (reportProblem != null) {
      hub.reportProblem(reportProblem);
    }
    render();
  }

  /**
   * Rebuilds the whole screen from the hub each time, so it can be called repeatedly. The pairing
   * override applies only while the phase is still DISCONNECTED, so once a connection starts, the
   * session's own labels take over.
   */
  private void render() {
    SessionMachine.Phase phase = hub.phase();
    Controls controls = Controls.of(phase, hub.capturing());
    status.setText(Controls.status(phase, hub.glassesAsleep(), hub.reconnectAttempt()));
    boolean enabled = controls.enabled;
    share.setText(controls.label);
    // While a first pairing is in flight, the button waits for it.
    if (pairing && phase == SessionMachine.Phase.DISCONNECTED) {
      status.setText("Pairing with your glasses…");
      share.setText("Pairing…");
      enabled = false;
    }
    share.setEnabled(enabled);
    // A disabled button is also dimmed to 40% opacity.
    share.setAlpha(enabled ? 1.0f : 0.4f);

    // One failure line until the user dismisses it: what failed, and when.
    String lastProblem = hub.problem();
    problemRow.setVisibility(lastProblem == null ? View.GONE : View.VISIBLE);
    if (lastProblem != null) {
      // The time is shown as abbreviated month, day and 24-hour time, followed by a middle dot and
      // the message.
      problem.setText(
          DateFormat.format("MMM d, HH:mm", hub.problemAt()) + " · " + lastProblem);
    }
    renderLogo(phase, lastProblem != null);
    askConsentIfDue();
  }

  /**
   * Tints the header logo and sets its label for the phase: unfiltered when connected or sharing,
   * the progress colour while something is in flight, the failure colour after an unresolved
   * problem, and greyscale otherwise. The label says the same in words, since colour alone is not
   * something a screen reader can convey.
   */
  private void renderLogo(SessionMachine.Phase phase, boolean failed) {
    // 0 means no filter, -1 means greyscale; anything else is a tint colour.
    int tint;
    String label;
    boolean animate;
    switch (phase) {
      case SHARING:
        tint = 0;
        label = "● Sharing";
        animate = true;
        break;
      case CONNECTED:
        tint = 0;
        label = "Connected";
        animate = false;
        break;
      case CONNECTING:
        tint = getColor(R.color.progress);
        label = "Connecting";
        animate = true;
        break;
      case RECONNECTING:
        tint = getColor(R.color.progress);
        label = "Reconnecting";
        animate = true;
        break;
      case DISCONNECTING:
        tint = getColor(R.color.progress);
        label = "Disconnecting";
        animate = true;
        break;
      case CONSENT:
        // While consent is pending the logo still shows the connection.
        tint = 0;
        label = "Connected";
        animate = false;
        break;
      case DISCONNECTED:
      default:
        // Only the disconnected phase shows the failure colour; in other phases a problem appears
        // on the problem line alone.
        tint = failed ? getColor(R.color.failure) : -1;
        label = "Not connected";
        animate = false;
        break;
    }
    // The tint matrix reads only the source green channel. Green 255 yields the full tint colour,
    // green 128 about half of each tint channel, and source red and blue are ignored.
    if (tint == 0) {
      logo.clearColorFilter();
    } else if (tint == -1) {
      ColorMatrix grey = new ColorMatrix();
      grey.setSaturation(0f);
      logo.setColorFilter(new ColorMatrixColorFilter(grey));
    } else {
      // Each output channel is the tint scaled by the source's green channel; alpha is kept.
      logo.setColorFilter(
          new ColorMatrixColorFilter(
              new float[] {
                0, Color.red(tint) / 255f, 0, 0, 0,
                0, Color.green(tint) / 255f, 0, 0, 0,
                0, Color.blue(tint) / 255f, 0, 0, 0,
                0, 0, 0, 1, 0
              }));
    }
    logoLabel.setText(label);

    // `areAnimatorsEnabled` reflects the global animation scale, so this also honours "remove
    // animations". Sharing pulses slowly and shallowly; the transient states pulse faster and deeper.
    boolean gentle = phase == SessionMachine.Phase.SHARING;
    // Example: moving from CONNECTING to SHARING replaces the 0.5-to-1.0 pulse lasting 1.1 s with
    // the 0.7-to-1.0 pulse lasting 1.6 s.
    if (animate && pulse != null && pulseGentle != gentle) {
      // The state changed kind, so reusing the old animator would keep the old pulse.
      pulse.cancel();
      pulse = null;
    }
    // With animations turned off no pulse starts, so the logo takes the settled alpha below even
    // when animate is true. Because of REVERSE, one fade down and back takes twice the duration.
    if (animate && pulse == null && ValueAnimator.areAnimatorsEnabled()) {
      pulseGentle = gentle;
      pulse = ObjectAnimator.ofFloat(logo, View.ALPHA, gentle ? 0.7f : 0.5f, 1.0f);
      pulse.setDuration(gentle ? 1_600 : 1_100);
      pulse.setRepeatMode(ValueAnimator.REVERSE);
      pulse.setRepeatCount(ValueAnimator.INFINITE);
      pulse.start();
    } else if (!animate && pulse != null) {
      pulse.cancel();
      pulse = null;
    }
    if (pulse == null) {
      // Settle to a known opacity instead of freezing at whatever the last frame happened to be.
      logo.setAlpha(phase == SessionMachine.Phase.DISCONNECTED ? 0.45f : 1.0f);
    }
  }
}
