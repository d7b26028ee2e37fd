/*
 * Reads and writes the business settings kept in one Firestore document, "negocio" in the active
 * company's "configuracion" collection: price per pound, the CAI and credit-note number ranges,
 * and the cash and bank opening values. Each call rebuilds the document path through
 * EmpresaActual.coleccionEmpresa, so the active company must be set before any method runs, or
 * that call throws IllegalStateException. Writes use merge, so each section changes only its own
 * keys in the shared document. One-shot reads map the snapshot to a holder and fall back to
 * defaults on failure. The escuchar methods return a ListenerRegistration that the caller must
 * remove to stop updates.
 */
package com.zalnevik.app.firebase;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Datos generales del negocio guardados en configuracion/negocio:
 * - precio por libra
 * - rangos y correlativos de CAI y nota de credito
 * - valores de caja y banco
 */
public class ConfiguracionRepository {

    /** Precio por libra cuando todavia no se ha configurado uno. */
    public static final double PRECIO_POR_DEFECTO = 16.0;

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Resolved on every call rather than cached, so later calls pick up a change of company; a
     * listener already registered stays on the document it was opened on.
     */
    private DocumentReference docConfiguracion() {
        return EmpresaActual.coleccionEmpresa("configuracion").document("negocio");
    }

    public interface PrecioCallback { void onExito(double precio); }

    /**
     * Always answers through onExito: a missing document, a missing field or a failed read all
     * yield PRECIO_POR_DEFECTO, so the caller can't tell a stored 16.0 from the fallback.
     */
    public void obtenerPrecioPorLibra(PrecioCallback callback) {
        docConfiguracion().get()
                .addOnSuccessListener(doc -> {
                    // getDouble still returns null when the field exists but holds null, hence the
                    // second null check below.
                    Double precio = (doc.exists() && doc.contains("precioPorLibra"))
                            ? doc.getDouble("precioPorLibra") : null;
                    callback.onExito(precio != null ? precio : PRECIO_POR_DEFECTO);
                })
                .addOnFailureListener(e -> callback.onExito(PRECIO_POR_DEFECTO));
    }

    /**
     * Merge replaces only precioPorLibra and keeps the other settings stored in the same document.
     */
    public void actualizarPrecioPorLibra(double precio, OperacionCallback callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("precioPorLibra", precio);
        docConfiguracion().set(data, SetOptions.merge())
                .addOnSuccessListener(v -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    public interface OperacionCallback {
        void onExito();
        void onError(Exception e);
    }

    /** Valores del CAI para el correlativo fiscal. */
    public interface ConfiguracionCaiCallback {
        void onExito(ConfiguracionCai configuracion);
    }

    /**
     * Plain holder; a fresh instance with empty strings and zero ranges is what callers receive
     * when the document is missing or the read fails.
     */
    public static class ConfiguracionCai {
        public String caiCodigo = "";
        public String puntoEmision = "";
        public long rangoDesde = 0;
        public long rangoHasta = 0;
        public long siguienteCorrelativo = 0;
        public String fechaLimite = "";
    }

    /**
     * A read failure is not reported: the callback gets an empty ConfiguracionCai, which callers
     * can spot by rangoHasta being 0.
     */
    public void obtenerConfiguracionCai(ConfiguracionCaiCallback callback) {
        docConfiguracion().get()
                .addOnSuccessListener(doc -> callback.onExito(mapearCai(doc)))
                .addOnFailureListener(e -> callback.onExito(new ConfiguracionCai()));
    }

    public interface ConfiguracionNotaCreditoCallback {
        void onExito(ConfiguracionNotaCredito configuracion);
    }

    /**
     * Same shape as ConfiguracionCai, but stored under keys prefixed with notaCredito, so both
     * ranges live side by side in the one document.
     */
    public static class ConfiguracionNotaCredito {
        public String caiCodigo = "";
        public String puntoEmision = "";
        public long rangoDesde = 0;
        public long rangoHasta = 0;
        public long siguienteCorrelativo = 0;
        public String fechaLimite = "";
    }

    /**
     * The CAI section is stored as caiCodigo and puntoEmision plus cai-prefixed range, correlative
     * and date keys.
     */
    public void actualizarConfiguracionCai(ConfiguracionCai configuracion,
                                           OperacionCallback callback) {
        Map<String, Object> datos = new HashMap<>();
        datos.put("caiCodigo", configuracion.caiCodigo);
        datos.put("puntoEmision", configuracion.puntoEmision);
        datos.put("caiRangoDesde", configuracion.rangoDesde);
        datos.put("caiRangoHasta", configuracion.rangoHasta);
        // The next correlative is written as rangoDesde, not as
        // configuracion.siguienteCorrelativo, so each save restarts numbering at the start of the
        // range; with a range 1001–2000 the next number becomes 1001.
        datos.put("caiSiguienteCorrelativo", configuracion.rangoDesde);
        datos.put("caiFechaLimite", configuracion.fechaLimite);
        docConfiguracion().set(datos, SetOptions.merge())
                .addOnSuccessListener(v -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * As with the CAI read, a failure yields an empty ConfiguracionNotaCredito instead of an
     * error.
     */
    public void obtenerConfiguracionNotaCredito(ConfiguracionNotaCreditoCallback callback) {
        docConfiguracion().get()
                .addOnSuccessListener(doc -> callback.onExito(mapearNotaCredito(doc)))
                .addOnFailureListener(e -> callback.onExito(new ConfiguracionNotaCredito()));
    }

    public void actualizarConfiguracionNotaCredito(ConfiguracionNotaCredito configuracion,
                                                   OperacionCallback callback) {
        Map<String, Object> datos = new HashMap<>();
        datos.put("notaCreditoCaiCodigo", configuracion.caiCodigo);
        datos.put("notaCreditoPuntoEmision", configuracion.puntoEmision);
        datos.put("notaCreditoRangoDesde", configuracion.rangoDesde);
        datos.put("notaCreditoRangoHasta", configuracion.rangoHasta);
        // Like the CAI save, this sets the next credit-note number back to rangoDesde.
        datos.put("notaCreditoSiguienteCorrelativo", configuracion.rangoDesde);
        datos.put("notaCreditoFechaLimite", configuracion.fechaLimite);
        docConfiguracion().set(datos, SetOptions.merge())
                .addOnSuccessListener(v -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /** Cuantas facturas quedan dentro del rango CAI; -1 si no hay rango configurado. */
    public interface FacturasRestantesCallback {
        void onCambio(long facturasRestantes);
    }

    /**
     * Fires on every change to the settings document until the returned registration is removed.
     */
    public ListenerRegistration escucharFacturasRestantes(FacturasRestantesCallback callback) {
        return docConfiguracion().addSnapshotListener((doc, error) -> {
            // A listener error or a null snapshot is reported as -1, the same value used for an
            // unconfigured range.
            if (error != null || doc == null) {
                callback.onCambio(-1);
                return;
            }

            // mapearCai also covers an absent document, giving rangoHasta 0 and so -1 below.
            ConfiguracionCai cai = mapearCai(doc);

            if (cai.rangoHasta <= 0) {
                callback.onCambio(-1);
                return;
            }

            // Both ends are inclusive: with rangoHasta 2000 and siguienteCorrelativo 1990 this
            // gives 11; once the correlative passes the end, for example 2005, max clamps the
            // result to 0.
            callback.onCambio(Math.max(0, cai.rangoHasta - cai.siguienteCorrelativo + 1));
        });
    }

    public static class ConfiguracionCaja {
        public double fondoInicial = 0.0;
        public double montoMinimo = 0.0;
    }

    public interface ConfiguracionCajaCallback {
        void onCambio(ConfiguracionCaja configuracion);
    }

    /**
     * Emits a ConfiguracionCaja on every change; on error or when the document doesn't exist it
     * emits the zero defaults rather than skipping the update.
     */
    public ListenerRegistration escucharConfiguracionCaja(ConfiguracionCajaCallback callback) {
        return docConfiguracion().addSnapshotListener((doc, error) -> {
            ConfiguracionCaja configuracion = new ConfiguracionCaja();
            if (error != null || doc == null || !doc.exists()) {
                callback.onCambio(configuracion);
                return;
            }
            // safeDouble accepts any Number, since Firestore can return a whole value as a Long
            // rather than a Double.
            configuracion.fondoInicial = doc.contains("cajaFondoInicial")
                    ? safeDouble(doc.get("cajaFondoInicial")) : 0.0;
            configuracion.montoMinimo = doc.contains("cajaMontoMinimo")
                    ? safeDouble(doc.get("cajaMontoMinimo")) : 0.0;
            callback.onCambio(configuracion);
        });
    }

    /**
     * Merge updates only the two caja keys in the shared document.
     */
    public void actualizarConfiguracionCaja(double fondoInicial, double montoMinimo,
                                            OperacionCallback callback) {
        Map<String, Object> datos = new HashMap<>();
        datos.put("cajaFondoInicial", fondoInicial);
        datos.put("cajaMontoMinimo", montoMinimo);
        docConfiguracion().set(datos, SetOptions.merge())
                .addOnSuccessListener(v -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    public static class ConfiguracionBanco {
        public double saldoInicial = 0.0;
    }

    public interface ConfiguracionBancoCallback {
        void onCambio(ConfiguracionBanco configuracion);
    }

    /**
     * Same pattern as the caja listener: zero defaults on error or absent document, otherwise
     * bancoSaldoInicial read through safeDouble.
     */
    public ListenerRegistration escucharConfiguracionBanco(ConfiguracionBancoCallback callback) {
        return docConfiguracion().addSnapshotListener((doc, error) -> {
            ConfiguracionBanco configuracion = new ConfiguracionBanco();
            if (error != null || doc == null || !doc.exists()) {
                callback.onCambio(configuracion);
                return;
            }
            configuracion.saldoInicial = doc.contains("bancoSaldoInicial")
                    ? safeDouble(doc.get("bancoSaldoInicial")) : 0.0;
            callback.onCambio(configuracion);
        });
    }

    public void actualizarConfiguracionBanco(double saldoInicial, OperacionCallback callback) {
        Map<String, Object> datos = new HashMap<>();
        datos.put("bancoSaldoInicial", saldoInicial);
        docConfiguracion().set(datos, SetOptions.merge())
                .addOnSuccessListener(v -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * Any non-number, including null, becomes 0.0, so a mistyped field reads as zero instead of
     * throwing a ClassCastException.
     */
    private double safeDouble(Object valor) {
        return valor instanceof Number ? ((Number) valor).doubleValue() : 0.0;
    }

    /**
     * Returns the defaults for a null or absent document; otherwise each missing key falls back on
     * its own.
     */
    private ConfiguracionCai mapearCai(DocumentSnapshot doc) {
        ConfiguracionCai configuracion = new ConfiguracionCai();
        if (doc == null || !doc.exists()) {
            return configuracion;
        }

        configuracion.caiCodigo = doc.contains("caiCodigo") ? doc.getString("caiCodigo") : "";
        configuracion.puntoEmision = doc.contains("puntoEmision") ? doc.getString("puntoEmision") : "";
        configuracion.rangoDesde = doc.contains("caiRangoDesde") ? safeLong(doc.get("caiRangoDesde")) : 0;
        configuracion.rangoHasta = doc.contains("caiRangoHasta") ? safeLong(doc.get("caiRangoHasta")) : 0;
        // With no stored correlative, numbering starts at the range start, so rangoDesde 1001
        // gives 1001; this relies on rangoDesde being assigned on the line above.
        configuracion.siguienteCorrelativo = doc.contains("caiSiguienteCorrelativo")
                ? safeLong(doc.get("caiSiguienteCorrelativo")) : configuracion.rangoDesde;
        configuracion.fechaLimite = doc.contains("caiFechaLimite") ? doc.getString("caiFechaLimite") : "";
        return configuracion;
    }

    /**
     * Mirror of mapearCai for the notaCredito-prefixed keys, with the same per-key defaults and
     * the same fallback of the next correlative to rangoDesde.
     */
    private ConfiguracionNotaCredito mapearNotaCredito(DocumentSnapshot doc) {
        ConfiguracionNotaCredito configuracion = new ConfiguracionNotaCredito();
        if (doc == null || !doc.exists()) {
            return configuracion;
        }

        configuracion.caiCodigo = doc.contains("notaCreditoCaiCodigo")
                ? doc.getString("notaCreditoCaiCodigo") : "";
        configuracion.puntoEmision = doc.contains("notaCreditoPuntoEmision")
                ? doc.getString("notaCreditoPuntoEmision") : "";
        configuracion.rangoDesde = doc.contains("notaCreditoRangoDesde")
                ? safeLong(doc.get("notaCreditoRangoDesde")) : 0;
        configuracion.rangoHasta = doc.contains("notaCreditoRangoHasta")
                ? safeLong(doc.get("notaCreditoRangoHasta")) : 0;
        configuracion.siguienteCorrelativo = doc.contains("notaCreditoSiguienteCorrelativo")
                ? safeLong(doc.get("notaCreditoSiguienteCorrelativo")) : configuracion.rangoDesde;
        configuracion.fechaLimite = doc.contains("notaCreditoFechaLimite")
                ? doc.getString("notaCreditoFechaLimite") : "";
        return configuracion;
    }

    /**
     * Non-numbers and null give 0; a Double is truncated by longValue, so 12.9 becomes 12.
     */
    private long safeLong(Object valor) {
        return valor instanceof Number ? ((Number) valor).longValue() : 0;
    }
}
