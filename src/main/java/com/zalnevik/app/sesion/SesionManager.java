package com.zalnevik.app.sesion;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gestiona toda la información de sesión usando SharedPreferences:
 *
 *   "lavanderia_sesion" → sesión de cliente o de negocio (separadas por claves)
 *
 * SESIÓN DE CLIENTE (claves: cliente_id, cliente_nombre).
 *
 * SESIÓN DE NEGOCIO (clave: usuario_nombre):
 *   Solo guarda el nombre visible del usuario del negocio que inició sesión.
 */
public class SesionManager {

    private static final String PREFS_NAME        = "lavanderia_sesion";
    private static final String KEY_CLIENTE_ID     = "cliente_id";
    private static final String KEY_CLIENTE_NOMBRE = "cliente_nombre";
    private static final String KEY_USUARIO_NOMBRE = "usuario_nombre";

    private final SharedPreferences prefs;

    public SesionManager(Context context) {
        // The application context keeps this manager from holding on to an Activity.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ── Sesión de Cliente ────────────────────────────────────────────────────

    /** Guarda el ID y nombre del cliente. */
    public void guardarSesionCliente(String clienteId, String clienteNombre) {
        // Both keys go in one editor, so the id and name are applied together. apply() writes to
        // disk asynchronously.
        prefs.edit()
                .putString(KEY_CLIENTE_ID,     clienteId)
                .putString(KEY_CLIENTE_NOMBRE, clienteNombre)
                .apply();
    }

    /** Devuelve el ID del cliente guardado, o null si no hay sesión activa. */
    public String obtenerClienteIdSesion() {
        try {
            return prefs.getString(KEY_CLIENTE_ID, null);
        } catch (ClassCastException e) {
            prefs.edit().remove(KEY_CLIENTE_ID).apply();
            return null;
        }
    }

    /** Devuelve el nombre del cliente guardado en sesión, o cadena vacía. */
    public String obtenerClienteNombreSesion() {
        return prefs.getString(KEY_CLIENTE_NOMBRE, "");
    }

    /** Devuelve true si hay una sesión de cliente activa en caché. */
    public boolean haySesionCliente() {
        // A session exists whenever the id is present, even if the stored name is empty.
        return obtenerClienteIdSesion() != null;
    }

    /** Elimina todos los datos de sesión de cliente (cerrar sesión explícito). */
    public void cerrarSesionCliente() {
        prefs.edit()
                .remove(KEY_CLIENTE_ID)
                .remove(KEY_CLIENTE_NOMBRE)
                .apply();
    }

    // ── Sesión de Negocio ────────────────────────────────────────────────────

    /** Guarda el nombre del usuario del negocio. */
    public void guardarNombreUsuario(String nombreUsuario) {
        prefs.edit().putString(KEY_USUARIO_NOMBRE, nombreUsuario).apply();
    }

    /** Devuelve el nombre del usuario del negocio, o cadena vacía si no hay nombre guardado. */
    public String obtenerNombreUsuarioSesion() {
        return prefs.getString(KEY_USUARIO_NOMBRE, "");
    }

    /**
     * Limpia solo el nombre guardado en este dispositivo.
     */
    public void cerrarSesionNegocio() {
        // Only the user's name is removed. The client keys in the same file are kept.
        prefs.edit().remove(KEY_USUARIO_NOMBRE).apply();
    }
}
