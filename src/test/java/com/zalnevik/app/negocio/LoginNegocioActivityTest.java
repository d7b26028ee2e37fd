/*
 * Robolectric tests for the business sign-in screen. Each test builds a scenario with a current
 * company and one non-admin member, drives the screen by typing into its fields and tapping, and
 * then checks toasts, progress and button state, the next started activity and the FirebaseAuth
 * session. The last test keeps one login screen open across three company states and runs the same
 * steps for each through rechazo.
 */
package com.zalnevik.app.negocio;

import static com.zalnevik.app.Escenario.abrir;
import static com.zalnevik.app.Escenario.escribir;
import static com.zalnevik.app.Escenario.tocar;
import static com.zalnevik.app.Escenario.ultimoToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.EmpresaActual;
import com.zalnevik.app.inicio.SeleccionModoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoginNegocioActivityTest {

    /**
     * Every test starts from Escenario.reiniciar, then seeds a company and a non-admin member
     * whose credentials the tests type in.
     */
    @Before
    public void setUp() {
        Escenario.reiniciar();
        Escenario.empresaVigente();
        Escenario.miembro("luis", "clave12", "Luis Gómez", false);
    }

    /** from the mode screen, a member of an active company signs in and is greeted by name. */
    @Test
    public void miembroEntraAlMenuConSuNombre() {
        SeleccionModoActivity modo = abrir(SeleccionModoActivity.class);
        LoginNegocioActivity login = Escenario.tocarYAbrir(modo, R.id.btnModoNegocioIcono, LoginNegocioActivity.class);
        // Spaces around the user name, a capital letter in it, and a trailing space on the
        // password still reach the menu, so both fields are normalized before the credential
        // check.
        escribir(login, R.id.etUsuario, " Luis ");
        escribir(login, R.id.etContrasena, "clave12 ");

        MainActivity menu = Escenario.tocarYAbrir(login, R.id.btnIngresar, MainActivity.class);
        // The login screen finishes itself when the menu opens, and the company id becomes the
        // current one.
        assertTrue(login.isFinishing());
        assertEquals("Hola, Luis Gómez", Escenario.texto(menu, R.id.txtSaludoNegocio));
        assertEquals(Escenario.EMPRESA, EmpresaActual.obtenerEmpresaIdActual());
    }

    @Test
    public void camposVaciosYContrasenaIncorrectaNoEntran() {
        LoginNegocioActivity login = abrir(LoginNegocioActivity.class);
        escribir(login, R.id.etUsuario, "luis");
        // A password of only spaces counts as empty, so the empty-field message shows before any
        // credential check.
        escribir(login, R.id.etContrasena, "   ");
        tocar(login, R.id.btnIngresar);
        assertEquals("Escribe usuario y contraseña", ultimoToast());

        escribir(login, R.id.etContrasena, "otra");
        tocar(login, R.id.btnIngresar);
        assertEquals("Usuario o contraseña incorrectos", ultimoToast());
        // After a refused sign-in the spinner is hidden again, the button is usable again and no
        // screen is started.
        assertEquals(View.GONE, login.findViewById(R.id.progressLogin).getVisibility());
        assertTrue(login.findViewById(R.id.btnIngresar).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    /** Only a valid company document lets a signed-in member through; otherwise the member is signed out. */
    @Test
    public void empresaVencidaDesactivadaOInexistenteRechazaYCierraLaSesion() {
        LoginNegocioActivity login = abrir(LoginNegocioActivity.class);

        // With the expiry one Escenario.DIA before now and access on, the expired message shows;
        // the next state turns access off with the expiry a day ahead, so each message is tied to
        // one condition.
        Escenario.empresa(Escenario.EMPRESA, "Lavandería Centro", true, System.currentTimeMillis() - Escenario.DIA);
        assertEquals("Tu cuenta venció. Contacta al administrador para renovar la licencia.", rechazo(login));

        Escenario.empresa(Escenario.EMPRESA, "Lavandería Centro", false, System.currentTimeMillis() + Escenario.DIA);
        assertEquals("El acceso de tu empresa fue desactivado. Contacta al administrador.", rechazo(login));

        // Writing null at the company path leaves no company document, the third case, which gets
        // the generic message.
        Backend.commit(Collections.singletonMap("empresas/" + Escenario.EMPRESA, null));
        assertEquals("No se pudo iniciar sesión. Contacta al administrador.", rechazo(login));
    }

    /**
     * Types the seeded member's valid credentials and checks a rejection: signed out of
     * FirebaseAuth, no screen started and the button usable again. It returns the toast so the
     * caller can compare the message for each company state.
     */
    private static String rechazo(LoginNegocioActivity login) {
        escribir(login, R.id.etUsuario, "luis");
        escribir(login, R.id.etContrasena, "clave12");
        tocar(login, R.id.btnIngresar);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.btnIngresar).isEnabled());
        return ultimoToast();
    }
}
