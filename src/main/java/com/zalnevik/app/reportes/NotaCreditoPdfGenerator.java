/*
 * Draws a credit note as a one-page ticket PDF, writes it to a "facturas" folder in app-specific
 * external storage and opens a share chooser for it. generarYCompartir runs generarPdf and then
 * compartirPdf, and turns any failure into a Toast. Drawing moves a y baseline cursor down the
 * page, and the line and wrapped-text helpers return the advanced y.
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

import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.util.FormatoMonto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Genera el PDF de la Nota de Crédito en formato de ticket de 80 mm de ancho.
 */
public class NotaCreditoPdfGenerator {

    /**
     * 80 mm at 72 pt per inch is 80 / 25.4 × 72 ≈ 226.8 pt. The page height is fixed, whatever the
     * length of the content.
     */
    private static final float ANCHO_PT = 227f;
    private static final float ALTO_PT  = 600f;
    private static final float MARGEN   = 14f;

    private static final String NOMBRE_NEGOCIO_LINEA1 = "COMERCIAL ACME";
    private static final String NOMBRE_NEGOCIO_LINEA2 = "ACME S.A.";
    private static final String RTN_NEGOCIO           = "00000000000000";

    // ── Punto de entrada ──────────────────────────────────────────────────────

    public static void generarYCompartir(Context context, Transaccion t) {
        // Exceptions from writing the file, or from FileProvider when the path is outside its
        // configured roots, end in a long Toast showing the exception message.
        try {
            File pdf = generarPdf(context, t);
            compartirPdf(context, pdf);
        } catch (Exception e) {
            Toast.makeText(context,
                    "No se pudo generar la Nota de Crédito: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    // ── Generación ────────────────────────────────────────────────────────────

    private static File generarPdf(Context context, Transaccion t) throws IOException {
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo
                .Builder((int) ANCHO_PT, (int) ALTO_PT, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        dibujarContenido(canvas, t);

        document.finishPage(page);

        File dir = new File(context.getExternalFilesDir(null), "facturas");
        if (!dir.exists()) dir.mkdirs();
        // A note without a number is saved as NotaCredito_temp.pdf, replacing any earlier file of
        // that name. Slashes become dashes so they do not create sub-folders: "NC/001" gives
        // NotaCredito_NC-001.pdf.
        String ncLabel = t.getNumeroNotaCredito() != null
                ? t.getNumeroNotaCredito() : "temp";
        File pdfFile = new File(dir, "NotaCredito_" + ncLabel.replace("/", "-") + ".pdf");
        // try-with-resources closes the stream first, then finally closes the document even if
        // writing failed.
        try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
            document.writeTo(fos);
        } finally {
            document.close();
        }
        return pdfFile;
    }

    /**
     * Each block draws at the current baseline y and then adds its own spacing. The dotted-line
     * and wrapping helpers return the new y.
     */
    private static void dibujarContenido(Canvas canvas, Transaccion t) {
        Paint headerPaint    = crearPaint(12f, true,  Paint.Align.CENTER);
        Paint bodyPaint      = crearPaint(9f,  false, Paint.Align.CENTER);
        Paint boldPaint      = crearPaint(9f,  true,  Paint.Align.CENTER);
        Paint leftPaint      = crearPaint(9f,  false, Paint.Align.LEFT);
        Paint rightPaint     = crearPaint(9f,  false, Paint.Align.RIGHT);
        Paint boldLeftPaint  = crearPaint(11f, true,  Paint.Align.LEFT);
        Paint boldRightPaint = crearPaint(11f, true,  Paint.Align.RIGHT);

        // cx is 113.5 pt, the anchor for the centre-aligned paints.
        float cx = ANCHO_PT / 2f;
        float y  = 22f;

        canvas.drawText(NOMBRE_NEGOCIO_LINEA1, cx, y, headerPaint);
        y += 14f;
        canvas.drawText(NOMBRE_NEGOCIO_LINEA2, cx, y, headerPaint);
        y += 18f;
        canvas.drawText("RTN: " + RTN_NEGOCIO, cx, y, bodyPaint);
        y += 16f;

        y = dibujarLineaPunteada(canvas, y);

        canvas.drawText("NOTA DE CRÉDITO", cx, y, boldPaint);
        y += 16f;

        y = dibujarLineaPunteada(canvas, y);

        // Identificación de la nota
        canvas.drawText("Nota de Crédito No:", MARGEN, y, leftPaint);
        y += 12f;
        canvas.drawText(t.getNumeroNotaCredito() != null ? t.getNumeroNotaCredito() : "",
                MARGEN, y, leftPaint);
        y += 16f;
        canvas.drawText("Fecha emisión:", MARGEN, y, leftPaint);
        // Right-aligned at 213 pt, so the date ends at the right margin on the same baseline as
        // its label.
        canvas.drawText(t.getFechaEmisionNotaCredito() != null ? t.getFechaEmisionNotaCredito() : "",
                ANCHO_PT - MARGEN, y, rightPaint);
        y += 16f;

        y = dibujarLineaPunteada(canvas, y);

        // Factura anulada
        canvas.drawText("Anula la factura:", MARGEN, y, leftPaint);
        y += 12f;
        canvas.drawText(t.getNumeroFactura() != null ? t.getNumeroFactura() : "",
                MARGEN, y, leftPaint);
        y += 12f;
        canvas.drawText("Emitida: " + (t.getFechaEmisionFactura() != null
                ? t.getFechaEmisionFactura() : ""), MARGEN, y, leftPaint);
        y += 16f;

        y = dibujarLineaPunteada(canvas, y);

        // Cliente
        String nombreCliente = (t.getNombreFacturaCliente() != null && !t.getNombreFacturaCliente().isEmpty())
                ? t.getNombreFacturaCliente() : t.getNombreCliente();
        // The billing name is used when it is non-empty, otherwise the client name. If both are
        // null, concatenation prints "null".
        canvas.drawText("Cliente: " + nombreCliente, MARGEN, y, leftPaint);
        y += 16f;

        y = dibujarLineaPunteada(canvas, y);

        // Motivo
        canvas.drawText("Motivo de la anulación:", MARGEN, y, leftPaint);
        y += 12f;
        y = dibujarTextoMultilinea(canvas, t.getMotivoAnulacionFactura() != null
                ? t.getMotivoAnulacionFactura() : "",
                MARGEN, y, leftPaint);
        y += 4f;

        y = dibujarLineaPunteada(canvas, y);

        // Monto anulado
        canvas.drawText("MONTO ANULADO:", MARGEN, y, boldLeftPaint);
        // Shares the baseline of the left label and ends at the right margin.
        canvas.drawText(formatearMoneda(t.getTotalLempiras()), ANCHO_PT - MARGEN, y, boldRightPaint);
        y += 10f;

        y = dibujarLineaPunteada(canvas, y);

        canvas.drawText("Original: Cliente", cx, y, bodyPaint);
        y += 12f;
        canvas.drawText("Copia: Obligado Tributario Emisor", cx, y, bodyPaint);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static float dibujarTextoMultilinea(Canvas canvas, String texto,
                                                float x, float y, Paint paint) {
        // Greedy word wrap within 199 pt (227 − 2 × 14). Words are added while the trial line
        // fits, and the line is drawn when the next word would exceed the width. Each drawn line
        // moves y down 12 pt.
        String[] palabras = texto.split(" ");
        StringBuilder linea = new StringBuilder();
        float anchoMax = ANCHO_PT - 2 * MARGEN;
        for (String palabra : palabras) {
            String prueba = linea.length() == 0 ? palabra : linea + " " + palabra;
            // The length check keeps a single word wider than 199 pt on a line of its own rather
            // than drawing an empty line first.
            if (paint.measureText(prueba) > anchoMax && linea.length() > 0) {
                canvas.drawText(linea.toString(), x, y, paint);
                y += 12f;
                linea = new StringBuilder(palabra);
            } else {
                linea = new StringBuilder(prueba);
            }
        }
        // Empty text splits to one empty word, so nothing is drawn and y is returned unchanged.
        if (linea.length() > 0) {
            canvas.drawText(linea.toString(), x, y, paint);
            y += 12f;
        }
        return y;
    }

    private static String formatearMoneda(double monto) {
        return FormatoMonto.lempiras(monto);
    }

    private static Paint crearPaint(float fontSize, boolean bold, Paint.Align align) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(fontSize);
        p.setColor(Color.BLACK);
        int style = bold ? Typeface.BOLD : Typeface.NORMAL;
        // Every text style uses the monospace family, varying only size, weight and alignment.
        p.setTypeface(Typeface.create(Typeface.MONOSPACE, style));
        p.setTextAlign(align);
        return p;
    }

    private static float dibujarLineaPunteada(Canvas canvas, float y) {
        Paint dotPaint = new Paint();
        dotPaint.setColor(Color.BLACK);
        dotPaint.setStrokeWidth(1f);
        // 3 pt dashes with 2 pt gaps span from margin to margin. The returned y leaves 12 pt
        // before the next baseline.
        dotPaint.setPathEffect(new DashPathEffect(new float[]{3f, 2f}, 0f));
        canvas.drawLine(MARGEN, y, ANCHO_PT - MARGEN, y, dotPaint);
        return y + 12f;
    }

    // ── Compartir ─────────────────────────────────────────────────────────────

    private static void compartirPdf(Context context, File pdf) {
        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared for the app.
        Uri uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", pdf);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Compartir Nota de Crédito"));
    }
}
