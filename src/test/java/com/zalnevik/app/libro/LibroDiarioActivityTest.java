/*
 * Drives the daily ledger screen under Robolectric, opened from MainActivity, with OT documents
 * seeded directly into Backend. It checks the totals header, search, state chips, year pills,
 * month folders, the state-advance button and deletion. Charges are checked in the cash or bank
 * movement collections, and deletions are checked for reversal entries or refusal when an invoice
 * exists. Rows are found by the OT number they display, and the static abrirLibro and fila helpers
 * are shared with FacturacionTest. Each test starts from the scenario reset and admin session of
 * preparar.
 */
package com.zalnevik.app.libro;

import static com.zalnevik.app.Escenario.aceptar;
import static com.zalnevik.app.Escenario.campos;
import static com.zalnevik.app.Escenario.datos;
import static com.zalnevik.app.Escenario.dialogo;
import static com.zalnevik.app.Escenario.filas;
import static com.zalnevik.app.Escenario.texto;
import static com.zalnevik.app.Escenario.vistas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;
import com.zalnevik.app.util.FechaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibroDiarioActivityTest {

    /**
     * Prefix for every collection of the scenario's company.
     */
    private static final String E = "empresas/" + Escenario.EMPRESA + "/";
    /**
     * Today's date in the same format that the seeded OTs and the delivery-date assertions use.
     */
    private final String hoy = FechaUtils.fechaHoy();

    @Before
    public void preparar() {
        Escenario.reiniciar();
        Escenario.adminConSesion();
    }

    @Test
    public void libroMuestraHoyLasCarpetasDelAnioUnMesLaBusquedaYElFiltroPorEstado() {
        int anio = Calendar.getInstance().get(Calendar.YEAR);
        // The OT number embeds last year's 15 March, matching its fecha, so searching for that
        // date fragment later finds it.
        String otAntigua = "OT-" + (anio - 1) + "0315-001";
        ot("a", "OT-A", hoy, "RECIBIDO", 2.0, 50.0, "Ana Gómez");
        ot("b", "OT-B", hoy, "LISTO", 4.0, 100.0, "Beto Ruiz");
        ot("c", otAntigua, "15/03/" + (anio - 1), "ENTREGADO", 1.5, 40.0, "Carla Díaz");
        LibroDiarioActivity libro = abrirLibro();

        // Today view: 50 + 100 = 150 over two orders, and both RECIBIDO and LISTO count as in
        // process.
        assertTotales(libro, "TOTAL DE HOY", "L. 150.00", "2", "2");
        // The search matches the client name regardless of case: BETO finds Beto Ruiz.
        Escenario.escribir(libro, R.id.inputBuscarLibroDiario, "BETO");
        assertEquals("OT-B", numeros(libro));
        Escenario.escribir(libro, R.id.inputBuscarLibroDiario, "");
        // The search is cleared first so that the RECIBIDO chip filters alone rather than combined
        // with the text.
        Escenario.tocar(libro, R.id.chipEstadoRecibido);
        assertEquals("OT-A", numeros(libro));
        Escenario.tocar(libro, R.id.chipEstadoTodos);

        // Year view: this year's single month folder holds OT-A and OT-B, with 2.0 + 4.0 = 6.0 lb.
        Escenario.tocar(libro, R.id.btnFiltroTodas);
        assertEquals("2 órdenes en el año", texto(libro, R.id.txtResumenAnioEtiqueta));
        List<View> carpetas = filas(libro.findViewById(R.id.recyclerCarpetasMeses));
        assertEquals("2 órdenes · 6.0 lb", texto(carpetas.get(0), R.id.txtCarpetaMesDetalle));

        ((LinearLayout) libro.findViewById(R.id.contenedorPastillaAnios)).getChildAt(1).performClick();
        Escenario.idle();
        assertEquals("1 órdenes en el año", texto(libro, R.id.txtResumenAnioEtiqueta));
        carpetas = filas(libro.findViewById(R.id.recyclerCarpetasMeses));
        assertEquals("📁 Marzo " + (anio - 1), texto(carpetas.get(0), R.id.txtCarpetaMesNombre));
        assertEquals("L. 40.00", texto(carpetas.get(0), R.id.txtCarpetaMesTotal));
        carpetas.get(0).performClick();
        Escenario.idle();
        // Opening a folder shows that month's totals; the ENTREGADO OT does not count as in
        // process.
        assertTotales(libro, "TOTAL DEL MES", "L. 40.00", "1", "0");
        assertEquals(otAntigua, numeros(libro));

        Escenario.tocar(libro, R.id.btnFiltroTodas);
        // Under the all-orders filter, searching last year's date fragment reaches an OT outside
        // the current period.
        Escenario.escribir(libro, R.id.inputBuscarLibroDiario, (anio - 1) + "0315");
        Escenario.idle();
        assertTotales(libro, "RESULTADOS DE LA BÚSQUEDA", "L. 40.00", "1", "0");
        assertEquals(otAntigua, numeros(libro));
    }

    @Test
    public void laTarjetaEnProcesoNoTapaLasCarpetasYFiltraLaBusquedaGlobal() {
        ot("a", "OT-A", hoy, "RECIBIDO", 2.0, 50.0, "Ana Gómez");
        ot("b", "OT-B", hoy, "ENTREGADO", 4.0, 100.0, "Ana Ruiz");
        LibroDiarioActivity libro = abrirLibro();
        Escenario.tocar(libro, R.id.btnFiltroTodas);
        // In year view, tapping the in-process card hides the row list while the folders stay
        // visible, and the header shows an accumulated total of zero.
        Escenario.tocar(libro, R.id.cardEnProcesoLibroDiario);
        assertEquals(View.GONE, libro.findViewById(R.id.recyclerTransacciones).getVisibility());
        assertTotales(libro, "TOTAL ACUMULADO", "L. 0.00", "0", "0");

        // The text "ana" matches both clients, but only the RECIBIDO OT is listed because the
        // in-process filter still applies to the global search.
        Escenario.escribir(libro, R.id.inputBuscarLibroDiario, "ana");
        Escenario.idle();
        assertTotales(libro, "RESULTADOS DE LA BÚSQUEDA", "L. 50.00", "1", "1");
        assertEquals("OT-A", numeros(libro));
        // With no match, the empty-state text is shown in place of rows.
        Escenario.escribir(libro, R.id.inputBuscarLibroDiario, "zzz");
        assertEquals(View.VISIBLE, libro.findViewById(R.id.textoVacioLibro).getVisibility());
        assertEquals("Ninguna orden del historial coincide con la búsqueda.", texto(libro, R.id.textoVacioLibro));
    }

    @Test
    public void avanzaDeRecibidoALavandoConConfirmacion() {
        ot("a", "OT-A", hoy, "RECIBIDO", 2.0, 32.0, "Ana Gómez");
        LibroDiarioActivity libro = abrirLibro();
        AlertDialog dialogo = tocarYDialogo(boton(libro, "OT-A"));
        assertEquals("¿Cambiar el estado a \"Lavando\"?", shadowOf(dialogo).getMessage().toString());
        aceptar(dialogo);
        assertEquals("LAVANDO", campo("a", "estado"));
    }

    @Test
    public void cobroEnEfectivoMarcaListoYAnotaElCobroEnCaja() {
        ot("a", "OT-A", hoy, "SECANDO", 5.0, 80.0, "Ana Gómez");
        LibroDiarioActivity libro = abrirLibro();
        AlertDialog dialogo = tocarYDialogo(boton(libro, "OT-A"));
        // The charge dialog prefills the OT's total with two decimals.
        EditText monto = campos(dialogo).get(0);
        assertEquals("80.00", monto.getText().toString());
        // A comma decimal separator is accepted: 75,50 is stored as 75.5 both on the OT and in the
        // cash movement.
        monto.setText("75,50");
        aceptar(dialogo);

        assertEquals("LISTO", campo("a", "estado"));
        assertEquals(75.5, campo("a", "totalLempiras"));
        assertEquals("EFECTIVO", campo("a", "metodoPago"));
        Map<String, Object> cobro = unico(E + "movimientosCaja");
        assertEquals("COBRO_OT", cobro.get("tipo"));
        assertEquals(75.5, cobro.get("monto"));
        assertEquals("Cobro de OT-A", cobro.get("descripcion"));
        // registradoPor is taken from the admin session opened in preparar.
        assertEquals("Ana Pérez", cobro.get("registradoPor"));
        // With the payment spinner left untouched the method is cash, so nothing is written to the
        // bank collection.
        assertTrue(Backend.collection(E + "movimientosBanco").isEmpty());
    }

    @Test
    public void entregaCierraLaOtConLaFechaDeHoy() {
        ot("a", "OT-A", hoy, "LISTO", 5.0, 80.0, "Ana Gómez");
        LibroDiarioActivity libro = abrirLibro();
        AlertDialog dialogo = tocarYDialogo(boton(libro, "OT-A"));
        assertEquals("¿Confirmas que el cliente se lleva su ropa? La OT quedará cerrada.",
                shadowOf(dialogo).getMessage().toString());
        aceptar(dialogo);

        assertEquals("ENTREGADO", campo("a", "estado"));
        assertEquals(hoy, campo("a", "fechaEntrega"));
        assertEquals("✅ OT Cerrada", boton(libro, "OT-A").getText().toString());
        // The row's date line gains the delivery date at its end.
        assertTrue(texto(fila(libro, "OT-A"), R.id.txtFechasTransaccion).endsWith("Entrega: " + hoy));
    }

    @Test
    public void eliminarBorraLaOtYSuChatYRevierteSuCobroPeroNoSiTieneFactura() {
        ot("a", "OT-A", hoy, "LISTO", 5.0, 80.0, "Ana Gómez");
        ot("f", "OT-F", hoy, "ENTREGADO", 1.0, 16.0, "Beto Ruiz");
        // Adds an invoice number to OT-F, which is what makes its deletion refused further down.
        Map<String, Object> factura = new HashMap<>(Backend.document(E + "transacciones/f"));
        factura.put("numeroFactura", "001-001-01-00000007");
        Backend.setDocument(E + "transacciones/f", factura);
        // Two chat messages under OT-A that deletion must remove along with the OT.
        Backend.setDocument(E + "transacciones/a/mensajes/m1", datos("mensaje", "¿Ya está lista?"));
        Backend.setDocument(E + "transacciones/a/mensajes/m2", datos("mensaje", "Sí"));
        // An existing cash charge for OT-A; deletion must add an outflow of the same 80.0 rather
        // than remove this entry.
        Backend.setDocument(E + "movimientosCaja/c1",
                datos("tipo", "COBRO_OT", "esIngreso", true, "monto", 80.0, "otId", "a", "otNumero", "OT-A"));
        LibroDiarioActivity libro = abrirLibro();

        AlertDialog dialogo = tocarYDialogo(fila(libro, "OT-A").findViewById(R.id.btnEliminarOt));
        assertEquals("Eliminar OT-A", shadowOf(dialogo).getTitle().toString());
        aceptar(dialogo);
        assertEquals("OT eliminada", Escenario.ultimoToast());
        assertNull(Backend.document(E + "transacciones/a"));
        assertTrue(Backend.collection(E + "transacciones/a/mensajes").isEmpty());
        Map<String, Map<String, Object>> caja = Backend.collection(E + "movimientosCaja");
        // With the seeded charge set aside, the single remaining entry must be the reversal.
        caja.remove("c1");
        Map<String, Object> reversion = caja.values().iterator().next();
        assertEquals(1, caja.size());
        assertEquals("REVERSION_OT false 80.0 Reversión por OT eliminada: OT-A", reversion.get("tipo") + " "
                + reversion.get("esIngreso") + " " + reversion.get("monto") + " " + reversion.get("descripcion"));
        // Only OT-F is still listed after OT-A's deletion.
        assertEquals("OT-F", numeros(libro));

        dialogo = tocarYDialogo(fila(libro, "OT-F").findViewById(R.id.btnEliminarOt));
        assertEquals("No se puede eliminar", shadowOf(dialogo).getTitle().toString());
        assertTrue(shadowOf(dialogo).getMessage().toString().startsWith("OT-F ya tiene la factura 001-001-01-00000007 emitida."));
        // Accepting the refusal dialog changes nothing, so OT-F keeps its state.
        aceptar(dialogo);
        assertEquals("ENTREGADO", campo("f", "estado"));
    }

    @Test
    public void cobrosConTarjetaOTransferenciaVanAlBancoYSeRevierteAllíAlEliminar() {
        ot("t", "OT-T", hoy, "SECANDO", 5.0, 80.0, "Ana Gómez");
        ot("x", "OT-X", hoy, "SECANDO", 3.0, 48.0, "Beto Ruiz");
        LibroDiarioActivity libro = abrirLibro();
        // Spinner index 1 selects card and index 2 selects transfer.
        cobrar(libro, "OT-T", "80", 1);
        // An unparseable amount leaves the stored total at 48.0, and the charge is still recorded
        // in the bank.
        cobrar(libro, "OT-X", "no es número", 2);
        assertEquals("TARJETA", campo("t", "metodoPago"));
        assertEquals("TRANSFERENCIA", campo("x", "metodoPago"));
        assertEquals(48.0, campo("x", "totalLempiras"));
        assertEquals(2, Backend.collection(E + "movimientosBanco").size());
        assertTrue(Backend.collection(E + "movimientosCaja").isEmpty());

        // Deleting OT-X writes its reversal to the bank collection, where its charge went, while
        // cash stays empty.
        aceptar(tocarYDialogo(fila(libro, "OT-X").findViewById(R.id.btnEliminarOt)));
        List<String> banco = new ArrayList<>();
        for (Map<String, Object> m : Backend.collection(E + "movimientosBanco").values()) {
            banco.add(m.get("tipo") + " " + m.get("otId") + " " + m.get("monto"));
        }
        // Sorting by natural string order makes the comparison independent of the collection's
        // iteration order.
        banco.sort(null);
        assertEquals("[COBRO_OT t 80.0, COBRO_OT x 48.0, REVERSION_OT x 48.0]", banco.toString());
        assertTrue(Backend.collection(E + "movimientosCaja").isEmpty());
    }

    @Test
    public void cadaEstadoOfreceSoloElSiguienteEnOrdenYEntregadoQuedaCerrada() {
        String[] estados = {"RECIBIDO", "LAVANDO", "SECANDO", "LISTO", "ENTREGADO"};
        // Seeds one OT per state, numbered by its index in the array.
        for (int i = 0; i < estados.length; i++) ot("o" + i, "OT-" + i, hoy, estados[i], 1.0, 16.0, "Cliente " + i);
        LibroDiarioActivity libro = abrirLibro();
        List<String> botones = new ArrayList<>();
        for (int i = 0; i < estados.length; i++) {
            Button b = boton(libro, "OT-" + i);
            botones.add(b.getText() + (b.isEnabled() ? "" : " (inactivo)"));
        }
        // Each button offers only the next state, and the delivered OT's button is disabled.
        assertEquals("[Avanzar a: Lavando, Avanzar a: Secando, Avanzar a: Ropa Lista, Avanzar a: Entregado,"
                + " ✅ OT Cerrada (inactivo)]", botones.toString());
        // Four of the five states count as in process: all of them except ENTREGADO.
        assertEquals("4", texto(libro, R.id.txtOrdenesEnProcesoLibroDiario));
        Escenario.tocar(libro, R.id.cardEnProcesoLibroDiario);
        assertEquals(4, filas(libro.findViewById(R.id.recyclerTransacciones)).size());
    }

    /**
     * metodo is the payment spinner position: 1 means card and 2 means transfer.
     */
    private void cobrar(LibroDiarioActivity libro, String numeroOt, String monto, int metodo) {
        AlertDialog dialogo = tocarYDialogo(boton(libro, numeroOt));
        campos(dialogo).get(0).setText(monto);
        vistas(dialogo.getWindow().getDecorView(), Spinner.class).get(0).setSelection(metodo);
        aceptar(dialogo);
    }

    /**
     * Opens the ledger the way a user does, through its card on MainActivity.
     */
    static LibroDiarioActivity abrirLibro() {
        MainActivity main = Escenario.abrir(MainActivity.class);
        return Escenario.tocarYAbrir(main, R.id.cardLibroDiario, LibroDiarioActivity.class);
    }

    /**
     * Seeds a minimal OT without metodoPago or facturaAnulada. fechaCreacion equals fechaRecibida,
     * and the timestamp is noon of that date.
     */
    private static void ot(String id, String numero, String fecha, String estado, double peso, double total, String nombre) {
        Backend.setDocument(E + "transacciones/" + id, datos("numeroOt", numero, "nombreCliente", nombre,
                "pesoLibras", peso, "totalLempiras", total, "fechaRecibida", fecha, "fechaCreacion", fecha,
                "timestampCreacion", FechaUtils.aTimestampMediodia(fecha), "estado", estado));
    }

    private static Object campo(String id, String nombre) {
        return Backend.document(E + "transacciones/" + id).get(nombre);
    }

    /**
     * Fails unless the collection holds exactly one document, and returns that document.
     */
    private static Map<String, Object> unico(String coleccion) {
        Map<String, Map<String, Object>> docs = Backend.collection(coleccion);
        assertEquals(1, docs.size());
        return docs.values().iterator().next();
    }

    /**
     * Checks the header label, total, order count and in-process count together.
     */
    private static void assertTotales(LibroDiarioActivity l, String etiqueta, String total, String ordenes, String enProceso) {
        assertEquals(etiqueta, texto(l, R.id.etiquetaTotalLibroDiario));
        assertEquals(total, texto(l, R.id.txtTotalGeneral));
        assertEquals(ordenes, texto(l, R.id.txtOrdenesTotalesLibroDiario));
        assertEquals(enProceso, texto(l, R.id.txtOrdenesEnProcesoLibroDiario));
    }

    /**
     * Joins the listed OT numbers with commas in display order, so one assertion checks both which
     * rows appear and in what order.
     */
    private static String numeros(LibroDiarioActivity libro) {
        List<String> n = new ArrayList<>();
        for (View f : filas(libro.findViewById(R.id.recyclerTransacciones))) n.add(texto(f, R.id.txtNumeroOtTransaccion));
        return String.join(",", n);
    }

    /** The bound row showing that OT number (shared with FacturacionTest). */
    static View fila(LibroDiarioActivity libro, String numeroOt) {
        for (View f : filas(libro.findViewById(R.id.recyclerTransacciones))) {
            if (numeroOt.equals(texto(f, R.id.txtNumeroOtTransaccion))) return f;
        }
        throw new AssertionError("No hay fila de " + numeroOt);
    }

    private static Button boton(LibroDiarioActivity libro, String numeroOt) {
        return fila(libro, numeroOt).findViewById(R.id.btnActualizarEstado);
    }

    private static AlertDialog tocarYDialogo(View control) {
        // performClick returns true only when a click listener ran, so a control without a handler
        // fails here. Escenario.idle then runs before dialogo fetches the dialog.
        assertTrue(control.performClick());
        Escenario.idle();
        return dialogo();
    }
}
