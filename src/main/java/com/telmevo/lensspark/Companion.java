/*
 * Asks the system companion-device chooser to associate nearby glasses and turns the outcome into
 * a single Found callback. discover builds a name-prefix filter and calls associate. The callback
 * then either starts the chooser from the activity or reports a device or null. The activity's own
 * result for REQUEST_DISCOVERY arrives separately through onActivityResult, so a dismissed chooser
 * is seen only there. device maps the association's MAC address to a remote device on the local
 * adapter.
 */
package com.telmevo.lensspark;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.IntentSender;
import android.net.MacAddress;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Pairing through Android's {@link CompanionDeviceManager}: the system chooser lists nearby
 * glasses and the user picks one before the app may bond with it.
 */
final class Companion {
  /** Pairing result used to bond the selected device. */
  interface Found {
    /** {@code device} is the chosen GO3, or {@code null} when discovery failed. */
    void run(BluetoothDevice device);
  }

  /** Request code for the chooser intent relayed from {@link MainActivity#onActivityResult}. */
  static final int REQUEST_DISCOVERY = 19_540;

  private Companion() {}

  /**
   * Runs the chooser from the given activity, since {@link Activity#startIntentSenderForResult}
   * needs one. {@code found} gets the chosen device, or {@code null} on failure.
   */
  static void discover(Activity activity, Found found) {
    // Without the system service there is no chooser, so the caller hears null at once and no
    // callback is registered.
    CompanionDeviceManager manager = activity.getSystemService(CompanionDeviceManager.class);
    if (manager == null) {
      found.run(null);
      return;
    }
    // The chooser lists only Bluetooth devices whose name starts with `INMO GO3`.
    BluetoothDeviceFilter filter =
        new BluetoothDeviceFilter.Builder()
            .setNamePattern(Pattern.compile(Pattern.quote(Glasses.NAME_PREFIX) + ".*"))
            .build();
    // setSingleDevice(false) lets the chooser list every matching device rather than a single one.
    AssociationRequest request =
        new AssociationRequest.Builder().addDeviceFilter(filter).setSingleDevice(false).build();
    // Callbacks run on the activity's main executor, so Found always runs on the UI thread.
    manager.associate(
        request,
        activity.getMainExecutor(),
        new CompanionDeviceManager.Callback() {
          @Override
          public void onAssociationCreated(AssociationInfo association) {
            found.run(device(activity, association));
          }

          @Override
          public void onFailure(CharSequence error) {
            found.run(null);
          }

          @Override
          public void onAssociationPending(IntentSender chooser) {
            try {
              // The chooser has to be started for a result from an activity; if the intent cannot
              // be sent, discovery ends with null.
              activity.startIntentSenderForResult(chooser, REQUEST_DISCOVERY, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException ignored) {
              found.run(null);
            }
          }
        });
  }

  /**
   * Returns null when the association carries no MAC address or the device has no adapter. The
   * address is upper-cased with the root locale because getRemoteDevice accepts only upper-case
   * hex addresses.
   */
  private static BluetoothDevice device(Context context, AssociationInfo association) {
    MacAddress address = association.getDeviceMacAddress();
    if (address == null) {
      return null;
    }
    BluetoothAdapter adapter = Glasses.adapter(context);
    return adapter == null
        ? null
        : adapter.getRemoteDevice(address.toString().toUpperCase(Locale.ROOT));
  }
}
