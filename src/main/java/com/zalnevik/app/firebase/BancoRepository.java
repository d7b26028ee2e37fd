package com.zalnevik.app.firebase;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.zalnevik.app.model.MovimientoBanco;
import com.zalnevik.app.util.FechaUtils;
import com.zalnevik.app.util.FormatoMonto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acceso a Cloud Firestore para el módulo de Banco:
 * el registro de gastos, el arqueo/conciliación contra el saldo
 * real del banco, el cálculo del saldo a partir de los movimientos, el
 * borrado del historial y la anulación de gastos (ver {@link #anularGasto}).
 */
public class BancoRepository {

    /**
     * These values are stored in the "tipo" field. Renaming one leaves existing documents with the
     * old value.
     */
    public static final String TIPO_DEPOSITO_CAJA = "DEPOSITO_CAJA";
    public static final String TIPO_GASTO = "GASTO";
    public static final String TIPO_REVERSION_OT = "REVERSION_OT";
    public static final String TIPO_REVERSION_GASTO = "REVERSION_GASTO";
    public static final String TIPO_ARQUEO = "ARQUEO";
    public static final String TIPO_COBRO_OT = "COBRO_OT";

    /**
     * Categorías cerradas para los gastos del Banco.
     */
    public static final String[] CATEGORIAS_GASTO_BANCO = {
            "Energía", "Agua", "Insumos de Lavandería", "Papelería", "Pago de Planilla",
            "Comisiones Bancarias", "Impuestos", "Pago a Proveedores", "Otros"
    };

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    public interface MovimientoListCallback {
        void onCambio(List<MovimientoBanco> movimientos);
        void onError(Exception e);
    }

    public interface OperacionCallback {
        void onExito();
        void onError(Exception e);
    }

    /**
     * Escucha en tiempo real el historial de movimientos del Banco, del más
     * reciente al más viejo.
     */
    public ListenerRegistration escucharMovimientos(MovimientoListCallback callback) {
        // The listener stays active until the returned registration is removed, and every snapshot
        // delivers the whole ordered list.
        return EmpresaActual.coleccionEmpresa("movimientosBanco")
                .orderBy("timestampCreacion", Query.Direction.DESCENDING)
                .addSnapshotListener((snapshots, error) -> {
                    if (error != null) {
                        callback.onError(error);
                        return;
                    }
                    callback.onCambio(convertirLista(snapshots));
                });
    }

    /**
     * Calcula el saldo del Banco: al saldo inicial le suma los ingresos y le
     * resta los egresos de la lista de movimientos (esta función es pura).
     */
    public double calcularSaldo(double saldoInicial, List<MovimientoBanco> movimientos) {
        // For example, an initial 1000 plus an income of 200 and an expense of 50 gives 1150. A
        // null list returns saldoInicial. The sign comes only from esIngreso, so monto is expected
        // to be non-negative, as every write here stores it.
        double saldo = saldoInicial;
        if (movimientos != null) {
            for (MovimientoBanco movimiento : movimientos) {
                saldo += movimiento.isEsIngreso() ? movimiento.getMonto() : -movimiento.getMonto();
            }
        }
        return saldo;
    }

    public void registrarGasto(double monto, String categoria, String descripcion,
                               String numeroReferencia, String registradoPor, OperacionCallback callback) {
        Map<String, Object> movimiento = new HashMap<>();
        movimiento.put("tipo", TIPO_GASTO);
        movimiento.put("esIngreso", false);
        movimiento.put("monto", monto);
        movimiento.put("categoria", categoria);
        movimiento.put("numeroReferencia", numeroReferencia);
        movimiento.put("descripcion", descripcion);
        movimiento.put("fecha", FechaUtils.fechaHoy());
        movimiento.put("timestampCreacion", Timestamp.now());
        movimiento.put("registradoPor", registradoPor);

        EmpresaActual.coleccionEmpresa("movimientosBanco")
                .add(movimiento)
                .addOnSuccessListener(ref -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * Anula un gasto anotado por error — en vez de editarlo o borrarlo, deja
     * en el historial un movimiento REVERSION_GASTO por el mismo monto, para
     * conservar el rastro completo.
     */
    public void anularGasto(MovimientoBanco gasto, String motivo, String registradoPor, OperacionCallback callback) {
        Map<String, Object> reversion = new HashMap<>();
        reversion.put("tipo", TIPO_REVERSION_GASTO);
        // The reversal is an income of the same amount, so calcularSaldo nets the original gasto
        // to zero while both records stay in the history. movimientoAnuladoId links back to the
        // gasto.
        reversion.put("esIngreso", true);
        reversion.put("monto", gasto.getMonto());
        reversion.put("categoria", gasto.getCategoria());
        reversion.put("numeroReferencia", null);
        reversion.put("descripcion", "Reversión de gasto: "
                + (gasto.getDescripcion() != null ? gasto.getDescripcion() : "") + " — Motivo: " + motivo);
        reversion.put("fecha", FechaUtils.fechaHoy());
        reversion.put("timestampCreacion", Timestamp.now());
        reversion.put("registradoPor", registradoPor);
        reversion.put("movimientoAnuladoId", gasto.getId());

        EmpresaActual.coleccionEmpresa("movimientosBanco")
                .add(reversion)
                .addOnSuccessListener(ref -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * Registra un movimiento de ajuste por la diferencia entre el saldo real
     * del estado de cuenta y el saldo registrado. Se anota como ingreso o
     * egreso según qué tanto faltaba/sobraba.
     */
    public void registrarArqueo(double saldoReal, double saldoRegistrado, String registradoPor,
                                OperacionCallback callback) {
        // For example, a real balance of 950 against 1000 registered gives -50, which is stored as
        // an expense of 50. calcularSaldo then yields 950, matching the bank.
        double diferencia = saldoReal - saldoRegistrado;
        // An exact match is stored as an income of 0. It leaves the balance unchanged but records
        // that the check happened.
        boolean esIngreso = diferencia >= 0;
        double monto = Math.abs(diferencia);

        Map<String, Object> movimiento = new HashMap<>();
        movimiento.put("tipo", TIPO_ARQUEO);
        movimiento.put("esIngreso", esIngreso);
        movimiento.put("monto", monto);
        movimiento.put("categoria", null);
        movimiento.put("numeroReferencia", null);
        movimiento.put("descripcion", diferencia == 0
                ? "Conciliación: cuadra perfecto (" + FormatoMonto.lempiras(saldoReal) + ")"
                : "Conciliación: estado de cuenta " + FormatoMonto.lempiras(saldoReal)
                + " vs esperado " + FormatoMonto.lempiras(saldoRegistrado));
        movimiento.put("fecha", FechaUtils.fechaHoy());
        movimiento.put("timestampCreacion", Timestamp.now());
        movimiento.put("registradoPor", registradoPor);

        EmpresaActual.coleccionEmpresa("movimientosBanco")
                .add(movimiento)
                .addOnSuccessListener(ref -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * Borra todo el historial de movimientos del Banco, en lotes.
     */
    public void vaciarHistorial(OperacionCallback callback) {
        EmpresaActual.coleccionEmpresa("movimientosBanco")
                .get()
                .addOnSuccessListener(snapshots -> {
                    List<DocumentSnapshot> docs = snapshots.getDocuments();
                    // An empty collection reports success without committing an empty batch.
                    if (docs.isEmpty()) {
                        callback.onExito();
                        return;
                    }
                    borrarEnLotes(docs, 0, callback);
                })
                .addOnFailureListener(callback::onError);
    }

    private void borrarEnLotes(List<DocumentSnapshot> docs, int desde, OperacionCallback callback) {
        // A Firestore batch allows at most 500 writes, and 450 stays under that. For example, 1000
        // documents are deleted in batches 0–449, 450–899 and 900–999.
        int LIMITE = 450;
        int hasta = Math.min(desde + LIMITE, docs.size());
        WriteBatch batch = db.batch();
        for (int i = desde; i < hasta; i++) {
            batch.delete(docs.get(i).getReference());
        }
        // The next batch starts only after the previous commit succeeds. If one fails, earlier
        // batches remain deleted and the rest stays.
        batch.commit().addOnSuccessListener(v -> {
            if (hasta >= docs.size()) {
                callback.onExito();
            } else {
                borrarEnLotes(docs, hasta, callback);
            }
        }).addOnFailureListener(callback::onError);
    }

    private List<MovimientoBanco> convertirLista(QuerySnapshot snapshots) {
        List<MovimientoBanco> movimientos = new ArrayList<>();
        if (snapshots == null) return movimientos;
        for (DocumentSnapshot doc : snapshots) {
            // toObject may return null, and such documents are skipped. The id comes from the
            // document itself, not from a stored field.
            MovimientoBanco movimiento = doc.toObject(MovimientoBanco.class);
            if (movimiento != null) {
                movimiento.setId(doc.getId());
                movimientos.add(movimiento);
            }
        }
        return movimientos;
    }
}
