package com.zalnevik.app.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Da formato a un teléfono de Honduras mientras se escribe: "+504 ####-####", o "####-####" sin
 * prefijo. Un campo vacío queda vacío: el prefijo solo aparece con el primer dígito.
 */
public class TelefonoFormatoWatcher implements TextWatcher {

    private static final String PREFIJO = "+504 ";

    private final EditText campo;
    private final boolean  conPrefijo;
    private boolean        formateando;   // true while this watcher rewrites the text itself

    public TelefonoFormatoWatcher(EditText campo) {
        this(campo, true);
    }

    public TelefonoFormatoWatcher(EditText campo, boolean conPrefijo) {
        this.campo      = campo;
        this.conPrefijo = conPrefijo;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Keeps at most 8 local digits and rewrites the text in the display format, with the cursor at
     * the end. The dash only appears with the fifth digit, so deleting backwards never stalls on it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (formateando) return;
        String digitos = digitosLocales(s.toString());
        if (digitos.length() > 8) digitos = digitos.substring(0, 8);
        String texto = digitos.isEmpty() ? "" : armar(digitos, conPrefijo);
        if (texto.equals(s.toString())) return;
        formateando = true;
        s.replace(0, s.length(), texto);
        formateando = false;
        campo.setSelection(s.length());
    }

    public static boolean esCompletoConPrefijo(String telefono) {
        return telefono != null && telefono.matches("\\+504 \\d{4}-\\d{4}");
    }

    public static boolean esCompletoSinPrefijo(String telefono) {
        return telefono != null && telefono.matches("\\d{4}-\\d{4}");
    }

    /**
     * A stored phone in the display format: "98765432" or "+504 9876-5432" give "+504 9876-5432"
     * with the prefix. Null, or anything that is not 8 local digits, gives "".
     */
    public static String formatear(String telefono, boolean conPrefijo) {
        if (telefono == null) return "";
        String digitos = digitosLocales(telefono);
        return digitos.length() == 8 ? armar(digitos, conPrefijo) : "";
    }

    // The digits without the country code 504: dropped when the text starts with "+" (the prefix
    // this watcher writes) or when it comes before 8 more digits.
    private static String digitosLocales(String texto) {
        String digitos = texto.replaceAll("\\D", "");
        if (digitos.startsWith("504") && (texto.trim().startsWith("+") || digitos.length() > 8)) {
            digitos = digitos.substring(3);
        }
        return digitos;
    }

    // Up to 8 digits: "98765" gives "9876-5", plus the prefix when asked.
    private static String armar(String digitos, boolean conPrefijo) {
        String numero = digitos.length() > 4
                ? digitos.substring(0, 4) + "-" + digitos.substring(4) : digitos;
        return conPrefijo ? PREFIJO + numero : numero;
    }
}
