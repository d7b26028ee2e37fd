/*
 * Keeps the last status string seen for each work order in a private SharedPreferences file opened
 * on the application context, under keys "ot_" plus the order id; reading an id never saved
 * returns null.
 */
package com.zalnevik.app.notificaciones;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Almacena en SharedPreferences el último estado visto de cada orden de trabajo.
 */
public class EstadoCache {

    private static final String PREFS_NAME = "lavanderia_estado_cache";
    private final SharedPreferences prefs;

    public EstadoCache(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String obtenerUltimoEstadoVisto(String otId) {
        return prefs.getString("ot_" + otId, null);
    }

    public void guardarEstadoVisto(String otId, String estado) {
        // apply() writes to disk asynchronously. The key prefix must match the one in
        // obtenerUltimoEstadoVisto.
        prefs.edit().putString("ot_" + otId, estado).apply();
    }
}
