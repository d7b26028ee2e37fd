/*
 * Seeds orders for the admin's company and opens the dashboard from the main menu. It checks the
 * order counts, income sums, CAI invoice figure and top-client list. It then follows two of the
 * dashboard's cards into the daily ledger. Dates are built from the real current date, so the
 * seeded orders fall today, on another day of this month, or a year back, whatever day the test
 * runs.
 */
package com.zalnevik.app.inicio;

import static com.zalnevik.app.Escenario.datos;
import static com.zalnevik.app.Escenario.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;
import com.zalnevik.app.libro.LibroDiarioActivity;
import com.zalnevik.app.util.FechaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class InicioActivityTest {

    @Before
    public void preparar() {
        Escenario.reiniciar();
        Escenario.adminConSesion();
    }

    @Test
    public void panelMuestraLasCifrasDeHoyDelMesYDelCaiYSusTarjetasAbrenElLibro() {
        Calendar c = Calendar.getInstance();
        String hoy = FechaUtils.fechaHoy();
        // Uses day 1 of this month, or day 2 when today is the 1st, so this order is in the month
        // but never today.
        String otroDiaDelMes = FechaUtils.formatear(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        // The same month a year earlier: counted only in the accumulated total.
        String haceUnAnio = FechaUtils.formatear(c.get(Calendar.YEAR) - 1, c.get(Calendar.MONTH), 1);
        // Today has three orders, 100 + 50 + 30 = 130, including the RECIBIDO one; the other day's
        // 20 makes the month 150 across four orders, and the year-old order makes five overall.
        ot("a1", hoy, "LISTO", 100.0, "11111111", "Ana Gómez");
        ot("a2", hoy, "RECIBIDO", 50.0, "11111111", "Ana Gómez");
        ot("b1", hoy, "ENTREGADO", 30.0, "22222222", "Beto Ruiz");
        ot("a3", otroDiaDelMes, "ENTREGADO", 20.0, "11111111", "Ana Gómez");
        ot("b2", haceUnAnio, "ENTREGADO", 999.0, "22222222", "Beto Ruiz");
        // With the range ending at 100 and the next correlative at 91, the dashboard shows 10,
        // counting 91 through 100.
        Backend.setDocument("empresas/e1/configuracion/negocio",
                datos("puntoEmision", "001-001-01", "caiRangoHasta", 100, "caiSiguienteCorrelativo", 91));

        MainActivity main = Escenario.abrir(MainActivity.class);
        InicioActivity inicio = Escenario.tocarYAbrir(main, R.id.cardInicio, InicioActivity.class);

        assertEquals("3", texto(inicio, R.id.txtDashOrdenesHoy));
        assertEquals("4", texto(inicio, R.id.txtDashOrdenesMes));
        assertEquals("L. 130.00", texto(inicio, R.id.txtDashIngresosHoy));
        assertEquals("L. 150.00", texto(inicio, R.id.txtDashIngresosMes));
        assertEquals("5", texto(inicio, R.id.txtDashOrdenesAcumuladas));
        assertEquals("10", texto(inicio, R.id.txtDashFacturasCai));
        // Ana has three orders (a1, a2, a3) and Beto one; b2, dated a year back, is left out of
        // the ranking.
        LinearLayout top = inicio.findViewById(R.id.contenedorDashTopClientes);
        assertEquals(2, top.getChildCount());
        assertEquals("🥇  Ana Gómez  —  3 OT", ((TextView) top.getChildAt(0)).getText().toString());
        assertEquals("🥈  Beto Ruiz  —  1 OT", ((TextView) top.getChildAt(1)).getText().toString());
        // The empty-list message is hidden when the ranking has entries.
        assertEquals(View.GONE, inicio.findViewById(R.id.txtDashTopClientesVacio).getVisibility());

        // The today card opens the ledger with the today label and three orders.
        LibroDiarioActivity libroHoy = Escenario.tocarYAbrir(inicio, R.id.cardDashOrdenesHoy, LibroDiarioActivity.class);
        assertEquals("TOTAL DE HOY", texto(libroHoy, R.id.etiquetaTotalLibroDiario));
        assertEquals("3", texto(libroHoy, R.id.txtOrdenesTotalesLibroDiario));

        // The month card's intent carries mode TODAS and the current-month flag; peek leaves that
        // intent in place so abrirSiguiente can open it next.
        Escenario.tocar(inicio, R.id.cardDashOrdenesMes);
        Intent alMes = shadowOf(inicio).peekNextStartedActivity();
        assertEquals("TODAS", alMes.getStringExtra(LibroDiarioActivity.EXTRA_MODO_INICIAL));
        assertTrue(alMes.getBooleanExtra(LibroDiarioActivity.EXTRA_FILTRAR_MES_ACTUAL, false));
        LibroDiarioActivity libroMes = Escenario.abrirSiguiente(inicio, LibroDiarioActivity.class);
        assertEquals("TOTAL DEL MES", texto(libroMes, R.id.etiquetaTotalLibroDiario));
        assertEquals("4", texto(libroMes, R.id.txtOrdenesTotalesLibroDiario));
    }

    /**
     * Writes an order under the company path, storing the date both as text and as a timestamp
     * derived from it.
     */
    private static void ot(String id, String fecha, String estado, double total, String clienteId, String nombre) {
        Backend.setDocument("empresas/" + Escenario.EMPRESA + "/transacciones/" + id, datos("clienteId", clienteId,
                "nombreCliente", nombre, "totalLempiras", total, "fechaCreacion", fecha,
                "timestampCreacion", FechaUtils.aTimestampMediodia(fecha), "estado", estado));
    }
}
