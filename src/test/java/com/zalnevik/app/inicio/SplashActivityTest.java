/*
 * Opens the splash screen and reads where it sends the user after its delay. The cases are no
 * session, a stored customer session, a customer signed in by phone, and a signed-in admin.
 * destinoTrasElSplash checks that nothing starts at once, then advances the main looper by 1.6
 * seconds. It then expects the splash to be finishing and reads the started activity.
 */
package com.zalnevik.app.inicio;

import static com.zalnevik.app.Escenario.abrir;
import static com.zalnevik.app.Escenario.codigoSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.MainActivity;
import com.zalnevik.app.cliente.MisLavadosActivity;
import com.zalnevik.app.sesion.SesionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        Escenario.reiniciar();
    }

    @Test
    public void sinSesionLlevaAlModoYConSesionDeClienteASusLavados() {
        assertEquals(SeleccionModoActivity.class.getName(), destinoTrasElSplash());

        // A stored customer session alone leads to the customer's washes list.
        new SesionManager(RuntimeEnvironment.getApplication()).guardarSesionCliente("98765432", "Ana");
        assertEquals(MisLavadosActivity.class.getName(), destinoTrasElSplash());
    }

    @Test
    public void clienteQueEntroPorTelefonoVaASusLavadosYElPersonalAlMenu() {
        // Signs in by phone with the code the test backend issued for that number, then stores the
        // customer session; idling lets the sign-in complete before the splash opens.
        String id = Backend.sendCode("+50498765432");
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id, codigoSms("+50498765432")));
        new SesionManager(RuntimeEnvironment.getApplication()).guardarSesionCliente("98765432", "Ana");
        Escenario.idle();
        assertEquals(MisLavadosActivity.class.getName(), destinoTrasElSplash());

        // After an admin signs in, the destination becomes the main menu.
        Escenario.adminConSesion();
        assertEquals(MainActivity.class.getName(), destinoTrasElSplash());
    }

    private static String destinoTrasElSplash() {
        SplashActivity splash = abrir(SplashActivity.class);
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);
        // 1.6 seconds covers the splash delay; the earlier check shows no screen starts before
        // time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
