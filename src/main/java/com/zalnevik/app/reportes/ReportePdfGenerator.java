/*
 * Draws a one-page PDF summary of a ResumenDia on an Android PdfDocument canvas and saves it as a
 * timestamped file in a "reportes" folder under the app's external files directory. generarPdf
 * opens a single page, passes its canvas to dibujarContenido, and finishes the page before
 * writing. dibujarContenido carries a running vertical position y through the helpers in
 * top-to-bottom order: letterhead, title block, label/value rows, bar chart, then top-clients
 * list. Each helper takes y and returns the next free baseline, except the top-clients list and
 * the footer, which is drawn at a fixed distance from the page bottom.
 */
package com.zalnevik.app.reportes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import com.zalnevik.app.R;
import com.zalnevik.app.model.ClienteConteo;
import com.zalnevik.app.model.ResumenDia;
import com.zalnevik.app.util.FechaUtils;
import com.zalnevik.app.util.FormatoMonto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportePdfGenerator {

    /**
     * Page size is in PDF points (72 per inch), so 612 by 792 is a US Letter sheet; every x and y
     * below uses the same units.
     */
    private static final int ANCHO_PAGINA = 612;
    private static final int ALTO_PAGINA = 792;
    private static final int MARGEN = 50;
    /**
     * The logo is always drawn this wide, and its height is scaled from the bitmap's aspect ratio
     * in dibujarMembrete.
     */
    private static final float ANCHO_LOGO = 110f;

    private static final int COLOR_AZUL_PRINCIPAL = Color.rgb(0x00, 0x89, 0xB3);
    private static final int COLOR_AZUL_OSCURO = Color.rgb(0x0A, 0x32, 0x64);

    /**
     * The caller gets back the written file, or an IOException from opening or writing the stream.
     * The document is closed in the finally block on both paths. Because the file name embeds the
     * current time in milliseconds, repeated exports create new files instead of overwriting
     * earlier ones.
     */
    public static File generarPdf(Context context, String titulo, ResumenDia resumen) throws IOException {
        PdfDocument documento = new PdfDocument();
        PdfDocument.PageInfo infoPagina = new PdfDocument.PageInfo.Builder(ANCHO_PAGINA, ALTO_PAGINA, 1).create();
        PdfDocument.Page pagina = documento.startPage(infoPagina);
        Canvas canvas = pagina.getCanvas();

        dibujarContenido(context, canvas, titulo, resumen);

        // The page has to be finished before writeTo, because PdfDocument writes only finished
        // pages.
        documento.finishPage(pagina);

        File carpetaDestino = new File(context.getExternalFilesDir(null), "reportes");
        // The mkdirs result is ignored; if the folder can't be created, the FileOutputStream below
        // fails with a FileNotFoundException, which is an IOException.
        if (!carpetaDestino.exists()) {
            carpetaDestino.mkdirs();
        }
        String nombreArchivo = "reporte_" + System.currentTimeMillis() + ".pdf";
        File archivo = new File(carpetaDestino, nombreArchivo);

        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            documento.writeTo(salida);
        } finally {
            documento.close();
        }
        return archivo;
    }

    private static void dibujarContenido(Context context, Canvas canvas, String titulo, ResumenDia resumen) {
        // The letterhead returns the baseline for the title, so the title's position depends on
        // whether the logo decoded and on its height.
        float y = dibujarMembrete(context, canvas, MARGEN);

        Paint pintTitulo = crearPaint(16, true, COLOR_AZUL_PRINCIPAL);
        Paint pintSubtitulo = crearPaint(12, false, Color.DKGRAY);
        Paint pintLabel = crearPaint(12, true, Color.BLACK);
        Paint pintLinea = crearPaint(10, false, Color.LTGRAY);

        canvas.drawText(titulo, MARGEN, y, pintTitulo);
        y += 22;
        canvas.drawText("Periodo: " + resumen.getFecha(), MARGEN, y, pintSubtitulo);
        y += 16;
        canvas.drawText("Generado el: " + FechaUtils.fechaHoraHoy(), MARGEN, y, pintSubtitulo);

        y += 24;
        canvas.drawLine(MARGEN, y, ANCHO_PAGINA - MARGEN, y, pintLinea);
        y += 30;

        y = dibujarFila(canvas, "OT generadas:", String.valueOf(resumen.getTotalOt()), y, pintLabel, pintSubtitulo);
        y = dibujarFila(canvas, "Clientes atendidos:", String.valueOf(resumen.getClientesAtendidos()), y, pintLabel, pintSubtitulo);
        y += 10;
        y = dibujarFila(canvas, "Total en OT:", formatearMoneda(resumen.getTotalIngresos()), y, pintLabel, pintSubtitulo);
        y = dibujarFila(canvas, "Ya cobrado (Entregado):", formatearMoneda(resumen.getTotalCobrado()), y, pintLabel, pintSubtitulo);
        y = dibujarFila(canvas, "Pendiente de cobro:", formatearMoneda(resumen.getTotalPendiente()), y, pintLabel, pintSubtitulo);
        y += 10;
        String linea = resumen.getCantidadRopaLista() + " (" + formatearMoneda(resumen.getMontoRopaLista()) + ")";
        y = dibujarFila(canvas, "OT en \"Ropa Lista\" sin cerrar:", linea, y, pintLabel, pintSubtitulo);

        // The chart returns y unchanged when there is no per-day data, so the top-clients list
        // then starts right under the last row.
        y = dibujarGraficoOtPorDia(canvas, resumen.getOtPorDia(), y);
        dibujarTopClientes(canvas, resumen.getTopClientes(), y);

        dibujarPie(canvas);
    }

    private static float dibujarGraficoOtPorDia(Canvas canvas, LinkedHashMap<String, Integer> otPorDia, float y) {
        if (otPorDia == null || otPorDia.isEmpty()) return y;

        y += 14;
        canvas.drawText("OT por día", MARGEN, y, crearPaint(13, true, COLOR_AZUL_OSCURO));
        y += 20;

        // maximo starts at 1 so the division in the bar height never divides by zero, even when
        // every count is 0.
        int maximo = 1;
        for (int cantidad : otPorDia.values()) maximo = Math.max(maximo, cantidad);

        float areaDisponible = ANCHO_PAGINA - (MARGEN * 2f);
        // The 512-point usable width is split evenly among the days. With 7 days each column is
        // about 73 points and the bar is capped at 22; with 30 days a column is about 17 points
        // and the bar is about 8.5.
        float anchoColumna = areaDisponible / otPorDia.size();
        float anchoBarra = Math.min(anchoColumna * 0.5f, 22f);
        float alturaMaxima = 80f;
        // Línea base de las barras, dejando espacio para el valor encima de la barra más alta
        float baseY = y + alturaMaxima + 12f;

        Paint pintBarra = new Paint();
        pintBarra.setColor(COLOR_AZUL_PRINCIPAL);
        Paint pintValor = crearPaint(8, false, Color.DKGRAY);
        Paint pintEtiqueta = crearPaint(7, false, Color.GRAY);
        pintValor.setTextAlign(Paint.Align.CENTER);
        pintEtiqueta.setTextAlign(Paint.Align.CENTER);

        float x = MARGEN;
        for (Map.Entry<String, Integer> entrada : otPorDia.entrySet()) {
            int cantidad = entrada.getValue();
            float centroX = x + (anchoColumna / 2f);
            // A zero count still gets a 2-point stub, and any non-zero count gets at least 4
            // points. For example, with a maximum of 100 a count of 1 scales to 0.8 and is raised
            // to 4.
            float alturaBarra = cantidad == 0 ? 2f : Math.max(4f, (float) cantidad / maximo * alturaMaxima);

            canvas.drawRect(centroX - anchoBarra / 2f, baseY - alturaBarra, centroX + anchoBarra / 2f, baseY, pintBarra);
            canvas.drawText(String.valueOf(cantidad), centroX, baseY - alturaBarra - 4f, pintValor);

            // Keys are split on "/" and only the first two parts are kept, so a key shaped "a/b/c"
            // is labelled "a/b"; a key with no slash is shown whole.
            String[] partes = entrada.getKey().split("/");
            String etiqueta = partes.length >= 2 ? partes[0] + "/" + partes[1] : entrada.getKey();
            canvas.drawText(etiqueta, centroX, baseY + 12f, pintEtiqueta);

            x += anchoColumna;
        }
        // The 30-point gap below the baseline leaves room for the day labels, which sit 12 points
        // under it.
        return baseY + 30f;
    }

    /**
     * Writes one line per list entry, numbered from 1 and spaced 18 points apart, and returns
     * nothing because it is the last block before the footer.
     */
    private static void dibujarTopClientes(Canvas canvas, List<ClienteConteo> topClientes, float y) {
        if (topClientes == null || topClientes.isEmpty()) return;

        y += 14;
        canvas.drawText("Top 5 clientes", MARGEN, y, crearPaint(13, true, COLOR_AZUL_OSCURO));
        y += 20;

        Paint pintTexto = crearPaint(11, false, Color.DKGRAY);
        for (int i = 0; i < topClientes.size(); i++) {
            ClienteConteo cliente = topClientes.get(i);
            canvas.drawText((i + 1) + ". " + cliente.getNombreCliente() + " — " + cliente.getCantidadOt() + " OT", MARGEN, y, pintTexto);
            y += 18;
        }
    }

    /**
     * Returns the baseline for the title. With a 400×200 logo and y = 50, the logo height is 55,
     * the blue band sits at 119 to 122 and 147 is returned. If the drawable doesn't decode, the
     * app name is drawn as text with a fixed height of 24 instead.
     */
    private static float dibujarMembrete(Context context, Canvas canvas, float y) {
        float alturaMembrete;
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_lavanderia);
        if (logo != null) {
            float altoLogo = logo.getHeight() * ANCHO_LOGO / logo.getWidth();
            Rect destino = new Rect(MARGEN, (int) y, (int) (MARGEN + ANCHO_LOGO), (int) (y + altoLogo));
            canvas.drawBitmap(logo, null, destino, null);
            // The bitmap is recycled right after drawing because nothing else holds it.
            logo.recycle();
            alturaMembrete = altoLogo;
        } else {
            Paint pintNombre = crearPaint(18, true, COLOR_AZUL_OSCURO);
            canvas.drawText("Lavandería 0611", MARGEN, y + 20, pintNombre);
            alturaMembrete = 24;
        }

        y += alturaMembrete + 14;
        Paint pintBanda = new Paint();
        pintBanda.setColor(COLOR_AZUL_PRINCIPAL);
        canvas.drawRect(MARGEN, y, ANCHO_PAGINA - MARGEN, y + 3, pintBanda);
        return y + 28;
    }

    private static void dibujarPie(Canvas canvas) {
        Paint pintBanda = new Paint();
        pintBanda.setColor(COLOR_AZUL_PRINCIPAL);
        // The footer band and text are placed from the page bottom (band at 732 to 734, text at
        // 752), no matter how far the body content reached.
        canvas.drawRect(MARGEN, ALTO_PAGINA - 60, ANCHO_PAGINA - MARGEN, ALTO_PAGINA - 58, pintBanda);
        canvas.drawText("Reporte generado automáticamente por Lavandería Manager.",
                MARGEN, ALTO_PAGINA - 40, crearPaint(9, false, Color.GRAY));
    }

    /**
     * Labels start at the margin and values at the fixed column x = 310. Each row moves y down by
     * 22 points.
     */
    private static float dibujarFila(Canvas canvas, String etiqueta, String valor, float y, Paint pintEtiqueta, Paint pintValor) {
        canvas.drawText(etiqueta, MARGEN, y, pintEtiqueta);
        canvas.drawText(valor, MARGEN + 260, y, pintValor);
        return y + 22;
    }

    private static String formatearMoneda(double monto) {
        return FormatoMonto.lempiras(monto);
    }

    private static Paint crearPaint(float tamanoTexto, boolean negrita, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(tamanoTexto);
        // Bold comes from fake-bold rendering on the default typeface rather than from a bold
        // font.
        paint.setFakeBoldText(negrita);
        paint.setColor(color);
        return paint;
    }
}
