/*
 * Decides whether access bytes may be sent in a login: they must be present, non-empty and not
 * wiped, since every holder zeroes its copy once done with it.
 */
package com.telmevo.lensspark.protocol;

public final class AccessIdentifier {
    private AccessIdentifier() { }

    /** False for null, empty, or all-zero (wiped) access bytes. */
    public static boolean valid(byte[] access) {
        if (access == null) return false;
        for (byte b : access) if (b != 0) return true;
        return false;
    }
}
