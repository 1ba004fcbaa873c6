package com.lanmedex.sdp.Singlton;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.lanmedex.sdp.util.PreferenceUtils;

import java.util.Locale;

/**
 * Keeps the chosen language ("en" or "fr") in the preferences and applies it to the resources,
 * so strings read afterwards follow the choice.
 */
public class LocaleHandler {
    private static final String TAG = "LOCALE_HANDLER";
    private static final String DEFAULT_LOCALE = "en";

    private static LocaleHandler mLocaleHandler;
    private Context mContext;

    private LocaleHandler() {
    }

    /** The instance works on the Context of the latest call, so updateLocale() applies to it. */
    public static LocaleHandler getInstance(Context context) {
        if (mLocaleHandler == null) {
            mLocaleHandler = new LocaleHandler();
        }
        mLocaleHandler.mContext = context;
        return mLocaleHandler;
    }

    public String getCurrentLocale() {
        return PreferenceUtils.getDefaultInstance(mContext).getString(PreferenceUtils.Key.LOCALE_STR, DEFAULT_LOCALE);
    }

    /** Stores the choice and applies it at once. */
    public void setCurrentLocale(String locale) {
        PreferenceUtils.getDefaultInstance(mContext).putString(PreferenceUtils.Key.LOCALE_STR, locale);
        updateLocale();
    }

    public void updateLocale() {
        updateLocale(mContext);
    }

    /** Applies the stored locale to the given Context's resources and to the application's. */
    public void updateLocale(Context context) {
        try {
            Locale locale = new Locale(getCurrentLocale());
            Log.d(TAG, "updateLocale: " + locale);
            applyLocale(context.getResources(), locale);
            if (context.getApplicationContext() != null) {
                applyLocale(context.getApplicationContext().getResources(), locale);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void applyLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
