/*
 * Robolectric tests for the reports screen opened from the main menu. They cover the day closing,
 * single-day and range summaries with a per-day chart and top clients, PDF export through a
 * chooser and a FileProvider URI, and invoice registers by range and by month. Data is seeded
 * straight into Backend with ot and factura, and dates are picked through the date dialogs.
 * factura builds on the document ot has just written, and the shared counter ots ties both to the
 * same document id.
 */
package com.zalnevik.app.reportes;

import static com.zalnevik.app.Escenario.datos;
import static com.zalnevik.app.Escenario.elegirFecha;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportesActivityTest {

    /**
     * Screen under test, opened in setUp and read by the helpers.
     */
    private ReportesActivity reportes;
    /**
     * Counts seeded OTs; it gives each one a unique document id and OT number, and tells factura
     * which document ot just wrote.
     */
    private int ots;

    @Before
    public void abrirReportesDesdeElMenu() {
        Escenario.reiniciar();
        // Reports are reached as the signed-in admin through the menu card.
        Escenario.adminConSesion();
        MainActivity main = Escenario.abrir(MainActivity.class);
        reportes = Escenario.tocarYAbrir(main, R.id.cardReportes, ReportesActivity.class);
    }

    /** What counts as collected (only ENTREGADO) and as pending (everything else). */
    @Test
    public void cierreDelDiaCobraSoloLoEntregadoYElRestoQuedaPendiente() {
        String hoy = FechaUtils.fechaHoy();
        Calendar ayer = Calendar.getInstance();
        ayer.add(Calendar.DAY_OF_MONTH, -1);
        // Today's five OTs total 40 + 10 + 5 + 60 + 1100 = 1215. Only the ENTREGADO one, 1100,
        // counts as collected, which leaves 115 pending from three distinct clients.
        ot(hoy, "RECIBIDO", "Ana", 40);
        ot(hoy, "LAVANDO", "Beto", 10);
        ot(hoy, "SECANDO", "Beto", 5);
        ot(hoy, "LISTO", "Carla", 60);
        ot(hoy, "ENTREGADO", "Ana", 1100);
        // Yesterday's delivered OT must stay out of today's figures.
        ot(FechaUtils.formatear(ayer.get(Calendar.YEAR), ayer.get(Calendar.MONTH), ayer.get(Calendar.DAY_OF_MONTH)),
                "ENTREGADO", "Dora", 500);

        Escenario.tocar(reportes, R.id.btnCierreDelDia);

        assertEquals("🔒 Cierre del día", texto(R.id.txtTituloResultado));
        // Only today's OTs are counted, and the LISTO one is reported as ready but not closed, 1
        // for L. 60.00.
        assertEquals("Periodo: " + hoy + "\n\n"
                + "🧾 OT generadas: 5\n"
                + "👥 Clientes atendidos: 3\n\n"
                + "💰 Total en OT: L. 1,215.00\n"
                + "✅ Ya cobrado (Entregado): L. 1,100.00\n"
                + "⏳ Pendiente de cobro: L. 115.00\n\n"
                + "🧺 OT en \"Ropa Lista\" sin cerrar: 1 (L. 60.00)", texto(R.id.txtResultadoReporte));
        // The day closing offers a PDF but shows neither the chart nor the top clients.
        assertEquals(View.VISIBLE, reportes.findViewById(R.id.btnGenerarPdf).getVisibility());
        assertEquals(View.GONE, reportes.findViewById(R.id.scrollGrafico).getVisibility());
        assertEquals(View.GONE, reportes.findViewById(R.id.contenedorTopClientes).getVisibility());
    }

    @Test
    public void resumenDeLaFechaElegidaCuentaSoloEseDia() {
        ot("09/03/2025", "ENTREGADO", "Ana", 30);
        ot("10/03/2025", "LISTO", "Beto", 45.5);
        ot("11/03/2025", "ENTREGADO", "Ana", 30);

        Escenario.tocar(reportes, R.id.btnPorFecha);
        // Month 2 is March, because Calendar months are 0-based.
        elegirFecha(2025, 2, 10);

        assertEquals("📅 Resumen del 10/03/2025", texto(R.id.txtTituloResultado));
        // Only the OT of 10/03 counts, with its 45.50 total.
        assertTrue(texto(R.id.txtResultadoReporte).startsWith("Periodo: 10/03/2025\n\n🧾 OT generadas: 1\n"));
        assertTrue(texto(R.id.txtResultadoReporte).contains("💰 Total en OT: L. 45.50\n"));
    }

    /** both end days are in, OTs are counted per day (days without OTs too), at most five clients. */
    @Test
    public void resumenPorRangoDibujaLasOtPorDiaYLosCincoMejoresClientes() {
        ot("02/03/2025", "ENTREGADO", "Ana", 10);
        ot("03/03/2025", "ENTREGADO", "Ana", 10);
        ot("03/03/2025", "ENTREGADO", "Ana", 10);
        ot("05/03/2025", "LISTO", "Ana", 10);
        ot("05/03/2025", "RECIBIDO", "Beto", 10);
        ot("05/03/2025", "RECIBIDO", "Beto", 10);
        ot("06/03/2025", "RECIBIDO", "Carla", 10);
        ot("07/03/2025", "RECIBIDO", "Dora", 10);
        ot("07/03/2025", "RECIBIDO", "Eva", 10);
        ot("07/03/2025", "RECIBIDO", "Fito", 10);
        ot("10/03/2025", "ENTREGADO", "Gus", 10);

        Escenario.tocar(reportes, R.id.btnPorRango);
        // For the range 3 to 7 March, the OTs on 2 and 10 March fall outside, leaving 2 + 3 + 1 +
        // 3 = 9 OTs from six clients.
        elegirFecha(2025, 2, 3);
        elegirFecha(2025, 2, 7);

        assertEquals("📈 Resumen por rango de fechas", texto(R.id.txtTituloResultado));
        assertTrue(texto(R.id.txtResultadoReporte).startsWith(
                "Periodo: 03/03/2025 al 07/03/2025\n\n🧾 OT generadas: 9\n👥 Clientes atendidos: 6\n"));
        assertEquals(View.VISIBLE, reportes.findViewById(R.id.scrollGrafico).getVisibility());
        // 4 March has no OTs but still gets a zero bar.
        assertEquals("03/03=2 04/03=0 05/03=3 06/03=1 07/03=3", barras());

        LinearLayout top = reportes.findViewById(R.id.contenedorTopClientes);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(5, top.getChildCount());
        // The client with 3 OTs (two on the 3rd, one on the 5th) ranks first, and the one with 2
        // ranks second.
        assertEquals("🥇  Ana — 3 OT", ((TextView) top.getChildAt(0)).getText().toString());
        assertEquals("🥈  Beto — 2 OT", ((TextView) top.getChildAt(1)).getText().toString());
        // Four clients tie at one OT and only one of them fits as fifth, so the name is not fixed.
        assertTrue(((TextView) top.getChildAt(4)).getText().toString().matches("5\\.  \\S+ — 1 OT"));
    }

    /** The chart has one bar per day for up to 31 days; a longer range keeps the summary without it. */
    @Test
    public void graficoTieneUnaBarraPorDiaHastaTreintaYUnDias() {
        ot("01/01/2025", "RECIBIDO", "Ana", 10);
        ot("31/01/2025", "RECIBIDO", "Ana", 10);
        ot("01/02/2025", "RECIBIDO", "Ana", 10);

        Escenario.tocar(reportes, R.id.btnPorRango);
        elegirFecha(2025, 0, 1);
        // 1 to 31 January is 31 days, one bar each; the OT on 1 February falls outside.
        elegirFecha(2025, 0, 31);
        LinearLayout grafico = reportes.findViewById(R.id.contenedorGrafico);
        assertEquals(31, grafico.getChildCount());
        assertTrue(barras().startsWith("01/01=1 02/01=0 "));
        assertTrue(barras().endsWith(" 30/01=0 31/01=1"));

        Escenario.tocar(reportes, R.id.btnPorRango);
        elegirFecha(2025, 0, 1);
        // 1 January to 1 February is 32 days, over the limit: all three OTs are counted, and the
        // chart is emptied and hidden.
        elegirFecha(2025, 1, 1);
        assertTrue(texto(R.id.txtResultadoReporte).contains("🧾 OT generadas: 3\n"));
        assertEquals(0, grafico.getChildCount());
        assertEquals(View.GONE, reportes.findViewById(R.id.scrollGrafico).getVisibility());
    }

    /** The file stays written when no app can show it. */
    @Test
    public void resumenEnPdfSeGuardaEnReportesYSeAbreConElFileProvider() throws Exception {
        ot("03/03/2025", "ENTREGADO", "Ana", 115);
        ot("04/03/2025", "LISTO", "Beto", 60);
        Escenario.tocar(reportes, R.id.btnPorRango);
        elegirFecha(2025, 2, 3);
        // The range covers both OTs, so the summary has content to export.
        elegirFecha(2025, 2, 5);

        Escenario.tocar(reportes, R.id.btnGenerarPdf);
        File pdf = pdfAbierto("Abrir reporte PDF");
        // File names carry a number after reporte_.
        assertTrue(pdf.getName().matches("reporte_\\d+\\.pdf"));

        // From here Robolectric only starts activities it can resolve; none handles the PDF view,
        // so the screen shows the saved-file toast instead.
        shadowOf(reportes.getApplication()).checkActivities(true);
        Escenario.tocar(reportes, R.id.btnGenerarPdf);
        assertEquals("No se encontró una app para ver PDF. El archivo se guardó en Documentos/reportes.",
                Escenario.ultimoToast());
        // Two files sit in the reportes folder, so the second tap still wrote its PDF.
        assertEquals(2, pdf.getParentFile().list().length);
    }

    /** Valid and annulled invoices on two days. */
    @Test
    public void registroDeFacturasPorRangoSeGeneraYSeAbre() throws Exception {
        // A CAI configuration is seeded before the invoices.
        cai();
        // Invoices on 3 and 4 March fall in the range and the one on 6 March does not; the second
        // invoice on the 3rd is annulled with a reason.
        factura(1, momento(2025, 3, 3, 9, 15, 0), 115, null);
        factura(2, momento(2025, 3, 3, 16, 40, 0), 230, "Cliente pidió otro RTN");
        factura(3, momento(2025, 3, 4, 10, 5, 0), 57.5, null);
        factura(4, momento(2025, 3, 6, 10, 5, 0), 80, null);

        Escenario.tocar(reportes, R.id.btnFacturasPorRango);
        elegirFecha(2025, 2, 3);
        elegirFecha(2025, 2, 4);

        // A progress toast is shown before the file opens.
        assertTrue(ShadowToast.showedToast("Generando registro de facturas..."));
        File pdf = pdfAbierto("Abrir registro de facturas");
        assertTrue(pdf.getName().matches("Registro_Facturas_\\d+\\.pdf"));
    }

    /** the whole month, to its last day (29 in February 2024). */
    @Test
    public void registroDeFacturasDelMesLlegaAlUltimoDia() throws Exception {
        cai();
        factura(1, momento(2024, 1, 31, 18, 0, 0), 115, null);
        factura(2, momento(2024, 2, 29, 18, 0, 0), 230, "Error en el monto");
        factura(3, momento(2024, 3, 1, 8, 0, 0), 115, null);

        Escenario.tocar(reportes, R.id.btnFacturasPorMes);
        // Month argument 1 is February 2024; the invoice on the 29th falls in it, while 31 January
        // and 1 March do not.
        elegirFecha(2024, 1, 10);
        assertTrue(pdfAbierto("Abrir registro de facturas").getName().startsWith("Registro_Facturas_"));
    }

    /** A range runs from 00:00:00.000 of its first day to 23:59:59.999 of its last, both included. */
    @Test
    public void rangoIncluyeDesdeLaMedianocheHastaElUltimoMilisegundo() throws Exception {
        cai();
        // Seeds one invoice a millisecond before 4 March and one at the exact start of 5 March,
        // each just outside a 4 March range.
        Calendar finDelDia3 = momento(2025, 3, 3, 23, 59, 59);
        finDelDia3.set(Calendar.MILLISECOND, 999);
        factura(1, finDelDia3, 115, null);
        factura(2, momento(2025, 3, 5, 0, 0, 0), 115, null);

        Escenario.tocar(reportes, R.id.btnFacturasPorRango);
        elegirFecha(2025, 2, 4);
        elegirFecha(2025, 2, 4);
        // A range with no invoices gives a toast and starts nothing.
        assertEquals("No hay facturas emitidas en ese período", Escenario.ultimoToast());
        assertNull(shadowOf(reportes).getNextStartedActivity());

        Escenario.tocar(reportes, R.id.btnFacturasPorRango);
        elegirFecha(2025, 2, 3);
        elegirFecha(2025, 2, 3);
        // The last millisecond of the 3rd is included in a 3 March range.
        pdfAbierto("Abrir registro de facturas");

        Escenario.tocar(reportes, R.id.btnFacturasPorRango);
        elegirFecha(2025, 2, 5);
        elegirFecha(2025, 2, 5);
        // Midnight of the 5th is included in a 5 March range.
        pdfAbierto("Abrir registro de facturas");
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private String texto(int id) {
        return ((TextView) reportes.findViewById(id)).getText().toString();
    }

    /** The chart as "dd/MM=count" per column, in order. */
    private String barras() {
        // In each column, child 0 holds the count and child 2 the dd/MM label, for example
        // 05/03=3.
        LinearLayout grafico = reportes.findViewById(R.id.contenedorGrafico);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grafico.getChildCount(); i++) {
            LinearLayout columna = (LinearLayout) grafico.getChildAt(i);
            if (i > 0) s.append(' ');
            s.append(((TextView) columna.getChildAt(2)).getText()).append('=')
                    .append(((TextView) columna.getChildAt(0)).getText());
        }
        return s.toString();
    }

    /** The chooser the screen started: its ACTION_VIEW of a content URI that maps to a PDF file written. */
    private File pdfAbierto(String tituloSelector) throws Exception {
        // Checks the chooser title, then the wrapped view intent: PDF type, a read-permission
        // grant and a content URI from the app's file provider.
        Intent selector = shadowOf(reportes).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        assertEquals(tituloSelector, selector.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent ver = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = ver.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.zalnevik.app.fileprovider", uri.getAuthority());
        // Resolves the file by joining the URI path onto getExternalFilesDir(null); the PDF must
        // sit in a folder named reportes and begin with the %PDF- header.
        File pdf = new File(reportes.getExternalFilesDir(null), uri.getPath());
        assertEquals("reportes", pdf.getParentFile().getName());
        byte[] inicio = Arrays.copyOf(Files.readAllBytes(pdf.toPath()), 5);
        assertEquals("%PDF-", new String(inicio, StandardCharsets.US_ASCII));
        return pdf;
    }

    /** An OT with the fields crearOt writes (client id and name from one name). */
    private Map<String, Object> ot(String fecha, String estado, String cliente, double total) {
        // Incremented first so the id is unique and factura reads the same number right after.
        ots++;
        // For example, fecha 03/03/2025 with ots at 2 gives numeroOt OT-<compact date>-002.
        // pesoLibras is total / 16, and timestampCreacion is that date at midday, taken from
        // FechaUtils.
        Map<String, Object> datos = datos("clienteId", "c-" + cliente, "nombreCliente", cliente,
                "pesoLibras", total / 16, "totalLempiras", total, "fechaRecibida", fecha,
                "numeroOt", String.format(Locale.US, "OT-%s-%03d", FechaUtils.aFechaCompacta(fecha), ots),
                "fechaCreacion", fecha, "timestampCreacion", FechaUtils.aTimestampMediodia(fecha), "estado", estado);
        Backend.setDocument("empresas/" + Escenario.EMPRESA + "/transacciones/ot" + ots, datos);
        return datos;
    }

    /** A delivered OT invoiced at that moment, as asignarNumeroFactura (and anularFactura) write it. */
    private void factura(int correlativo, Calendar cuando, double total, String motivoAnulacion) {
        String fecha = FechaUtils.formatear(cuando.get(Calendar.YEAR), cuando.get(Calendar.MONTH),
                cuando.get(Calendar.DAY_OF_MONTH));
        // Creates the OT first, then adds invoice fields to the same map and rewrites the document
        // under the same ots id.
        Map<String, Object> datos = ot(fecha, "ENTREGADO", "Cliente " + correlativo, total);
        // The emission text is the date followed by HH:mm.
        String emision = fecha + String.format(Locale.US, " %02d:%02d", cuando.get(Calendar.HOUR_OF_DAY),
                cuando.get(Calendar.MINUTE));
        // Subtotal and tax are split out of the total at 15%, so 115 gives 100 and 15.
        datos.putAll(datos("numeroFactura", String.format(Locale.US, "000-001-01-%08d", correlativo),
                "fechaEmisionFactura", emision, "timestampEmisionFactura", new Timestamp(cuando.getTime()),
                "nombreFacturaCliente", "Cliente " + correlativo, "rtnFacturaCliente", "0801199900123",
                "facturaSubtotal", total / 1.15, "facturaIsv", total - total / 1.15));
        // An annulled invoice also gets a credit-note number with the same correlativo, plus the
        // reason.
        if (motivoAnulacion != null) {
            datos.putAll(datos("facturaAnulada", true, "fechaEmisionNotaCredito", emision,
                    "numeroNotaCredito", String.format(Locale.US, "000-001-06-%08d", correlativo),
                    "motivoAnulacionFactura", motivoAnulacion));
        }
        Backend.setDocument("empresas/" + Escenario.EMPRESA + "/transacciones/ot" + ots, datos);
    }

    private static Calendar momento(int anio, int mes, int dia, int hora, int minuto, int segundo) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds and other fields so the moment is exact; mes is 1-based
        // here and is turned into Calendar's 0-based month.
        c.clear();
        c.set(anio, mes - 1, dia, hora, minuto, segundo);
        return c;
    }

    /** The CAI as configured in Gestión de Personal (configuracion/negocio). */
    private static void cai() {
        // The next number, 5, lies within 1 to 500, and the deadline is at the end of the year.
        Backend.setDocument("empresas/" + Escenario.EMPRESA + "/configuracion/negocio", datos(
                "caiCodigo", "A1B2C3-D4E5F6-A7B8C9-D0E1F2-A3B4C5-D6", "puntoEmision", "000-001-01", "caiRangoDesde", 1L,
                "caiRangoHasta", 500L, "caiSiguienteCorrelativo", 5L, "caiFechaLimite", "31/12/2025"));
    }
}
