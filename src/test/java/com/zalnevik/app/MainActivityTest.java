/*
 * Robolectric tests of the main menu screen. Each test starts from a reset backend with an admin
 * signed in, seeds documents into the fake `Backend`, and opens `MainActivity` through `Escenario`
 * helpers. The tests check the greeting and each card's counted subtitle, the update offer read
 * from `configuracion/version`, the session check when the user returns to the screen, dark-mode
 * persistence across a simulated fresh start, and logout. `AppCompatDelegate` keeps static state
 * between tests, so the dark-mode test trims its list of live screens by reflection before and
 * after it changes the night mode.
 */
package com.zalnevik.app;

import static com.zalnevik.app.Escenario.abrir;
import static com.zalnevik.app.Escenario.datos;
import static com.zalnevik.app.Escenario.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.backend.Backend;
import com.zalnevik.app.firebase.EmpresaActual;
import com.zalnevik.app.inicio.SeleccionModoActivity;
import com.zalnevik.app.sesion.SesionManager;
import com.zalnevik.app.util.FechaUtils;
import com.zalnevik.app.util.TemaPreferencia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Path prefix for the scenario company's documents. Every seeded document in this class below
     * `empresas/` is written as prefix + collection + "/" + id.
     */
    private static final String E = "empresas/" + Escenario.EMPRESA + "/";

    /**
     * Reads the stored session user name on the Robolectric application, so the tests can see what
     * the screen wrote or cleared.
     */
    private final SesionManager sesion = new SesionManager(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // The reset must come first so that the admin session is laid on an empty backend.
        Escenario.reiniciar();
        Escenario.adminConSesion();
    }

    /** greeting from the profile and each card's subtitle counted from the company's data. */
    @Test
    public void menuSaludaYCuentaLosDatosDeLaEmpresa() {
        // `hoy` is the string the screen compares against, so documents dated with it count as
        // today.
        String hoy = FechaUtils.fechaHoy();
        Calendar ayer = Calendar.getInstance();
        ayer.add(Calendar.DAY_OF_MONTH, -1);
        // Setting day 1 and then subtracting a day gives the last day of the previous month on any
        // date: on the 15th of March it becomes the 1st of March, then the end of February. So t3
        // always falls outside the current month.
        Calendar mesPasado = Calendar.getInstance();
        mesPasado.set(Calendar.DAY_OF_MONTH, 1);
        mesPasado.add(Calendar.DAY_OF_MONTH, -1);
        Timestamp ahora = Timestamp.now();

        // t1 is the only order that is dated today and still in process. t2 is today but
        // delivered, and t3 is last month, so "1 OT en proceso hoy" is expected.
        Backend.setDocument(E + "transacciones/t1", datos("fechaCreacion", hoy, "estado", "LAVANDO", "timestampCreacion", ahora));
        Backend.setDocument(E + "transacciones/t2", datos("fechaCreacion", hoy, "estado", "ENTREGADO", "timestampCreacion", ahora));
        // t1 and t2 are in the current month and t3 is not, which gives the expected "2 OT de
        // <month>".
        Backend.setDocument(E + "transacciones/t3", datos("fechaCreacion", fecha(mesPasado), "estado", "RECIBIDO",
                "timestampCreacion", new Timestamp(mesPasado.getTime())));
        // c3 carries today's timestamp but yesterday's `fecha`. The expected count of 2 therefore
        // shows that the cash subtitle counts by the `fecha` field.
        Backend.setDocument(E + "movimientosCaja/c1", datos("fecha", hoy, "timestampCreacion", ahora));
        Backend.setDocument(E + "movimientosCaja/c2", datos("fecha", hoy, "timestampCreacion", ahora));
        Backend.setDocument(E + "movimientosCaja/c3", datos("fecha", fecha(ayer), "timestampCreacion", ahora));
        // A single bank movement checks the singular wording "1 movimiento hoy".
        Backend.setDocument(E + "movimientosBanco/b1", datos("fecha", hoy, "timestampCreacion", ahora));
        Backend.setDocument(E + "clientes/98765432", datos("nombre", "María López"));
        Backend.setDocument(E + "clientes/33445566", datos("nombre", "José Díaz"));
        // One non-admin member is added. Together with the admin signed in by setUp, this gives
        // the 2 that the team subtitle expects.
        Escenario.miembro("luis", "clave12", "Luis Gómez", false);
        // Stock is the initial value adjusted by the movements. Jabón: 10 − 6 = 4, below its
        // minimum of 5, so low. Cloro: 3, minimum 0, so fine. Suavizante: 2 + 10 = 12, minimum 5,
        // so fine. That leaves exactly 1 low item.
        Backend.setDocument(E + "insumos/jabon", datos("nombre", "Jabón", "stockInicial", 10, "stockMinimo", 5));
        Backend.setDocument(E + "insumos/cloro", datos("nombre", "Cloro", "stockInicial", 3, "stockMinimo", 0));
        Backend.setDocument(E + "insumos/suavizante", datos("nombre", "Suavizante", "stockInicial", 2, "stockMinimo", 5));
        Backend.setDocument(E + "movimientosInsumo/m1", datos("insumoId", "jabon", "esIngreso", false,
                "cantidad", 6, "timestampCreacion", ahora));
        Backend.setDocument(E + "movimientosInsumo/m2", datos("insumoId", "suavizante", "esIngreso", true,
                "cantidad", 10, "timestampCreacion", ahora));

        MainActivity menu = abrir(MainActivity.class);

        assertEquals("Hola, Ana Pérez", texto(menu, R.id.txtSaludoNegocio));
        // The screen copies the profile's name into the session store.
        assertEquals("Ana Pérez", sesion.obtenerNombreUsuarioSesion());
        assertEquals("1 OT en proceso hoy", texto(menu, R.id.txtInicioSubtitulo));
        assertEquals("2 OT de " + FechaUtils.nombreMesActual(), texto(menu, R.id.txtLibroDiarioSubtitulo));
        assertEquals("2 movimientos hoy", texto(menu, R.id.txtCajaSubtitulo));
        assertEquals("1 movimiento hoy", texto(menu, R.id.txtBancoSubtitulo));
        assertEquals("2 clientes en total", texto(menu, R.id.txtClientesSubtitulo));
        assertEquals("2 en el equipo", texto(menu, R.id.txtPersonalSubtitulo));
        assertEquals("⚠️ 1 con stock bajo", texto(menu, R.id.txtInsumosSubtitulo));

        // This client is written after the screen is open. The subtitle reaching 3 after idling
        // shows the count follows live changes rather than a one-time read.
        Backend.setDocument(E + "clientes/11223344", datos("nombre", "Rosa Paz"));
        Escenario.idle();
        assertEquals("3 clientes en total", texto(menu, R.id.txtClientesSubtitulo));
    }

    /** a published versionCode above the installed 3 offers the download; the same one does not. */
    @Test
    public void versionMayorOfreceActualizarYLaMismaNo() {
        // Code 4 is above the installed 3, so the dialog appears. Its message is built from
        // `versionName` and `notas`.
        Backend.setDocument("configuracion/version", datos("versionCode", 4, "versionName", "1.3.0", "notas", "Mejoras"));
        MainActivity menu = abrir(MainActivity.class);
        AlertDialog dialogo = Escenario.dialogo();
        assertEquals("Actualización disponible", shadowOf(dialogo).getTitle().toString());
        assertEquals("Hay una nueva versión disponible (1.3.0).\n\nMejoras", shadowOf(dialogo).getMessage().toString());
        // Accepting the dialog starts an `ACTION_VIEW` intent whose URL ends with the published
        // code as a query value.
        Escenario.aceptar(dialogo);
        Intent descarga = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, descarga.getAction());
        assertTrue(descarga.getDataString(), descarga.getDataString().endsWith(".apk?v=4"));

        // An equal code shows no dialog. The most recent dialog is still the earlier one, which
        // `assertSame` checks.
        Backend.setDocument("configuracion/version", datos("versionCode", 3, "versionName", "1.2.0"));
        abrir(MainActivity.class);
        assertSame(dialogo, Escenario.dialogo());
    }

    /** the session is checked again on each return; an expired company sends the user out. */
    @Test
    public void alVolverConLaEmpresaVencidaSaleConElAviso() {
        // A controller is used instead of `abrir` so that the test can drive pause, stop and the
        // later return step by step.
        ActivityController<MainActivity> control = Robolectric.buildActivity(MainActivity.class).setup();
        Escenario.idle();
        MainActivity menu = control.get();
        assertFalse(menu.isFinishing());
        // The screen is stopped before the company changes, so the expiry can only be noticed on
        // the way back.
        control.pause().stop();

        // The company is rewritten with an expiry one day before now.
        Escenario.empresa(Escenario.EMPRESA, "Lavandería Centro", true, System.currentTimeMillis() - Escenario.DIA);
        // The return path runs the session check again. Idling lets its backend reads finish
        // before the asserts.
        control.restart().start().resume();
        Escenario.idle();

        assertEquals("La licencia de tu empresa venció. Contacta al administrador para renovarla.",
                Escenario.ultimoToast());
        assertEquals(SeleccionModoActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
        // The stored user name is cleared to an empty string on expiry.
        assertEquals("", sesion.obtenerNombreUsuarioSesion());
    }

    /** the dark-mode switch is stored, applied at once and again when the app starts next time. */
    @Test
    public void modoOscuroSeGuardaYSeAplicaAlArrancar() throws ReflectiveOperationException {
        MainActivity menu = abrir(MainActivity.class);
        // Only this screen is kept, so the night-mode change recreates just this screen.
        pantallasVivasEnAppCompat(menu);
        Switch oscuro = menu.findViewById(R.id.switchModoOscuro);
        assertFalse(oscuro.isChecked());
        oscuro.performClick(); // a Switch has no click listener, so tocar(..) would refuse it
        Escenario.idle();
        // The mode takes effect at once and is also stored as a preference.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(TemaPreferencia.estaOscuroActivado(menu));

        // Next start: a new process (no screens, mode not set) runs the Application first.
        pantallasVivasEnAppCompat(null);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // A freshly opened menu shows the switch on, read from the same stored preference.
        assertTrue(((Switch) abrir(MainActivity.class).findViewById(R.id.switchModoOscuro)).isChecked());
        // The list is cleared again so that later tests do not inherit this test's screens.
        pantallasVivasEnAppCompat(null);
    }

    /** logout signs out, forgets the company and the name, and opens the mode screen. */
    @Test
    public void cerrarSesionVuelveALaSeleccionDeModo() {
        MainActivity menu = abrir(MainActivity.class);
        assertEquals("Ana Pérez", sesion.obtenerNombreUsuarioSesion());
        // Taps logout and expects `SeleccionModoActivity` to be the next screen started.
        Escenario.tocarYAbrir(menu, R.id.btnCerrarSesion, SeleccionModoActivity.class);
        assertTrue(menu.isFinishing());
        // Logout clears three things: the Firebase user, the current company id and the stored
        // name.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(EmpresaActual.obtenerEmpresaIdActual());
        assertEquals("", sesion.obtenerNombreUsuarioSesion());
    }

    /**
     * Leaves only the given screen (or none) in AppCompat's list of live screens. Robolectric keeps static state
     * across tests, so that list still holds screens of earlier tests, never destroyed; a night-mode change
     * recreates every screen in it, and with more than one Robolectric recreates them over and over.
     */
    private static void pantallasVivasEnAppCompat(MainActivity unica) throws ReflectiveOperationException {
        // The field is private and static, so it is read with reflection on a null instance. It
        // holds `WeakReference`s to delegates. With `null` every entry is removed; otherwise only
        // the entry whose referent is the given screen's delegate survives.
        Field f = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        f.setAccessible(true);
        ((Collection<?>) f.get(null)).removeIf(r -> unica == null || ((WeakReference<?>) r).get() != unica.getDelegate());
    }

    /**
     * Formats through `FechaUtils` from year, the zero-based `Calendar` month as it stands, and
     * day, so seeded past dates are built by the app's own formatter.
     */
    private static String fecha(Calendar c) {
        return FechaUtils.formatear(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
