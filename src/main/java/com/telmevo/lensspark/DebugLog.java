/*
 * Debug logging stub: d accepts a tag and a message and discards both.
 */
package com.telmevo.lensspark;

/** Debug logging; does nothing in this build. */
public final class DebugLog {
  private DebugLog() {}

  public static void d(String tag, String message) {}
}
