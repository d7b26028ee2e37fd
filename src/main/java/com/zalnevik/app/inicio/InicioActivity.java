/*
 * Shows a live business dashboard built from Firestore listeners that exist only between onStart
 * and onStop. onStart registers three listeners: transactions in the current month's time range,
 * remaining CAI invoices, and the full transaction history. onStop removes all three. Each month
 * update goes to mostrarDashboard, which derives today's and the month's order counts and
 * collected income from that one list and rebuilds the top-clients rows. Two cards open
 * LibroDiarioActivity with extras that pick its initial tab and month filter.
 */
package com.zalnevik.app.inicio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.firestore.ListenerRegistration;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.ConfiguracionRepository;
import com.zalnevik.app.firebase.TransaccionRepository;
import com.zalnevik.app.libro.LibroDiarioActivity;
import com.zalnevik.app.util.FormatoMonto;

/**
 * Panel principal del modo NEGOCIO.
 *
 * <p>Muestra los indicadores del dia/mes (ordenes, ingresos, top clientes) en tiempo
 * real (solo mientras esta activo); las tarjetas de ordenes abren el Libro Diario.</p>
 */
public class InicioActivity extends AppCompatActivity {

    // Dashboard en tiempo real
    private TransaccionRepository transaccionRepo;
    private ConfiguracionRepository configuracionRepo;
    /**
     * Registration handles are kept so onStop can detach them; they stay null until the first
     * onStart and are replaced on every later onStart.
     */
    private ListenerRegistration listenerMes;
    private ListenerRegistration listenerCai;
    private ListenerRegistration listenerHistorico;
    private TextView txtDashOrdenesAcumuladas, txtDashOrdenesHoy, txtDashOrdenesMes;
    private TextView txtDashIngresosHoy, txtDashIngresosMes, txtDashTopClientesVacio;
    private TextView txtDashFacturasCai;
    private LinearLayout contenedorDashTopClientes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);

        // The repositories are created here because onStart uses them, and onCreate always runs
        // before the first onStart.
        transaccionRepo = new TransaccionRepository();
        configuracionRepo = new ConfiguracionRepository();
        txtDashOrdenesAcumuladas = findViewById(R.id.txtDashOrdenesAcumuladas);
        txtDashOrdenesHoy = findViewById(R.id.txtDashOrdenesHoy);
        txtDashOrdenesMes = findViewById(R.id.txtDashOrdenesMes);
        txtDashIngresosHoy = findViewById(R.id.txtDashIngresosHoy);
        txtDashIngresosMes = findViewById(R.id.txtDashIngresosMes);
        txtDashFacturasCai = findViewById(R.id.txtDashFacturasCai);
        txtDashTopClientesVacio = findViewById(R.id.txtDashTopClientesVacio);
        contenedorDashTopClientes = findViewById(R.id.contenedorDashTopClientes);

        // Atajos del dashboard: cada tarjeta de orden abre el libro (tab HOY o
        // TODAS filtrado al mes) para ver el desglose ademas del numero.
        findViewById(R.id.cardDashOrdenesHoy).setOnClickListener(v -> {
            Intent i = new Intent(this, LibroDiarioActivity.class);
            i.putExtra("modo_inicial", "HOY");
            startActivity(i);
        });
        findViewById(R.id.cardDashOrdenesMes).setOnClickListener(v -> {
            Intent i = new Intent(this, LibroDiarioActivity.class);
            i.putExtra("modo_inicial", "TODAS");
            i.putExtra("filtrar_mes_actual", true);
            startActivity(i);
        });
    }

    // --- Dashboard ---

    @Override
    protected void onStart() {
        super.onStart();

        // Dashboard: datos del mes entero (cubre "hoy" y el mes completo a la vez)
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // The range starts at the first day of the current month at 00:00:00.000 local time. It
        // ends one month later minus 1 ms, so on 15 March it runs from 1 March 00:00:00.000 to 31
        // March 23:59:59.999; Calendar.add handles month lengths and the December-to-January
        // rollover.
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0); cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0); cal.set(java.util.Calendar.MILLISECOND, 0);
        java.util.Calendar calFin = (java.util.Calendar) cal.clone();
        calFin.add(java.util.Calendar.MONTH, 1);
        calFin.add(java.util.Calendar.MILLISECOND, -1);
        listenerMes = transaccionRepo.escucharPorRangoTimestamp(
                new com.google.firebase.Timestamp(cal.getTime()),
                new com.google.firebase.Timestamp(calFin.getTime()),
                new TransaccionRepository.TransaccionListCallback() {
                    @Override public void onCambio(java.util.List<com.zalnevik.app.model.Transaccion> mes) {
                        mostrarDashboard(mes);
                    }
                    // An empty onError leaves whatever values were last rendered on screen.
                    @Override public void onError(Exception e) { }
                });

        // Facturas disponibles del CAI.
        listenerCai = configuracionRepo.escucharFacturasRestantes(this::mostrarFacturasCai);

        // Ordenes acumuladas: historico completo (todas las transacciones, sin
        // limite de mes ni de lista).
        listenerHistorico = transaccionRepo.escucharTodas(
                new TransaccionRepository.TransaccionListCallback() {
                    @Override public void onCambio(java.util.List<com.zalnevik.app.model.Transaccion> todas) {
                        // Accumulated orders are the size of the whole list, recomputed on every
                        // change.
                        txtDashOrdenesAcumuladas.setText(String.valueOf(todas.size()));
                    }
                    @Override public void onError(Exception e) { }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the listeners in onStop keeps them from updating views while the screen is not
        // visible; the next onStart registers fresh ones.
        if (listenerMes != null) listenerMes.remove();
        if (listenerCai != null) listenerCai.remove();
        if (listenerHistorico != null) listenerHistorico.remove();
    }

    private void mostrarDashboard(java.util.List<com.zalnevik.app.model.Transaccion> mes) {
        // Today is matched by string equality against getFechaCreacion(), so both must use the
        // same date format; a null creation date never matches. Orders today count every state,
        // while income today counts only collected orders.
        String hoy = com.zalnevik.app.util.FechaUtils.fechaHoy();
        int ordenesHoy = 0;
        double ingresosHoy = 0;
        for (com.zalnevik.app.model.Transaccion t : mes) {
            if (hoy.equals(t.getFechaCreacion())) {
                ordenesHoy++;
                if (esCobrado(t)) ingresosHoy += t.getTotalLempiras();
            }
        }
        txtDashOrdenesHoy.setText(String.valueOf(ordenesHoy));
        // Total del mes = todas las ordenes del rango (el listener ya filtra por mes)
        txtDashOrdenesMes.setText(String.valueOf(mes.size()));
        txtDashIngresosHoy.setText(FormatoMonto.lempiras(ingresosHoy));
        // The month's income is a second pass over the same list, using the same collected rule as
        // the daily loop.
        txtDashIngresosMes.setText(FormatoMonto.lempiras(calcularIngresosCobrados(mes)));
        mostrarTopClientes(transaccionRepo.calcularTopClientes(mes));
    }

    /**
     * Returns 0 for an empty list; otherwise it is the sum of getTotalLempiras over the collected
     * transactions.
     */
    private double calcularIngresosCobrados(
            java.util.List<com.zalnevik.app.model.Transaccion> transacciones) {
        double total = 0;
        for (com.zalnevik.app.model.Transaccion t : transacciones) {
            if (esCobrado(t)) total += t.getTotalLempiras();
        }
        return total;
    }

    private boolean esCobrado(com.zalnevik.app.model.Transaccion transaccion) {
        // Only LISTO and ENTREGADO count as collected. The comparison starts from the constant, so
        // a null state simply counts as not collected.
        return "LISTO".equals(transaccion.getEstado())
                || "ENTREGADO".equals(transaccion.getEstado());
    }

    /**
     * Renderiza el ranking de clientes. Si viene vacio muestra el mensaje del XML
     * y limpia filas previas, para no quedar con los datos de otro mes.
     */
    private void mostrarTopClientes(java.util.List<com.zalnevik.app.model.ClienteConteo> top) {
        // Rows are cleared on every call so each update replaces the ranking instead of appending
        // to it.
        contenedorDashTopClientes.removeAllViews();
        if (top == null || top.isEmpty()) {
            txtDashTopClientesVacio.setVisibility(View.VISIBLE);
            return;
        }
        txtDashTopClientesVacio.setVisibility(View.GONE);
        String[] medallas = {"🥇", "🥈", "🥉", "4.º", "5.º"};
        int color = ContextCompat.getColor(this, R.color.texto_oscuro);
        // Converts 7 dp to pixels for the row padding; at a density of 2.0 that gives 14 px above
        // and below each row.
        int padding = (int) (7 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < top.size(); i++) {
            com.zalnevik.app.model.ClienteConteo c = top.get(i);
            // The first five positions use the fixed labels; from the sixth on the label is the
            // position number, for example i = 5 gives "6.".
            String puesto = i < 5 ? medallas[i] : (i + 1) + ".";
            TextView fila = new TextView(this);
            fila.setText(String.format(java.util.Locale.getDefault(),
                    "%s  %s  —  %d OT", puesto, c.getNombreCliente(), c.getCantidadOt()));
            fila.setTextSize(13.5f);
            fila.setTextColor(color);
            fila.setPadding(0, padding, 0, padding);
            contenedorDashTopClientes.addView(fila);
        }
    }

    private void mostrarFacturasCai(long disponibles) {
        // A negative count is shown as not configured, so -1 displays "Sin configurar" while 0
        // displays "0".
        txtDashFacturasCai.setText(disponibles < 0 ? "Sin configurar" : String.valueOf(disponibles));
    }
}
