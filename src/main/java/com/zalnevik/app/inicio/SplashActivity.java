package com.zalnevik.app.inicio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;
import com.zalnevik.app.cliente.MisLavadosActivity;
import com.zalnevik.app.firebase.UsuarioRepository;
import com.zalnevik.app.sesion.SesionManager;

/**
 * Pantalla inicial (splash).
 *
 * Tras cumplir el tiempo, redirige segun la sesion guardada; esta clase solo
 * espera y navega.
 */
public class SplashActivity extends AppCompatActivity {

    /** Tiempo en pantalla del splash antes de navegar. */
    private static final long DURACION_SPLASH_MS = 1600L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // This posts to the main looper, so decidirAdondeIr runs on the UI thread after the delay.
        new Handler(Looper.getMainLooper()).postDelayed(this::decidirAdondeIr,
                DURACION_SPLASH_MS);
    }

    /**
     * Si hay una sesion de negocio activa (Auth) abre el dashboard; si hay sesion
     * de cliente, sus lavados; si no, la pantalla de seleccion de modo.
     */
    private void decidirAdondeIr() {
        // If the user left during the delay, or this instance was destroyed and recreated, as on a
        // rotation, navigation is skipped so no screen opens after the exit or twice.
        if (isFinishing() || isDestroyed()) return;
        SesionManager sesionManager = new SesionManager(this);
        // A business session takes priority over a client session. Neither is checked on the
        // server here.
        Intent siguiente = new UsuarioRepository().haySesionActiva()
                ? new Intent(this, MainActivity.class)
                : (sesionManager.haySesionCliente()
                ? new Intent(this, MisLavadosActivity.class)
                : new Intent(this, SeleccionModoActivity.class));
        startActivity(siguiente);
        // Finishing keeps Back from returning to the splash.
        finish();
    }
}
