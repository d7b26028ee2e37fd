/*
 * Tests the business's client screens, opened from the main screen as an admin: the list with
 * per-client order figures, search, adding a client with validation, editing with a phone change,
 * deleting, and the order history. Client documents sit under CLIENTES keyed by the eight phone
 * digits. Order documents under OTS point back through clienteId. The cliente and ot helpers write
 * these documents straight to the backend before the screen opens, and ot gives each order a
 * creation time from a minute offset, so a higher minute is newer.
 */
package com.zalnevik.app.clientes;

import static com.zalnevik.app.Escenario.abrir;
import static com.zalnevik.app.Escenario.abrirSiguiente;
import static com.zalnevik.app.Escenario.aceptar;
import static com.zalnevik.app.Escenario.datos;
import static com.zalnevik.app.Escenario.dialogo;
import static com.zalnevik.app.Escenario.escribir;
import static com.zalnevik.app.Escenario.fila;
import static com.zalnevik.app.Escenario.idle;
import static com.zalnevik.app.Escenario.pulsar;
import static com.zalnevik.app.Escenario.texto;
import static com.zalnevik.app.Escenario.tocar;
import static com.zalnevik.app.Escenario.tocarYAbrir;
import static com.zalnevik.app.Escenario.ultimoToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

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
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClientesTest {

    /**
     * Paths end with a slash so a document id can be appended directly.
     */
    private static final String CLIENTES = "empresas/" + Escenario.EMPRESA + "/clientes/";
    private static final String OTS = "empresas/" + Escenario.EMPRESA + "/transacciones/";

    @Before
    public void setUp() {
        Escenario.reiniciar();
        Escenario.adminConSesion();
    }

    @Test
    public void listaYBuscaClientesConSusEstadisticas() {
        cliente("98765432", "José Núñez", "+504 9876-5432", "+504 3333-4444", "Sin suavizante");
        cliente("31112222", "Ana López", "+504 3111-2222", null, null);
        ot("t1", "98765432", "LISTO", 100, null, 1);
        ot("t2", "98765432", "ENTREGADO", 50, "F-1", 2);
        ot("t3", "98765432", "LISTO", 30, "F-2", 3);
        // One client has four orders and the other has none. Of the four totals, only 100 + 50 +
        // 30 reach the expected L. 180.00, so the RECIBIDO order's 20 is left out of the amount
        // spent.
        ot("t4", "98765432", "RECIBIDO", 20, null, 4);

        ClientesActivity clientes = abrirClientes();
        RecyclerView lista = clientes.findViewById(R.id.recyclerClientes);
        assertEquals("2", texto(clientes, R.id.txtTotalClientes));
        // Rows are sorted by name, so the client whose name starts with A comes before the one
        // starting with J.
        assertEquals("Ana López", texto(fila(lista, 0), R.id.txtNombreCliente));
        View jose = fila(lista, 1);
        // When there is a second phone, both are shown joined by a slash.
        assertEquals("📞 +504 9876-5432  /  +504 3333-4444", texto(jose, R.id.txtTelefonosCliente));
        assertEquals("4", texto(jose, R.id.txtCantidadOtCliente));
        assertEquals("L. 180.00", texto(jose, R.id.txtTotalGastadoCliente));
        assertEquals("L. 100.00", texto(jose, R.id.txtPorCobrarCliente));

        // The search trims the query and ignores case and accents, since "  JOSE " finds the
        // accented name. Then a partial second phone also matches, and an unmatched query shows
        // the no-results text.
        buscar(clientes, "  JOSE ");
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals("José Núñez", texto(fila(lista, 0), R.id.txtNombreCliente));
        buscar(clientes, "3333-44");
        assertEquals("José Núñez", texto(fila(lista, 0), R.id.txtNombreCliente));
        buscar(clientes, "7777");
        assertEquals("No se encontraron clientes con ese nombre o teléfono.", texto(clientes, R.id.textoVacio));
    }

    @Test
    public void agregaUnClienteBajoSuTelefonoNormalizado() {
        ClientesActivity clientes = abrirClientes();
        // Empty-state text shown before any client exists.
        assertEquals("Aún no hay clientes.\nPresiona + para agregar el primero.", texto(clientes, R.id.textoVacio));

        AgregarClienteActivity alta = tocarYAbrir(clientes, R.id.btnAgregarCliente, AgregarClienteActivity.class);
        escribir(alta, R.id.etNombre, "Luis Mejía");
        // Raw digits are stored formatted as +504 9876-5432, and the document id is the bare
        // digits.
        escribir(alta, R.id.etTelefono1, "98765432");
        tocar(alta, R.id.btnGuardarCliente);

        assertEquals("Cliente guardado correctamente", ultimoToast());
        assertTrue(alta.isFinishing());
        Map<String, Object> guardado = Backend.document(CLIENTES + "98765432");
        assertEquals("Luis Mejía", guardado.get("nombre"));
        assertEquals("+504 9876-5432", guardado.get("telefono1"));
        assertEquals("1", texto(clientes, R.id.txtTotalClientes));
    }

    @Test
    public void elFormularioExigeNombreYTelefonosCompletosYAvisaDelNombreRepetido() {
        cliente("31112222", "Ana López", "+504 3111-2222", null, null);
        AgregarClienteActivity alta = tocarYAbrir(abrirClientes(), R.id.btnAgregarCliente,
                AgregarClienteActivity.class);

        // errorTrasGuardar taps save and returns the error on the given field. Each step fixes one
        // error to reach the next: name, phone 1 required, phone 1 complete, phone 2 complete or
        // blank.
        assertEquals("El nombre es obligatorio", errorTrasGuardar(alta, R.id.etNombre));
        // Lower case with padding still collides with the existing name, so saving later raises
        // the duplicate-name dialog.
        escribir(alta, R.id.etNombre, "  ana lópez ");
        assertEquals("El teléfono 1 es obligatorio", errorTrasGuardar(alta, R.id.etTelefono1));
        escribir(alta, R.id.etTelefono1, "9876-54");
        assertEquals("Completa el teléfono: +504 ####-####", errorTrasGuardar(alta, R.id.etTelefono1));
        escribir(alta, R.id.etTelefono1, "98765432");
        escribir(alta, R.id.etTelefono2, "3333");
        assertEquals("Completa el teléfono: +504 ####-####, o déjalo en blanco",
                errorTrasGuardar(alta, R.id.etTelefono2));
        escribir(alta, R.id.etTelefono2, "");

        tocar(alta, R.id.btnGuardarCliente);
        AlertDialog aviso = dialogo();
        assertEquals("Ya existe un cliente con ese nombre", String.valueOf(shadowOf(aviso).getTitle()));
        // Accepting the warning cancels the save; choosing the negative button saves anyway,
        // storing the name trimmed, which makes two clients.
        aceptar(aviso);
        assertNull(Backend.document(CLIENTES + "98765432"));

        tocar(alta, R.id.btnGuardarCliente);
        pulsar(dialogo(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("ana lópez", Backend.document(CLIENTES + "98765432").get("nombre"));
        assertEquals(2, Backend.collection("empresas/" + Escenario.EMPRESA + "/clientes").size());
    }

    @Test
    public void editarConOtroTelefonoMueveElClienteYSusOrdenes() {
        // An email is added after the helper runs so the test can check that fields missing from
        // the form also move with the client.
        Map<String, Object> datos = cliente("98765432", "José Núñez", "+504 9876-5432", null, "Nota");
        datos.put("correo", "jose@correo.hn");
        Backend.setDocument(CLIENTES + "98765432", datos);
        ot("t1", "98765432", "LISTO", 100, null, 1);
        ot("t2", "31112222", "LISTO", 80, null, 2);

        ClientesActivity clientes = abrirClientes();
        tocarEnFila(clientes, R.id.btnEditarCliente);
        AgregarClienteActivity edicion = abrirSiguiente(clientes, AgregarClienteActivity.class);
        assertEquals("Editar cliente", texto(edicion, R.id.txtTituloAgregarCliente));
        // The new phone 1 moves the document from id 98765432 to 33334444. Orders with the old
        // clienteId get the new one and lose clienteUid, while the other client's order stays as
        // it was.
        escribir(edicion, R.id.etTelefono1, "+504 3333-4444");
        escribir(edicion, R.id.etNombre, "José A. Núñez");
        tocar(edicion, R.id.btnGuardarCliente);

        assertEquals("Cliente actualizado", ultimoToast());
        assertTrue(edicion.isFinishing());
        assertNull(Backend.document(CLIENTES + "98765432"));
        Map<String, Object> nuevo = Backend.document(CLIENTES + "33334444");
        assertEquals("José A. Núñez", nuevo.get("nombre"));
        assertEquals("Nota", nuevo.get("notas"));
        assertEquals("jose@correo.hn", nuevo.get("correo"));
        assertEquals("33334444", Backend.document(OTS + "t1").get("clienteId"));
        assertNull(Backend.document(OTS + "t1").get("clienteUid"));
        assertEquals("31112222", Backend.document(OTS + "t2").get("clienteId"));
        assertEquals("1", texto(fila(clientes.findViewById(R.id.recyclerClientes), 0), R.id.txtCantidadOtCliente));
    }

    @Test
    public void eliminaUnClienteTrasConfirmarYConservaSusOrdenes() {
        cliente("98765432", "José Núñez", "+504 9876-5432", null, null);
        ot("t1", "98765432", "ENTREGADO", 100, null, 1);
        ClientesActivity clientes = abrirClientes();

        // Deleting needs confirmation; afterwards the client document is gone, but its order
        // remains.
        tocarEnFila(clientes, R.id.btnEliminarCliente);
        aceptar(dialogo());

        assertEquals("Cliente eliminado", ultimoToast());
        assertNull(Backend.document(CLIENTES + "98765432"));
        assertTrue(Backend.document(OTS + "t1") != null);
        assertEquals("0", texto(clientes, R.id.txtTotalClientes));
    }

    @Test
    public void muestraElHistorialDeOrdenesDeUnCliente() {
        cliente("98765432", "José Núñez", "+504 9876-5432", null, null);
        // t1 gets a delivery date and an annulled invoice; t3 belongs to another client and is
        // excluded, leaving 2 rows.
        Map<String, Object> facturada = ot("t1", "98765432", "ENTREGADO", 150, "F-1", 1);
        facturada.put("facturaAnulada", true);
        facturada.put("fechaEntrega", "02/01/2025");
        Backend.setDocument(OTS + "t1", facturada);
        ot("t2", "98765432", "LISTO", 80, null, 2);
        ot("t3", "31112222", "LISTO", 40, null, 3);
        ClientesActivity clientes = abrirClientes();

        tocarEnFila(clientes, R.id.btnVerHistorialCliente);
        HistorialOrdenesClienteActivity historial = abrirSiguiente(clientes, HistorialOrdenesClienteActivity.class);
        assertEquals("José Núñez", texto(historial, R.id.txtNombreClienteHistorial));
        RecyclerView lista = historial.findViewById(R.id.recyclerHistorialCliente);
        assertEquals(2, lista.getAdapter().getItemCount());
        // t2 (minute 2) is listed before t1 (minute 1). It has no delivery date, so it shows
        // "pendiente", and without an invoice its invoice line is hidden.
        View reciente = fila(lista, 0);
        assertEquals("OT-t2", texto(reciente, R.id.txtNumeroOtHistorial));
        assertEquals("Recibida: 01/01/2025  |  Entrega: pendiente", texto(reciente, R.id.txtFechasHistorial));
        assertEquals(View.GONE, reciente.findViewById(R.id.txtFacturaHistorial).getVisibility());
        View antigua = fila(lista, 1);
        assertEquals("Recibida: 01/01/2025  |  Entrega: 02/01/2025", texto(antigua, R.id.txtFechasHistorial));
        // The annulled invoice is shown with "(anulada)" after its number.
        assertEquals("🧾 Factura F-1 (anulada)", texto(antigua, R.id.txtFacturaHistorial));
    }

    private ClientesActivity abrirClientes() {
        return tocarYAbrir(abrir(MainActivity.class), R.id.cardClientes, ClientesActivity.class);
    }

    private static Map<String, Object> cliente(String id, String nombre, String tel1, String tel2, String notas) {
        Map<String, Object> datos = datos("nombre", nombre, "telefono1", tel1, "telefono2", tel2, "notas", notas);
        Backend.setDocument(CLIENTES + id, datos);
        return datos;
    }

    private static Map<String, Object> ot(String id, String clienteId, String estado, double total,
                                          String factura, int minuto) {
        // The order number is "OT-" plus the id, and the creation time is a fixed base in
        // milliseconds plus the given minutes; for example, minuto 2 adds 120000 ms.
        Map<String, Object> datos = datos("numeroOt", "OT-" + id, "clienteId", clienteId, "clienteUid", "uidCliente",
                "estado", estado, "totalLempiras", total, "numeroFactura", factura, "fechaRecibida", "01/01/2025",
                "timestampCreacion", new Timestamp(new Date(1_700_000_000_000L + minuto * 60_000L)));
        Backend.setDocument(OTS + id, datos);
        return datos;
    }

    private static void tocarEnFila(ClientesActivity clientes, int idBoton) {
        // Clicks the given button in the first row, the only row when one client exists.
        fila(clientes.findViewById(R.id.recyclerClientes), 0).findViewById(idBoton).performClick();
    }

    private static void buscar(ClientesActivity clientes, String texto) {
        // Types into the search box and then calls idle before the caller reads the list.
        escribir(clientes, R.id.inputBuscarClientes, texto);
        idle();
    }

    private static String errorTrasGuardar(AgregarClienteActivity alta, int idCampo) {
        tocar(alta, R.id.btnGuardarCliente);
        // String.valueOf turns a missing error into the text "null", so the assertion shows a
        // mismatch instead of a NullPointerException.
        return String.valueOf(((EditText) alta.findViewById(idCampo)).getError());
    }
}
