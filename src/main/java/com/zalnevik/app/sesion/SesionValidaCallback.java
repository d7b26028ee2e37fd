package com.zalnevik.app.sesion;

/**
 * Callback para la verificación de si una sesión de cliente guardada sigue
 * siendo válida.
 */
public interface SesionValidaCallback {
    /** La sesión guardada es válida. */
    void onValida();
    /** La sesión guardada no es válida. */
    void onInvalida();
}
