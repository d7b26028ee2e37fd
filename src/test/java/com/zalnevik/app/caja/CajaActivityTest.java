package com.zalnevik.app.caja;

import static com.zalnevik.app.Escenario.abrir;
import static com.zalnevik.app.Escenario.idle;
import static com.zalnevik.app.Escenario.tocarYAbrir;
import static com.zalnevik.app.Escenario.ultimoToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CajaActivityTest {

    private static final String CAJA = "empresas/e1/movimientosCaja";

    @Before
    public void setUp() {
        Escenario.reiniciar();
    }

    @Test
    public void j24ElSaldoSeRevelaSoloConLaContrasenaYSeOcultaAlMinuto() {
        Escenario.adminConSesion();
        configurar(1000, 0);
        movimiento("g1", "GASTO", false, 200);
        movimiento("c1", "COBRO_OT", true, 50);
        CajaActivity caja = abrirCaja();
        TextView saldo = caja.findViewById(R.id.txtSaldoCajaHero);
        assertEquals("L. --", saldo.getText().toString());

        Escenario.tocar(caja, R.id.btnRevelarSaldoCaja);
        AlertDialog dialogo = dialogo();
        aceptar(dialogo);
        assertEquals("Escribe tu contraseña", ultimoToast());
        campo(dialogo, 0).setText("otra");
        aceptar(dialogo);
        assertEquals("Contraseña incorrecta", ultimoToast());
        assertEquals("L. --", saldo.getText().toString());

        campo(dialogo, 0).setText("secreta1");
        aceptar(dialogo);
        assertEquals("L. 850.00", saldo.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("L. --", saldo.getText().toString());
    }

    @Test
    public void j25CualquierEmpleadoRegistraUnGastoSinVerLoDeAdmin() {
        Escenario.empresaVigente();
        Escenario.miembro("luis", "clave12", "Luis Gómez", false);
        Escenario.sesionNegocio("luis", "clave12");
        MainActivity main = abrir(MainActivity.class);
        CajaActivity caja = tocarYAbrir(main, R.id.cardCaja, CajaActivity.class);
        for (int id : new int[] {R.id.btnDepositoCaja, R.id.btnArqueoCaja, R.id.btnConfigurarFondoCaja,
                R.id.btnVaciarHistorialCaja}) {
            assertEquals(View.GONE, caja.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, caja.findViewById(R.id.btnRegistrarGastoCaja).getVisibility());

        for (String invalido : new String[] {"", "0"}) {
            Escenario.tocar(caja, R.id.btnRegistrarGastoCaja);
            AlertDialog dialogo = dialogo();
            campo(dialogo, 0).setText(invalido);
            aceptar(dialogo);
            assertEquals("Ingresa un monto válido", ultimoToast());
        }
        assertTrue(Backend.collection(CAJA).isEmpty());

        Escenario.tocar(caja, R.id.btnRegistrarGastoCaja);
        AlertDialog dialogo = dialogo();
        campo(dialogo, 0).setText("120,50");
        spinner(dialogo).setSelection(1);
        aceptar(dialogo);
        assertEquals("Gasto registrado", ultimoToast());
        Map<String, Object> gasto = Backend.collection(CAJA).values().iterator().next();
        assertEquals(120.5, (Double) gasto.get("monto"), 0.001);
        assertEquals("Agua", gasto.get("categoria"));
        assertEquals("Gasto de Agua", gasto.get("descripcion"));

        View fila = fila(caja, 0);
        assertEquals("Gasto de Agua (Agua)", texto(fila, R.id.txtDescripcionMovimientoCaja));
        assertEquals("-L. 120.50", texto(fila, R.id.txtMontoMovimientoCaja));
        assertEquals(View.GONE, fila.findViewById(R.id.btnAnularMovimientoCaja).getVisibility());
        assertEquals("1 movimiento hoy", texto(main, R.id.txtCajaSubtitulo));
    }

    @Test
    public void j26ElAdminAnulaUnGastoQueQuedaMarcadoYFueraDelSaldo() {
        Escenario.adminConSesion();
        configurar(500, 0);
        movimiento("g1", "GASTO", false, 300);
        CajaActivity caja = abrirCaja();
        View boton = fila(caja, 0).findViewById(R.id.btnAnularMovimientoCaja);
        assertEquals(View.VISIBLE, boton.getVisibility());

        boton.performClick();
        idle();
        AlertDialog dialogo = dialogo();
        campo(dialogo, 0).setText("  ");
        aceptar(dialogo);
        assertEquals("Escribe el motivo de la anulación", ultimoToast());
        campo(dialogo, 0).setText("Monto incorrecto");
        aceptar(dialogo);
        assertEquals("Gasto anulado. El saldo ya quedó corregido.", ultimoToast());
        assertFalse(dialogo.isShowing());

        Map<String, Object> reversion = null;
        for (Map<String, Object> m : Backend.collection(CAJA).values()) {
            if ("REVERSION_GASTO".equals(m.get("tipo"))) reversion = m;
        }
        assertEquals("g1", reversion.get("movimientoAnuladoId"));
        assertEquals("Reversión de gasto: Gasto g1 — Motivo: Monto incorrecto", reversion.get("descripcion"));
        View gasto = fila(caja, 1);
        assertEquals(View.VISIBLE, gasto.findViewById(R.id.txtEtiquetaAnuladoCaja).getVisibility());
        assertEquals(View.GONE, gasto.findViewById(R.id.btnAnularMovimientoCaja).getVisibility());
        assertEquals("L. 500.00", saldoRevelado(caja));
    }

    @Test
    public void j27ElAdminEnviaEfectivoAlBancoSinPasarDelSaldo() {
        Escenario.adminConSesion();
        configurar(500, 0);
        CajaActivity caja = abrirCaja();

        tocarAdmin(caja, R.id.btnDepositoCaja);
        AlertDialog dialogo = dialogo();
        campo(dialogo, 0).setText("500.01");
        aceptar(dialogo);
        assertEquals("No puedes depositar más de lo que hay en caja (L. 500.00)", ultimoToast());
        assertTrue(Backend.collection(CAJA).isEmpty());

        tocarAdmin(caja, R.id.btnDepositoCaja);
        dialogo = dialogo();
        campo(dialogo, 0).setText("200");
        campo(dialogo, 1).setText("Cuenta BAC");
        aceptar(dialogo);
        assertEquals("Depósito registrado", ultimoToast());
        Map.Entry<String, Map<String, Object>> enCaja = Backend.collection(CAJA).entrySet().iterator().next();
        assertEquals("DEPOSITO_BANCO", enCaja.getValue().get("tipo"));
        assertEquals("Cuenta BAC", enCaja.getValue().get("descripcion"));
        Map<String, Object> enBanco = Backend.collection("empresas/e1/movimientosBanco").values().iterator().next();
        assertEquals("DEPOSITO_CAJA", enBanco.get("tipo"));
        assertEquals("Depósito recibido desde Caja Chica: Cuenta BAC", enBanco.get("descripcion"));
        assertEquals(enCaja.getKey(), enBanco.get("movimientoCajaId"));
        assertEquals("L. 300.00", saldoRevelado(caja));
    }

    @Test
    public void j28ElArqueoCuadraODejaElAjusteDeLaDiferencia() {
        Escenario.adminConSesion();
        configurar(300, 0);
        CajaActivity caja = abrirCaja();

        tocarAdmin(caja, R.id.btnArqueoCaja);
        aceptar(dialogo());
        assertEquals("Arqueo registrado", ultimoToast());
        assertEquals("Arqueo: cuadra perfecto (L. 300.00)", texto(fila(caja, 0), R.id.txtDescripcionMovimientoCaja));

        tocarAdmin(caja, R.id.btnArqueoCaja);
        AlertDialog dialogo = dialogo();
        campo(dialogo, 0).setText("-1");
        aceptar(dialogo);
        assertEquals("Ingresa un monto válido", ultimoToast());

        tocarAdmin(caja, R.id.btnArqueoCaja);
        dialogo = dialogo();
        campo(dialogo, 0).setText("250");
        aceptar(dialogo);
        View ajuste = fila(caja, 0);
        assertEquals("Arqueo: contado L. 250.00 vs esperado L. 300.00",
                texto(ajuste, R.id.txtDescripcionMovimientoCaja));
        assertEquals("-L. 50.00", texto(ajuste, R.id.txtMontoMovimientoCaja));
        assertEquals("L. 250.00", saldoRevelado(caja));
    }

    @Test
    public void j29ElAdminFijaFondoYMinimoYApareceElAvisoDeSaldoBajo() {
        Escenario.adminConSesion();
        movimiento("g1", "GASTO", false, 50);
        CajaActivity caja = abrirCaja();
        TextView aviso = caja.findViewById(R.id.txtAvisoSaldoBajoCaja);
        assertEquals(View.GONE, aviso.getVisibility());

        tocarAdmin(caja, R.id.btnConfigurarFondoCaja);
        AlertDialog dialogo = dialogo();
        campo(dialogo, 1).setText("-5");
        aceptar(dialogo);
        assertEquals("Ingresa montos válidos", ultimoToast());

        tocarAdmin(caja, R.id.btnConfigurarFondoCaja);
        dialogo = dialogo();
        campo(dialogo, 0).setText("550");
        campo(dialogo, 1).setText("500.01");
        aceptar(dialogo);
        assertEquals("Configuración guardada", ultimoToast());
        Map<String, Object> config = Backend.document("empresas/e1/configuracion/negocio");
        assertEquals(550.0, (Double) config.get("cajaFondoInicial"), 0.001);
        assertEquals(500.01, (Double) config.get("cajaMontoMinimo"), 0.001);
        assertEquals("Fondo inicial: L. 550.00", texto(caja, R.id.txtFondoInicialCajaHero));
        assertEquals(View.VISIBLE, aviso.getVisibility());
        assertEquals("⚠️ Saldo bajo — por debajo del mínimo configurado.", aviso.getText().toString());
        saldoRevelado(caja);
        assertEquals("⚠️ Saldo bajo: L. 500.00 — por debajo del mínimo configurado (L. 500.01)",
                aviso.getText().toString());
    }

    @Test
    public void j30VaciarPideContrasenaYLaPalabraBorrar() {
        Escenario.adminConSesion();
        configurar(400, 0);
        movimiento("g1", "GASTO", false, 100);
        movimiento("c1", "COBRO_OT", true, 30);
        CajaActivity caja = abrirCaja();

        tocarAdmin(caja, R.id.btnVaciarHistorialCaja);
        AlertDialog dialogo = dialogo();
        aceptar(dialogo);
        assertEquals("Escribe tu contraseña", ultimoToast());
        campo(dialogo, 0).setText("otra");
        campo(dialogo, 1).setText("BORRA");
        aceptar(dialogo);
        assertEquals("Escribe la palabra \"BORRAR\" para confirmar", ultimoToast());
        campo(dialogo, 1).setText(" borrar ");
        aceptar(dialogo);
        assertEquals("Contraseña incorrecta", ultimoToast());

        campo(dialogo, 0).setText("secreta1");
        aceptar(dialogo);
        assertEquals("Historial vaciado. El saldo vuelve al fondo inicial.", ultimoToast());
        assertTrue(Backend.collection(CAJA).isEmpty());
        assertEquals(View.VISIBLE, caja.findViewById(R.id.txtCajaHistorialVacio).getVisibility());
        assertEquals("L. 400.00", saldoRevelado(caja));
    }

    private static CajaActivity abrirCaja() {
        return tocarYAbrir(abrir(MainActivity.class), R.id.cardCaja, CajaActivity.class);
    }

    private static String saldoRevelado(CajaActivity caja) {
        return saldoRevelado(caja, R.id.btnRevelarSaldoCaja, R.id.txtSaldoCajaHero);
    }

    private static void configurar(double fondo, double minimo) {
        Map<String, Object> datos = new HashMap<>();
        datos.put("cajaFondoInicial", fondo);
        datos.put("cajaMontoMinimo", minimo);
        Backend.setDocument("empresas/e1/configuracion/negocio", datos);
    }

    private static void movimiento(String id, String tipo, boolean esIngreso, double monto) {
        movimiento(CAJA, id, tipo, esIngreso, monto);
    }

    private static View fila(CajaActivity caja, int posicion) {
        return fila(caja, R.id.recyclerMovimientosCaja, posicion);
    }

    // Steps shared with BancoActivityTest.

    /** Taps an admin-only control, which must be showing. */
    static void tocarAdmin(Activity activity, int id) {
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        Escenario.tocar(activity, id);
    }

    static String saldoRevelado(Activity activity, int idBoton, int idSaldo) {
        Escenario.tocar(activity, idBoton);
        AlertDialog dialogo = dialogo();
        campo(dialogo, 0).setText("secreta1");
        aceptar(dialogo);
        return texto(activity, idSaldo);
    }

    static void movimiento(String coleccion, String id, String tipo, boolean esIngreso, double monto) {
        Map<String, Object> datos = new HashMap<>();
        datos.put("tipo", tipo);
        datos.put("esIngreso", esIngreso);
        datos.put("monto", monto);
        datos.put("descripcion", "Gasto " + id);
        datos.put("fecha", FechaUtils.fechaHoy());
        datos.put("timestampCreacion", Timestamp.now());
        Backend.setDocument(coleccion + "/" + id, datos);
    }

    static View fila(Activity activity, int idRecycler, int posicion) {
        RecyclerView recycler = activity.findViewById(idRecycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(posicion).itemView;
    }

    static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    static AlertDialog dialogo() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void aceptar(AlertDialog dialogo) {
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static EditText campo(AlertDialog dialogo, int posicion) {
        return (EditText) vistas(dialogo, EditText.class).get(posicion);
    }

    static Spinner spinner(AlertDialog dialogo) {
        return (Spinner) vistas(dialogo, Spinner.class).get(0);
    }

    private static List<View> vistas(AlertDialog dialogo, Class<?> clase) {
        List<View> vistas = new ArrayList<>();
        recorrer(dialogo.getWindow().getDecorView(), clase, vistas);
        return vistas;
    }

    private static void recorrer(View vista, Class<?> clase, List<View> vistas) {
        if (clase.isInstance(vista)) vistas.add(vista);
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) recorrer(grupo.getChildAt(i), clase, vistas);
        }
    }
}
