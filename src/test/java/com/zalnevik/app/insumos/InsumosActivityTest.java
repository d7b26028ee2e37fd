/*
 * Tests the supplies screen opened from the main menu. It covers stock computed from the initial
 * amount and the movements, low-stock badges, and the recent-movements list. It also covers the
 * admin's create, purchase and adjustment dialogs and what they write to the backend. Data is
 * seeded directly into the company's collections. Dialog fields are filled by their position in
 * the list campos returns, then confirmed with aceptar. The first test uses a non-admin member;
 * the others sign in an admin.
 */
package com.zalnevik.app.insumos;

import static com.zalnevik.app.Escenario.abrir;
import static com.zalnevik.app.Escenario.campos;
import static com.zalnevik.app.Escenario.datos;
import static com.zalnevik.app.Escenario.dialogo;
import static com.zalnevik.app.Escenario.fila;
import static com.zalnevik.app.Escenario.texto;
import static com.zalnevik.app.Escenario.tocar;
import static com.zalnevik.app.Escenario.tocarYAbrir;
import static com.zalnevik.app.Escenario.ultimoToast;
import static com.zalnevik.app.Escenario.vistas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InsumosActivityTest {

    /**
     * Path prefix of the company's documents.
     */
    private static final String E = "empresas/" + Escenario.EMPRESA + "/";

    @Before
    public void setUp() {
        Escenario.reiniciar();
    }

    @Test
    public void muestraElStockDesdeLosMovimientosLaAlertaHastaUnMinimoPositivoYLosUltimosMovimientos() {
        Escenario.empresaVigente();
        Escenario.miembro("beto", "clave123", "Beto Ruiz", false);
        Escenario.sesionNegocio("beto", "clave123");
        // A is 2 + 3 = 5, equal to its minimum, so its badge shows; B is 5.5 − 0.5 + 0.5 = 5.5,
        // above 5; C's minimum of 0 keeps the badge hidden at stock 0.
        insumo("a", "A justo en el mínimo", "kg", 2, 5);
        insumo("b", "B sobre el mínimo", "kg", 5.5, 5);
        insumo("c", "C sin mínimo", "kg", 0, 0);
        // Timestamps are a fixed base plus the minute argument, so m1 is oldest and m4 newest.
        movimiento("m1", "a", "ENTRADA", true, 3, "Distribuidora Sula", 1);
        movimiento("m2", "b", "AJUSTE", false, 0.5, null, 2);
        movimiento("m3", "b", "ENTRADA", true, 0.5, null, 3);
        // m4 refers to no seeded insumo; it changes no card's stock but still shows in the
        // movements list.
        movimiento("m4", "otro", "ENTRADA", true, 100, null, 4);

        InsumosActivity insumos = abrirInsumos();
        // For this member the create button is hidden, and below, every card's adjust button is
        // too.
        assertEquals(View.GONE, insumos.findViewById(R.id.btnNuevoInsumo).getVisibility());
        RecyclerView grilla = insumos.findViewById(R.id.recyclerInsumos);
        // Cards are expected in A, B, C order; whole quantities print without decimals.
        String[] stocks = {"5 kg", "5.5 kg", "0 kg"};
        int[] alertas = {View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < 3; i++) {
            View tarjeta = fila(grilla, i);
            assertEquals(stocks[i], texto(tarjeta, R.id.txtStockInsumo));
            assertEquals(alertas[i], tarjeta.findViewById(R.id.badgeStockBajoInsumo).getVisibility());
            assertEquals(View.GONE, tarjeta.findViewById(R.id.btnAjustarInsumo).getVisibility());
        }

        RecyclerView movimientos = insumos.findViewById(R.id.recyclerMovimientosInsumo);
        // Movements are listed newest first (m4, m3, m2, m1), so position 2 is the adjustment and
        // position 3 the first purchase.
        View ajuste = fila(movimientos, 2);
        // The meta line shows the date with the description for the adjustment and with the
        // supplier for the purchase; outgoing quantities use a minus sign, incoming ones a plus.
        assertEquals("01/01/2025 · Ajuste de prueba", texto(ajuste, R.id.txtMetaMovimientoInsumo));
        assertEquals("−0.5 kg", texto(ajuste, R.id.txtCantidadMovimientoInsumo));
        View compra = fila(movimientos, 3);
        assertEquals("01/01/2025 · Distribuidora Sula", texto(compra, R.id.txtMetaMovimientoInsumo));
        assertEquals("+3 kg", texto(compra, R.id.txtCantidadMovimientoInsumo));
    }

    @Test
    public void elAdminCreaUnInsumoConNombreYUnidad() {
        Escenario.adminConSesion();
        InsumosActivity insumos = abrirInsumos();

        // A name alone leaves the unit empty, so creation is refused and nothing is written.
        tocar(insumos, R.id.btnNuevoInsumo);
        List<EditText> campos = campos(dialogo());
        campos.get(0).setText("Cloro");
        aceptar();
        assertEquals("Escribe el nombre y la unidad de medida", ultimoToast());
        assertTrue(Backend.collection(E + "insumos").isEmpty());

        tocar(insumos, R.id.btnNuevoInsumo);
        campos = campos(dialogo());
        campos.get(0).setText("Cloro");
        campos.get(1).setText("litros");
        // The third field is the initial stock; the comma decimal 2,5 is saved as 2.5.
        campos.get(2).setText("2,5");
        aceptar();
        assertEquals("Insumo creado.", ultimoToast());
        Map<String, Object> creado = Backend.collection(E + "insumos").values().iterator().next();
        assertEquals("litros", creado.get("unidadMedida"));
        assertEquals(2.5, (Double) creado.get("stockInicial"), 0);
        // With no movements, the card shows the initial stock.
        assertEquals("2.5 litros", texto(fila(insumos.findViewById(R.id.recyclerInsumos), 0), R.id.txtStockInsumo));
    }

    @Test
    public void registraUnaCompraPagadaConCajaYSuGasto() {
        Escenario.adminConSesion();
        insumo("jabon", "Jabón líquido", "galones", 1, 5);
        InsumosActivity insumos = abrirInsumos();

        // Purchase dialog fields in order: quantity, total cost, supplier, invoice or reference
        // number.
        List<EditText> campos = tarjeta(insumos, R.id.btnComprarInsumo);
        campos.get(0).setText("4");
        campos.get(1).setText("250");
        campos.get(2).setText("Distribuidora Sula");
        campos.get(3).setText("F-77");
        aceptar();

        // With the channel left at its default, one insumo movement and one cash expense are
        // created, each holding the other's id, and stock grows from 1 to 5.
        assertEquals("Compra registrada, con su gasto en el libro contable.", ultimoToast());
        Map.Entry<String, Map<String, Object>> entrada =
                Backend.collection(E + "movimientosInsumo").entrySet().iterator().next();
        Map.Entry<String, Map<String, Object>> gasto =
                Backend.collection(E + "movimientosCaja").entrySet().iterator().next();
        assertEquals(250.0, (Double) gasto.getValue().get("monto"), 0);
        assertEquals("Insumos de Lavandería", gasto.getValue().get("categoria"));
        assertEquals("Compra de Jabón líquido — Distribuidora Sula (Factura F-77)", gasto.getValue().get("descripcion"));
        // registradoPor is the admin's display name.
        assertEquals("Ana Pérez", gasto.getValue().get("registradoPor"));
        assertEquals(entrada.getKey(), gasto.getValue().get("movimientoInsumoId"));
        assertEquals(gasto.getKey(), entrada.getValue().get("movimientoCajaId"));
        assertEquals("5 galones", texto(fila(insumos.findViewById(R.id.recyclerInsumos), 0), R.id.txtStockInsumo));
    }

    @Test
    public void laCompraValidaCantidadYCostoYPuedePagarseConBancoONoCrearGasto() {
        Escenario.adminConSesion();
        insumo("jabon", "Jabón líquido", "galones", 0, 0);
        InsumosActivity insumos = abrirInsumos();

        // The dialog is opened anew for each attempt; a zero quantity is refused first, then a
        // missing cost.
        tarjeta(insumos, R.id.btnComprarInsumo).get(0).setText("0");
        aceptar();
        assertEquals("Ingresa una cantidad válida", ultimoToast());
        tarjeta(insumos, R.id.btnComprarInsumo).get(0).setText("2");
        aceptar();
        assertEquals("Ingresa el costo total (o elige \"Ya lo anoté aparte\")", ultimoToast());

        List<EditText> campos = tarjeta(insumos, R.id.btnComprarInsumo);
        campos.get(0).setText("2");
        campos.get(1).setText("90");
        campos.get(3).setText("REF-9");
        // Channel 1 books the expense in the bank collection, with the fourth field as
        // numeroReferencia; with no supplier, the description is the item name alone.
        canal(1);
        aceptar();
        Map<String, Object> gastoBanco = Backend.collection(E + "movimientosBanco").values().iterator().next();
        assertEquals("REF-9", gastoBanco.get("numeroReferencia"));
        assertEquals("Compra de Jabón líquido", gastoBanco.get("descripcion"));

        tarjeta(insumos, R.id.btnComprarInsumo).get(0).setText("3");
        // Channel 2 records the purchase without a cash expense; only two movements exist, so the
        // refused attempts wrote none, and stock is 0 + 2 + 3 = 5.
        canal(2);
        aceptar();
        assertEquals("Compra registrada.", ultimoToast());
        assertEquals(2, Backend.collection(E + "movimientosInsumo").size());
        assertTrue(Backend.collection(E + "movimientosCaja").isEmpty());
        assertEquals("5 galones", texto(fila(insumos.findViewById(R.id.recyclerInsumos), 0), R.id.txtStockInsumo));
    }

    @Test
    public void elAdminAjustaElStockAlConteoFisico() {
        Escenario.adminConSesion();
        insumo("jabon", "Jabón líquido", "galones", 4, 0);
        InsumosActivity insumos = abrirInsumos();

        // Confirming without editing the count gives a zero adjustment against the expected 4
        // gallons.
        tarjeta(insumos, R.id.btnAjustarInsumo);
        aceptar();
        assertEquals("¡Ajuste registrado, cuadra perfecto!", ultimoToast());
        assertEquals(0.0, (Double) ajuste(1, "Ajuste: cuadra perfecto (4 galones)").get("cantidad"), 0);

        // A negative count is refused.
        tarjeta(insumos, R.id.btnAjustarInsumo).get(0).setText("-1");
        aceptar();
        assertEquals("Ingresa una cantidad válida", ultimoToast());

        List<EditText> campos = tarjeta(insumos, R.id.btnAjustarInsumo);
        // Counting 2.5 against the expected 4 stores an outgoing adjustment of 4 − 2.5 = 1.5,
        // shown as −1.5 in the message, with the note appended to the description.
        campos.get(0).setText("2,5");
        campos.get(1).setText("conteo mensual");
        aceptar();
        assertEquals("Ajuste registrado. Diferencia: -1.5 galones", ultimoToast());
        Map<String, Object> ajuste = ajuste(2, "Ajuste: contado 2.5 vs esperado 4 galones — conteo mensual");
        assertEquals(false, ajuste.get("esIngreso"));
        assertEquals(1.5, (Double) ajuste.get("cantidad"), 0);
        assertEquals("2.5 galones", texto(fila(insumos.findViewById(R.id.recyclerInsumos), 0), R.id.txtStockInsumo));
    }

    /**
     * Opens the screen through the main menu's supplies card.
     */
    private static InsumosActivity abrirInsumos() {
        return tocarYAbrir(abrir(MainActivity.class), R.id.cardInsumos, InsumosActivity.class);
    }

    /**
     * Seeds an insumo with its initial stock and minimum; movements are added separately.
     */
    private static void insumo(String id, String nombre, String unidad, double inicial, double minimo) {
        Backend.setDocument(E + "insumos/" + id, datos("nombre", nombre, "unidadMedida", unidad,
                "stockInicial", inicial, "stockMinimo", minimo));
    }

    /**
     * Every seeded movement shares the item name, unit kg and date; only AJUSTE movements get a
     * description.
     */
    private static void movimiento(String id, String insumoId, String tipo, boolean ingreso, double cantidad,
                                   String proveedor, int minuto) {
        Backend.setDocument(E + "movimientosInsumo/" + id, datos("insumoId", insumoId, "insumoNombre", "Jabón líquido",
                "tipo", tipo, "esIngreso", ingreso, "cantidad", cantidad, "unidadMedida", "kg", "proveedor", proveedor,
                "descripcion", "AJUSTE".equals(tipo) ? "Ajuste de prueba" : null, "fecha", "01/01/2025",
                "timestampCreacion", new Timestamp(new Date(1_700_000_000_000L + minuto * 60_000L))));
    }

    /** The stock adjustment whose description starts so, among the given number of movements. */
    private static Map<String, Object> ajuste(int movimientos, String inicio) {
        // Also asserts the total movement count, so an extra or missing write fails here.
        Map<String, Map<String, Object>> todos = Backend.collection(E + "movimientosInsumo");
        assertEquals(movimientos, todos.size());
        for (Map<String, Object> m : todos.values()) {
            // String.valueOf turns a missing description into "null", which does not match these
            // prefixes.
            if (String.valueOf(m.get("descripcion")).startsWith(inicio) && "AJUSTE".equals(m.get("tipo"))) return m;
        }
        throw new AssertionError("Sin ajuste " + inicio);
    }

    /**
     * Clicks a button on the first card and returns the open dialog's text fields in order.
     */
    private static List<EditText> tarjeta(InsumosActivity insumos, int idBoton) {
        fila(insumos.findViewById(R.id.recyclerInsumos), 0).findViewById(idBoton).performClick();
        return campos(dialogo());
    }

    /**
     * Sets the selection of the first Spinner found in the open dialog.
     */
    private static void canal(int posicion) {
        vistas(dialogo().getWindow().getDecorView(), Spinner.class).get(0).setSelection(posicion);
    }

    private static void aceptar() {
        Escenario.aceptar(dialogo());
    }
}
