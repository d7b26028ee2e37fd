package com.zalnevik.app.inicio;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;
import com.zalnevik.app.cliente.AccesoClienteActivity;
import com.zalnevik.app.cliente.MisLavadosActivity;
import com.zalnevik.app.cliente.SeleccionEmpresaClienteActivity;
import com.zalnevik.app.firebase.ClienteRepository;
import com.zalnevik.app.firebase.EmpresaActual;
import com.zalnevik.app.firebase.UsuarioRepository;
import com.zalnevik.app.sesion.SesionManager;
import com.zalnevik.app.sesion.SesionValidaCallback;

/**
 * Pantalla de inicio global (tras el splash).
 *
 * <p>Dos modos: NEGOCIO y CLIENTE. Cada uno entra directo si ya tiene sesion
 * persistida y la valida server-side; si no, va a su pantalla de login/acceso.</p>
 */
public class SeleccionModoActivity extends AppCompatActivity {

    /** Datos de contacto del negocio. */
    private static final String TELEFONO_NEGOCIO = "90000000";
    /**
     * The dialog writes the phone number as its own literal, separate from TELEFONO_NEGOCIO, so a
     * change must be made in both places.
     */
    private static final String DIRECCION_NEGOCIO =
            "Colonia Ejemplo, calle principal\nCiudad Ejemplo";
    private static final String HORARIO_NEGOCIO =
            "Lunes a Viernes: 8:00 a. m. – 5:00 p. m.\nSábados: 8:00 a. m. – 12:00 p. m.";

    // Servicios de sesion
    private SesionManager sesionManager;
    private UsuarioRepository usuarioRepo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleccion_modo);

        sesionManager = new SesionManager(this);
        usuarioRepo = new UsuarioRepository();

        Button btnModoNegocioIcono = findViewById(R.id.btnModoNegocioIcono);
        Button btnIniciarSesion = findViewById(R.id.btnIniciarSesion);
        Button btnContactanos = findViewById(R.id.btnContactanos);

        // Modo negocio: icono destacado.
        btnModoNegocioIcono.setOnClickListener(v -> irAModoNegocio());

        // Modo cliente: iniciar sesion.
        btnIniciarSesion.setOnClickListener(v -> irAModoCliente());

        // Footer: contacto
        btnContactanos.setOnClickListener(v -> mostrarContacto());

        mostrarVersionInstalada();
    }

    /**
     * Muestra la etiqueta de versión leyéndola del {@link android.content.pm.PackageManager},
     * sin tocar código ni el layout.
     */
    private void mostrarVersionInstalada() {
        android.widget.TextView txtVersion = findViewById(R.id.txtVersionAppFooter);
        try {
            android.content.pm.PackageInfo info =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            // The label looks like "v1.2 (5)": versionName first, then versionCode in parentheses.
            txtVersion.setText("v" + info.versionName + " (" + info.versionCode + ")");
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // On failure the label is blanked and the screen still works.
            txtVersion.setText(""); // no debería pasar, la app se leyó a si misma
        }
    }

    /**
     * Muestra dirección, teléfono y horario del negocio, con opción de llamar.
     */
    private void mostrarContacto() {
        new AlertDialog.Builder(this)
                .setTitle("Contáctanos")
                .setMessage("📍 " + DIRECCION_NEGOCIO
                        + "\n\n📞 Tel. 9000-0000\n\n🕒 Horario de servicio:\n" + HORARIO_NEGOCIO)
                .setPositiveButton("Llamar ahora", (d, w) ->
                        startActivity(new Intent(Intent.ACTION_DIAL,
                                android.net.Uri.parse("tel:" + TELEFONO_NEGOCIO))))
                .setNegativeButton("Cerrar", null)
                .show();
    }

    /* ---------- Modo NEGOCIO ---------- */

    private void irAModoNegocio() {
        // Without a local Auth session there is nothing to verify on the server, so this goes
        // straight to login.
        if (!usuarioRepo.haySesionActiva()) {
            // Sin sesion de Auth → a login
            startActivity(new Intent(this, com.zalnevik.app.negocio.LoginNegocioActivity.class));
            return;
        }
        // Hay una sesion persistida: la validamos server-side antes de entrar al
        // dashboard. Si no es valida, se cierra y se vuelve al login.
        usuarioRepo.verificarSesionDeNegocio(new UsuarioRepository.VerificacionEmpresaCallback() {
            @Override public void onValida() {
                startActivity(new Intent(SeleccionModoActivity.this, MainActivity.class));
            }
            @Override public void onInvalida(String motivo) {
                // The local session is closed first so the next tap goes straight to login instead
                // of verifying again.
                sesionManager.cerrarSesionNegocio();
                String msg;
                // Only "empresa_vencida" and "empresa_desactivada" get specific messages. Any
                // other reason, including null, gets the generic one.
                if ("empresa_vencida".equals(motivo)) {
                    msg = "La licencia de tu empresa venció. Contacta al administrador para renovarla.";
                } else if ("empresa_desactivada".equals(motivo)) {
                    msg = "El acceso de tu empresa fue desactivado. Contacta al administrador.";
                } else {
                    msg = "Tu sesión de negocio ya no es válida en este dispositivo. Inicia sesión de nuevo.";
                }
                Toast.makeText(SeleccionModoActivity.this, msg, Toast.LENGTH_LONG).show();
                startActivity(new Intent(SeleccionModoActivity.this,
                        com.zalnevik.app.negocio.LoginNegocioActivity.class));
            }
        });
    }

    /* ---------- Modo CLIENTE: directo ---------- */

    private void irAModoCliente() {
        // Without a client session, the route depends on whether a company was already chosen
        // earlier.
        if (!sesionManager.haySesionCliente()) {
            // Si el cliente ya eligió empresa antes, entra directo al acceso de esa
            // empresa; si no, va a elegir empresa.
            if (EmpresaActual.haySeleccionEmpresaCliente()) {
                startActivity(new Intent(this, AccesoClienteActivity.class));
            } else {
                startActivity(new Intent(this, SeleccionEmpresaClienteActivity.class));
            }
            return;
        }
        // The stored client id is checked on the server before entering MisLavados.
        String idGuardado = sesionManager.obtenerClienteIdSesion();
        ClienteRepository clienteRepo = new ClienteRepository();
        clienteRepo.verificarSesionDeCliente(idGuardado, new SesionValidaCallback() {
            @Override public void onValida() {
                startActivity(new Intent(SeleccionModoActivity.this, MisLavadosActivity.class));
            }
            @Override public void onInvalida() {
                // The client session is cleared before going to the access screen, so an invalid
                // id is not checked again.
                sesionManager.cerrarSesionCliente();
                Toast.makeText(SeleccionModoActivity.this,
                        "Tu sesión ya no es válida en este dispositivo. Inicia sesión de nuevo.",
                        Toast.LENGTH_LONG).show();
                startActivity(new Intent(SeleccionModoActivity.this, AccesoClienteActivity.class));
            }
        });
    }
}
