/*
 * Keeps the user's choices in the app's shared preferences: the address of the chosen glasses,
 * the image quality and whether frames carry the stats strip. Each setter saves at once.
 */
package com.telmevo.lensspark;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmevo.lensspark.image.Quality;

/** Saved preferences. */
public final class Settings {
  private final SharedPreferences preferences;

  public Settings(Context context) {
    preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  /** The chosen glasses' Bluetooth address, or {@code null} before any choice. */
  public String deviceAddress() {
    return preferences.getString("deviceAddress", null);
  }

  public void setDeviceAddress(String address) {
    preferences.edit().putString("deviceAddress", address).apply();
  }

  /** The saved quality; Quality.parse turns a missing one into TEXT. */
  public Quality quality() {
    return Quality.parse(preferences.getString("quality", null));
  }

  public void setQuality(Quality quality) {
    preferences.edit().putString("quality", quality.name()).apply();
  }

  /** Whether shared frames carry the stats strip; off until the user turns it on. */
  public boolean statusBar() {
    return preferences.getBoolean("statusBar", false);
  }

  public void setStatusBar(boolean on) {
    preferences.edit().putBoolean("statusBar", on).apply();
  }
}
