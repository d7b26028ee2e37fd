/*
 * Exercises invoice and credit-note issuing from the daily ledger rows under Robolectric. It
 * checks what lands in the Backend documents, the PDF written under the app's external files
 * directory and the share chooser started afterwards. Each test seeds ready OT documents with
 * otLista and the business configuration with cai and ncCai. It then opens the ledger through the
 * shared abrirLibro helper, clicks row buttons and answers the dialogs in the order they appear.
 * Correlatives are read back from the configuration document, so every test relies on setUp
 * resetting the scenario first.
 */
package com.zalnevik.app.libro;

import static com.zalnevik.app.Escenario.EMPRESA;
import static com.zalnevik.app.Escenario.campos;
import static com.zalnevik.app.Escenario.datos;
import static com.zalnevik.app.Escenario.dialogo;
import static com.zalnevik.app.Escenario.pulsar;
import static com.zalnevik.app.Escenario.ultimoToast;
import static com.zalnevik.app.libro.LibroDiarioActivityTest.abrirLibro;
import static com.zalnevik.app.libro.LibroDiarioActivityTest.fila;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.R;
import com.zalnevik.app.util.FechaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FacturacionTest {

    /**
     * Collection prefix for OT documents; an OT id is appended to address one of them.
     */
    private static final String OTS = "empresas/" + EMPRESA + "/transacciones/";
    /**
     * A single configuration document holds both the invoice CAI range and the credit-note range;
     * cai and ncCai each merge their keys into it.
     */
    private static final String CONFIG = "empresas/" + EMPRESA + "/configuracion/negocio";

    @Before
    public void setUp() {
        // Resets the shared scenario so documents and correlatives from an earlier test cannot
        // leak in, then opens an admin session before any activity starts.
        Escenario.reiniciar();
        Escenario.adminConSesion();
    }

    @Test
    public void facturaConRtnTomaElSiguienteCorrelativoYSeComparteEnPdf() throws Exception {
        // A total of 115 is expected to split into subtotal 100 and ISV 15, since 100 + 15 = 115
        // with 15% on the subtotal.
        otLista("ot1", "OT-1", 115.0);
        // Next correlative 5 in a range ending at 10, so this invoice must take number 5 and leave
        // 6 as the next.
        cai(5, 10);
        LibroDiarioActivity libro = abrirLibro();

        View fila = fila(libro, "OT-1");
        fila.findViewById(R.id.btnImprimirFactura).performClick();
        // The first dialog asks whether to include an RTN; the positive button leads on to the
        // data form.
        AlertDialog pregunta = dialogo();
        assertEquals("Factura de OT-1", shadowOf(pregunta).getTitle().toString());
        pulsar(pregunta, AlertDialog.BUTTON_POSITIVE);
        AlertDialog datos = dialogo();
        List<EditText> campos = campos(datos);
        // The name field arrives prefilled with the OT's client name before the test overwrites
        // it.
        assertEquals("María López", campos.get(0).getText().toString());
        campos.get(0).setText("Hotel Real S.A.");
        campos.get(1).setText("08011999123456");
        pulsar(datos, AlertDialog.BUTTON_POSITIVE);

        Map<String, Object> ot = Backend.document(OTS + "ot1");
        // The number is the configured punto de emisión followed by the correlative zero-padded to
        // eight digits: 5 becomes 00000005.
        assertEquals("001-001-01-00000005", ot.get("numeroFactura"));
        assertEquals("Hotel Real S.A.", ot.get("nombreFacturaCliente"));
        assertEquals("08011999123456", ot.get("rtnFacturaCliente"));
        assertEquals(100.0, (Double) ot.get("facturaSubtotal"), 1e-9);
        assertEquals(15.0, (Double) ot.get("facturaIsv"), 1e-9);
        // The stored counter is a Long and advances by exactly one after a successful issue.
        assertEquals(6L, Backend.document(CONFIG).get("caiSiguienteCorrelativo"));

        File pdf = new File(libro.getExternalFilesDir(null), "facturas/Factura_001-001-01-00000005.pdf");
        assertTrue(pdf.isFile());
        // The first five bytes must be the PDF header, so a file with the right name but other
        // content fails here.
        assertArrayEquals("%PDF-".getBytes(), Arrays.copyOf(Files.readAllBytes(pdf.toPath()), 5));
        assertCompartido(libro, "Compartir factura", pdf.getName());
    }

    @Test
    public void adminAnulaLaFacturaConNotaDeCreditoDeSuPropioRango() {
        otLista("ot1", "OT-1", 230.0);
        cai(1, 10);
        ncCai(3, 4);
        LibroDiarioActivity libro = abrirLibro();
        // The annul button stays hidden until the OT has an invoice.
        assertEquals(View.GONE, fila(libro, "OT-1").findViewById(R.id.btnAnularFactura).getVisibility());
        emitirSinRtn(libro, "OT-1");
        // Consumes the invoice's share chooser so that assertCompartido below reads the one
        // started for the credit note.
        shadowOf(libro).getNextStartedActivity();

        fila(libro, "OT-1").findViewById(R.id.btnAnularFactura).performClick();
        AlertDialog dialogo = dialogo();
        assertEquals("Anular factura 001-001-01-00000001", shadowOf(dialogo).getTitle().toString());
        campos(dialogo).get(0).setText("Error en el monto");
        pulsar(dialogo, AlertDialog.BUTTON_POSITIVE);

        Map<String, Object> ot = Backend.document(OTS + "ot1");
        assertEquals(true, ot.get("facturaAnulada"));
        // The credit note draws from its own punto de emisión and counter: ncCai(3, 4) yields
        // 00000003 and leaves 4. The invoice keeps its number and the invoice counter stays at 2.
        assertEquals("001-001-03-00000003", ot.get("numeroNotaCredito"));
        assertEquals("Error en el monto", ot.get("motivoAnulacionFactura"));
        assertEquals("001-001-01-00000001", ot.get("numeroFactura"));
        assertEquals(4L, Backend.document(CONFIG).get("notaCreditoSiguienteCorrelativo"));
        assertEquals(2L, Backend.document(CONFIG).get("caiSiguienteCorrelativo"));
        assertTrue(new File(libro.getExternalFilesDir(null), "facturas/NotaCredito_001-001-03-00000003.pdf").isFile());
        assertCompartido(libro, "Compartir Nota de Crédito", "NotaCredito_001-001-03-00000003.pdf");
        // After annulment the button is hidden again, so the same invoice is not offered for
        // annulment twice.
        assertEquals(View.GONE, fila(libro, "OT-1").findViewById(R.id.btnAnularFactura).getVisibility());
    }

    /**
     * Without a CAI nothing is issued; re-printing keeps the number; the next OT takes the next correlative; past
     * the range nothing is issued.
     */
    @Test
    public void correlativosSeAsignanUnaVezYSinCaiOAlAgotarseElRangoSeAvisa() {
        otLista("ot1", "OT-1", 50.0);
        otLista("ot2", "OT-2", 60.0);
        otLista("ot3", "OT-3", 70.0);
        // No cai call has been made yet, so the configuration document does not exist and issuing
        // fails with the CAI-missing message.
        LibroDiarioActivity libro = abrirLibro();
        emitirSinRtn(libro, "OT-1");
        assertEquals("No se pudo emitir la factura: El CAI todavía no está configurado. Ve a Gestión de Personal "
                + "para configurarlo.", ultimoToast());
        assertNull(Backend.document(OTS + "ot1").get("numeroFactura"));

        // A range from 9 to 10 leaves room for exactly two invoices.
        cai(9, 10);
        emitirSinRtn(libro, "OT-1");
        // Issuing again for the same OT reuses number 9 instead of consuming 10, which the counter
        // check below confirms.
        emitirSinRtn(libro, "OT-1");
        assertEquals("001-001-01-00000009", Backend.document(OTS + "ot1").get("numeroFactura"));
        // Without an RTN, the invoice name falls back to the OT's client name.
        assertEquals("María López", Backend.document(OTS + "ot1").get("nombreFacturaCliente"));
        assertEquals(10L, Backend.document(CONFIG).get("caiSiguienteCorrelativo"));
        emitirSinRtn(libro, "OT-2");
        assertEquals("001-001-01-00000010", Backend.document(OTS + "ot2").get("numeroFactura"));

        // The next correlative is 11, past the range end of 10, so OT-3 is refused and the counter
        // is not advanced.
        emitirSinRtn(libro, "OT-3");
        assertEquals("No se pudo emitir la factura: Se agotó el rango de facturas autorizado por la SAR. "
                + "Solicita un nuevo CAI.", ultimoToast());
        assertNull(Backend.document(OTS + "ot3").get("numeroFactura"));
        assertEquals(11L, Backend.document(CONFIG).get("caiSiguienteCorrelativo"));

        // "Sí, incluir RTN" with the RTN left empty issues nothing.
        fila(libro, "OT-3").findViewById(R.id.btnImprimirFactura).performClick();
        // Positive on the RTN question, then positive on the data form with the RTN field still
        // empty.
        pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
        pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Escribe el RTN, o regresa y elige \"No incluir\"", ultimoToast());
    }

    /** The credit note has its own range: refused while not configured, then used up after its last number. */
    @Test
    public void notaDeCreditoSinRangoOAgotadoNoAnula() {
        otLista("ot1", "OT-1", 50.0);
        otLista("ot2", "OT-2", 60.0);
        cai(1, 10);
        LibroDiarioActivity libro = abrirLibro();
        emitirSinRtn(libro, "OT-1");
        emitirSinRtn(libro, "OT-2");

        // A motive made only of spaces is rejected before the credit-note range is even checked.
        anular(libro, "OT-1", "   ");
        assertEquals("Escribe el motivo de la anulación", ultimoToast());
        anular(libro, "OT-1", "Duplicada");
        assertEquals("No se pudo anular: El CAI de Notas de Crédito todavía no está configurado.", ultimoToast());
        // facturaAnulada stays at the false seeded by otLista, so a refused annulment writes
        // nothing to it.
        assertEquals(false, Backend.document(OTS + "ot1").get("facturaAnulada"));

        // A range whose next and last numbers are both 7 allows exactly one credit note.
        ncCai(7, 7);
        anular(libro, "OT-1", "Duplicada");
        assertEquals("001-001-03-00000007", Backend.document(OTS + "ot1").get("numeroNotaCredito"));
        // The next number would be 8, past the range end of 7.
        anular(libro, "OT-2", "Duplicada");
        assertEquals("No se pudo anular: Se agotó el rango de Notas de Crédito autorizado por la SAR. "
                + "Solicita un nuevo CAI.", ultimoToast());
        assertEquals(false, Backend.document(OTS + "ot2").get("facturaAnulada"));
    }

    /** An OT of today in state LISTO, with the fields crearOt and the charge write. */
    private static void otLista(String id, String numeroOt, double total) {
        String hoy = FechaUtils.fechaHoy();
        Backend.setDocument(OTS + id, datos("id", id, "clienteId", "98765432", "nombreCliente", "María López",
                "pesoLibras", 7.5, "totalLempiras", total, "fechaRecibida", hoy, "estado", "LISTO", "metodoPago", "EFECTIVO",
                "numeroOt", numeroOt, "fechaCreacion", hoy, "timestampCreacion", FechaUtils.aTimestampMediodia(hoy),
                "facturaAnulada", false));
    }

    private static void cai(long siguiente, long hasta) {
        // Starts from the existing configuration so that cai and ncCai can be called in either
        // order without erasing each other's keys.
        Map<String, Object> c = new HashMap<>(configuracion());
        // Every range starts at 1, and the limit date lies far in the future.
        c.putAll(datos("caiCodigo", "A1B2C3-D4E5F6-000000-111111-222222-33", "puntoEmision", "001-001-01",
                "caiRangoDesde", 1L, "caiRangoHasta", hasta, "caiSiguienteCorrelativo", siguiente,
                "caiFechaLimite", "31/12/2099"));
        Backend.setDocument(CONFIG, c);
    }

    private static void ncCai(long siguiente, long hasta) {
        Map<String, Object> c = new HashMap<>(configuracion());
        c.putAll(datos("notaCreditoPuntoEmision", "001-001-03", "notaCreditoRangoDesde", 1L,
                "notaCreditoRangoHasta", hasta, "notaCreditoSiguienteCorrelativo", siguiente));
        Backend.setDocument(CONFIG, c);
    }

    private static Map<String, Object> configuracion() {
        Map<String, Object> c = Backend.document(CONFIG);
        // Backend.document returns null before the first write, which is the case on the first cai
        // or ncCai call of a test.
        return c != null ? c : new HashMap<>();
    }

    private static void emitirSinRtn(LibroDiarioActivity libro, String numeroOt) {
        fila(libro, numeroOt).findViewById(R.id.btnImprimirFactura).performClick();
        // The negative button answers not to include an RTN and issues at once, without the data
        // form.
        pulsar(dialogo(), AlertDialog.BUTTON_NEGATIVE);
    }

    private static void anular(LibroDiarioActivity libro, String numeroOt, String motivo) {
        fila(libro, numeroOt).findViewById(R.id.btnAnularFactura).performClick();
        AlertDialog dialogo = dialogo();
        campos(dialogo).get(0).setText(motivo);
        pulsar(dialogo, AlertDialog.BUTTON_POSITIVE);
    }

    /** The chooser the generator started: ACTION_SEND of that PDF through the app's FileProvider. */
    private static void assertCompartido(Activity libro, String titulo, String archivo) {
        // Consumes the next started activity, so consecutive calls check different choosers.
        Intent chooser = shadowOf(libro).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(titulo, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("application/pdf", envio.getType());
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zalnevik.app.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/" + archivo));
        // The read-grant flag must be set so the receiving app can open the FileProvider content
        // URI.
        assertFalse((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0);
    }
}
