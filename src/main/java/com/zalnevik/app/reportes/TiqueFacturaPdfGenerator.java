/*
 * Draws an invoice ticket onto a single-page PDF sized for an 80 mm roll printer, saves it under
 * the app's external files folder and offers it through the system share chooser.
 * generarYCompartir first asks ConfiguracionRepository for the CAI settings. Inside that callback
 * it calls generarPdf, which paints the page through dibujarContenido and writes the file, and
 * then compartirPdf, which exposes that file by a FileProvider URI. Drawing runs top-down on one
 * running baseline y that each text row and each dashed separator moves down. Any exception during
 * generation or sharing ends in a long Toast carrying the exception message.
 */
package com.zalnevik.app.reportes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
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
import java.util.Locale;

/**
 * Genera un PDF tamaño tiquetera (~80mm de ancho) con el tique de la factura
 * y lo comparte mediante FileProvider.
 *
 * El PDF se dibuja con {@link PdfDocument} + {@link Canvas} (sin dependencias
 * externas). Usa fuente monoespaciada para que las columnas de importes queden
 * alineadas a la derecha.
 */
public class TiqueFacturaPdfGenerator {

    // ── Datos del negocio (encabezado) ────────────────────────────────────────
    private static final String NOMBRE_NEGOCIO_LINEA1 = "EMPRESA EJEMPLO";
    private static final String NOMBRE_NEGOCIO_LINEA2 = "DEMO S.A.";
    private static final String DIRECCION_NEGOCIO_LINEA1 = "Calle Principal 123";
    private static final String DIRECCION_NEGOCIO_LINEA2 = "Colonia Centro";
    private static final String DIRECCION_NEGOCIO_LINEA3 = "Ciudad Ejemplo";
    private static final String TELEFONO_NEGOCIO = "0000-0000";
    private static final String RTN_NEGOCIO = "00000000000000";

    // ── Dimensiones del lienzo ────────────────────────────────────────────────
    // Tiquetera de 80mm: 80mm = 80 * 72/25.4 ≈ 226.8 pt
    private static final float ANCHO_PT = 227f;
    /**
     * The page height is fixed. Tracing dibujarContenido with every optional row present, the last
     * baseline lands at 462 pt, so the lower part of the page stays blank.
     */
    private static final float ALTO_PT = 760f;
    /**
     * Left-aligned labels start at x = 14 and right-aligned values end at 227 - 14 = 213.
     * Separators span the same range.
     */
    private static final float MARGEN = 14f;

    /** Punto de entrada principal: consulta la configuración CAI y genera/comparte el PDF. */
    public static void generarYCompartir(Context context, Transaccion t) {
        // Nothing is drawn until the CAI settings reach this callback. The context and transaction
        // captured here are used at that point.
        new ConfiguracionRepository().obtenerConfiguracionCai(cai -> {
            try {
                File pdf = generarPdf(context, t, cai);
                compartirPdf(context, pdf);
            } catch (Exception e) {
                Toast.makeText(context,
                        "No se pudo generar el PDF: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    // ── Generación del PDF ────────────────────────────────────────────────────

    private static File generarPdf(Context context, Transaccion t,
                                   ConfiguracionRepository.ConfiguracionCai cai) throws IOException {
        PdfDocument pdf = new PdfDocument();
        PdfDocument.PageInfo info =
                new PdfDocument.PageInfo.Builder((int) ANCHO_PT, (int) ALTO_PT, 1).create();
        PdfDocument.Page page = pdf.startPage(info);
        Canvas canvas = page.getCanvas();

        // All drawing must happen between startPage and finishPage, because the canvas belongs to
        // that open page.
        dibujarContenido(canvas, t, cai);

        pdf.finishPage(page);

        File dir = new File(context.getExternalFilesDir(null), "facturas");
        // If the folder cannot be created, the FileOutputStream below throws, and the caller
        // reports the error through the Toast.
        if (!dir.exists()) dir.mkdirs();
        // Slashes are replaced so the number cannot form subfolders. For example, "A/12" gives
        // Factura_A-12.pdf and a null number gives Factura_temp.pdf. A later ticket with the same
        // number overwrites the earlier file.
        String nombre = (t.getNumeroFactura() != null ? t.getNumeroFactura() : "temp")
                .replace("/", "-");
        File archivo = new File(dir, "Factura_" + nombre + ".pdf");
        try (FileOutputStream fos = new FileOutputStream(archivo)) {
            pdf.writeTo(fos);
        } finally {
            // The document is closed after writeTo has copied its pages to the file, or after
            // the file failed to open or write.
            pdf.close();
        }
        return archivo;
    }

    // ── Dibujo del contenido ──────────────────────────────────────────────────

    private static void dibujarContenido(Canvas c, Transaccion t,
                                         ConfiguracionRepository.ConfiguracionCai cai) {
        // Each paint's alignment decides whether the x passed to drawText is the text's left edge,
        // its center or its right end.
        Paint negro12 = crearPaint(12, true, Paint.Align.CENTER);
        Paint centro9 = crearPaint(9, false, Paint.Align.CENTER);
        Paint centro9Bold = crearPaint(9, true, Paint.Align.CENTER);
        Paint centro8 = crearPaint(8, false, Paint.Align.CENTER);
        Paint izq9 = crearPaint(9, false, Paint.Align.LEFT);
        Paint izq9Bold = crearPaint(9, true, Paint.Align.LEFT);
        Paint der9 = crearPaint(9, false, Paint.Align.RIGHT);
        Paint izq8 = crearPaint(8, false, Paint.Align.LEFT);
        Paint izq11Bold = crearPaint(11, true, Paint.Align.LEFT);
        Paint der11Bold = crearPaint(11, true, Paint.Align.RIGHT);

        // cx is 113.5, the anchor for all centered rows. y is the baseline of the first row.
        float cx = ANCHO_PT / 2f;
        float y = 22f;

        // Encabezado del negocio
        c.drawText(NOMBRE_NEGOCIO_LINEA1, cx, y, negro12); y += 14f;
        c.drawText(NOMBRE_NEGOCIO_LINEA2, cx, y, negro12); y += 18f;
        c.drawText("RTN: " + RTN_NEGOCIO, cx, y, centro9); y += 12f;
        c.drawText(DIRECCION_NEGOCIO_LINEA1, cx, y, centro9); y += 12f;
        c.drawText(DIRECCION_NEGOCIO_LINEA2, cx, y, centro9); y += 12f;
        c.drawText(DIRECCION_NEGOCIO_LINEA3, cx, y, centro9); y += 12f;
        c.drawText("Tel: " + TELEFONO_NEGOCIO, cx, y, centro9); y += 16f;

        y = dibujarLineaPunteada(c, y);

        // The CAI block counts as configured only with a non-empty emission point and an upper
        // range above zero. Otherwise the code, the range and the deadline below all show
        // placeholders.
        boolean cfgOk = cai.puntoEmision != null && !cai.puntoEmision.isEmpty() && cai.rangoHasta > 0;
        c.drawText("C.A.I.", cx, y, centro9Bold); y += 12f;
        c.drawText(cfgOk && cai.caiCodigo != null && !cai.caiCodigo.isEmpty() ? cai.caiCodigo : "(sin configurar)", cx, y, centro9); y += 14f;
        c.drawText("Rango Autorizado:", cx, y, centro9); y += 12f;
        if (cfgOk) {
            // With emission point "P" and range 1 to 500, the two rows read "P-00000001 al" and
            // "P-00000500".
            c.drawText(formatearCorrelativo(cai.puntoEmision, cai.rangoDesde) + " al", cx, y, centro9); y += 12f;
            c.drawText(formatearCorrelativo(cai.puntoEmision, cai.rangoHasta), cx, y, centro9);
        } else {
            c.drawText("(sin configurar)", cx, y, centro9);
        }
        // This spacing applies after either branch, so the separator lands 12 pt lower when the
        // range takes two rows.
        y += 16f;

        y = dibujarLineaPunteada(c, y);

        // Factura N° + Fecha emisión (alineados)
        c.drawText("Factura No:", MARGEN, y, izq9);
        // A null invoice number draws an empty string, leaving the row's right side blank.
        c.drawText(t.getNumeroFactura() != null ? t.getNumeroFactura() : "", ANCHO_PT - MARGEN, y, der9);
        y += 13f;
        c.drawText("Fecha emisión:", MARGEN, y, izq9);
        c.drawText(t.getFechaEmisionFactura() != null ? t.getFechaEmisionFactura() : "", ANCHO_PT - MARGEN, y, der9);
        y += 16f;

        y = dibujarLineaPunteada(c, y);

        // Cliente + RTN del cliente
        String nombreCliente = (t.getNombreFacturaCliente() != null && !t.getNombreFacturaCliente().isEmpty())
                ? t.getNombreFacturaCliente() : t.getNombreCliente();
        c.drawText("Cliente: " + nombreCliente, MARGEN, y, izq9);
        y += 12f;
        // The client RTN row and its 12 pt step appear only when a value exists, so no blank row
        // is left.
        if (t.getRtnFacturaCliente() != null && !t.getRtnFacturaCliente().isEmpty()) {
            c.drawText("RTN Cliente: " + t.getRtnFacturaCliente(), MARGEN, y, izq9);
            y += 12f;
        }
        y += 4f;

        y = dibujarLineaPunteada(c, y);

        // Detalle del servicio: peso
        c.drawText(String.format(Locale.getDefault(), "%.2f lb   Lavado y secado", t.getPesoLibras()), MARGEN, y, izq9);
        y += 12f;
        c.drawText(t.getNumeroOt() != null ? t.getNumeroOt() : "", MARGEN, y, izq8);
        y += 14f;

        y = dibujarLineaPunteada(c, y);

        // Subtotal / ISV / Total
        c.drawText("Subtotal (sin ISV):", MARGEN, y, izq9);
        c.drawText(formatearMoneda(t.getFacturaSubtotal()), ANCHO_PT - MARGEN, y, der9);
        y += 13f;
        c.drawText("ISV (15%):", MARGEN, y, izq9);
        c.drawText(formatearMoneda(t.getFacturaIsv()), ANCHO_PT - MARGEN, y, der9);
        // The step is only 8 because the separator goes there. The next text baseline then falls
        // 12 pt below that line.
        y += 8f;

        y = dibujarLineaPunteada(c, y);

        c.drawText("TOTAL A PAGAR:", MARGEN, y, izq11Bold);
        // The total is read from the transaction as stored, not added up from subtotal and ISV
        // here.
        c.drawText(formatearMoneda(t.getTotalLempiras()), ANCHO_PT - MARGEN, y, der11Bold);
        y += 10f;

        y = dibujarLineaPunteada(c, y);

        // Pie de factura
        c.drawText("Original: Cliente", cx, y, centro9); y += 12f;
        c.drawText("Copia: Obligado Tributario Emisor", cx, y, centro9); y += 16f;
        c.drawText("\"La factura es beneficio de", cx, y, centro9Bold); y += 12f;
        c.drawText("todos, ¡exíjala!\"", cx, y, centro9Bold); y += 16f;
        // The deadline shows "N/D" unless the CAI block is configured and the date is non-empty.
        c.drawText("Fecha límite de emisión: " + (cfgOk && cai.fechaLimite != null && !cai.fechaLimite.isEmpty() ? cai.fechaLimite : "N/D"), cx, y, centro8);
        y += 24f;
        c.drawText("¡Gracias por su preferencia!", cx, y, centro9Bold);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String formatearCorrelativo(String puntoEmision, long correlativo) {
        // Locale.US keeps the zero-padded digits ASCII whatever the device locale. Numbers longer
        // than eight digits print in full.
        return puntoEmision + "-" + String.format(Locale.US, "%08d", correlativo);
    }

    private static String formatearMoneda(double monto) {
        // Currency text is delegated entirely to FormatoMonto.lempiras.
        return FormatoMonto.lempiras(monto);
    }

    private static Paint crearPaint(float tamTexto, boolean negrita, Paint.Align align) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(tamTexto);
        p.setColor(Color.BLACK);
        // Monospace gives every glyph the same width. The bold variant comes from Typeface.create
        // on that family.
        p.setTypeface(Typeface.create(Typeface.MONOSPACE, negrita ? Typeface.BOLD : Typeface.NORMAL));
        p.setTextAlign(align);
        return p;
    }

    /** Dibuja una línea horizontal punteada de márgenes y devuelve la Y siguiente. */
    private static float dibujarLineaPunteada(Canvas c, float y) {
        // A fresh paint is built on each call, with dashes of 3 pt drawn and 2 pt skipped along a
        // 1 pt stroke.
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setStrokeWidth(1f);
        p.setPathEffect(new DashPathEffect(new float[]{3f, 2f}, 0f));
        c.drawLine(MARGEN, y, ANCHO_PT - MARGEN, y, p);
        // The returned y sits 12 pt below the line, giving the next row's baseline.
        return y + 12f;
    }

    // ── Compartir ────────────────────────────────────────────────────────────

    private static void compartirPdf(Context context, File pdf) {
        // The authority must equal packageName + ".fileprovider" as declared for the provider, and
        // the file must lie in its configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(
                context, context.getPackageName() + ".fileprovider", pdf);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // This read grant lets the receiving app open the content URI without storage access.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser is started from the given context, with "Compartir factura" as its title.
        context.startActivity(Intent.createChooser(share, "Compartir factura"));
    }
}
