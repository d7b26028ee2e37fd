package com.zalnevik.app;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.zalnevik.app.firebase.EmpresaActual;
import com.zalnevik.app.notificaciones.NotificationHelper;
import com.zalnevik.app.util.TemaPreferencia;

/**
 * Arranque del proceso: crea la app de Firebase por defecto (que los repositorios usan desde
 * sus inicializadores de campo), el canal de notificaciones, restaura la lavandería elegida por
 * la clienta y aplica el tema guardado.
 */
public class LavanderiaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        NotificationHelper.crearCanal(this);
        EmpresaActual.cargarEmpresaClienteDesdePreferencias(this);
        TemaPreferencia.aplicarGuardada(this);
    }
}
