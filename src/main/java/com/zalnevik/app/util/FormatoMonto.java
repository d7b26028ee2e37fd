package com.zalnevik.app.util;

import java.util.Locale;

/**
 * Montos en lempiras para mostrar: dos decimales con punto y comas de miles.
 */
public class FormatoMonto {

    /** Without the currency: 1234.5 gives "1,234.50", 0 gives "0.00". */
    public static String monto(double valor) {
        return String.format(Locale.US, "%,.2f", valor);
    }

    /** With the currency: "L. 1,234.50". */
    public static String lempiras(double valor) {
        return "L. " + monto(valor);
    }
}
