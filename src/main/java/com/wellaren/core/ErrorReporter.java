/*
 * Sends an exception, with its message and stack trace, to the Android error log.
 */
package com.wellaren.core;

import android.util.Log;

public final class ErrorReporter {

    public static void log(Exception ex) {
        Log.e("WellaRen", String.valueOf(ex.getMessage()), ex);
    }
}
