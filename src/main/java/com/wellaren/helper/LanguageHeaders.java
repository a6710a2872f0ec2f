package com.wellaren.helper;

import android.content.Context;

import java.util.Locale;

public final class LanguageHeaders {

    /** The Accept-Language value for the device's locale, e.g. "en-US,en;q=0.9". */
    public static String getAcceptLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.toLanguageTag() + "," + locale.getLanguage() + ";q=0.9";
    }
}
