/*
 * Stores and reads work orders ("transacciones") in Firestore under the collections that
 * `EmpresaActual` resolves, and builds the figures that reports use from them. Creating an order
 * takes the day's next number from a per-date counter inside a transaction. A status change to
 * "LISTO" with payment also writes a cash or bank movement, and deleting an order writes reversal
 * movements. Invoice and credit-note numbers come from correlatives held in the
 * "configuracion/negocio" document. Queries either return results once through a callback or keep
 * listening and return a `ListenerRegistration`. The private helpers turn query snapshots into
 * `Transaccion` lists, sort them and add them up into `ResumenDia` data.
 */
package com.zalnevik.app.firebase;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.AggregateField;
import com.google.firebase.firestore.AggregateSource;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.zalnevik.app.model.ClienteConteo;
import com.zalnevik.app.model.EstadisticasCliente;
import com.zalnevik.app.model.ResumenDia;
import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.util.FechaUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Repositorio de transacciones (órdenes de trabajo).
 */
public class TransaccionRepository {

    /**
     * Every read, transaction and batch in this class goes through this one instance. Collection
     * references come from `EmpresaActual` instead.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Receives a single order: a newly created one from `crearOt`, or a looked-up one from
     * `obtenerOtPorId`, where it may be null.
     */
    public interface TransaccionCallback {
        void onExito(Transaccion transaccion);
        void onError(Exception e);
    }

    /**
     * `onCambio` receives the full current result list each time, not just what changed. It is
     * used both for live listeners and for one-off reads.
     */
    public interface TransaccionListCallback {
        void onCambio(List<Transaccion> transacciones);
        void onError(Exception e);
    }

    /**
     * Signals completion with no result, for updates, closes and deletes.
     */
    public interface OperacionCallback {
        void onExito();
        void onError(Exception e);
    }

    /**
     * The counter document is keyed by the compact form of the received date, so numbering
     * restarts at 1 for each date. Example: with no counter document yet, `ultimo` is taken as 0,
     * `siguiente` is 1 and the number is "OT-<compact date>-001". Numbers above 999 just widen
     * past three digits. The transaction only reserves the number; the order document itself is
     * written afterwards in `continueWithTask`. Whatever the caller put in number, creation date,
     * timestamp, status and id is overwritten.
     */
    public void crearOt(Transaccion transaccion, TransaccionCallback callback) {
        String fechaRecibida = transaccion.getFechaRecibida();
        // A missing or empty received date falls back to today. The counter key, the noon
        // timestamp and `fechaCreacion` then all come from this same value.
        if (fechaRecibida == null || fechaRecibida.isEmpty()) fechaRecibida = FechaUtils.fechaHoy();

        String fechaCompacta = FechaUtils.aFechaCompacta(fechaRecibida);
        final Timestamp timestampCreacion = FechaUtils.aTimestampMediodia(fechaRecibida);
        DocumentReference refContador =
                EmpresaActual.coleccionEmpresa("contadores").document(fechaCompacta);
        final String fechaParaDoc = fechaRecibida;

        // Firestore reruns this function if the counter document changes before the commit. The
        // read followed by the write therefore gives each concurrent creation a distinct number
        // for the same date.
        db.runTransaction(transaccionFirestore -> {
                    DocumentSnapshot snapshot = transaccionFirestore.get(refContador);
                    long ultimo = snapshot.exists() && snapshot.contains("ultimo")
                            ? snapshot.getLong("ultimo") : 0;
                    long siguiente = ultimo + 1;

                    java.util.Map<String, Object> actualizar = new java.util.HashMap<>();
                    actualizar.put("ultimo", siguiente);
                    // A plain set replaces the whole counter document, which holds only `ultimo`.
                    transaccionFirestore.set(refContador, actualizar);

                    return siguiente;
                }).continueWithTask(tarea -> {
                    // `getResult()` throws if the transaction failed. That failure propagates to
                    // the returned task and reaches `callback::onError`.
                    long siguiente = tarea.getResult();
                    String numeroOt = String.format(Locale.getDefault(),
                            "OT-%s-%03d", fechaCompacta, siguiente);

                    transaccion.setNumeroOt(numeroOt);
                    transaccion.setFechaCreacion(fechaParaDoc);
                    transaccion.setTimestampCreacion(timestampCreacion);
                    transaccion.setEstado("RECIBIDO");

                    DocumentReference ref = EmpresaActual
                            .coleccionEmpresa("transacciones").document();
                    transaccion.setId(ref.getId());

                    return ref.set(transaccion);
                })
                .addOnSuccessListener(v -> callback.onExito(transaccion))
                .addOnFailureListener(callback::onError);
    }

    /**
     * A single-field update. Firestore fails it if the document does not exist, and the failure
     * goes to `onError`.
     */
    public void actualizarEstado(String transaccionId, String nuevoEstado,
                                 OperacionCallback callback) {
        EmpresaActual.coleccionEmpresa("transacciones").document(transaccionId)
                .update("estado", nuevoEstado)
                .addOnSuccessListener(v -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * Marks the order "LISTO" with its total and payment method. For "EFECTIVO", "TARJETA" or
     * "TRANSFERENCIA" it also records an income movement in the same transaction, so both writes
     * commit or neither does. Any other method, including null, only updates the order.
     */
    public void marcarListoConCobro(String transaccionId, String numeroOt, double total,
                                    String metodoPago, String registradoPor,
                                    OperacionCallback callback) {
        DocumentReference refTransaccion =
                EmpresaActual.coleccionEmpresa("transacciones").document(transaccionId);

        db.runTransaction(transaccionFirestore -> {
                    Map<String, Object> actualizar = new HashMap<>();
                    actualizar.put("estado", "LISTO");
                    actualizar.put("totalLempiras", total);
                    actualizar.put("metodoPago", metodoPago);
                    // `update` makes the whole transaction fail if the order document is missing,
                    // so no orphan movement is written.
                    transaccionFirestore.update(refTransaccion, actualizar);

                    String coleccionMovimiento;
                    String tipoMovimiento;
                    if ("EFECTIVO".equals(metodoPago)) {
                        coleccionMovimiento = "movimientosCaja";
                        tipoMovimiento = "COBRO_OT";
                    } else if ("TARJETA".equals(metodoPago)
                            || "TRANSFERENCIA".equals(metodoPago)) {
                        coleccionMovimiento = "movimientosBanco";
                        tipoMovimiento = "COBRO_OT";
                    } else {
                        coleccionMovimiento = null;
                        tipoMovimiento = null;
                    }

                    if (coleccionMovimiento != null) {
                        DocumentReference refMovimiento =
                                EmpresaActual.coleccionEmpresa(coleccionMovimiento).document();
                        // The movement links back to the order through `otId` and `otNumero`.
                        // `eliminarOt` finds movements to reverse by `otId`, and only entries with
                        // `tipo` "COBRO_OT" and `esIngreso` true.
                        Map<String, Object> movimiento = new HashMap<>();
                        movimiento.put("tipo", tipoMovimiento);
                        movimiento.put("esIngreso", true);
                        movimiento.put("monto", total);
                        movimiento.put("categoria", null);
                        movimiento.put("descripcion",
                                "Cobro de " + numeroOt);
                        movimiento.put("fecha", FechaUtils.fechaHoy());
                        movimiento.put("timestampCreacion", Timestamp.now());
                        movimiento.put("registradoPor", registradoPor);
                        movimiento.put("otId", transaccionId);
                        movimiento.put("otNumero", numeroOt);
                        transaccionFirestore.set(refMovimiento, movimiento);
                    }

                    // The transaction produces no value; success is only reported through
                    // `onExito()`.
                    return null;
                })
                .addOnSuccessListener(resultado -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * Closing sets "ENTREGADO" and today's delivery date in one update. It does not check the
     * current status, so an order in any state can be closed.
     */
    public void cerrarOt(String transaccionId, OperacionCallback callback) {
        Map<String, Object> actualizar = new HashMap<>();
        actualizar.put("estado", "ENTREGADO");
        actualizar.put("fechaEntrega", FechaUtils.fechaHoy());

        EmpresaActual.coleccionEmpresa("transacciones").document(transaccionId)
                .update(actualizar)
                .addOnSuccessListener(v -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * Deletes an order, its "mensajes" subcollection and offsets its payments. Three reads run one
     * after another: messages, cash movements, bank movements. Only when all three succeed is one
     * batch built and committed, so a failed read or commit leaves all data as it was. Existing
     * movements are kept; each is balanced by a new "REVERSION_OT" expense entry in the same
     * collection.
     */
    public void eliminarOt(String transaccionId, String registradoPor,
                           OperacionCallback callback) {
        DocumentReference refTransaccion =
                EmpresaActual.coleccionEmpresa("transacciones").document(transaccionId);

        refTransaccion.collection("mensajes").get()
                .addOnSuccessListener(mensajes ->
                        EmpresaActual.coleccionEmpresa("movimientosCaja")
                                .whereEqualTo("otId", transaccionId).get()
                                .addOnSuccessListener(movimientosCaja ->
                                        EmpresaActual.coleccionEmpresa("movimientosBanco")
                                                .whereEqualTo("otId", transaccionId).get()
                                                .addOnSuccessListener(movimientosBanco -> {
                                                    // Everything goes into one batch, so the deletes and
                                                    // the reversals land together.
                                                    WriteBatch lote = db.batch();

                                                    for (DocumentSnapshot mensaje : mensajes) {
                                                        lote.delete(mensaje.getReference());
                                                    }
                                                    // The order document is deleted after its messages
                                                    // are queued. Deleting a document does not remove
                                                    // its subcollection, so each message is deleted one
                                                    // by one above.
                                                    lote.delete(refTransaccion);

                                                    for (DocumentSnapshot movimiento : movimientosCaja) {
                                                        String tipo = movimiento.getString("tipo");
                                                        Boolean esIngreso = movimiento.getBoolean("esIngreso");
                                                        // Only income charges are reversed. Earlier
                                                        // "REVERSION_OT" entries have `esIngreso` false and
                                                        // are skipped, so entries already written are never
                                                        // reversed again.
                                                        if ("COBRO_OT".equals(tipo)
                                                                && Boolean.TRUE.equals(esIngreso)) {
                                                            Double monto = movimiento.getDouble("monto");
                                                            String otNumero = movimiento.contains("otNumero")
                                                                    ? movimiento.getString("otNumero") : null;
                                                            DocumentReference refReversion =
                                                                    EmpresaActual.coleccionEmpresa("movimientosCaja")
                                                                            .document();
                                                            Map<String, Object> reversion = new HashMap<>();
                                                            reversion.put("tipo",
                                                                    "REVERSION_OT");
                                                            reversion.put("esIngreso", false);
                                                            // A missing amount becomes a 0.0 reversal rather
                                                            // than skipping the entry.
                                                            reversion.put("monto",
                                                                    monto != null ? monto : 0.0);
                                                            reversion.put("categoria", null);
                                                            reversion.put("descripcion",
                                                                    "Reversión por OT eliminada: "
                                                                            + (otNumero != null ? otNumero : transaccionId));
                                                            reversion.put("fecha",
                                                                    FechaUtils.fechaHoy());
                                                            reversion.put("timestampCreacion",
                                                                    Timestamp.now());
                                                            reversion.put("registradoPor",
                                                                    registradoPor);
                                                            reversion.put("otId", transaccionId);
                                                            reversion.put("otNumero", otNumero);
                                                            lote.set(refReversion, reversion);
                                                        }
                                                    }

                                                    // Same rule as the cash loop above, applied to bank
                                                    // movements, with the reversal written to
                                                    // "movimientosBanco".
                                                    for (DocumentSnapshot movimiento : movimientosBanco) {
                                                        String tipo = movimiento.getString("tipo");
                                                        Boolean esIngreso = movimiento.getBoolean("esIngreso");
                                                        if ("COBRO_OT".equals(tipo)
                                                                && Boolean.TRUE.equals(esIngreso)) {
                                                            Double monto = movimiento.getDouble("monto");
                                                            String otNumero = movimiento.contains("otNumero")
                                                                    ? movimiento.getString("otNumero") : null;
                                                            DocumentReference refReversion =
                                                                    EmpresaActual.coleccionEmpresa("movimientosBanco")
                                                                            .document();
                                                            Map<String, Object> reversion = new HashMap<>();
                                                            reversion.put("tipo",
                                                                    "REVERSION_OT");
                                                            reversion.put("esIngreso", false);
                                                            reversion.put("monto",
                                                                    monto != null ? monto : 0.0);
                                                            reversion.put("categoria", null);
                                                            reversion.put("descripcion",
                                                                    "Reversión por OT eliminada: "
                                                                            + (otNumero != null ? otNumero : transaccionId));
                                                            reversion.put("fecha",
                                                                    FechaUtils.fechaHoy());
                                                            reversion.put("timestampCreacion",
                                                                    Timestamp.now());
                                                            reversion.put("registradoPor",
                                                                    registradoPor);
                                                            reversion.put("otId", transaccionId);
                                                            reversion.put("otNumero", otNumero);
                                                            lote.set(refReversion, reversion);
                                                        }
                                                    }

                                                    // The callback fires only after the batch commit
                                                    // succeeds or fails, not when the reads finish.
                                                    lote.commit()
                                                            .addOnSuccessListener(v -> callback.onExito())
                                                            .addOnFailureListener(callback::onError);
                                                })
                                                .addOnFailureListener(callback::onError))
                                .addOnFailureListener(callback::onError))
                .addOnFailureListener(callback::onError);
    }

    /**
     * Receives an invoice number from `asignarNumeroFactura`, or a credit-note number from
     * `anularFactura`.
     */
    public interface FacturaCallback {
        void onExito(String numeroFactura);
        void onError(Exception e);
    }

    /**
     * Gives the order an invoice number from the "caiSiguienteCorrelativo" counter in the config
     * document and stores the client data and the tax split. It is idempotent: an order that
     * already has a non-empty number gets that number back with nothing written and no correlative
     * used. Errors thrown inside the transaction fail the task, and their messages reach
     * `onError`.
     */
    public void asignarNumeroFactura(String transaccionId, String nombreCliente, String rtnCliente,
                                     FacturaCallback callback) {
        DocumentReference refTransaccion =
                EmpresaActual.coleccionEmpresa("transacciones").document(transaccionId);
        DocumentReference refConfig =
                EmpresaActual.coleccionEmpresa("configuracion")
                        .document("negocio");

        db.runTransaction(transaccionFirestore -> {
                    DocumentSnapshot snapshotTransaccion = transaccionFirestore.get(refTransaccion);
                    String numeroExistente = snapshotTransaccion.contains("numeroFactura")
                            ? snapshotTransaccion.getString("numeroFactura") : null;
                    if (numeroExistente != null && !numeroExistente.isEmpty()) {
                        return numeroExistente;
                    }

                    // Both documents are read before any write, as Firestore transactions require
                    // all reads first.
                    DocumentSnapshot snapshotConfig = transaccionFirestore.get(refConfig);
                    String puntoEmision = snapshotConfig.contains("puntoEmision")
                            ? snapshotConfig.getString("puntoEmision") : null;
                    Long rangoHasta = snapshotConfig.contains("caiRangoHasta")
                            ? snapshotConfig.getLong("caiRangoHasta") : null;
                    Long correlativoActual = snapshotConfig.contains("caiSiguienteCorrelativo")
                            ? snapshotConfig.getLong("caiSiguienteCorrelativo") : null;

                    // Any missing setting, or a non-positive upper limit, counts as not
                    // configured.
                    if (puntoEmision == null || puntoEmision.isEmpty()
                            || rangoHasta == null || correlativoActual == null
                            || rangoHasta <= 0) {
                        throw new RuntimeException(
                                "El CAI todavía no está configurado. Ve a Gestión de Personal para configurarlo.");
                    }

                    // The upper limit is inclusive. Example: limit 500 with correlative 500 still
                    // issues number 500; with correlative 501 it throws and nothing is written.
                    if (correlativoActual > rangoHasta) {
                        throw new RuntimeException(
                                "Se agotó el rango de facturas autorizado por la SAR. Solicita un nuevo CAI.");
                    }

                    // A missing or null total gives a zero subtotal and tax.
                    double total = snapshotTransaccion.contains("totalLempiras")
                            && snapshotTransaccion.getDouble("totalLempiras") != null
                            ? snapshotTransaccion.getDouble("totalLempiras") : 0.0;
                    // The tax is what remains after dividing the total by 1.15. Example: total
                    // 115.0 gives subtotal 100.0 and tax 15.0, and subtotal plus tax always equals
                    // the total.
                    double subtotal = total / 1.15;
                    double isv = total - subtotal;

                    // The correlative is zero-padded to eight digits with `Locale.US`, so ASCII
                    // digits are used. Example: "P" with correlative 42 gives "P-00000042".
                    String numeroFactura = puntoEmision + "-"
                            + String.format(Locale.US, "%08d", correlativoActual);

                    Map<String, Object> datosFactura = new HashMap<>();
                    datosFactura.put("numeroFactura", numeroFactura);
                    datosFactura.put("fechaEmisionFactura", FechaUtils.fechaHoraHoy());
                    datosFactura.put("timestampEmisionFactura", Timestamp.now());
                    datosFactura.put("nombreFacturaCliente", nombreCliente);
                    datosFactura.put("rtnFacturaCliente", rtnCliente);
                    datosFactura.put("facturaSubtotal", subtotal);
                    datosFactura.put("facturaIsv", isv);
                    transaccionFirestore.update(refTransaccion, datosFactura);

                    java.util.Map<String, Object> actualizarConfig = new java.util.HashMap<>();
                    actualizarConfig.put("caiSiguienteCorrelativo",
                            correlativoActual + 1);
                    // The merge write changes only the correlative field and keeps the rest of the
                    // config document. The next call then reads the incremented value.
                    transaccionFirestore.set(refConfig, actualizarConfig, SetOptions.merge());

                    return numeroFactura;
                })
                .addOnSuccessListener(numeroFactura -> callback.onExito(numeroFactura))
                .addOnFailureListener(callback::onError);
    }

    /**
     * A missing document, or one that cannot be mapped, reaches `onExito` as null instead of
     * `onError`, so callers must handle a null order.
     */
    public void obtenerOtPorId(String transaccionId, TransaccionCallback callback) {
        EmpresaActual.coleccionEmpresa("transacciones").document(transaccionId)
                .get()
                .addOnSuccessListener(snapshot -> {
                    Transaccion transaccion = snapshot.exists()
                            ? snapshot.toObject(Transaccion.class) : null;
                    if (transaccion != null) transaccion.setId(snapshot.getId());
                    callback.onExito(transaccion);
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Marks the order's invoice as voided and issues a credit-note number from its own correlative
     * and limit, separate from the invoice ones. It fails if the order has no invoice. Calling it
     * again on a voided invoice returns the stored credit-note number, possibly null, and uses no
     * correlative. The reason is stored but not checked.
     */
    public void anularFactura(String transaccionId, String motivo,
                              FacturaCallback callback) {
        DocumentReference refTransaccion =
                EmpresaActual.coleccionEmpresa("transacciones").document(transaccionId);
        DocumentReference refConfig =
                EmpresaActual.coleccionEmpresa("configuracion")
                        .document("negocio");

        db.runTransaction(transaccionFirestore -> {
                    DocumentSnapshot snapshotTransaccion = transaccionFirestore.get(refTransaccion);

                    String numeroOriginal = snapshotTransaccion.contains("numeroFactura")
                            ? snapshotTransaccion.getString("numeroFactura") : null;
                    if (numeroOriginal == null || numeroOriginal.isEmpty()) {
                        throw new RuntimeException("Esta OT no tiene ninguna factura emitida.");
                    }

                    boolean anuladaActual = snapshotTransaccion.contains("facturaAnulada")
                            ? snapshotTransaccion.getBoolean("facturaAnulada")
                            : false;
                    if (anuladaActual) {
                        // Ya se anuló antes — idempotente, devolvemos la N/C existente
                        return snapshotTransaccion.contains("numeroNotaCredito")
                                ? snapshotTransaccion.getString("numeroNotaCredito") : null;
                    }

                    // Leer el CAI de Nota de Crédito
                    DocumentSnapshot snapshotConfig = transaccionFirestore.get(refConfig);
                    // As with invoices, a missing prefix, limit or correlative, or a non-positive
                    // limit, stops with an error, and the limit is inclusive.
                    String puntoEmisionNc = snapshotConfig.contains("notaCreditoPuntoEmision")
                            ? snapshotConfig.getString("notaCreditoPuntoEmision") : null;
                    Long rangoHastaNc = snapshotConfig.contains("notaCreditoRangoHasta")
                            ? snapshotConfig.getLong("notaCreditoRangoHasta") : null;
                    Long correlativoNc = snapshotConfig.contains("notaCreditoSiguienteCorrelativo")
                            ? snapshotConfig.getLong("notaCreditoSiguienteCorrelativo") : null;

                    if (puntoEmisionNc == null || puntoEmisionNc.isEmpty()
                            || rangoHastaNc == null || correlativoNc == null || rangoHastaNc <= 0) {
                        throw new RuntimeException(
                                "El CAI de Notas de Crédito todavía no está configurado.");
                    }
                    if (correlativoNc > rangoHastaNc) {
                        throw new RuntimeException(
                                "Se agotó el rango de Notas de Crédito autorizado por la SAR. Solicita un nuevo CAI.");
                    }

                    // Same eight-digit zero-padded layout as the invoice number.
                    String numeroNotaCredito = puntoEmisionNc + "-"
                            + String.format(Locale.US, "%08d", correlativoNc);

                    Map<String, Object> datosAnulacion = new HashMap<>();
                    datosAnulacion.put("facturaAnulada", true);
                    datosAnulacion.put("numeroNotaCredito", numeroNotaCredito);
                    datosAnulacion.put("fechaEmisionNotaCredito", FechaUtils.fechaHoraHoy());
                    datosAnulacion.put("motivoAnulacionFactura", motivo);
                    transaccionFirestore.update(refTransaccion, datosAnulacion);

                    Map<String, Object> actualizarConfig = new HashMap<>();
                    actualizarConfig.put("notaCreditoSiguienteCorrelativo",
                            correlativoNc + 1);
                    // Only the credit-note correlative is merged into the config document.
                    transaccionFirestore.set(refConfig, actualizarConfig, SetOptions.merge());

                    return numeroNotaCredito;
                })
                .addOnSuccessListener(numeroNotaCredito -> callback.onExito(numeroNotaCredito))
                .addOnFailureListener(callback::onError);
    }

    /**
     * Receives invoiced orders sorted by issue time, oldest first.
     */
    public interface FacturasListCallback {
        void onExito(List<Transaccion> facturas);
        void onError(Exception e);
    }

    /**
     * Both dates go through `aCalendario`: the start becomes 00:00:00.000 and the end
     * 23:59:59.999, both inclusive. If either date cannot be parsed, an empty list is returned
     * with no query. Firestore range filters leave out documents without
     * `timestampEmisionFactura`, so only invoiced orders come back, voided ones included.
     */
    public void obtenerFacturasEnRango(String fechaDesde, String fechaHasta,
                                       FacturasListCallback callback) {
        Calendar inicio = aCalendario(fechaDesde, false);
        Calendar fin = aCalendario(fechaHasta, true);

        if (inicio == null || fin == null) {
            callback.onExito(new ArrayList<>());
            return;
        }

        Timestamp tsInicio = new Timestamp(inicio.getTime());
        Timestamp tsFin = new Timestamp(fin.getTime());

        EmpresaActual.coleccionEmpresa("transacciones")
                .whereGreaterThanOrEqualTo(
                        "timestampEmisionFactura", tsInicio)
                .whereLessThanOrEqualTo(
                        "timestampEmisionFactura", tsFin)
                .get()
                .addOnSuccessListener(snapshot -> {
                    List<Transaccion> facturas = convertirLista(snapshot);
                    // The query has no `orderBy`, so sorting happens here. Any pair where one side
                    // lacks the timestamp compares as equal.
                    Collections.sort(facturas, (primera, segunda) -> {
                        if (primera.getTimestampEmisionFactura() == null
                                || segunda.getTimestampEmisionFactura() == null) return 0;
                        return primera.getTimestampEmisionFactura().compareTo(segunda.getTimestampEmisionFactura());
                    });
                    callback.onExito(facturas);
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * The id is normalized with `normalizarTelefono` before matching, so the same client matches
     * whatever form the caller passes. Each change re-delivers the full list, newest first. The
     * caller must remove the returned registration to stop listening.
     */
    public ListenerRegistration escucharPorCliente(String clienteId, TransaccionListCallback callback) {
        String clienteIdNormalizado = FirebaseConstants.normalizarTelefono(clienteId);
        return EmpresaActual.coleccionEmpresa("transacciones")
                .whereEqualTo("clienteId", clienteIdNormalizado)
                .addSnapshotListener((snapshot, error) -> {
                    // On error the callback gets only the exception, with no list for that event.
                    if (error != null) { callback.onError(error); return; }
                    List<Transaccion> lista = convertirLista(snapshot);
                    ordenarPorMasReciente(lista);
                    callback.onCambio(lista);
                });
    }

    /**
     * Same as `escucharPorCliente`, except the collection comes from `coleccionEmpresaCliente`
     * instead of `coleccionEmpresa`.
     */
    public ListenerRegistration escucharPorClienteComoCliente(String clienteId, TransaccionListCallback callback) {
        String clienteIdNormalizado = FirebaseConstants.normalizarTelefono(clienteId);
        return EmpresaActual.coleccionEmpresaCliente("transacciones")
                .whereEqualTo("clienteId", clienteIdNormalizado)
                .addSnapshotListener((snapshot, error) -> {
                    if (error != null) { callback.onError(error); return; }
                    List<Transaccion> lista = convertirLista(snapshot);
                    ordenarPorMasReciente(lista);
                    callback.onCambio(lista);
                });
    }

    /**
     * Matches the exact `fechaCreacion` string that `crearOt` stores, then sorts newest first on
     * the client.
     */
    public ListenerRegistration escucharPorFechaCreacion(String fechaCreacion, TransaccionListCallback callback) {
        return EmpresaActual.coleccionEmpresa("transacciones")
                .whereEqualTo("fechaCreacion", fechaCreacion)
                .addSnapshotListener((snapshot, error) -> {
                    if (error != null) { callback.onError(error); return; }
                    List<Transaccion> lista = convertirLista(snapshot);
                    ordenarPorMasReciente(lista);
                    callback.onCambio(lista);
                });
    }

    /**
     * Ordering is done by the server here, so there is no client-side sort. An `orderBy` query
     * leaves out documents without `timestampCreacion`.
     */
    public ListenerRegistration escucharTodas(TransaccionListCallback callback) {
        return EmpresaActual.coleccionEmpresa("transacciones")
                .orderBy("timestampCreacion", Query.Direction.DESCENDING)
                .addSnapshotListener((snapshot, error) -> {
                    if (error != null) { callback.onError(error); return; }
                    callback.onCambio(convertirLista(snapshot));
                });
    }

    /**
     * Both bounds are inclusive, and results keep the order the server returns them in.
     */
    public ListenerRegistration escucharPorRangoTimestamp(Timestamp desde, Timestamp hasta,
                                                          TransaccionListCallback callback) {
        return EmpresaActual.coleccionEmpresa("transacciones")
                .whereGreaterThanOrEqualTo("timestampCreacion", desde)
                .whereLessThanOrEqualTo("timestampCreacion", hasta)
                .addSnapshotListener((snapshot, error) -> {
                    if (error != null) { callback.onError(error); return; }
                    callback.onCambio(convertirLista(snapshot));
                });
    }

    /**
     * A one-time read with the same query and ordering as `escucharTodas`, sent to the list
     * callback's `onCambio`.
     */
    public void obtenerTodasUnaVez(TransaccionListCallback callback) {
        EmpresaActual.coleccionEmpresa("transacciones")
                .orderBy("timestampCreacion", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(snapshot -> callback.onCambio(convertirLista(snapshot)))
                .addOnFailureListener(callback::onError);
    }

    /**
     * Receives a four-digit calendar year, never an error value for "no data".
     */
    public interface AnioCallback {
        void onExito(int primerAnio);
        void onError(Exception e);
    }

    /**
     * Reads the oldest order by creation timestamp and returns its year in the device's time zone.
     * With no orders, or no timestamp, it returns the current year, which is computed before the
     * query.
     */
    public void obtenerPrimerAnioConDatos(AnioCallback callback) {
        int anioActual = Calendar.getInstance().get(Calendar.YEAR);
        EmpresaActual.coleccionEmpresa("transacciones")
                .orderBy("timestampCreacion", Query.Direction.ASCENDING)
                .limit(1)
                .get()
                .addOnSuccessListener(snapshot -> {
                    if (snapshot.isEmpty()) {
                        callback.onExito(anioActual);
                        return;
                    }
                    DocumentSnapshot documento = snapshot.getDocuments().get(0);
                    Timestamp primerTimestamp = documento.getTimestamp("timestampCreacion");
                    if (primerTimestamp == null) {
                        callback.onExito(anioActual);
                        return;
                    }
                    Calendar calendario = Calendar.getInstance();
                    calendario.setTime(primerTimestamp.toDate());
                    callback.onExito(calendario.get(Calendar.YEAR));
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Totals for one month. `mes` is "yyyy-MM", `ordenes` is the document count, and `total` and
     * `peso` are the server sums of `totalLempiras` and `pesoLibras`.
     */
    public static class ResumenMes {
        public final String mes;
        public final long ordenes;
        public final double total;
        public final double peso;

        public ResumenMes(String mes, long ordenes, double total, double peso) {
            this.mes = mes;
            this.ordenes = ordenes;
            this.total = total;
            this.peso = peso;
        }
    }

    /**
     * Receives the built `ResumenMes`; failures are logged before `onError` is called.
     */
    public interface ResumenMesCallback {
        void onExito(ResumenMes resumen);
        void onError(Exception e);
    }

    /**
     * Calcula el resumen de UN mes (órdenes, ingresos y peso) usando las
     * agregaciones del servidor, en vez de descargar todas las órdenes del mes.
     */
    public void obtenerResumenMesAgregado(int anio, int mesBaseUnos, ResumenMesCallback callback) {
        // The bounds use the device's default time zone. Example: year 2024, month 2 runs from
        // 2024-02-01 00:00:00.000 to 2024-02-29 23:59:59.999. `mesBaseUnos` is one-based and is
        // turned into Calendar's zero-based month here.
        Calendar inicio = Calendar.getInstance();
        inicio.set(anio, mesBaseUnos - 1, 1, 0, 0, 0);
        inicio.set(Calendar.MILLISECOND, 0);
        Calendar finMes = (Calendar) inicio.clone();
        finMes.add(Calendar.MONTH, 1);
        // This is the last millisecond of the month (first instant of next month minus 1 ms).
        // That is why the query below uses an inclusive upper bound.
        finMes.add(Calendar.MILLISECOND, -1);

        final String mes = String.format(Locale.US, "%04d-%02d", anio, mesBaseUnos);

        AggregateField contador = AggregateField.count();
        AggregateField sumaTotal = AggregateField.sum("totalLempiras");
        AggregateField sumaPeso = AggregateField.sum("pesoLibras");

        EmpresaActual.coleccionEmpresa("transacciones")
                .whereGreaterThanOrEqualTo("timestampCreacion",
                        new Timestamp(inicio.getTime()))
                .whereLessThanOrEqualTo("timestampCreacion",
                        new Timestamp(finMes.getTime()))
                .aggregate(contador, sumaTotal, sumaPeso)
                .get(AggregateSource.SERVER)
                .addOnSuccessListener(snapshot -> {
                    // A sum with nothing to add up can come back null, and it is then treated as
                    // 0.
                    long ordenes = snapshot.getCount();
                    Number totalN = (Number) snapshot.get(sumaTotal);
                    Number pesoN = (Number) snapshot.get(sumaPeso);
                    double total = totalN != null ? totalN.doubleValue() : 0d;
                    double peso = pesoN != null ? pesoN.doubleValue() : 0d;
                    callback.onExito(new ResumenMes(mes, ordenes, total, peso));
                })
                .addOnFailureListener(e -> {
                    Log.e("TransaccionRepo",
                            "obtenerResumenMesAgregado (" + mes + ") fallo", e);
                    callback.onError(e);
                });
    }

    /**
     * Groups orders by `clienteId` and skips those without one. Every order adds to the count.
     * "LISTO" and "ENTREGADO" orders add to the total spent. Only "LISTO" orders without an
     * invoice number add to the amount due. Example: one "LISTO" uninvoiced at 100 and one
     * "ENTREGADO" at 50 give count 2, spent 150 and due 100.
     */
    public Map<String, EstadisticasCliente> calcularEstadisticasPorCliente(List<Transaccion> transacciones) {
        Map<String, EstadisticasCliente> mapa = new HashMap<>();
        for (Transaccion transaccion : transacciones) {
            String cliente = transaccion.getClienteId();
            if (cliente == null) continue;

            EstadisticasCliente stats = mapa.get(cliente);
            if (stats == null) {
                stats = new EstadisticasCliente();
                mapa.put(cliente, stats);
            }

            stats.setCantidadOt(stats.getCantidadOt() + 1);

            if ("LISTO".equals(transaccion.getEstado())
                    || "ENTREGADO".equals(transaccion.getEstado())) {
                stats.setTotalGastado(stats.getTotalGastado() + transaccion.getTotalLempiras());
            }

            if ("LISTO".equals(transaccion.getEstado())
                    && (transaccion.getNumeroFactura() == null || transaccion.getNumeroFactura().isEmpty())) {
                stats.setMontoPorCobrar(stats.getMontoPorCobrar() + transaccion.getTotalLempiras());
            }
        }
        return mapa;
    }

    /**
     * Sorts in place, newest first by creation timestamp. A pair with a missing timestamp compares
     * as equal.
     */
    private void ordenarPorMasReciente(List<Transaccion> lista) {
        Collections.sort(lista, (primera, segunda) -> {
            if (primera.getTimestampCreacion() == null || segunda.getTimestampCreacion() == null) return 0;
            return segunda.getTimestampCreacion().compareTo(primera.getTimestampCreacion());
        });
    }

    /**
     * Matches the stored `fechaCreacion` string exactly, so `fecha` must be in the same form that
     * `crearOt` stored.
     */
    public void obtenerResumenDia(String fecha, ResumenCallback callback) {
        EmpresaActual.coleccionEmpresa("transacciones")
                .whereEqualTo("fechaCreacion", fecha).get()
                .addOnSuccessListener(snapshot ->
                        callback.onExito(calcularResumen(fecha, convertirLista(snapshot))))
                .addOnFailureListener(callback::onError);
    }

    /**
     * The range summary adds a per-day count and the top clients to the base figures. Unparseable
     * dates give an empty `ResumenDia` labeled with the raw strings and run no query. The same
     * start and end calendars both bound the query and drive the per-day count.
     */
    public void obtenerResumenRango(String desde, String hasta, ResumenCallback callback) {
        Calendar inicio = aCalendario(desde, false);
        Calendar fin = aCalendario(hasta, true);

        if (inicio == null || fin == null) {
            ResumenDia resumenVacio = new ResumenDia();
            resumenVacio.setFecha(desde + " al " + hasta);
            callback.onExito(resumenVacio);
            return;
        }

        Timestamp tsInicio = new Timestamp(inicio.getTime());
        Timestamp tsFin = new Timestamp(fin.getTime());

        EmpresaActual.coleccionEmpresa("transacciones")
                .whereGreaterThanOrEqualTo("timestampCreacion", tsInicio)
                .whereLessThanOrEqualTo("timestampCreacion", tsFin).get()
                .addOnSuccessListener(snapshot -> {
                    List<Transaccion> lista = convertirLista(snapshot);
                    ResumenDia resumen = calcularResumen(desde + " al " + hasta, lista);
                    resumen.setOtPorDia(calcularOtPorDia(inicio, fin, lista));
                    resumen.setTopClientes(calcularTopClientes(lista));
                    callback.onExito(resumen);
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * The largest number of days `calcularOtPorDia` will chart. Longer ranges get an empty map.
     */
    private static final int MAX_DIAS_PARA_GRAFICO = 31;

    /**
     * Creates one key per day from start to end with value 0, in date order, then counts the
     * orders whose `fechaCreacion` equals a key. The loop may run one step past the limit, which
     * is how an over-long range is spotted. Example: a 31-day range fills 31 days and is kept; a
     * 32-day range reaches 32, and an empty map is returned.
     */
    private LinkedHashMap<String, Integer> calcularOtPorDia(Calendar inicio, Calendar fin,
                                                            List<Transaccion> transacciones) {
        LinkedHashMap<String, Integer> otPorDia = new LinkedHashMap<>();
        Calendar actual = (Calendar) inicio.clone();

        int diasEnRango = 0;
        while (!actual.after(fin) && diasEnRango <= MAX_DIAS_PARA_GRAFICO) {
            // `FechaUtils.formatear` receives Calendar's zero-based month. The keys only match if
            // its output has the same form as `fechaCreacion`.
            String fechaDia = FechaUtils.formatear(actual.get(Calendar.YEAR), actual.get(Calendar.MONTH), actual.get(Calendar.DAY_OF_MONTH));
            otPorDia.put(fechaDia, 0);
            actual.add(Calendar.DAY_OF_MONTH, 1);
            diasEnRango++;
        }

        if (diasEnRango > MAX_DIAS_PARA_GRAFICO) {
            return new LinkedHashMap<>();
        }

        for (Transaccion transaccion : transacciones) {
            String fechaCreacion = transaccion.getFechaCreacion();
            if (fechaCreacion != null && otPorDia.containsKey(fechaCreacion)) {
                otPorDia.put(fechaCreacion, otPorDia.get(fechaCreacion) + 1);
            }
        }

        return otPorDia;
    }

    /**
     * Counts orders per client and keeps the first name seen for each one. It sorts by count,
     * highest first, and returns at most five. Example: counts A=3, B=7, C=1 give B, A, C. Ties
     * keep the order the map happens to iterate in. For more than five clients the result is a
     * `subList` view of the full ranking.
     */
    public List<ClienteConteo> calcularTopClientes(List<Transaccion> transacciones) {
        Map<String, Integer> conteosPorCliente = new HashMap<>();
        Map<String, String> nombresPorCliente = new HashMap<>();

        for (Transaccion transaccion : transacciones) {
            String clienteId = transaccion.getClienteId();
            if (clienteId == null) continue;
            conteosPorCliente.put(clienteId, conteosPorCliente.containsKey(clienteId)
                    ? conteosPorCliente.get(clienteId) + 1 : 1);
            nombresPorCliente.putIfAbsent(clienteId, transaccion.getNombreCliente());
        }

        List<ClienteConteo> ranking = new ArrayList<>();
        for (Map.Entry<String, Integer> par : conteosPorCliente.entrySet()) {
            ranking.add(new ClienteConteo(nombresPorCliente.get(par.getKey()), par.getValue()));
        }

        ranking.sort((primero, segundo) -> Integer.compare(segundo.getCantidadOt(), primero.getCantidadOt()));
        return ranking.size() > 5 ? ranking.subList(0, 5) : ranking;
    }

    /**
     * Parses a day/month/year string split on "/", day first. Example: "5/3/2024" becomes 5 March
     * 2024, at 00:00:00.000 or, with `finDeDia`, at 23:59:59.999. Null input, too few parts or
     * non-numeric parts give null. Calendar is lenient by default, so an out-of-range day such as
     * 31/2 rolls into the next month instead of failing.
     */
    private Calendar aCalendario(String fecha, boolean finDeDia) {
        try {
            String[] partes = fecha.split("/");
            int dia = Integer.parseInt(partes[0]);
            int mes = Integer.parseInt(partes[1]) - 1;
            int anio = Integer.parseInt(partes[2]);
            Calendar cal = Calendar.getInstance();
            cal.set(anio, mes, dia, finDeDia ? 23 : 0, finDeDia ? 59 : 0, finDeDia ? 59 : 0);
            cal.set(Calendar.MILLISECOND, finDeDia ? 999 : 0);
            return cal;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds up totals over every order given. The pending amount is the total minus the "ENTREGADO"
     * amount, so it counts "LISTO" and every other status. Example: 100 delivered, 60 ready and 40
     * received give income 200, collected 100, pending 100, and ready clothing 1 order worth 60.
     */
    private ResumenDia calcularResumen(String fecha, List<Transaccion> transacciones) {
        ResumenDia resumen = new ResumenDia();
        resumen.setFecha(fecha);
        Set<String> clientesUnicos = new HashSet<>();

        double totalIngresos = 0;
        double totalCobrado = 0;
        double montoRopaLista = 0;
        int cantidadRopaLista = 0;

        for (Transaccion transaccion : transacciones) {
            totalIngresos += transaccion.getTotalLempiras();
            // A null `clienteId` is added too, so orders without a client together count as one
            // client served.
            clientesUnicos.add(transaccion.getClienteId());

            if ("ENTREGADO".equals(transaccion.getEstado())) {
                totalCobrado += transaccion.getTotalLempiras();
            }

            if ("LISTO".equals(transaccion.getEstado())) {
                cantidadRopaLista++;
                montoRopaLista += transaccion.getTotalLempiras();
            }
        }

        resumen.setTotalOt(transacciones.size());
        resumen.setTotalIngresos(totalIngresos);
        resumen.setTotalCobrado(totalCobrado);
        resumen.setTotalPendiente(totalIngresos - totalCobrado);
        resumen.setCantidadRopaLista(cantidadRopaLista);
        resumen.setMontoRopaLista(montoRopaLista);
        resumen.setClientesAtendidos(clientesUnicos.size());

        return resumen;
    }

    /**
     * A null snapshot gives an empty list. Documents that map to null are skipped, and each kept
     * order gets its Firestore document id.
     */
    private List<Transaccion> convertirLista(QuerySnapshot snapshot) {
        List<Transaccion> lista = new ArrayList<>();
        if (snapshot == null) return lista;
        for (DocumentSnapshot doc : snapshot) {
            Transaccion transaccion = doc.toObject(Transaccion.class);
            if (transaccion != null) {
                transaccion.setId(doc.getId());
                lista.add(transaccion);
            }
        }
        return lista;
    }

    /**
     * Receives a `ResumenDia` from the day and range summaries.
     */
    public interface ResumenCallback {
        void onExito(ResumenDia resumen);
        void onError(Exception e);
    }
}
