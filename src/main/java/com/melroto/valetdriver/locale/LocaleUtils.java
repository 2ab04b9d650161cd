package com.melroto.valetdriver.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.melroto.valetdriver.Common;

import java.util.Locale;

/**
 * Applies the language chosen for the app to the screen that calls it.
 */
public class LocaleUtils {

    /**
     * Sets the default locale and the context's resource configuration to the "userlang" setting
     * (the device language when none is saved), so later getString calls use that language.
     */
    @SuppressWarnings("deprecation")
    public static void initialize(Context context) {
        Locale locale = Common.getConfigLanguageLocale(context);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
