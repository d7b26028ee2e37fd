/*
 * Robolectric tests of the petty-cash screen against company e1's `movimientosCaja` collection and
 * its `configuracion/negocio` document. The screen is opened from the main menu's cash card. The
 * tests drive it through dialogs: a password reveals the balance for a limited time, any member
 * can record an expense, and an admin can void an expense, deposit to the bank, count the cash,
 * set the fund and minimum, or clear the history. Each test resets the backend first. The static
 * helpers at the end also serve `BancoActivityTest`.
 */
package com.zalnevik.app.caja;

import static com.zalnevik.app.Escenario.abrir;
import static com.zalnevik.app.Escenario.aceptar;
import static com.zalnevik.app.Escenario.campos;
import static com.zalnevik.app.Escenario.datos;
import static com.zalnevik.app.Escenario.dialogo;
import static com.zalnevik.app.Escenario.idle;
import static com.zalnevik.app.Escenario.texto;
import static com.zalnevik.app.Escenario.tocarYAbrir;
import static com.zalnevik.app.Escenario.ultimoToast;
import static com.zalnevik.app.Escenario.vistas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.Timestamp;
import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;
import com.zalnevik.app.util.FechaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CajaActivityTest {

    /**
     * All cash movements written or read by these tests live in this collection of company e1.
     */
    private static final String CAJA = "empresas/e1/movimientosCaja";

    @Before
    public void setUp() {
        Escenario.reiniciar();
    }

    @Test
    public void elSaldoSeRevelaSoloConLaContrasenaYSeOcultaAlMinuto() {
        Escenario.adminConSesion();
        // The balance is 1,000 fund − 200 expense + 50 collected = 850.00, hidden as "L. --" until
        // revealed.
        configurar(1000, 0);
        movimiento("g1", "GASTO", false, 200);
        movimiento("c1", "COBRO_OT", true, 50);
        CajaActivity caja = abrirCaja();
        TextView saldo = caja.findViewById(R.id.txtSaldoCajaHero);
        assertEquals("L. --", saldo.getText().toString());

        Escenario.tocar(caja, R.id.btnRevelarSaldoCaja);
        AlertDialog dialogo = dialogo();
        // An empty password only shows a prompt. The same dialog stays open and is reused for the
        // next tries.
        aceptar(dialogo);
        assertEquals("Escribe tu contraseña", ultimoToast());
        campos(dialogo).get(0).setText("otra");
        aceptar(dialogo);
        assertEquals("Contraseña incorrecta", ultimoToast());
        assertEquals("L. --", saldo.getText().toString());

        campos(dialogo).get(0).setText("secreta1");
        aceptar(dialogo);
        // The right password reveals the balance. Sixty seconds of main-looper time hide it again.
        assertEquals("L. 850.00", saldo.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("L. --", saldo.getText().toString());
    }

    @Test
    public void cualquierEmpleadoRegistraUnGastoSinVerLoDeAdmin() {
        // Signs in a non-admin member to check what an employee sees.
        Escenario.empresaVigente();
        Escenario.miembro("luis", "clave12", "Luis Gómez", false);
        Escenario.sesionNegocio("luis", "clave12");
        MainActivity main = abrir(MainActivity.class);
        CajaActivity caja = tocarYAbrir(main, R.id.cardCaja, CajaActivity.class);
        // None of these admin-only controls are shown to an employee.
        for (int id : new int[] {R.id.btnDepositoCaja, R.id.btnArqueoCaja, R.id.btnConfigurarFondoCaja,
                R.id.btnVaciarHistorialCaja}) {
            assertEquals(View.GONE, caja.findViewById(id).getVisibility());
        }
        // Recording an expense is the one action an employee keeps.
        assertEquals(View.VISIBLE, caja.findViewById(R.id.btnRegistrarGastoCaja).getVisibility());

        // An empty amount and zero are both rejected, each in its own dialog, and nothing reaches
        // the collection.
        for (String invalido : new String[] {"", "0"}) {
            Escenario.tocar(caja, R.id.btnRegistrarGastoCaja);
            AlertDialog dialogo = dialogo();
            campos(dialogo).get(0).setText(invalido);
            aceptar(dialogo);
            assertEquals("Ingresa un monto válido", ultimoToast());
        }
        assertTrue(Backend.collection(CAJA).isEmpty());

        Escenario.tocar(caja, R.id.btnRegistrarGastoCaja);
        AlertDialog dialogo = dialogo();
        // The comma is read as a decimal separator, so "120,50" is stored as 120.5.
        campos(dialogo).get(0).setText("120,50");
        // Position 1 yields "Agua". With no description typed, the stored description is built
        // from the category.
        spinner(dialogo).setSelection(1);
        aceptar(dialogo);
        assertEquals("Gasto registrado", ultimoToast());
        Map<String, Object> gasto = Backend.collection(CAJA).values().iterator().next();
        assertEquals(120.5, (Double) gasto.get("monto"), 0.001);
        assertEquals("Agua", gasto.get("categoria"));
        assertEquals("Gasto de Agua", gasto.get("descripcion"));

        View fila = fila(caja, 0);
        // The row adds the category in parentheses and shows the outflow as a negative amount.
        assertEquals("Gasto de Agua (Agua)", texto(fila, R.id.txtDescripcionMovimientoCaja));
        assertEquals("-L. 120.50", texto(fila, R.id.txtMontoMovimientoCaja));
        // The void control stays hidden for an employee.
        assertEquals(View.GONE, fila.findViewById(R.id.btnAnularMovimientoCaja).getVisibility());
        assertEquals("1 movimiento hoy", texto(main, R.id.txtCajaSubtitulo));
    }

    @Test
    public void elAdminAnulaUnGastoQueQuedaMarcadoYFueraDelSaldo() {
        Escenario.adminConSesion();
        // A 500 fund with a 300 expense; after the void the balance is 500 again.
        configurar(500, 0);
        movimiento("g1", "GASTO", false, 300);
        CajaActivity caja = abrirCaja();
        View boton = fila(caja, 0).findViewById(R.id.btnAnularMovimientoCaja);
        assertEquals(View.VISIBLE, boton.getVisibility());

        boton.performClick();
        idle();
        AlertDialog dialogo = dialogo();
        // A reason made only of spaces counts as no reason.
        campos(dialogo).get(0).setText("  ");
        aceptar(dialogo);
        assertEquals("Escribe el motivo de la anulación", ultimoToast());
        campos(dialogo).get(0).setText("Monto incorrecto");
        aceptar(dialogo);
        assertEquals("Gasto anulado. El saldo ya quedó corregido.", ultimoToast());
        // The dialog closes only when the void succeeds.
        assertFalse(dialogo.isShowing());

        // The reversal is found by its type because document ids are generated. It points back to
        // g1 and combines g1's description with the reason.
        Map<String, Object> reversion = null;
        for (Map<String, Object> m : Backend.collection(CAJA).values()) {
            if ("REVERSION_GASTO".equals(m.get("tipo"))) reversion = m;
        }
        assertEquals("g1", reversion.get("movimientoAnuladoId"));
        assertEquals("Reversión de gasto: Gasto g1 — Motivo: Monto incorrecto", reversion.get("descripcion"));
        // The reversal is now row 0, and the voided expense at row 1 is labelled as voided and can
        // no longer be voided.
        View gasto = fila(caja, 1);
        assertEquals(View.VISIBLE, gasto.findViewById(R.id.txtEtiquetaAnuladoCaja).getVisibility());
        assertEquals(View.GONE, gasto.findViewById(R.id.btnAnularMovimientoCaja).getVisibility());
        assertEquals("L. 500.00", saldoRevelado(caja));
    }

    @Test
    public void elAdminEnviaEfectivoAlBancoSinPasarDelSaldo() {
        Escenario.adminConSesion();
        configurar(500, 0);
        CajaActivity caja = abrirCaja();

        tocarAdmin(caja, R.id.btnDepositoCaja);
        AlertDialog dialogo = dialogo();
        // 500.01 is above the 500.00 in cash, so it is refused and nothing is written.
        campos(dialogo).get(0).setText("500.01");
        aceptar(dialogo);
        assertEquals("No puedes depositar más de lo que hay en caja (L. 500.00)", ultimoToast());
        assertTrue(Backend.collection(CAJA).isEmpty());

        tocarAdmin(caja, R.id.btnDepositoCaja);
        dialogo = dialogo();
        // A valid deposit writes two documents: an outflow in cash and an inflow in the bank. The
        // bank document stores the cash document's id in `movimientoCajaId`.
        campos(dialogo).get(0).setText("200");
        campos(dialogo).get(1).setText("Cuenta BAC");
        aceptar(dialogo);
        assertEquals("Depósito registrado", ultimoToast());
        Map.Entry<String, Map<String, Object>> enCaja = Backend.collection(CAJA).entrySet().iterator().next();
        assertEquals("DEPOSITO_BANCO", enCaja.getValue().get("tipo"));
        assertEquals("Cuenta BAC", enCaja.getValue().get("descripcion"));
        Map<String, Object> enBanco = Backend.collection("empresas/e1/movimientosBanco").values().iterator().next();
        assertEquals("DEPOSITO_CAJA", enBanco.get("tipo"));
        assertEquals("Depósito recibido desde Caja Chica: Cuenta BAC", enBanco.get("descripcion"));
        assertEquals(enCaja.getKey(), enBanco.get("movimientoCajaId"));
        // 500 − 200 leaves 300 in cash.
        assertEquals("L. 300.00", saldoRevelado(caja));
    }

    @Test
    public void elArqueoCuadraODejaElAjusteDeLaDiferencia() {
        Escenario.adminConSesion();
        configurar(300, 0);
        CajaActivity caja = abrirCaja();

        tocarAdmin(caja, R.id.btnArqueoCaja);
        // Accepting without typing records a count that matches the expected 300.
        aceptar(dialogo());
        assertEquals("Arqueo registrado", ultimoToast());
        assertEquals("Arqueo: cuadra perfecto (L. 300.00)", texto(fila(caja, 0), R.id.txtDescripcionMovimientoCaja));

        tocarAdmin(caja, R.id.btnArqueoCaja);
        AlertDialog dialogo = dialogo();
        // A negative count is rejected.
        campos(dialogo).get(0).setText("-1");
        aceptar(dialogo);
        assertEquals("Ingresa un monto válido", ultimoToast());

        tocarAdmin(caja, R.id.btnArqueoCaja);
        dialogo = dialogo();
        // Counting 250 against an expected 300 records a −50 adjustment, which brings the revealed
        // balance down to 250.
        campos(dialogo).get(0).setText("250");
        aceptar(dialogo);
        View ajuste = fila(caja, 0);
        assertEquals("Arqueo: contado L. 250.00 vs esperado L. 300.00",
                texto(ajuste, R.id.txtDescripcionMovimientoCaja));
        assertEquals("-L. 50.00", texto(ajuste, R.id.txtMontoMovimientoCaja));
        assertEquals("L. 250.00", saldoRevelado(caja));
    }

    @Test
    public void elAdminFijaFondoYMinimoYApareceElAvisoDeSaldoBajo() {
        Escenario.adminConSesion();
        // There is no stored configuration, and the low-balance warning starts hidden.
        movimiento("g1", "GASTO", false, 50);
        CajaActivity caja = abrirCaja();
        TextView aviso = caja.findViewById(R.id.txtAvisoSaldoBajoCaja);
        assertEquals(View.GONE, aviso.getVisibility());

        tocarAdmin(caja, R.id.btnConfigurarFondoCaja);
        AlertDialog dialogo = dialogo();
        // A negative minimum is rejected as an invalid pair of amounts.
        campos(dialogo).get(1).setText("-5");
        aceptar(dialogo);
        assertEquals("Ingresa montos válidos", ultimoToast());

        tocarAdmin(caja, R.id.btnConfigurarFondoCaja);
        dialogo = dialogo();
        // With a 550 fund and a 50 expense the balance is 500, just below the 500.01 minimum, so
        // the warning appears.
        campos(dialogo).get(0).setText("550");
        campos(dialogo).get(1).setText("500.01");
        aceptar(dialogo);
        assertEquals("Configuración guardada", ultimoToast());
        Map<String, Object> config = Backend.document("empresas/e1/configuracion/negocio");
        assertEquals(550.0, (Double) config.get("cajaFondoInicial"), 0.001);
        assertEquals(500.01, (Double) config.get("cajaMontoMinimo"), 0.001);
        assertEquals("Fondo inicial: L. 550.00", texto(caja, R.id.txtFondoInicialCajaHero));
        assertEquals(View.VISIBLE, aviso.getVisibility());
        assertEquals("⚠️ Saldo bajo — por debajo del mínimo configurado.", aviso.getText().toString());
        // Called only to reveal the balance. Once revealed, the warning also spells out the
        // balance and the minimum.
        saldoRevelado(caja);
        assertEquals("⚠️ Saldo bajo: L. 500.00 — por debajo del mínimo configurado (L. 500.01)",
                aviso.getText().toString());
    }

    @Test
    public void vaciarPideContrasenaYLaPalabraBorrar() {
        Escenario.adminConSesion();
        configurar(400, 0);
        movimiento("g1", "GASTO", false, 100);
        movimiento("c1", "COBRO_OT", true, 30);
        CajaActivity caja = abrirCaja();

        tocarAdmin(caja, R.id.btnVaciarHistorialCaja);
        AlertDialog dialogo = dialogo();
        // Checks run in order: a missing password first, then the confirmation word, then the
        // password itself. So "BORRA" is reported before the wrong password.
        aceptar(dialogo);
        assertEquals("Escribe tu contraseña", ultimoToast());
        campos(dialogo).get(0).setText("otra");
        campos(dialogo).get(1).setText("BORRA");
        aceptar(dialogo);
        assertEquals("Escribe la palabra \"BORRAR\" para confirmar", ultimoToast());
        // " borrar " passes the word check despite the case and spaces, so only the wrong password
        // is reported.
        campos(dialogo).get(1).setText(" borrar ");
        aceptar(dialogo);
        assertEquals("Contraseña incorrecta", ultimoToast());

        campos(dialogo).get(0).setText("secreta1");
        aceptar(dialogo);
        // Clearing deletes every cash movement, so the balance returns to the 400 fund.
        assertEquals("Historial vaciado. El saldo vuelve al fondo inicial.", ultimoToast());
        assertTrue(Backend.collection(CAJA).isEmpty());
        assertEquals(View.VISIBLE, caja.findViewById(R.id.txtCajaHistorialVacio).getVisibility());
        assertEquals("L. 400.00", saldoRevelado(caja));
    }

    /**
     * Reaches the cash screen through the main menu card.
     */
    private static CajaActivity abrirCaja() {
        return tocarYAbrir(abrir(MainActivity.class), R.id.cardCaja, CajaActivity.class);
    }

    /**
     * Shortcut for the cash screen's reveal button and balance view.
     */
    private static String saldoRevelado(CajaActivity caja) {
        return saldoRevelado(caja, R.id.btnRevelarSaldoCaja, R.id.txtSaldoCajaHero);
    }

    /**
     * Stores the fund and the minimum in company e1's business settings document.
     */
    private static void configurar(double fondo, double minimo) {
        Backend.setDocument("empresas/e1/configuracion/negocio", datos("cajaFondoInicial", fondo, "cajaMontoMinimo", minimo));
    }

    /**
     * Seeds a movement into the cash collection.
     */
    private static void movimiento(String id, String tipo, boolean esIngreso, double monto) {
        movimiento(CAJA, id, tipo, esIngreso, monto);
    }

    /**
     * Returns the row view at the given position of the cash movements list.
     */
    private static View fila(CajaActivity caja, int posicion) {
        return Escenario.fila(caja.findViewById(R.id.recyclerMovimientosCaja), posicion);
    }

    // Steps shared with BancoActivityTest.

    /** Taps an admin-only control, which must be showing. */
    static void tocarAdmin(Activity activity, int id) {
        // Asserts the control is visible before tapping, so a hidden admin control fails the test
        // instead of being tapped.
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        Escenario.tocar(activity, id);
    }

    /**
     * Taps the reveal button, types the password these tests treat as correct, and reads the
     * balance at once, before the timed hiding can run.
     */
    static String saldoRevelado(Activity activity, int idBoton, int idSaldo) {
        Escenario.tocar(activity, idBoton);
        AlertDialog dialogo = dialogo();
        campos(dialogo).get(0).setText("secreta1");
        aceptar(dialogo);
        return texto(activity, idSaldo);
    }

    /**
     * Every seeded movement is dated today with the current timestamp and described as "Gasto "
     * plus its id, whatever its type.
     */
    static void movimiento(String coleccion, String id, String tipo, boolean esIngreso, double monto) {
        Backend.setDocument(coleccion + "/" + id, datos("tipo", tipo, "esIngreso", esIngreso, "monto", monto,
                "descripcion", "Gasto " + id, "fecha", FechaUtils.fechaHoy(), "timestampCreacion", Timestamp.now()));
    }

    /**
     * Returns the first `Spinner` found in the dialog's view tree; the expense dialogs used here
     * have a category spinner.
     */
    static Spinner spinner(AlertDialog dialogo) {
        return vistas(dialogo.getWindow().getDecorView(), Spinner.class).get(0);
    }
}
