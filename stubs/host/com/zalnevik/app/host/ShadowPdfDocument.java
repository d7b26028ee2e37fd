/*
 * Stand-in for the host's android.graphics.pdf.PdfDocument under Robolectric, which has no native PDF
 * writer (startPage fails with "document is closed!"). Each page's canvas is a real Canvas on a Bitmap
 * (3x the page size, scaled, so 7-9 pt text stays readable; Robolectric's native graphics mode draws on
 * it), and writeTo hands the finished pages to Apache PDFBox: one PDF page per page, each an image at
 * the page's size in points. Registered, with graphicsMode=NATIVE, for every run in
 * src/test/resources/robolectric.properties.
 */
package com.zalnevik.app.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private static final int ESCALA = 3;

    private final List<Bitmap> paginas = new ArrayList<>();
    private Bitmap actual;

    // Without a native document the real close() never closes its CloseGuard, which then warns.
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        actual = Bitmap.createBitmap(info.getPageWidth() * ESCALA, info.getPageHeight() * ESCALA,
                Bitmap.Config.ARGB_8888);
        actual.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(actual);
        canvas.scale(ESCALA, ESCALA);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        paginas.add(actual);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap b : paginas) {
                int w = b.getWidth(), h = b.getHeight();
                int[] pixeles = new int[w * h];
                b.getPixels(pixeles, 0, w, 0, 0, w, h);
                BufferedImage imagen = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                imagen.setRGB(0, 0, w, h, pixeles, 0, w);

                PDPage pagina = new PDPage(new PDRectangle(w / ESCALA, h / ESCALA));
                pdf.addPage(pagina);
                PDImageXObject xobj = LosslessFactory.createFromImage(pdf, imagen);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, pagina)) {
                    cs.drawImage(xobj, 0, 0, w / ESCALA, h / ESCALA);
                }
            }
            pdf.save(out);
        }
    }
}
