/*
 * Holds, in static fields, two separate company selections used to scope Firestore paths under
 * empresas/{id}: the staff company and role, taken from the signed-in user's ID-token claims, and
 * the company a client account picked, which is also persisted in SharedPreferences.
 * resolverEmpresaActual or aplicarEmpresaActual must run before coleccionEmpresa, and
 * establecerEmpresaClienteSeleccionada or cargarEmpresaClienteDesdePreferencias must run before
 * coleccionEmpresaCliente; otherwise those builders throw IllegalStateException. The staff
 * selection lives only in memory and is gone when the process ends.
 */
package com.zalnevik.app.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Map;

/** Resuelve y guarda la empresa activa de la sesion. */
public class EmpresaActual {

    /**
     * Staff company id; null until resolved, and again after no signed-in user, a token failure or
     * limpiarEmpresaActual.
     */
    private static String empresaIdActual;
    private static String rolEmpresaActual;
    /**
     * Client-side selection, independent of the staff fields and restored from preferences.
     */
    private static String empresaIdClienteActual;
    private static String empresaNombreClienteActual;
    private static final String EMPRESA_ID_CLIENTE_HISTORICO = "lavanderia0611";
    private static final String EMPRESA_NOMBRE_CLIENTE_HISTORICO = "Lavandería 0611";

    private EmpresaActual() { }

    private static final String PREFS_NAME_SESION = "lavanderia_sesion";
    private static final String KEY_CLIENTE_ID_LEGACY = "cliente_id";
    private static final String KEY_EMPRESA_CLIENTE_ID = "cliente_empresa_id";
    private static final String KEY_EMPRESA_CLIENTE_NOMBRE = "cliente_empresa_nombre";

    /** Identifica la empresa del staff autenticado mediante los claims del token. */
    public interface EmpresaResueltaCallback { void onResuelto(String empresaId); }

    /**
     * Calls back once: with the empresaId claim, or with null when nobody is signed in, the token
     * fetch fails or the claim is absent.
     */
    public static void resolverEmpresaActual(EmpresaResueltaCallback callback) {
        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fUser == null) {
            empresaIdActual = null;
            rolEmpresaActual = null;
            callback.onResuelto(null);
            return;
        }

        // true fuerza refrescar el token para leer los claims actuales.
        fUser.getIdToken(true)
                .addOnSuccessListener(result -> {
                    Map<String, Object> claims = result.getClaims();
                    Object empresaId = claims.get("empresaId");
                    Object rolEmpresa = claims.get("rolEmpresa");
                    // Claims are converted with toString, so a non-string claim still becomes an
                    // id; a missing one leaves null, and later coleccionEmpresa calls throw.
                    empresaIdActual = empresaId != null ? empresaId.toString() : null;
                    rolEmpresaActual = rolEmpresa != null ? rolEmpresa.toString() : null;
                    callback.onResuelto(empresaIdActual);
                })
                .addOnFailureListener(e -> {
                    // Clearing on failure keeps a previous session's company from staying active.
                    empresaIdActual = null;
                    rolEmpresaActual = null;
                    callback.onResuelto(null);
                });
    }

    /**
     * Clears only the staff selection; the client selection and its stored preferences stay.
     */
    public static void limpiarEmpresaActual() {
        empresaIdActual = null;
        rolEmpresaActual = null;
    }

    /** Fija la empresa y el rol activos sin consultar el token. */
    public static void aplicarEmpresaActual(String empresaId, String rolEmpresa) {
        empresaIdActual = empresaId;
        rolEmpresaActual = rolEmpresa;
    }

    public static String obtenerEmpresaIdActual() { return empresaIdActual; }
    public static String obtenerRolEmpresaActual() { return rolEmpresaActual; }

    /** Devuelve una coleccion aislada dentro de la empresa activa. */
    public static CollectionReference coleccionEmpresa(String nombreColeccion) {
        if (empresaIdActual == null) {
            throw new IllegalStateException(
                    "Todavia no se resolvio la empresa de esta sesion (EmpresaActual.resolverEmpresaActual).");
        }
        return FirebaseFirestore.getInstance()
                .collection("empresas")
                .document(empresaIdActual)
                .collection(nombreColeccion);
    }

    /**
     * Restaura la empresa elegida por una clienta despues de cerrar la app.
     * También migra sesiones anteriores que solo guardaban cliente_id.
     */
    public static void cargarEmpresaClienteDesdePreferencias(Context context) {
        // Reads the same preferences file that establecerEmpresaClienteSeleccionada writes.
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME_SESION, Context.MODE_PRIVATE);
        String empresaId = prefs.getString(KEY_EMPRESA_CLIENTE_ID, null);
        if (empresaId != null) {
            empresaIdClienteActual = empresaId;
            // A stored id without a name falls back to showing the id.
            empresaNombreClienteActual = prefs.getString(KEY_EMPRESA_CLIENTE_NOMBRE, empresaId);
            return;
        }

        // Older sessions stored only cliente_id; any such value maps to the fixed historic
        // company, which is then saved under the new keys so the next load takes the branch above.
        // With neither key present nothing changes and the selection stays null.
        Object legacy = prefs.getString(KEY_CLIENTE_ID_LEGACY, null);
        if (legacy != null) {
            establecerEmpresaClienteSeleccionada(
                    context,
                    EMPRESA_ID_CLIENTE_HISTORICO,
                    EMPRESA_NOMBRE_CLIENTE_HISTORICO);
        }
    }

    public static void establecerEmpresaClienteSeleccionada(Context context,
                                                            String empresaId,
                                                            String nombreVisible) {
        // Memory is updated first so the selection is usable at once, while apply() writes to disk
        // asynchronously.
        empresaIdClienteActual = empresaId;
        empresaNombreClienteActual = nombreVisible != null ? nombreVisible : empresaId;
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME_SESION, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_EMPRESA_CLIENTE_ID, empresaIdClienteActual)
                .putString(KEY_EMPRESA_CLIENTE_NOMBRE, empresaNombreClienteActual)
                .apply();
    }

    public static boolean haySeleccionEmpresaCliente() {
        return empresaIdClienteActual != null;
    }

    public static String obtenerEmpresaNombreClienteActual() {
        // Fallback display text used while no client company is selected.
        return empresaNombreClienteActual != null ? empresaNombreClienteActual : "tu lavandería";
    }

    /** Coleccion de una lavanderia elegida por una cuenta de cliente. */
    public static CollectionReference coleccionEmpresaCliente(String nombreColeccion) {
        if (empresaIdClienteActual == null) {
            throw new IllegalStateException(
                    "Todavia no se eligio la lavanderia de este cliente " +
                    "(EmpresaActual.establecerEmpresaClienteSeleccionada).");
        }
        // Builds the same empresas/{id}/{collection} shape as coleccionEmpresa, but from the
        // client selection.
        return FirebaseFirestore.getInstance()
                .collection("empresas")
                .document(empresaIdClienteActual)
                .collection(nombreColeccion);
    }
}
