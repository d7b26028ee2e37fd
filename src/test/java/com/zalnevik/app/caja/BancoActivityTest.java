/*
 * Robolectric tests of the bank screen against company e1's `movimientosBanco` collection and its
 * `configuracion/negocio` document. Each test resets the backend, picks an admin or an employee
 * session, seeds data, and reaches `BancoActivity` by tapping the bank card on the main menu. The
 * tests cover the revealed balance, an employee's expense capped at the balance, voiding,
 * reconciliation, setting the initial balance and clearing the history. Row lookup and dialog
 * steps shared with the cash screen come from `CajaActivityTest`.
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
import static com.zalnevik.app.caja.CajaActivityTest.movimiento;
import static com.zalnevik.app.caja.CajaActivityTest.saldoRevelado;
import static com.zalnevik.app.caja.CajaActivityTest.spinner;
import static com.zalnevik.app.caja.CajaActivityTest.tocarAdmin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Bank screen tests; the steps Banco shares with Caja are tested in {@link CajaActivityTest}. */
@RunWith(RobolectricTestRunner.class)
public class BancoActivityTest {

    /**
     * All bank movements written or read by these tests live in this collection of company e1.
     */
    private static final String BANCO = "empresas/e1/movimientosBanco";

    @Before
    public void setUp() {
        // No session is set here, because each test chooses the admin or an employee itself.
        Escenario.reiniciar();
    }

    @Test
    public void elSaldoReveladoSumaLosMovimientosAlSaldoInicial() {
        Escenario.adminConSesion();
        // 1,000 initial plus a 200 deposit from cash gives the revealed 1,200.00, shown with a
        // thousands separator.
        saldoInicial(1000);
        movimiento(BANCO, "d1", "DEPOSITO_CAJA", true, 200);
        BancoActivity banco = abrirBanco();
        assertEquals("Saldo inicial: L. 1,000.00", texto(banco, R.id.txtSaldoInicialBancoHero));
        assertEquals("L. 1,200.00", saldoRevelado(banco, R.id.btnRevelarSaldoBanco, R.id.txtSaldoBancoHero));
    }

    @Test
    public void unEmpleadoRegistraUnGastoConReferenciaSinPasarDelSaldo() {
        // The employee path has a valid company, a member whose flag is false, and a business
        // session signed in with that member's credentials.
        Escenario.empresaVigente();
        Escenario.miembro("luis", "clave12", "Luis Gómez", false);
        Escenario.sesionNegocio("luis", "clave12");
        saldoInicial(100);
        // The main menu is kept so that its bank subtitle can be checked after the expense.
        MainActivity main = abrir(MainActivity.class);
        BancoActivity banco = tocarYAbrir(main, R.id.cardBanco, BancoActivity.class);
        // None of these admin-only controls are shown to an employee.
        for (int id : new int[] {R.id.btnArqueoBanco, R.id.btnConfigurarSaldoBanco, R.id.btnVaciarHistorialBanco}) {
            assertEquals(View.GONE, banco.findViewById(id).getVisibility());
        }

        Escenario.tocar(banco, R.id.btnRegistrarGastoBanco);
        AlertDialog dialogo = dialogo();
        // 100.01 is above the 100.00 balance, so it is refused and nothing is written.
        campos(dialogo).get(0).setText("100.01");
        aceptar(dialogo);
        assertEquals("No puedes registrar un gasto de L. 100.01: el saldo actual del banco es L. 100.00", ultimoToast());
        assertTrue(Backend.collection(BANCO).isEmpty());

        Escenario.tocar(banco, R.id.btnRegistrarGastoBanco);
        dialogo = dialogo();
        // Exactly 100 is accepted, so an expense equal to the balance is allowed.
        campos(dialogo).get(0).setText("100");
        // Spinner position 5 yields the category asserted below.
        spinner(dialogo).setSelection(5);
        // The surrounding spaces are trimmed before the reference is stored and shown.
        campos(dialogo).get(2).setText(" TRX-9 ");
        aceptar(dialogo);
        assertEquals("Gasto registrado", ultimoToast());
        // The collection holds only this document, so the first value is the expense.
        Map<String, Object> gasto = Backend.collection(BANCO).values().iterator().next();
        assertEquals("Comisiones Bancarias", gasto.get("categoria"));
        assertEquals("TRX-9", gasto.get("numeroReferencia"));
        View fila = fila(banco, 0);
        assertTrue(texto(fila, R.id.txtMetaMovimientoBanco).endsWith(" · Ref: TRX-9"));
        // The void control stays hidden for an employee.
        assertEquals(View.GONE, fila.findViewById(R.id.btnAnularMovimientoBanco).getVisibility());
        // The menu behind the bank screen already counts the new movement.
        assertEquals("1 movimiento hoy", texto(main, R.id.txtBancoSubtitulo));
    }

    @Test
    public void elAdminAnulaUnGastoDelBanco() {
        Escenario.adminConSesion();
        // No initial balance is stored, so the later 0.00 comes from −80 and the +80 reversal
        // cancelling out.
        movimiento(BANCO, "g1", "GASTO", false, 80);
        BancoActivity banco = abrirBanco();
        // The void button sits inside a list row, so it is clicked on the row view. Idling then
        // lets the dialog appear.
        fila(banco, 0).findViewById(R.id.btnAnularMovimientoBanco).performClick();
        idle();
        AlertDialog dialogo = dialogo();
        campos(dialogo).get(0).setText("Pago duplicado");
        aceptar(dialogo);
        assertEquals("Gasto anulado. El saldo ya quedó corregido.", ultimoToast());
        // Rows are newest first, so the reversal is at 0 and the voided expense moves to 1, where
        // it carries the voided label.
        View gasto = fila(banco, 1);
        assertEquals(View.VISIBLE, gasto.findViewById(R.id.txtEtiquetaAnuladoBanco).getVisibility());
        assertEquals("L. 0.00", saldoRevelado(banco, R.id.btnRevelarSaldoBanco, R.id.txtSaldoBancoHero));
    }

    @Test
    public void laConciliacionCuadraOAnotaElEstadoDeCuenta() {
        Escenario.adminConSesion();
        saldoInicial(1000);
        BancoActivity banco = abrirBanco();
        // Accepting without typing records a reconciliation that balances against the expected
        // 1,000.
        tocarAdmin(banco, R.id.btnArqueoBanco);
        aceptar(dialogo());
        assertEquals("Conciliación registrada", ultimoToast());
        tocarAdmin(banco, R.id.btnArqueoBanco);
        AlertDialog dialogo = dialogo();
        // 950 against 1,000 is recorded as a reconciliation that notes both figures. It becomes
        // row 0, ahead of the earlier balanced one.
        campos(dialogo).get(0).setText("950");
        aceptar(dialogo);
        assertEquals("Conciliación: estado de cuenta L. 950.00 vs esperado L. 1,000.00",
                texto(fila(banco, 0), R.id.txtDescripcionMovimientoBanco));
        assertEquals("Conciliación: cuadra perfecto (L. 1,000.00)",
                texto(fila(banco, 1), R.id.txtDescripcionMovimientoBanco));
    }

    @Test
    public void elAdminFijaElSaldoInicial() {
        Escenario.adminConSesion();
        BancoActivity banco = abrirBanco();
        tocarAdmin(banco, R.id.btnConfigurarSaldoBanco);
        AlertDialog dialogo = dialogo();
        // The amount is stored as a double in the company's business settings, and the screen
        // header updates without reopening.
        campos(dialogo).get(0).setText("2500");
        aceptar(dialogo);
        assertEquals("Saldo inicial actualizado", ultimoToast());
        assertEquals(2500.0, (Double) Backend.document("empresas/e1/configuracion/negocio").get("bancoSaldoInicial"), 0.001);
        assertEquals("Saldo inicial: L. 2,500.00", texto(banco, R.id.txtSaldoInicialBancoHero));
    }

    @Test
    public void vaciarElHistorialDelBanco() {
        Escenario.adminConSesion();
        movimiento(BANCO, "d1", "DEPOSITO_CAJA", true, 200);
        BancoActivity banco = abrirBanco();
        tocarAdmin(banco, R.id.btnVaciarHistorialBanco);
        AlertDialog dialogo = dialogo();
        // Clearing needs the password these tests treat as correct and the confirmation word.
        // Afterwards the collection is empty and the empty-history view shows.
        campos(dialogo).get(0).setText("secreta1");
        campos(dialogo).get(1).setText("BORRAR");
        aceptar(dialogo);
        assertEquals("Historial vaciado. El saldo vuelve al saldo inicial.", ultimoToast());
        assertTrue(Backend.collection(BANCO).isEmpty());
        assertEquals(View.VISIBLE, banco.findViewById(R.id.txtBancoHistorialVacio).getVisibility());
    }

    /**
     * Reaches the bank screen the way a user does, through the main menu card.
     */
    private static BancoActivity abrirBanco() {
        return tocarYAbrir(abrir(MainActivity.class), R.id.cardBanco, BancoActivity.class);
    }

    /**
     * Stores only `bancoSaldoInicial` in company e1's business settings document.
     */
    private static void saldoInicial(double monto) {
        Backend.setDocument("empresas/e1/configuracion/negocio", datos("bancoSaldoInicial", monto));
    }

    /**
     * Returns the row view at the given position of the bank movements list.
     */
    private static View fila(BancoActivity banco, int posicion) {
        return Escenario.fila(banco.findViewById(R.id.recyclerMovimientosBanco), posicion);
    }
}
