package com.zalnevik.app.firebase;

/**
 * Nombres reutilizables de colecciones de Firestore y utilidades de telefono y correo.
 */
public class FirebaseConstants {

    public static final String COL_CLIENTES     = "clientes";
    public static final String COL_TRANSACCIONES = "transacciones";
    public static final String COL_CONTADORES   = "contadores";
    public static final String COL_USUARIOS     = "usuarios_negocio";

    public static final String SUBCOL_MENSAJES  = "mensajes";

    /** Codigo de pais de Honduras para el formato E.164. */
    public static final String CODIGO_PAIS_HN = "+504";
    public static final String DOMINIO_STAFF = "@lavanderia0611.local";

    /** Deja los ocho digitos locales cuando el usuario incluye prefijos anteriores. */
    public static String normalizarTelefono(String telefono) {
        // Null gives an empty string, so aFormatoE164(null) returns only the country code.
        if (telefono == null) return "";
        String digitos = telefono.replaceAll("[^0-9]", "");
        // Keeps the last eight digits. For example, "+504 9876-5432" becomes "50498765432" and
        // then "98765432".
        if (digitos.length() > 8) digitos = digitos.substring(digitos.length() - 8);
        return digitos;
    }

    public static String aFormatoE164(String telefono) {
        return CODIGO_PAIS_HN + normalizarTelefono(telefono);
    }

    /**
     * Trims and lowercases so "Admin " and "admin" give the same email. A null usuario throws
     * NullPointerException.
     */
    public static String emailStaff(String usuario) {
        return usuario.trim().toLowerCase() + DOMINIO_STAFF;
    }
}
