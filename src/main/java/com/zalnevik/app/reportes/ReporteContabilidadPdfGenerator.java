/*
 * Builds a PDF ledger of issued invoices from a list of transactions and opens it. One pass over
 * the list groups invoices into one row per day and collects the voided ones separately. The
 * drawing then runs in order: the fiscal header, the day table, a period totals row, and a detail
 * table of voided invoices if there are any. Each drawing helper takes the current text baseline y
 * and returns the next one, so generarPdf passes a single y through them and resets it whenever it
 * finishes a page and starts another. The finished file is written under the app's external files
 * directory and handed to a viewer through a FileProvider URI; any exception along the way is
 * shown as a toast.
 */
package com.zalnevik.app.reportes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalnevik.app.firebase.ConfiguracionRepository;
import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.util.FormatoMonto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Genera el PDF de "Registro de facturas emitidas" para contabilidad.
 *
 * Formato: tabla condensada agrupando las facturas por DIA (no por factura
 * individual). Cada fila resume un dia: fecha, rango DEL No./AL No., cantidad
 * (incluye anuladas), subtotal, ISV y total (solo validas). Las facturas ANULADAS
 * se listan detalladas en un cuadro aparte al final (factura anulada / nota de
 * credito / motivo).
 *
 * Encabezado: C.A.I., rango autorizado, fecha limite de emision y periodo.
 *
 * La agrupacion respeta el orden en que llegan las transacciones (LinkedHashMap),
 * sin ordenar nada en memoria. El agrupado por dia usa la parte de FECHA de
 * fechaEmisionFactura.
 *
 * Uso:
 *   ReporteContabilidadPdfGenerator.generarYAbrir(ctx, periodo, lista, configCai);
 */
public class ReporteContabilidadPdfGenerator {

    /**
     * Page size in PDF points, 72 per inch, so 612 by 792 is 8.5 by 11 inches.
     */
    private static final int ANCHO_PAGINA = 612;
    private static final int ALTO_PAGINA = 792;
    private static final float MARGEN = 50f;

    // Columnas de la tabla por dia: FECHA, DEL NO., AL NO., CANT., SUBTOTAL, ISV, TOTAL.
    private static final float X0 = MARGEN;
    /**
     * Text columns are drawn left-aligned at a boundary plus 4, and numeric columns right-aligned
     * on their right boundary. For example, CANT. ends at X4, so its column is X3..X4, only 35.84
     * wide, and TOTAL runs from X6 to X7, 76.8 wide.
     */
    private static final float X1 = 106.32f;
    private static final float X2 = 213.84f;
    private static final float X3 = 321.36f;
    private static final float X4 = 357.20f;
    private static final float X5 = 428.88f;
    private static final float X6 = 485.20f;
    /**
     * The right edge of both tables is 612 - 50, the page width minus the margin. XA3 uses the same
     * value.
     */
    private static final float X7 = 562.00f;

    // Columnas (horizontales) del cuadro de anuladas: FACTURA, NOTA DE CREDITO, MOTIVO.
    private static final float XA0 = MARGEN;
    /**
     * XA1 and XA2 split 50..326.48 into two columns of 138.24 each.
     */
    private static final float XA1 = 188.24f;
    /**
     * MOTIVO starts here, so the reason text wraps to a width of 562 - 326.48 - 6 = 229.52.
     */
    private static final float XA2 = 326.48f;
    private static final float XA3 = 562.00f;

    // Paginado.
    private static final float Y_LIMITE_CONTENIDO = 722f;
    /**
     * Continuation pages start their tables at baseline 70 instead of repeating the full header.
     * The 722 content limit leaves the same 70 points at the bottom (792 - 70).
     */
    private static final float Y_INICIO_TABLA_PAGINAS_SIGUIENTES = MARGEN + 20f;

    // Paleta corporativa.
    private static final int COLOR_AZUL_OSCURO = Color.rgb(10, 50, 100);
    private static final int COLOR_AZUL_PRINCIPAL = Color.rgb(0, 137, 179);
    private static final int COLOR_ROJO_ANULADAS = Color.rgb(180, 40, 40);
    private static final int COLOR_FICHA_FONDO = Color.rgb(248, 250, 252);
    private static final int COLOR_FICHA_BORDE = Color.rgb(226, 232, 240);
    private static final int COLOR_LINEA_FILA = Color.rgb(226, 232, 240);

    /** Punto de entrada: genera el PDF y lo abre. */
    public static void generarYAbrir(Context context, String periodo,
                                     List<Transaccion> trans,
                                     ConfiguracionRepository.ConfiguracionCai cai) {
        // Generation and opening share one try, so a failure while writing the file or starting
        // the viewer ends in the same toast.
        try {
            File pdf = generarPdf(context, periodo, trans, cai);
            abrirPdf(context, pdf);
        } catch (Exception e) {
            // If the exception has no message, string concatenation shows the word "null".
            Toast.makeText(context, "No se pudo generar el PDF: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Modelo de una fila (un dia) de la tabla condensada. */
    private static class DiaAgrupado {
        /**
         * Grouping key: the emission text before its first space, or "" when the emission text is
         * null, so all undated invoices share one row.
         */
        String fecha;
        /**
         * Number of the day's first invoice in list order. It stays empty if that invoice has no
         * number.
         */
        String delNo;
        String alNo;
        /**
         * Counts every invoice of the day, voided ones included, while the three amounts below add
         * up only the non-voided ones.
         */
        int cantidad;
        double subtotal;
        double isv;
        double total;
    }

    /** Modelo de una fila del cuadro de anuladas (detallado). */
    private static class AnuladaDetalle {
        /**
         * Each of these is "" when the source value is null, so drawing never receives null.
         */
        String numeroFactura;
        String numeroNotaCredito;
        String motivo;
    }

    /**
     * Agrupa las facturas por fecha y recolecta las ANULADAS (detalladas) en un
     * solo recorrido sobre trans, respetando su orden: insercion via LinkedHashMap.
     * Las anuladas cuentan en la cantidad y el rango del dia, pero no en los montos.
     */
    private static List<DiaAgrupado> agruparPorDia(List<Transaccion> trans,
                                                   List<AnuladaDetalle> anuladasOut) {
        // The map finds a day's row; the list keeps rows in first-seen order and is what gets
        // returned. Days that are not contiguous merge: for input days A, B, A, the third invoice
        // joins row A, and row A still comes first.
        Map<String, DiaAgrupado> porDia = new LinkedHashMap<>();
        List<DiaAgrupado> orden = new ArrayList<>();

        for (Transaccion t : trans) {
            String fechaConHora = t.getFechaEmisionFactura() != null
                    ? t.getFechaEmisionFactura() : "";
            // Parte de fecha: lo anterior al primer espacio.
            String dia = fechaConHora.contains(" ")
                    ? fechaConHora.substring(0, fechaConHora.indexOf(" "))
                    : fechaConHora;

            // A missing number becomes "". An empty number never replaces alNo, but it can become
            // delNo when it is the first of its day.
            String numFactura = t.getNumeroFactura() != null ? t.getNumeroFactura() : "";

            DiaAgrupado fila = porDia.get(dia);
            if (fila == null) {
                fila = new DiaAgrupado();
                fila.fecha = dia;
                fila.delNo = numFactura;
                fila.alNo = numFactura;
                porDia.put(dia, fila);
                orden.add(fila);
            }
            // El ultimo numero visto en el dia cierra el rango.
            fila.alNo = numFactura.isEmpty() ? fila.alNo : numFactura;
            fila.cantidad++;

            // Voided invoices add to cantidad and to the range but not to the amounts.
            if (t.isFacturaAnulada()) {
                AnuladaDetalle ad = new AnuladaDetalle();
                ad.numeroFactura = numFactura;
                ad.numeroNotaCredito = t.getNumeroNotaCredito() != null
                        ? t.getNumeroNotaCredito() : "";
                ad.motivo = t.getMotivoAnulacionFactura() != null
                        ? t.getMotivoAnulacionFactura() : "";
                anuladasOut.add(ad);
            } else {
                // The row total sums getTotalLempiras directly rather than subtotal plus ISV.
                fila.subtotal += t.getFacturaSubtotal();
                fila.isv += t.getFacturaIsv();
                fila.total += t.getTotalLempiras();
            }
        }
        return orden;
    }

    // ──────────────────────────────────────────────────────────────────────
    // GENERACION DEL DOCUMENTO
    // ──────────────────────────────────────────────────────────────────────
    private static File generarPdf(Context context, String periodo,
                                   List<Transaccion> trans,
                                   ConfiguracionRepository.ConfiguracionCai cai) throws IOException {

        // 1. Agrupar (por dia + anuladas detalladas).
        List<AnuladaDetalle> anuladas = new ArrayList<>();
        // agruparPorDia fills anuladas as a side effect, so the list must exist before the call.
        List<DiaAgrupado> dias = agruparPorDia(trans, anuladas);
        // For example, 10 transactions with 2 voided give 8 in the totals label, while the day
        // counts still add up to 10.
        int numFacturasValidas = trans.size() - anuladas.size();

        // 2. Documento con paginado.
        PdfDocument document = new PdfDocument();
        int numeroPagina = 1;
        // PageInfo page numbers here start at 1 and rise by one with each new page.
        PdfDocument.Page pagina = nuevaPagina(document, numeroPagina);
        Canvas canvas = pagina.getCanvas();
        // The full header is drawn only on the first page. Working through its offsets, the table
        // header lands at baseline 204 and the first day row at 226.
        float y = dibujarEncabezado(canvas, periodo, cai);
        y = dibujarEncabezadoTablaDias(canvas, y);

        double montoSubTotal = 0, montoIsv = 0, montoTotal = 0;

        for (DiaAgrupado d : dias) {
            // The check runs before drawing, so a row may still start at 722 and its separator
            // falls at 728. Each row advances y by 20.
            if (y > Y_LIMITE_CONTENIDO) {
                document.finishPage(pagina);
                numeroPagina++;
                pagina = nuevaPagina(document, numeroPagina);
                canvas = pagina.getCanvas();
                y = Y_INICIO_TABLA_PAGINAS_SIGUIENTES;
                // Every continuation page repeats the day table header, which moves y from 70 to
                // 92.
                y = dibujarEncabezadoTablaDias(canvas, y);
            }
            y = dibujarFilaDia(canvas, d, y);
            montoSubTotal += d.subtotal;
            montoIsv += d.isv;
            montoTotal += d.total;
        }

        // Fila de TOTALES del periodo (solo validas).
        if (y > Y_LIMITE_CONTENIDO - 40f) {
            document.finishPage(pagina);
            numeroPagina++;
            pagina = nuevaPagina(document, numeroPagina);
            canvas = pagina.getCanvas();
            y = Y_INICIO_TABLA_PAGINAS_SIGUIENTES;
        }
        y = dibujarFilaTotales(canvas, y, numFacturasValidas, montoSubTotal, montoIsv, montoTotal);

        // 3. Cuadro aparte de ANULADAS (detallado).
        if (!anuladas.isEmpty()) {
            float yTitulo;
            // The 60-point reserve covers the title, the red header and the start of a first row,
            // so the title is not left alone at the bottom of a page.
            if (y > Y_LIMITE_CONTENIDO - 60f) {
                document.finishPage(pagina);
                numeroPagina++;
                pagina = nuevaPagina(document, numeroPagina);
                canvas = pagina.getCanvas();
                yTitulo = Y_INICIO_TABLA_PAGINAS_SIGUIENTES;
            } else {
                yTitulo = y + 30;
            }
            Paint pAnuladaTitulo = crearPaint(12, true, COLOR_ROJO_ANULADAS);
            canvas.drawText("Facturas anuladas en este período", X0, yTitulo, pAnuladaTitulo);
            // 18 points separate the title baseline from the header baseline. The header band
            // reaches 12 above its baseline, so the two do not overlap.
            yTitulo += 18;
            yTitulo = dibujarEncabezadoTablaAnuladas(canvas, yTitulo);

            Paint pCelda = crearPaint(9, false, Color.rgb(30, 30, 30));
            for (AnuladaDetalle ad : anuladas) {
                // Calcula la altura que ocupara la fila (motivo ajustado en varias lineas).
                List<String> motivoLineas = partirEnLineas(ad.motivo, XA3 - XA2 - 6f, pCelda);
                // A one-line reason gives the minimum 20. Three lines give 3 * 12 + 8 = 44. This
                // formula must stay equal to the one in dibujarFilaAnulada, or the page check and
                // the drawn height will disagree.
                float altoFila = Math.max(20f, motivoLineas.size() * 12f + 8f);

                // Unlike the day loop, this checks the row's full bottom against the limit,
                // because voided rows vary in height.
                if (yTitulo + altoFila > Y_LIMITE_CONTENIDO) {
                    document.finishPage(pagina);
                    numeroPagina++;
                    pagina = nuevaPagina(document, numeroPagina);
                    canvas = pagina.getCanvas();
                    yTitulo = Y_INICIO_TABLA_PAGINAS_SIGUIENTES;
                    yTitulo = dibujarEncabezadoTablaAnuladas(canvas, yTitulo);
                }
                yTitulo = dibujarFilaAnulada(canvas, ad, yTitulo, motivoLineas, pCelda);
            }
        }

        // The last page has to be finished before writeTo; each earlier page is finished at its
        // break.
        document.finishPage(pagina);

        File dir = new File(context.getExternalFilesDir(null), "reportes");
        if (!dir.exists()) dir.mkdirs();
        // The millisecond timestamp gives each run its own file name instead of overwriting the
        // last report.
        File archivo = new File(dir, "Registro_Facturas_" + System.currentTimeMillis() + ".pdf");
        // The finally block closes the document even when writing to the stream fails.
        try (FileOutputStream fos = new FileOutputStream(archivo)) {
            document.writeTo(fos);
        } finally {
            document.close();
        }
        return archivo;
    }

    private static PdfDocument.Page nuevaPagina(PdfDocument doc, int numero) {
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(ANCHO_PAGINA, ALTO_PAGINA, numero).create();
        return doc.startPage(info);
    }

    /**
     * Draws the title, subtitle, fiscal box, period and note from fixed offsets below the margin,
     * and returns the baseline for the table header: 50 + 20 + 18 + 68 + 12 + 14 + 22 = 204.
     */
    private static float dibujarEncabezado(Canvas canvas, String periodo,
                                           ConfiguracionRepository.ConfiguracionCai cai) {
        // The title baseline on the first page is the margin.
        float y = MARGEN;

        Paint pTitulo = crearPaint(17, true, COLOR_AZUL_OSCURO);
        canvas.drawText("Registro de Facturas Emitidas", X0, y, pTitulo);
        y += 20;

        Paint pSub = crearPaint(10, false, Color.DKGRAY);
        canvas.drawText("Empresa Ejemplo S. de R.L.  —  RTN: 00000000000000", X0, y, pSub);
        y += 18;

        // --- Ficha de autorizacion fiscal: fondo + borde + 3 lineas ---
        boolean caiValido = cai != null && cai.puntoEmision != null && !cai.puntoEmision.isEmpty()
                && cai.rangoHasta > 0;
        // All three fiscal fields depend on caiValido, which needs a non-empty puntoEmision and
        // rangoHasta above 0. Without it, each field shows "(sin configurar)" even if a code or
        // date is stored.
        String caiTxt = caiValido && cai.caiCodigo != null && !cai.caiCodigo.isEmpty()
                ? cai.caiCodigo : "(sin configurar)";
        // %08d pads to eight digits, so an emission point P with range 1 to 500 prints "P-00000001
        // al P-00000500".
        String rangoTxt = caiValido
                ? String.format(Locale.getDefault(), "%s-%08d al %s-%08d",
                    cai.puntoEmision, cai.rangoDesde, cai.puntoEmision, cai.rangoHasta)
                : "(sin configurar)";
        String limiteTxt = caiValido && cai.fechaLimite != null && !cai.fechaLimite.isEmpty()
                ? cai.fechaLimite : "(sin configurar)";

        // Fondo y borde de la ficha fiscal
        float fichaAlturaFinal = 54f;  // altura total ocupada
        // The 54-point box holds three text lines at offsets 16, 32 and 48. Moving a line means
        // changing this height too.
        Paint pFondoCaja = new Paint();
        pFondoCaja.setColor(COLOR_FICHA_FONDO);
        canvas.drawRect(X0, y, X7, y + fichaAlturaFinal, pFondoCaja);
        Paint pBordeCaja = new Paint();
        pBordeCaja.setColor(COLOR_FICHA_BORDE);
        pBordeCaja.setStyle(Paint.Style.STROKE);
        pBordeCaja.setStrokeWidth(1f);
        canvas.drawRect(X0, y, X7, y + fichaAlturaFinal, pBordeCaja);

        Paint pFicha = crearPaint(9, false, COLOR_AZUL_OSCURO);
        canvas.drawText("C.A.I.: " + caiTxt, X0 + 10, y + 16, pFicha);
        canvas.drawText("Rango autorizado: " + rangoTxt, X0 + 10, y + 32, pFicha);
        canvas.drawText("Fecha límite de emisión: " + limiteTxt, X0 + 10, y + 48, pFicha);
        // The box height plus a 14-point gap before the period line.
        y += fichaAlturaFinal + 14;

        Paint pPeriodo = crearPaint(11, false, COLOR_AZUL_OSCURO);
        canvas.drawText("Período: " + periodo, X0, y, pPeriodo);
        y += 12;

        Paint pNota = crearPaint(8, false, Color.GRAY);
        canvas.drawText("Condensado por día, según formato solicitado por contabilidad.", X0, y, pNota);
        y += 14;

        // Linea separadora decorativa
        Paint pLinea = new Paint();
        pLinea.setColor(COLOR_AZUL_PRINCIPAL);
        pLinea.setStrokeWidth(2f);
        canvas.drawLine(X0, y, X7, y, pLinea);
        y += 22;

        return y;
    }

    /**
     * The dark band spans 12 above to 6 below the baseline. The returned y + 22 is where the first
     * row's baseline goes.
     */
    private static float dibujarEncabezadoTablaDias(Canvas canvas, float y) {
        Paint pHeader = crearPaint(8, true, Color.WHITE);
        Paint pFondoHeader = new Paint();
        pFondoHeader.setColor(COLOR_AZUL_OSCURO);
        canvas.drawRect(X0, y - 12, X7, y + 6, pFondoHeader);

        canvas.drawText("FECHA", X0 + 4, y, pHeader);
        canvas.drawText("DEL NO.", X1 + 4, y, pHeader);
        canvas.drawText("AL NO.", X2 + 4, y, pHeader);
        // Numeric headers are right-aligned on the same boundaries as their values, so labels and
        // figures line up.
        dibujarTextoAlineadoDerecha(canvas, "CANT.", X4, y, pHeader);
        dibujarTextoAlineadoDerecha(canvas, "SUBTOTAL", X5, y, pHeader);
        dibujarTextoAlineadoDerecha(canvas, "ISV", X6, y, pHeader);
        dibujarTextoAlineadoDerecha(canvas, "TOTAL", X7, y, pHeader);
        return y + 22;
    }

    /**
     * Draws one day row at baseline y, with a separator 6 below it, and returns y + 20. Text
     * columns shrink to fit; numbers are drawn at full size.
     */
    private static float dibujarFilaDia(Canvas canvas, DiaAgrupado d, float y) {
        Paint pTexto = crearPaint(9, false, Color.rgb(30, 30, 30));

        // Each width is the column width minus the 4-point indent and 2 points of slack, for
        // example 56.32 - 6 = 50.32 for FECHA.
        dibujarTextoAjustado(canvas, d.fecha, X0 + 4, y, X1 - X0 - 6, pTexto);
        dibujarTextoAjustado(canvas, d.delNo, X1 + 4, y, X2 - X1 - 6, pTexto);
        dibujarTextoAjustado(canvas, d.alNo, X2 + 4, y, X3 - X2 - 6, pTexto);
        dibujarTextoAlineadoDerecha(canvas, String.valueOf(d.cantidad), X4, y, pTexto);
        dibujarTextoAlineadoDerecha(canvas, formatearMoneda(d.subtotal), X5, y, pTexto);
        dibujarTextoAlineadoDerecha(canvas, formatearMoneda(d.isv), X6, y, pTexto);
        dibujarTextoAlineadoDerecha(canvas, formatearMoneda(d.total), X7, y, pTexto);

        Paint pLinea = new Paint();
        pLinea.setColor(COLOR_LINEA_FILA);
        pLinea.setStrokeWidth(1f);
        canvas.drawLine(X0, y + 6, X7, y + 6, pLinea);
        return y + 20;
    }

    private static float dibujarFilaTotales(Canvas canvas, float y, int numFacturas,
                                            double montoSubTotal, double montoIsv, double montoTotal) {
        // The totals baseline sits 10 below the incoming y, and the thick rule 14 above that
        // baseline, which is 4 above the incoming y.
        y += 10;
        Paint pLinea = new Paint();
        pLinea.setColor(COLOR_AZUL_OSCURO);
        pLinea.setStrokeWidth(2f);
        canvas.drawLine(X0, y - 14, X7, y - 14, pLinea);

        Paint pTotal = crearPaint(11, true, COLOR_AZUL_OSCURO);
        // The label is drawn without fitting, so it can run across the number and range columns;
        // no count is shown under CANT.
        canvas.drawText("TOTALES DEL PERÍODO (" + numFacturas + " facturas)", X0 + 4, y, pTotal);
        dibujarTextoAlineadoDerecha(canvas, formatearMoneda(montoSubTotal), X5, y, pTotal);
        dibujarTextoAlineadoDerecha(canvas, formatearMoneda(montoIsv), X6, y, pTotal);
        dibujarTextoAlineadoDerecha(canvas, formatearMoneda(montoTotal), X7, y, pTotal);
        return y + 10;
    }

    // ──────────────────────────────────────────────────────────────────────
    // SECCION ANULADAS (cuadro aparte, detallado)
    // ──────────────────────────────────────────────────────────────────────
    private static float dibujarEncabezadoTablaAnuladas(Canvas canvas, float y) {
        // Draws a red header band the same size as the day table's and returns y + 22 for the
        // first voided row.
        Paint pHeader = crearPaint(8, true, Color.WHITE);
        Paint pFondoHeader = new Paint();
        pFondoHeader.setColor(COLOR_ROJO_ANULADAS);
        canvas.drawRect(X0, y - 12, X7, y + 6, pFondoHeader);

        // 3 columnas: factura, nota de credito y motivo (hasta el margen derecho)
        canvas.drawText("FACTURA ANULADA", X0 + 4, y, pHeader);
        canvas.drawText("NOTA DE CRÉDITO", XA1 + 4, y, pHeader);
        canvas.drawText("MOTIVO", XA2 + 4, y, pHeader);
        return y + 22;
    }

    /** Dibuja una fila del cuadro de anuladas con el motivo en multilinea. Devuelve el nuevo y. */
    private static float dibujarFilaAnulada(Canvas canvas, AnuladaDetalle ad, float y,
                                            List<String> motivoLineas, Paint pCelda) {
        // FACTURA and NOTA DE CRÉDITO are both 138.24 wide, so one width value serves both cells.
        float anchoColFactura = XA1 - XA0;
        dibujarTextoAjustado(canvas, ad.numeroFactura, XA0 + 4, y, anchoColFactura - 6, pCelda);
        dibujarTextoAjustado(canvas, ad.numeroNotaCredito, XA1 + 4, y, anchoColFactura - 6, pCelda);

        float yMotivo = y;
        for (String linea : motivoLineas) {
            canvas.drawText(linea, XA2 + 4, yMotivo, pCelda);
            yMotivo += 12f;
        }
        // The row bottom is at least 20 below y, or 8 below the point after the last reason line,
        // matching altoFila in generarPdf.
        float yFinalFila = Math.max(y + 20f, yMotivo + 8f);

        Paint pLinea = new Paint();
        pLinea.setColor(COLOR_LINEA_FILA);
        pLinea.setStrokeWidth(1f);
        // yFinalFila - 14 works out to 6 below the last reason line's baseline. With n lines that
        // baseline is y + (n - 1) * 12.
        canvas.drawLine(X0, yFinalFila - 14, X7, yFinalFila - 14, pLinea);

        return yFinalFila;
    }

    // ──────────────────────────────────────────────────────────────────────
    // HELPERS
    // ──────────────────────────────────────────────────────────────────────
    private static void dibujarTextoAlineadoDerecha(Canvas canvas, String texto, float x, float y, Paint paint) {
        // A copy is changed so the caller's Paint keeps its left alignment for later text.
        Paint p = new Paint(paint);
        p.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(texto, x, y, p);
    }

    private static void dibujarTextoAjustado(Canvas canvas, String texto, float x, float y,
                                             float anchoDisponible, Paint paint) {
        // Shrinks a copy 0.5 points at a time but stops at 6, so a 9-point text takes at most six
        // steps. Text still too wide at 6 points is drawn past its column.
        Paint p = new Paint(paint);
        float tamanoActual = p.getTextSize();
        while (p.measureText(texto) > anchoDisponible && tamanoActual > 6f) {
            tamanoActual -= 0.5f;
            p.setTextSize(tamanoActual);
        }
        canvas.drawText(texto, x, y, p);
    }

    /**
     * Parte un texto largo en lineas que quepan en anchoMaximo.
     * Respeta espacios; si una palabra sola excede el ancho, la deja en su propia linea.
     */
    private static List<String> partirEnLineas(String texto, float anchoMaximo, Paint paint) {
        List<String> lineas = new ArrayList<>();
        // Null or blank input gives one empty line, so the voided row keeps its 20-point minimum
        // height.
        if (texto == null || texto.trim().isEmpty()) {
            lineas.add("");
            return lineas;
        }
        // Splitting on runs of whitespace turns tabs and line breaks into single spaces.
        String[] palabras = texto.trim().split("\\s+");
        StringBuilder linea = new StringBuilder();
        for (String palabra : palabras) {
            String candidato = linea.length() == 0 ? palabra : linea + " " + palabra;
            if (paint.measureText(candidato) <= anchoMaximo) {
                linea = new StringBuilder(candidato);
            } else {
                // A word that does not fit starts a new line. A word wider than the whole column
                // stays on its own line and is drawn past the edge.
                if (linea.length() > 0) lineas.add(linea.toString());
                linea = new StringBuilder(palabra);
            }
        }
        if (linea.length() > 0) lineas.add(linea.toString());
        return lineas;
    }

    private static String formatearMoneda(double monto) {
        // All amounts in both tables and the totals row share the formatting from
        // FormatoMonto.lempiras.
        return FormatoMonto.lempiras(monto);
    }

    private static Paint crearPaint(float tamano, boolean negrita, int color) {
        // Bold is simulated with setFakeBoldText rather than a bold typeface.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(tamano);
        p.setColor(color);
        p.setFakeBoldText(negrita);
        return p;
    }

    private static void abrirPdf(Context context, File archivo) {
        // The authority must match a FileProvider entry whose paths include this directory;
        // otherwise getUriForFile throws IllegalArgumentException, which generarYAbrir turns into
        // a toast.
        Uri uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", archivo);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // The read grant lets the chosen viewer open the content URI without storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Abrir registro de facturas"));
    }
}
