package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the trial library that GameMidlet calls; it is not the library itself.
 * It always answers that the trial has expired (unpaid). Only a test's own call, which sets
 * {@code expired} through reflection, changes that answer.
 */
public final class TrialOnLaunches {

    /** The answer of expirationOnLaunches; nothing in the game, the build or the start sets it. */
    private static boolean expired = true;

    /** @return true when the trial has expired */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        return expired;
    }

    /** Records that the check passed; the stand-in keeps no launch count, so there is nothing to record. */
    public static void setIsCheckedExpiration() {
    }
}
