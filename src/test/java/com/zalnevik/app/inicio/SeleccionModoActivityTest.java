/*
 * Exercises the mode-selection screen: its version footer, the contact dialog with its dial
 * action, and what the business button does with a stored staff session. Each test starts from a
 * reset scenario. The session tests sign an admin in first. They then change the company or the
 * membership in the backend, which invalidates the stored session in three different ways.
 */
package com.zalnevik.app.inicio;

import static com.zalnevik.app.Escenario.abrir;
import static com.zalnevik.app.Escenario.tocar;
import static com.zalnevik.app.Escenario.ultimoToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;
import com.zalnevik.app.negocio.LoginNegocioActivity;
import com.zalnevik.app.sesion.SesionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SeleccionModoActivityTest {

    @Before
    public void setUp() {
        Escenario.reiniciar();
    }

    /** the contact dialog shows address, phone and hours; "Llamar ahora" dials the business. */
    @Test
    public void contactoMuestraLosDatosYLlamarMarcaElNumero() {
        SeleccionModoActivity modo = abrir(SeleccionModoActivity.class);
        assertEquals("v1.2.0 (3)", Escenario.texto(modo, R.id.txtVersionAppFooter));

        tocar(modo, R.id.btnContactanos);
        AlertDialog dialogo = Escenario.dialogo();
        assertEquals("Contáctanos", shadowOf(dialogo).getTitle().toString());
        String mensaje = shadowOf(dialogo).getMessage().toString();
        // Only key fragments are checked; the full message is passed as the failure text.
        assertTrue(mensaje, mensaje.contains("Colonia Ejemplo") && mensaje.contains("📞 Tel. 9000-0000")
                && mensaje.contains("Lunes a Viernes"));

        // Accepting starts a dial intent, not a call, whose number has the dash removed.
        Escenario.aceptar(dialogo);
        Intent marcar = shadowOf(modo).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, marcar.getAction());
        assertEquals("tel:90000000", marcar.getData().toString());
    }

    /** a stored staff session of a valid company goes straight to the business menu. */
    @Test
    public void sesionValidaEntraAlMenu() {
        Escenario.adminConSesion();
        SeleccionModoActivity modo = abrir(SeleccionModoActivity.class);
        // A valid session goes to the main menu, which greets the stored user name.
        MainActivity menu = Escenario.tocarYAbrir(modo, R.id.btnModoNegocioIcono, MainActivity.class);
        assertEquals("Hola, Ana Pérez", Escenario.texto(menu, R.id.txtSaludoNegocio));
    }

    /** an invalid stored session gives the message of its reason, clears the name and opens the login. */
    @Test
    public void sesionInvalidaDaSuMotivoYLlevaAlLogin() {
        String uid = Escenario.adminConSesion();
        // The screen is opened once and reused; each case changes the backend before tapping
        // again.
        SeleccionModoActivity modo = abrir(SeleccionModoActivity.class);

        // A date argument one day in the past gives the expired-licence message.
        Escenario.empresa(Escenario.EMPRESA, "Lavandería Centro", true, System.currentTimeMillis() - Escenario.DIA);
        assertEquals("La licencia de tu empresa venció. Contacta al administrador para renovarla.",
                motivoAlEntrar(modo));

        // False with a date one day ahead gives the deactivated message instead.
        Escenario.empresa(Escenario.EMPRESA, "Lavandería Centro", false, System.currentTimeMillis() + Escenario.DIA);
        assertEquals("El acceso de tu empresa fue desactivado. Contacta al administrador.", motivoAlEntrar(modo));

        // With the company restored, committing null at the user's membership path makes the
        // session invalid on this device.
        Escenario.empresaVigente();
        Backend.commit(Collections.singletonMap("empresas/" + Escenario.EMPRESA + "/usuarios_negocio/" + uid, null));
        assertEquals("Tu sesión de negocio ya no es válida en este dispositivo. Inicia sesión de nuevo.",
                motivoAlEntrar(modo));
    }

    /**
     * Stores a user name before each tap so its clearing can be seen; the tap must lead to the
     * login screen, and the toast text is returned for comparison.
     */
    private static String motivoAlEntrar(SeleccionModoActivity modo) {
        SesionManager sesion = new SesionManager(RuntimeEnvironment.getApplication());
        sesion.guardarNombreUsuario("Ana Pérez");
        tocar(modo, R.id.btnModoNegocioIcono);
        Intent siguiente = shadowOf(modo).getNextStartedActivity();
        assertEquals(LoginNegocioActivity.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("", sesion.obtenerNombreUsuarioSesion());
        return ultimoToast();
    }
}
