package com.zalnevik.app.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Normaliza textos para buscar: "  José " y "jose" quedan iguales.
 */
public class BusquedaTexto {

    /** Null gives "". Accents are dropped, letters lower-cased and the ends trimmed; digits stay. */
    public static String normalizar(String texto) {
        if (texto == null) return "";
        String sinAcentos = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return sinAcentos.toLowerCase(Locale.ROOT).trim();
    }
}
