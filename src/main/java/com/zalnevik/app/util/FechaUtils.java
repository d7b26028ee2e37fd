package com.zalnevik.app.util;

import com.google.firebase.Timestamp;

import java.util.Calendar;
import java.util.Locale;

/**
 * Fechas legibles "dd/MM/yyyy" (mes de 1 a 12) y sus conversiones.
 */
public class FechaUtils {

    private static final String[] MESES = {"enero", "febrero", "marzo", "abril", "mayo", "junio",
            "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"};

    /**
     * The month is 0-based, as DatePickerDialog and Calendar.MONTH give it: (2025, 0, 5) gives
     * "05/01/2025". Every stored date comes from here, so equal days compare as equal strings.
     */
    public static String formatear(int anio, int mes0, int dia) {
        return String.format(Locale.US, "%02d/%02d/%04d", dia, mes0 + 1, anio);
    }

    public static String fechaHoy() {
        return formatear(Calendar.getInstance());
    }

    /** Today's date, a space and the time: "05/01/2025 14:30". */
    public static String fechaHoraHoy() {
        Calendar ahora = Calendar.getInstance();
        return formatear(ahora) + String.format(Locale.US, " %02d:%02d",
                ahora.get(Calendar.HOUR_OF_DAY), ahora.get(Calendar.MINUTE));
    }

    /** "05/01/2025" gives "20250105", usable as a document ID. */
    public static String aFechaCompacta(String fecha) {
        int[] dma = partes(fecha);
        return String.format(Locale.US, "%04d%02d%02d", dma[2], dma[1], dma[0]);
    }

    /** The given date at 12:00 local time. */
    public static Timestamp aTimestampMediodia(String fecha) {
        int[] dma = partes(fecha);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(dma[2], dma[1] - 1, dma[0], 12, 0, 0);
        return new Timestamp(cal.getTime());
    }

    /** Lower case, for "... de marzo". */
    public static String nombreMesActual() {
        return MESES[Calendar.getInstance().get(Calendar.MONTH)];
    }

    private static String formatear(Calendar cal) {
        return formatear(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    // Day, 1-based month and year of a "d/M/y" date; bad input throws.
    private static int[] partes(String fecha) {
        String[] partes = fecha.split("/");
        return new int[]{Integer.parseInt(partes[0]), Integer.parseInt(partes[1]), Integer.parseInt(partes[2])};
    }
}
