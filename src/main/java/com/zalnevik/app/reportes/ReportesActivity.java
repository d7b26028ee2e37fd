/*
 * Screen that builds and shows reports. Three buttons ask TransaccionRepository for a ResumenDia:
 * today, one picked date, or a picked date range. Each success callback goes to mostrarResultado,
 * which stores the title and summary in fields and rebuilds the text, the bar chart and the
 * top-clients list from them. The PDF button later exports only that stored pair through
 * ReportePdfGenerator and opens it through a FileProvider URI. The two invoice buttons skip that
 * state entirely: they fetch invoices for a range, then the CAI configuration, and pass both to
 * ReporteContabilidadPdfGenerator.generarYAbrir.
 */
package com.zalnevik.app.reportes;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zalnevik.app.R;
import com.zalnevik.app.firebase.ConfiguracionRepository;
import com.zalnevik.app.firebase.TransaccionRepository;
import com.zalnevik.app.model.ClienteConteo;
import com.zalnevik.app.model.ResumenDia;
import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.util.FechaUtils;
import com.zalnevik.app.util.FormatoMonto;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReportesActivity extends AppCompatActivity {

    private TransaccionRepository transaccionRepo;
    private ConfiguracionRepository configuracionRepo;

    private TextView txtTituloResultado;
    private TextView txtResultadoReporte;
    private TextView txtTituloGrafico;
    private HorizontalScrollView scrollGrafico;
    private LinearLayout contenedorGrafico;
    private TextView txtTituloTopClientes;
    private LinearLayout contenedorTopClientes;
    private Button btnGenerarPdf;

    /**
     * The last successfully shown report. Both stay null until the first summary arrives, and
     * generarYAbrirPdf does nothing while resumenActual is null.
     */
    private String tituloReporteActual;
    private ResumenDia resumenActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reportes);

        transaccionRepo = new TransaccionRepository();
        configuracionRepo = new ConfiguracionRepository();

        txtTituloResultado = findViewById(R.id.txtTituloResultado);
        txtResultadoReporte = findViewById(R.id.txtResultadoReporte);
        txtTituloGrafico = findViewById(R.id.txtTituloGrafico);
        scrollGrafico = findViewById(R.id.scrollGrafico);
        contenedorGrafico = findViewById(R.id.contenedorGrafico);
        txtTituloTopClientes = findViewById(R.id.txtTituloTopClientes);
        contenedorTopClientes = findViewById(R.id.contenedorTopClientes);
        btnGenerarPdf = findViewById(R.id.btnGenerarPdf);

        Button btnCierreDelDia = findViewById(R.id.btnCierreDelDia);
        Button btnPorFecha = findViewById(R.id.btnPorFecha);
        Button btnPorRango = findViewById(R.id.btnPorRango);
        Button btnFacturasPorRango = findViewById(R.id.btnFacturasPorRango);
        Button btnFacturasPorMes = findViewById(R.id.btnFacturasPorMes);

        // Each button only starts a dialog or request; results arrive later through repository
        // callbacks.
        btnCierreDelDia.setOnClickListener(view -> mostrarCierreDelDia());
        btnPorFecha.setOnClickListener(view -> abrirSelectorFechaUnica());
        btnPorRango.setOnClickListener(view -> abrirSelectorRango());
        btnFacturasPorRango.setOnClickListener(view -> abrirSelectorFacturasPorRango());
        btnFacturasPorMes.setOnClickListener(view -> abrirSelectorFacturasPorMes());
        btnGenerarPdf.setOnClickListener(view -> generarYAbrirPdf());
    }

    /**
     * The title shows a "calculating" placeholder until a callback replaces it. On error,
     * restaurarTituloReporte puts back the previous title, so a failed request leaves the earlier
     * report and its PDF in place.
     */
    private void mostrarCierreDelDia() {
        String hoy = FechaUtils.fechaHoy();
        txtTituloResultado.setText("🔒 Cierre del día — calculando...");
        transaccionRepo.obtenerResumenDia(hoy, new TransaccionRepository.ResumenCallback() {
            @Override
            public void onExito(ResumenDia resumen) {
                mostrarResultado("🔒 Cierre del día", resumen);
            }

            @Override
            public void onError(Exception error) {
                Toast.makeText(ReportesActivity.this, "No se pudo calcular el reporte", Toast.LENGTH_SHORT).show();
                restaurarTituloReporte();
            }
        });
    }

    /**
     * The picker's zero-based month is passed unchanged to FechaUtils.formatear, which receives
     * year, month and day exactly as the picker gives them.
     */
    private void abrirSelectorFechaUnica() {
        Calendar calendario = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(
                this,
                (datePicker, ano, mes, dia) -> {
                    String fecha = FechaUtils.formatear(ano, mes, dia);
                    txtTituloResultado.setText("📅 Resumen del " + fecha + " — calculando...");
                    transaccionRepo.obtenerResumenDia(fecha, new TransaccionRepository.ResumenCallback() {
                        @Override
                        public void onExito(ResumenDia resumen) {
                            mostrarResultado("📅 Resumen del " + fecha, resumen);
                        }

                        @Override
                        public void onError(Exception error) {
                            Toast.makeText(ReportesActivity.this, "No se pudo calcular el reporte", Toast.LENGTH_SHORT).show();
                            restaurarTituloReporte();
                        }
                    });
                },
                calendario.get(Calendar.YEAR),
                calendario.get(Calendar.MONTH),
                calendario.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * The end-date dialog is created and shown only after a start date is picked. Both dialogs
     * open on the date captured when the first one was built. The two dates are passed to
     * obtenerResumenRango in the order they were picked.
     */
    private void abrirSelectorRango() {
        Calendar calendario = Calendar.getInstance();
        DatePickerDialog dialogoInicio = new DatePickerDialog(
                this,
                (datePicker, ano, mes, dia) -> {
                    String fechaInicio = FechaUtils.formatear(ano, mes, dia);
                    DatePickerDialog dialogoFin = new DatePickerDialog(
                            this,
                            (datePickerFin, anoFin, mesFin, diaFin) -> {
                                String fechaFin = FechaUtils.formatear(anoFin, mesFin, diaFin);
                                txtTituloResultado.setText("📈 Calculando rango...");
                                transaccionRepo.obtenerResumenRango(fechaInicio, fechaFin, new TransaccionRepository.ResumenCallback() {
                                    @Override
                                    public void onExito(ResumenDia resumen) {
                                        mostrarResultado("📈 Resumen por rango de fechas", resumen);
                                    }

                                    @Override
                                    public void onError(Exception error) {
                                        Toast.makeText(ReportesActivity.this, "No se pudo calcular el reporte", Toast.LENGTH_SHORT).show();
                                        restaurarTituloReporte();
                                    }
                                });
                            },
                            calendario.get(Calendar.YEAR),
                            calendario.get(Calendar.MONTH),
                            calendario.get(Calendar.DAY_OF_MONTH));
                    dialogoFin.show();
                },
                calendario.get(Calendar.YEAR),
                calendario.get(Calendar.MONTH),
                calendario.get(Calendar.DAY_OF_MONTH));
        dialogoInicio.show();
    }

    /**
     * Same two-step pick as the summary range, but the result goes to generarRegistroFacturas with
     * a label made of both dates joined by " al ".
     */
    private void abrirSelectorFacturasPorRango() {
        Calendar calendario = Calendar.getInstance();
        DatePickerDialog dialogoInicio = new DatePickerDialog(
                this,
                (datePicker, ano, mes, dia) -> {
                    String fechaInicio = FechaUtils.formatear(ano, mes, dia);
                    DatePickerDialog dialogoFin = new DatePickerDialog(
                            this,
                            (picker, anoFin, mesFin, diaFin) -> {
                                String fechaFin = FechaUtils.formatear(anoFin, mesFin, diaFin);
                                generarRegistroFacturas(fechaInicio, fechaFin, fechaInicio + " al " + fechaFin);
                            },
                            calendario.get(Calendar.YEAR),
                            calendario.get(Calendar.MONTH),
                            calendario.get(Calendar.DAY_OF_MONTH));
                    dialogoFin.show();
                },
                calendario.get(Calendar.YEAR),
                calendario.get(Calendar.MONTH),
                calendario.get(Calendar.DAY_OF_MONTH));
        dialogoInicio.show();
    }

    /**
     * Only the picked year and month matter; the day is ignored. The period runs from day 1 to the
     * month's real last day, so month index 1 in a leap year gives 29.
     */
    private void abrirSelectorFacturasPorMes() {
        Calendar calendario = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(
                this,
                (datePicker, ano, mes, dia) -> {
                    String fechaInicio = FechaUtils.formatear(ano, mes, 1);
                    Calendar calendarioMes = Calendar.getInstance();
                    // calendarioMes is set to day 1 before getActualMaximum so the month's length
                    // is read for the picked month and not shifted by today's day number.
                    calendarioMes.set(ano, mes, 1);
                    int ultimoDia = calendarioMes.getActualMaximum(Calendar.DAY_OF_MONTH);
                    String fechaFin = FechaUtils.formatear(ano, mes, ultimoDia);
                    String[] nombresMes = {"enero", "febrero", "marzo", "abril", "mayo", "junio",
                            "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"};
                    // nombresMes is indexed by the picker's zero-based month, so index 0 is
                    // "enero".
                    String etiquetaPeriodo = nombresMes[mes] + " de " + ano;
                    generarRegistroFacturas(fechaInicio, fechaFin, etiquetaPeriodo);
                },
                calendario.get(Calendar.YEAR),
                calendario.get(Calendar.MONTH),
                calendario.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Doesn't touch tituloReporteActual or resumenActual, so the on-screen summary and its PDF
     * button are unaffected. An empty invoice list ends with a toast and no PDF. Otherwise the CAI
     * configuration is fetched first, and the accounting PDF is generated only inside that second
     * callback.
     */
    private void generarRegistroFacturas(String fechaInicio, String fechaFin, String etiquetaPeriodo) {
        Toast.makeText(this, "Generando registro de facturas...", Toast.LENGTH_SHORT).show();
        transaccionRepo.obtenerFacturasEnRango(fechaInicio, fechaFin, new TransaccionRepository.FacturasListCallback() {
            @Override
            public void onExito(List<Transaccion> facturas) {
                if (facturas.isEmpty()) {
                    Toast.makeText(ReportesActivity.this, "No hay facturas emitidas en ese período", Toast.LENGTH_LONG).show();
                    return;
                }
                configuracionRepo.obtenerConfiguracionCai(datosCai ->
                        ReporteContabilidadPdfGenerator.generarYAbrir(ReportesActivity.this, etiquetaPeriodo, facturas, datosCai));
            }

            @Override
            public void onError(Exception error) {
                Toast.makeText(ReportesActivity.this, "No se pudo generar el registro: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * After a failed summary, the title goes back to the report still shown, which is the one the
     * PDF exports.
     */
    private void restaurarTituloReporte() {
        txtTituloResultado.setText(tituloReporteActual != null ? tituloReporteActual : "Elige un reporte");
    }

    /**
     * The fields are set before any view is updated, so the PDF button always exports the report
     * that was shown last. The text uses the default locale. Amounts go through FormatoMonto.monto
     * with a literal "L. " prefix, while the PDF formats them with FormatoMonto.lempiras.
     */
    private void mostrarResultado(String titulo, ResumenDia resumen) {
        tituloReporteActual = titulo;
        resumenActual = resumen;

        String cuerpo = String.format(Locale.getDefault(),
                "Periodo: %s\n\n"
                        + "🧾 OT generadas: %d\n"
                        + "👥 Clientes atendidos: %d\n\n"
                        + "💰 Total en OT: L. %s\n"
                        + "✅ Ya cobrado (Entregado): L. %s\n"
                        + "⏳ Pendiente de cobro: L. %s\n\n"
                        + "🧺 OT en \"Ropa Lista\" sin cerrar: %d (L. %s)",
                resumen.getFecha(),
                resumen.getTotalOt(),
                resumen.getClientesAtendidos(),
                FormatoMonto.monto(resumen.getTotalIngresos()),
                FormatoMonto.monto(resumen.getTotalCobrado()),
                FormatoMonto.monto(resumen.getTotalPendiente()),
                resumen.getCantidadRopaLista(),
                FormatoMonto.monto(resumen.getMontoRopaLista()));

        txtTituloResultado.setText(titulo);
        txtResultadoReporte.setText(cuerpo);
        txtResultadoReporte.setVisibility(View.VISIBLE);
        // The PDF button becomes visible only once a summary exists, which matches the null check
        // in generarYAbrirPdf.
        btnGenerarPdf.setVisibility(View.VISIBLE);

        dibujarGraficoOtPorDia(resumen.getOtPorDia());
        dibujarTopClientes(resumen.getTopClientes());
    }

    /**
     * Old columns are removed first so repeated reports don't stack up. Sizes are given in dp and
     * converted with the display density: at density 2 the tallest bar is 220 px, each bar is 52
     * px wide and each column 80 px. If there is no data, the title and the scroll view are
     * hidden.
     */
    private void dibujarGraficoOtPorDia(LinkedHashMap<String, Integer> otPorDia) {
        contenedorGrafico.removeAllViews();

        if (otPorDia == null || otPorDia.isEmpty()) {
            txtTituloGrafico.setVisibility(View.GONE);
            scrollGrafico.setVisibility(View.GONE);
            return;
        }

        // Starting at 1 avoids a zero divisor when every count is 0.
        int maximo = 1;
        for (int cantidad : otPorDia.values()) {
            maximo = Math.max(maximo, cantidad);
        }

        float escala = getResources().getDisplayMetrics().density;
        int alturaMaximaPx = (int) (110 * escala);
        int anchoBarraPx = (int) (26 * escala);
        int anchoColumnaPx = (int) (40 * escala);
        int colorBarra = ContextCompat.getColor(this, R.color.azul_principal);
        int colorTexto = ContextCompat.getColor(this, R.color.azul_oscuro);
        int colorTenue = ContextCompat.getColor(this, R.color.gris_texto);

        for (Map.Entry<String, Integer> entrada : otPorDia.entrySet()) {
            String etiqueta = entrada.getKey();
            int cantidad = entrada.getValue();

            LinearLayout columna = new LinearLayout(this);
            columna.setOrientation(LinearLayout.VERTICAL);
            columna.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Columns fill the container's height and stack their children from the bottom, so
            // every bar rests on a shared baseline with its value above it.
            columna.setLayoutParams(new LinearLayout.LayoutParams(anchoColumnaPx, LinearLayout.LayoutParams.MATCH_PARENT));

            TextView txtValor = new TextView(this);
            txtValor.setText(String.valueOf(cantidad));
            txtValor.setTextSize(10f);
            txtValor.setTextColor(colorTexto);
            txtValor.setGravity(Gravity.CENTER);

            View barra = new View(this);
            // A zero count gets a 2 dp stub, and non-zero counts get at least 6 dp. For example,
            // with a maximum of 10 and density 2, a count of 5 is 110 px tall and a count of 1 is
            // raised from 22 px to... no, 22 px already exceeds the 12 px floor, so it stays 22
            // px.
            int alturaBarraPx = cantidad == 0 ? (int) (2 * escala) : Math.max((int) (6 * escala), (int) (alturaMaximaPx * ((float) cantidad / maximo)));
            LinearLayout.LayoutParams paramsBarra = new LinearLayout.LayoutParams(anchoBarraPx, alturaBarraPx);
            paramsBarra.topMargin = (int) (2 * escala);
            barra.setLayoutParams(paramsBarra);
            barra.setBackgroundColor(colorBarra);

            TextView txtEtiqueta = new TextView(this);
            // The label is shortened the same way as in the PDF: only the first two "/"-separated
            // parts are kept.
            String[] partes = etiqueta.split("/");
            txtEtiqueta.setText(partes.length >= 2 ? partes[0] + "/" + partes[1] : etiqueta);
            txtEtiqueta.setTextSize(9f);
            txtEtiqueta.setTextColor(colorTenue);
            txtEtiqueta.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams paramsEtiqueta = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsEtiqueta.topMargin = (int) (4 * escala);
            txtEtiqueta.setLayoutParams(paramsEtiqueta);

            columna.addView(txtValor);
            columna.addView(barra);
            columna.addView(txtEtiqueta);
            contenedorGrafico.addView(columna);
        }

        txtTituloGrafico.setVisibility(View.VISIBLE);
        scrollGrafico.setVisibility(View.VISIBLE);
    }

    /**
     * Clears and rebuilds the list on each result. The first three rows get medal emojis and rows
     * 4 and 5 get "4." and "5.". Any rows beyond five fall back to their computed position number,
     * so longer lists still render.
     */
    private void dibujarTopClientes(List<ClienteConteo> topClientes) {
        contenedorTopClientes.removeAllViews();

        if (topClientes == null || topClientes.isEmpty()) {
            txtTituloTopClientes.setVisibility(View.GONE);
            contenedorTopClientes.setVisibility(View.GONE);
            return;
        }

        String[] medallas = {"🥇", "🥈", "🥉", "4.", "5."};
        int colorTexto = ContextCompat.getColor(this, R.color.azul_oscuro);

        for (int i = 0; i < topClientes.size(); i++) {
            ClienteConteo cliente = topClientes.get(i);
            TextView txtFila = new TextView(this);
            String prefijo = i < medallas.length ? medallas[i] : (i + 1) + ".";
            txtFila.setText(String.format(Locale.getDefault(), "%s  %s — %d OT",
                    prefijo, cliente.getNombreCliente(), cliente.getCantidadOt()));
            txtFila.setTextSize(13f);
            txtFila.setTextColor(colorTexto);
            txtFila.setPadding(0, (int) (6 * getResources().getDisplayMetrics().density), 0, (int) (6 * getResources().getDisplayMetrics().density));
            contenedorTopClientes.addView(txtFila);
        }

        txtTituloTopClientes.setVisibility(View.VISIBLE);
        contenedorTopClientes.setVisibility(View.VISIBLE);
    }

    /**
     * Regenerates the PDF from the stored summary on every tap. getUriForFile needs a FileProvider
     * registered under the package name plus ".fileprovider" whose paths cover the reportes
     * folder; otherwise it throws IllegalArgumentException, which is not caught here. The
     * read-permission flag lets the chosen viewer open the content URI.
     */
    private void generarYAbrirPdf() {
        if (resumenActual == null) return;

        try {
            File archivoPdf = ReportePdfGenerator.generarPdf(this, tituloReporteActual, resumenActual);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", archivoPdf);

            Intent intentAbrir = new Intent(Intent.ACTION_VIEW);
            intentAbrir.setDataAndType(uri, "application/pdf");
            intentAbrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                startActivity(Intent.createChooser(intentAbrir, "Abrir reporte PDF"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No se encontró una app para ver PDF. El archivo se guardó en Documentos/reportes.", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Toast.makeText(this, "Ocurrió un error al generar el PDF", Toast.LENGTH_SHORT).show();
        }
    }
}
