package com.zalnevik.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Guarda y aplica la elección de modo oscuro de la app.
 */
public class TemaPreferencia {

    private static final String PREFS_NAME = "lavanderia_tema";
    private static final String KEY_MODO_OSCURO = "modo_oscuro";

    /** The saved choice; false while nothing has been saved. */
    public static boolean estaOscuroActivado(Context context) {
        return prefs(context).getBoolean(KEY_MODO_OSCURO, false);
    }

    /** Saves the choice and applies it at once. */
    public static void alternar(Context context, boolean activar) {
        prefs(context).edit().putBoolean(KEY_MODO_OSCURO, activar).apply();
        aplicar(activar);
    }

    /** Applies the saved choice; called at process start, before any activity is created. */
    public static void aplicarGuardada(Context context) {
        aplicar(estaOscuroActivado(context));
    }

    private static void aplicar(boolean oscuro) {
        AppCompatDelegate.setDefaultNightMode(oscuro
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
