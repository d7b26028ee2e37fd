package com.zalnevik.app.util;

/**
 * Estados de una orden de trabajo, en el orden en que avanza, con sus etiquetas legibles.
 */
public class Estado {

    /** Order of the states; only the last one (ENTREGADO) is final. */
    public static final String[] ORDEN = {"RECIBIDO", "LAVANDO", "SECANDO", "LISTO", "ENTREGADO"};

    // Same labels as the steps of the stepper, one per entry of ORDEN.
    private static final String[] ETIQUETAS = {"Recibido", "Lavando", "Secando", "Ropa Lista", "Entregado"};

    public static boolean esFinal(String estado) {
        return "ENTREGADO".equals(estado);
    }

    /**
     * The state after the given one. A null or unknown state counts as RECIBIDO (as the stepper
     * draws it), so it gives LAVANDO; ENTREGADO has no next state and gives itself.
     */
    public static String siguiente(String estado) {
        return ORDEN[Math.min(Math.max(posicion(estado), 0) + 1, ORDEN.length - 1)];
    }

    /** The label a user reads; an unknown state is shown as it is, null as "". */
    public static String etiqueta(String estado) {
        int i = posicion(estado);
        return i >= 0 ? ETIQUETAS[i] : (estado != null ? estado : "");
    }

    /**
     * One line for the client's order card: "Paso 2 de 5  ●●○○○" for LAVANDO. A null or unknown
     * state counts as the first step.
     */
    public static String lineaDeProgreso(String estado) {
        int actual = Math.max(posicion(estado), 0);
        StringBuilder linea = new StringBuilder("Paso " + (actual + 1) + " de " + ORDEN.length + "  ");
        for (int i = 0; i < ORDEN.length; i++) {
            linea.append(i <= actual ? '●' : '○');
        }
        return linea.toString();
    }

    /** Index in ORDEN, or -1 for null or an unknown state. */
    private static int posicion(String estado) {
        for (int i = 0; i < ORDEN.length; i++) {
            if (ORDEN[i].equals(estado)) return i;
        }
        return -1;
    }
}
