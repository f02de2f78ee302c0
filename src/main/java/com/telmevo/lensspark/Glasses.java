/*
 * Answers the Bluetooth questions the screen and the connector ask about the glasses: whether
 * access is granted, whether the radio is on, which bonded devices match the name prefix, and
 * which one to use. select runs its checks in a fixed order: permission, adapter on, at least one
 * match, then either a single match or the saved address. Each failed check becomes a
 * Connector.Failure whose text is meant for the user. paired builds a fresh list on every call and
 * returns an empty one when any precondition fails.
 */
package com.telmevo.lensspark;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.telmevo.lensspark.link.Connector;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for finding the paired INMO GO3 glasses over Bluetooth. Enrollment uses Android's
 * Companion Device Manager (see {@link Companion}), so the user explicitly chooses the glasses.
 */
public final class Glasses {
  /** Bluetooth name prefix of the glasses. */
  static final String NAME_PREFIX = "INMO GO3";

  private Glasses() {}

  /** Bluetooth runtime access this app needs to use paired glasses. */
  public static boolean permitted(Context context) {
    // Only BLUETOOTH_CONNECT is checked; paired and select both need it before they read bonded
    // devices.
    return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** The device Bluetooth adapter, or {@code null} when the device has none. */
  static BluetoothAdapter adapter(Context context) {
    BluetoothManager manager = context.getSystemService(BluetoothManager.class);
    return manager == null ? null : manager.getAdapter();
  }

  public static boolean bluetoothOn(Context context) {
    BluetoothAdapter adapter = adapter(context);
    return adapter != null && adapter.isEnabled();
  }

  /**
   * Bonded devices whose name starts with {@link #NAME_PREFIX}; empty without permission or with
   * Bluetooth off.
   */
  public static List<BluetoothDevice> paired(Context context) {
    List<BluetoothDevice> devices = new ArrayList<>();
    BluetoothAdapter adapter = adapter(context);
    // Permission is checked before getBondedDevices, which requires it. An empty result therefore
    // means either that nothing matched or that a precondition failed, and callers cannot tell
    // which.
    if (!permitted(context) || adapter == null || !adapter.isEnabled()) {
      return devices;
    }
    for (BluetoothDevice device : adapter.getBondedDevices()) {
      String name = device.getName();
      // Devices with a null name are skipped, as are any that are not fully bonded.
      if (name != null && name.startsWith(NAME_PREFIX) && device.getBondState() == BluetoothDevice.BOND_BONDED) {
        devices.add(device);
      }
    }
    return devices;
  }

  /**
   * Chooses the bonded GO3. Exactly one is unambiguous; with several, the saved selection wins;
   * absent that, the user is asked to choose.
   */
  public static BluetoothDevice select(Context context, Settings settings) throws Connector.Failure {
    if (!permitted(context)) {
      throw new Connector.Failure("Allow Bluetooth access for LensSpark, then tap Connect.");
    }
    BluetoothAdapter adapter = adapter(context);
    if (adapter == null || !adapter.isEnabled()) {
      throw new Connector.Failure("Turn on Bluetooth, then tap Connect.");
    }
    List<BluetoothDevice> devices = paired(context);
    if (devices.isEmpty()) {
      throw new Connector.Failure(
          "No paired GO3 found. Tap Share screen to find and pair your glasses.");
    }
    if (devices.size() == 1) {
      return devices.get(0);
    }
    // With two or more matches, only an exact match on the saved address is accepted. A null or
    // stale saved address matches nothing and falls through to the failure below.
    String address = settings.deviceAddress();
    for (BluetoothDevice device : devices) {
      if (device.getAddress().equals(address)) {
        return device;
      }
    }
    throw new Connector.Failure(
        "More than one GO3 is paired. Tap Share screen to choose one.");
  }
}
