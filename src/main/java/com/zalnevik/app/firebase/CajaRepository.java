/*
 * Writes and reads cash-box movements for the active company's movimientosCaja collection, reached
 * through EmpresaActual. Each write builds a field map (tipo, esIngreso, monto, fecha,
 * timestampCreacion, registradoPor) and reports through OperacionCallback. Reads turn snapshots
 * into MovimientoCaja objects with the document id attached. The balance is computed on the client
 * by calcularSaldo, so reversals and arqueos change it by adding signed movements rather than by
 * editing or deleting earlier ones. Bank deposits write a cash document and a bank document in one
 * batch, and the history wipe reads every document and then deletes them in chained batches.
 */
package com.zalnevik.app.firebase;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.zalnevik.app.model.MovimientoCaja;
import com.zalnevik.app.util.FechaUtils;
import com.zalnevik.app.util.FormatoMonto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acceso a Firestore para la colección {@code movimientosCaja} de la empresa
 * activa (lectura en tiempo real, gasto, depósito al banco, arqueo, borrado).
 */
public class CajaRepository {

    /**
     * Values stored in each movement's "tipo" field; of these, this class writes only GASTO,
     * DEPOSITO_BANCO, REVERSION_GASTO and ARQUEO.
     */
    public static final String TIPO_GASTO = "GASTO";
    public static final String TIPO_DEPOSITO_BANCO = "DEPOSITO_BANCO";
    public static final String TIPO_REVERSION_GASTO = "REVERSION_GASTO";
    public static final String TIPO_REVERSION_OT = "REVERSION_OT";
    public static final String TIPO_ARQUEO = "ARQUEO";
    public static final String TIPO_COBRO_OT = "COBRO_OT";

    /** Categorías fijas para gastos. */
    public static final String[] CATEGORIAS_GASTO = {
            "Energía", "Agua", "Insumos de Lavandería", "Papelería", "Pago de Planilla",
            "Otros"
    };

    public interface MovimientoListCallback {
        void onCambio(List<MovimientoCaja> movimientos);
        void onError(Exception e);
    }

    public interface OperacionCallback {
        void onExito();
        void onError(Exception e);
    }

    /**
     * Used only to create write batches; collection references come from EmpresaActual.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /** Escucha todos los movimientos en tiempo real, del más reciente al más viejo por timestampCreacion. */
    public ListenerRegistration escucharMovimientos(final MovimientoListCallback callback) {
        // Each snapshot delivers the whole list again, newest first; the caller owns the returned
        // registration and must remove it to stop updates.
        return EmpresaActual.coleccionEmpresa("movimientosCaja")
                .orderBy("timestampCreacion", Query.Direction.DESCENDING)
                .addSnapshotListener((snapshot, error) -> {
                    // On error no list is delivered for that event, so the caller keeps whatever
                    // list it last received.
                    if (error != null) {
                        callback.onError(error);
                        return;
                    }
                    callback.onCambio(convertirLista(snapshot));
                });
    }

    /**
     * Recibe el saldo inicial y los movimientos a considerar: los ingresos
     * suman y los retiros restan.
     */
    public double calcularSaldo(double saldoInicial, List<MovimientoCaja> movimientos) {
        // The sign comes only from esIngreso, so monto is expected to be non-negative. Example:
        // start 100, ingreso 30, retiro 50 gives 80; a null list returns the starting balance.
        double saldo = saldoInicial;
        if (movimientos != null) {
            for (MovimientoCaja mov : movimientos) {
                if (mov.isEsIngreso()) {
                    saldo += mov.getMonto();
                } else {
                    saldo -= mov.getMonto();
                }
            }
        }
        return saldo;
    }

    /** Registra un gasto nuevo: un retiro de Caja con categoría y descripción. */
    public void registrarGasto(double monto, String categoria, String descripcion,
                               String registradoPor, OperacionCallback callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("tipo", TIPO_GASTO);
        // Marking it as not income makes calcularSaldo subtract the amount.
        data.put("esIngreso", false);
        data.put("monto", monto);
        data.put("categoria", categoria);
        data.put("descripcion", descripcion);
        data.put("fecha", FechaUtils.fechaHoy());
        data.put("timestampCreacion", Timestamp.now());
        data.put("registradoPor", registradoPor);

        EmpresaActual.coleccionEmpresa("movimientosCaja").add(data)
                .addOnSuccessListener(ref -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /** Anula un gasto existente agregando un movimiento inverso, sin borrar el original. */
    public void anularGasto(MovimientoCaja gasto, String motivo, String registradoPor,
                            OperacionCallback callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("tipo", TIPO_REVERSION_GASTO);
        // Same amount as income cancels the original in calcularSaldo: a gasto of 50 plus its
        // reversal of 50 nets zero, while both documents stay in the history.
        data.put("esIngreso", true);
        data.put("monto", gasto.getMonto());
        data.put("categoria", gasto.getCategoria());
        data.put("descripcion", "Reversión de gasto: "
                + (gasto.getDescripcion() != null ? gasto.getDescripcion() : "")
                + " — Motivo: " + motivo);
        data.put("fecha", FechaUtils.fechaHoy());
        data.put("timestampCreacion", Timestamp.now());
        data.put("registradoPor", registradoPor);
        // Links the reversal to the id of the gasto it offsets; the original document is not
        // modified.
        data.put("movimientoAnuladoId", gasto.getId());

        EmpresaActual.coleccionEmpresa("movimientosCaja").add(data)
                .addOnSuccessListener(ref -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * Registra un depósito al banco como un retiro de Caja y, en la misma
     * operación atómica, el ingreso equivalente en Cuenta Bancaria
     * (colección {@code movimientosBanco}).
     */
    public void registrarDepositoBanco(double monto, String descripcion,
                                       String registradoPor, OperacionCallback callback) {
        // A null or empty description falls back to a default; the bank text appends the user's
        // description only when one was given.
        String desc = (descripcion != null && !descripcion.isEmpty())
                ? descripcion : "Depósito al banco";
        String fecha = FechaUtils.fechaHoy();
        // Captured once so the cash and bank documents carry identical date and timestamp.
        Timestamp timestamp = Timestamp.now();

        // document() generates ids on the client, so the cash id can be stored in the bank record
        // before anything is committed.
        DocumentReference refCaja =
                EmpresaActual.coleccionEmpresa("movimientosCaja").document();
        DocumentReference refBanco =
                EmpresaActual.coleccionEmpresa("movimientosBanco").document();

        Map<String, Object> dataCaja = new HashMap<>();
        dataCaja.put("tipo", TIPO_DEPOSITO_BANCO);
        dataCaja.put("esIngreso", false);
        dataCaja.put("monto", monto);
        dataCaja.put("categoria", null);
        dataCaja.put("descripcion", desc);
        dataCaja.put("fecha", fecha);
        dataCaja.put("timestampCreacion", timestamp);
        dataCaja.put("registradoPor", registradoPor);

        Map<String, Object> dataBanco = new HashMap<>();
        dataBanco.put("tipo", "DEPOSITO_CAJA");
        dataBanco.put("esIngreso", true);
        dataBanco.put("monto", monto);
        dataBanco.put("categoria", null);
        dataBanco.put("numeroReferencia", null);
        dataBanco.put("descripcion",
                "Depósito recibido desde Caja Chica"
                        + (descripcion != null && !descripcion.isEmpty() ? ": " + descripcion : ""));
        dataBanco.put("fecha", fecha);
        dataBanco.put("timestampCreacion", timestamp);
        dataBanco.put("registradoPor", registradoPor);
        dataBanco.put("movimientoCajaId", refCaja.getId());

        // Both sets commit together or not at all, so cash and bank never disagree about a
        // deposit.
        WriteBatch batch = db.batch();
        batch.set(refCaja, dataCaja);
        batch.set(refBanco, dataBanco);

        batch.commit()
                .addOnSuccessListener(aVoid -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * Registra un arqueo de caja: genera un movimiento por la diferencia entre
     * el efectivo contado y el saldo esperado (ingreso si sobra, retiro si
     * falta). Si cuadra perfecto, se guarda con monto 0 como constancia del
     * cierre sin alterar el saldo.
     */
    public void registrarArqueo(double contado, double esperado,
                                String registradoPor, OperacionCallback callback) {
        // Example: contado 950, esperado 1000 gives -50, stored as a retiro of 50, so
        // calcularSaldo lands on the counted 950; a difference of 0 is stored as income with monto
        // 0.
        double diferencia = contado - esperado;

        Map<String, Object> data = new HashMap<>();
        data.put("tipo", TIPO_ARQUEO);
        data.put("esIngreso", diferencia >= 0);
        data.put("monto", Math.abs(diferencia));
        data.put("categoria", null);
        // Exact double comparison, so a tiny rounding residue produces the "contado vs esperado"
        // text instead of "cuadra perfecto".
        data.put("descripcion", diferencia == 0
                ? "Arqueo: cuadra perfecto (" + FormatoMonto.lempiras(contado) + ")"
                : "Arqueo: contado " + FormatoMonto.lempiras(contado)
                  + " vs esperado " + FormatoMonto.lempiras(esperado));
        data.put("fecha", FechaUtils.fechaHoy());
        data.put("timestampCreacion", Timestamp.now());
        data.put("registradoPor", registradoPor);

        EmpresaActual.coleccionEmpresa("movimientosCaja").add(data)
                .addOnSuccessListener(ref -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /** Borra todos los movimientos de caja de la empresa activa (en lotes). */
    public void vaciarHistorial(OperacionCallback callback) {
        // Reads the whole collection once; documents added after this read are not deleted.
        EmpresaActual.coleccionEmpresa("movimientosCaja").get()
                .addOnSuccessListener(snapshot -> {
                    List<DocumentSnapshot> docs = snapshot.getDocuments();
                    // With nothing to delete, success is reported without committing any batch.
                    if (docs.isEmpty()) {
                        callback.onExito();
                        return;
                    }
                    borrarEnLotes(docs, 0, callback);
                })
                .addOnFailureListener(callback::onError);
    }

    private void borrarEnLotes(List<DocumentSnapshot> docs, int desde, OperacionCallback callback) {
        // Kept under Firestore's 500-write-per-batch limit. Example: 1000 documents are deleted as
        // ranges 0–450, 450–900 and 900–1000.
        int LIMITE_LOTE = 450;
        int hasta = Math.min(desde + LIMITE_LOTE, docs.size());
        WriteBatch batch = db.batch();
        for (int i = desde; i < hasta; i++) {
            batch.delete(docs.get(i).getReference());
        }
        batch.commit()
                .addOnSuccessListener(aVoid -> {
                    // The next batch starts only after the previous one commits; a failure stops
                    // the chain and earlier batches stay deleted.
                    if (hasta >= docs.size()) {
                        callback.onExito();
                    } else {
                        borrarEnLotes(docs, hasta, callback);
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    private List<MovimientoCaja> convertirLista(QuerySnapshot snapshot) {
        List<MovimientoCaja> lista = new ArrayList<>();
        // A null snapshot yields an empty list rather than an error.
        if (snapshot == null) return lista;
        for (DocumentSnapshot doc : snapshot) {
            MovimientoCaja mov = doc.toObject(MovimientoCaja.class);
            if (mov != null) {
                // The id comes from the document key; none of the write maps in this class store
                // it as a field.
                mov.setId(doc.getId());
                lista.add(mov);
            }
        }
        return lista;
    }
}
